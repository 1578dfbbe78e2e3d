package com.lorrazo.sq_life.alarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.ba.util.helpers.LocationHelper;
import com.lorrazo.common.helpers.PageTrackHelper;
import com.lorrazo.sq_common.util.AdminRoleManager;
import com.lorrazo.sq_common.util.AppPackageChecker;
import com.lorrazo.sq_common.util.OrgStore;
import com.lorrazo.sq_life.R;
import com.lorrazo.sq_message.broadcast.UnreadBadgeListener;
import com.lorrazo.sq_message.broadcast.UnreadMsgCountReceiver;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * One-tap alarm screen. It starts a video-call alarm after a confirm dialog and shows a red dot
 * while unread alarm messages exist.
 */
public class SqAlarmActivity extends Activity implements UnreadBadgeListener {
	Animation rotateRightAnim;
	Animation rotateLeftAnim;
	private ImageView btnBgImage1;
	private ImageView btnBgImage2;
	private boolean videoCallStarted = false;
	private double longitude, latitude;
	private String address = "";
	private UnreadMsgCountReceiver unreadMsgReceiver;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The same API check guards startAnimation in onResume and clearAnimation in onStop, so
		// keep all three in step with the layout chosen here.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
			setContentView(R.layout.act_sq_alarm);
		}else{
			setContentView(R.layout.act_sq_alarm_noanim);
		}
		CtActEnvHelper.createCtTagUI(this, null, urlExecListener);
		CtActEnvHelper.setViewValue(this,"middle_title","一键上报");
		initViews();
		// The receiver calls back into updateBadge through this listener whenever the unread-count
		// broadcast arrives.
		if(unreadMsgReceiver==null) {
			unreadMsgReceiver = new UnreadMsgCountReceiver();
			unreadMsgReceiver.setListener(this);
		}
		try {
			// A registration failure is only logged, so the screen still opens without live badge
			// updates.
			registerReceiver(unreadMsgReceiver, new IntentFilter("com.lorrazo.sq_life. "));
		} catch (Exception e){
			e.printStackTrace();
		}

		// Sets the initial badge state from stored prefs instead of waiting for the first
		// broadcast.
		updateBadge(null);
	}

	private void initViews(){

		btnBgImage1= (ImageView) findViewById(R.id.iv_alarm_btnbg_1);
		btnBgImage2= (ImageView) findViewById(R.id.iv_alarm_btnbg_2);
		rotateRightAnim= AnimationUtils.loadAnimation(this, R.anim.anim_rotate_right);
		rotateLeftAnim= AnimationUtils.loadAnimation(this, R.anim.anim_rotate_left);
		LinearInterpolator lir=new LinearInterpolator();
		rotateRightAnim.setInterpolator(lir);
		rotateLeftAnim.setInterpolator(lir);
		ImageView shujiIv = (ImageView) findViewById(R.id.iv_shuji);
		if(AppPackageChecker.isSecretaryEnabled()){
			shujiIv.setVisibility(View.VISIBLE);
			shujiIv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(AdminRoleManager.getInstance().isSecretary()){
						UserApp.gotoUrlWithContext(SqAlarmActivity.this,"act://admin_mailbox/?mailboxType=1&checkChooseOrg=1");
					}else {
						UserApp.gotoUrlWithContext(SqAlarmActivity.this, "act://send_secretary/?checkLogin=4&checkChooseOrg=1");
					}
				}
			});
		}
	}

	/**
	 * Returns false without a dialog when the user is not logged in or has an empty user name.
	 * Returns true only once the confirm dialog is shown.
	 */
	protected boolean handleAlarmCmd(View view, String url) {
		if(url.startsWith("cmd://alarm_video")) {
			if(!UserApp.getInstance().isLoggedIn()){
				return false;
			}
			if(UserApp.getInstance().getUserName()==null||UserApp.getInstance().getUserName().length()==0) return false;
			AlertDialog dialog = UserApp.createAlertBuilder(this).setTitle("提示")
					.setMessage("您确认要进行视频对讲报警吗？")
					.setPositiveButton("确认", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// An empty address means no location fix yet. Locating first lets the
							// listener place the call with coordinates.
							if(address==null||address.length()==0){
								requestLocation(true);
							}else{
								requestVideoCall();
							}
						}
					})
					.setNegativeButton("取消", null)
					.create();
			UserApp.showDialog(dialog);
			return true;
		}
		return false;
	}

	/**
	 * Posts the current address, coordinates and org ids. A non-null result opens the video call
	 * with that result as its parameter.
	 */
	private void requestVideoCall(){
		CtUrlDataLoader dataLoader = new CtUrlDataLoader();
		dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent(){

			public void onDataLoaded(CtDataLoader dataLoader)
					throws RuntimeException {
				if(dataLoader.dataMap.get("result")!=null){
					UserApp.gotoUrlWithContext(SqAlarmActivity.this,"act://videocall/?ecHANEL="+dataLoader.dataMap.get("result"));
					// The flag makes onResume tell the server to remove the emergency entry when
					// the user comes back from the call.
					videoCallStarted = true;
				}
			}

			@Override
			public void onDataError(String errMsg) {
				UserApp.showDialogMessage(SqAlarmActivity.this, "错误", errMsg);
			}

			@Override
			public void onDataCanceled() {
				UserApp.showShortToast("获取数据操作中止");
			}

			public void afterFetchData(){}
		});
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("addparam_Address",address);
		params.put("addparam_Lon",longitude);
		params.put("addparam_Lat",latitude);
		params.put("addparam_QID", OrgStore.getCurSqPId());
		params.put("addparam_SQID", OrgStore.getCurSqId());
		dataLoader.postParams = params;
		dataLoader.showProgress = true;
		dataLoader.custDataUrl = UserApp.getServerUrl() + "emergencyVideo.nx";
		dataLoader.cacheExpireTm = 0L;
		dataLoader.init(this,1);
		dataLoader.loadData();
	}

	/**
	 * With autoCall set, the call goes out on success, failure or timeout alike. On failure or
	 * timeout the coordinates keep their previous values, 0.0 before any fix. The videoCallStarted
	 * check stops a late callback from placing a second call.
	 */
	public void requestLocation(final boolean autoCall){
		LocationHelper lh = UserApp.getInstance().createHelper();
		lh.addrMode = 1;
		lh.remainingFixes = 3;

		lh.startLocating(this, new LocationHelper.LocationListener() {
			@Override
			public void onLocated(double lng, double lat, String address, String street) {
				SqAlarmActivity.this.longitude = lng;
				SqAlarmActivity.this.latitude = lat;
				SqAlarmActivity.this.address = address;
				if (autoCall&&!videoCallStarted){
					requestVideoCall();
				}
			}

			@Override
			public void onError(String errMsg) {
				if (autoCall&&!videoCallStarted){
					requestVideoCall();
				}
			}

			@Override
			public void onCancel() {
				if (autoCall&&!videoCallStarted){
					requestVideoCall();
				}
			}
		}, true);
	}

	@Override
	protected void onResume() {
		PageTrackHelper.onPageResume(this);
		super.onResume();
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
			btnBgImage1.startAnimation(rotateRightAnim);
			btnBgImage2.startAnimation(rotateLeftAnim);
		}
		// The flag is cleared only on a non-null result, so a failed removal is retried on the
		// next resume.
		if(videoCallStarted){
			CtUrlDataLoader dataLoader = new CtUrlDataLoader();
			dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent(){

				public void onDataLoaded(CtDataLoader dataLoader)
						throws RuntimeException {
					if(dataLoader.dataMap.get("result")!=null)
						videoCallStarted = false;
				}

			@Override
			public void onDataError(String errMsg) {}
				@Override
				public void onDataCanceled() {}
				public void afterFetchData(){}
			});
			dataLoader.showProgress = true;
			dataLoader.custDataUrl = UserApp.getServerUrl()+"removeEmergencyVideo.nx?userId="+UserApp.getInstance().getUserId();
			dataLoader.cacheExpireTm = 0L;
			dataLoader.init(this,1);
			dataLoader.loadData();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
			btnBgImage1.clearAnimation();
			btnBgImage2.clearAnimation();
		}
	}

	@Override
	protected void onPause() {
		PageTrackHelper.onPagePause(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Wrapped because unregisterReceiver throws if the receiver was never registered, e.g.
			// when registration in onCreate failed.
			unregisterReceiver(unreadMsgReceiver);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void updateBadge(Intent paramIntent) {
		// Both pref files are keyed by user id, so one user's badge never reflects another's
		// messages.
		SharedPreferences mPrefs = getSharedPreferences("netted_jupsh_alarm"+ UserApp.getInstance().getUserId(), 0);
		//找到一个不为空即有消息，显示小红点
		Set<? extends Map.Entry<String, ?>> set = mPrefs.getAll().entrySet();
		// Hidden first so the dot shows only when one of the checks below finds something.
		findViewById(R.id.icon_notify).setVisibility(View.GONE);
		for (Iterator<? extends Map.Entry<String, ?>> it = set.iterator(); it.hasNext(); ) {
			Map.Entry<String, ?> entry  = it.next();
			if(entry.getValue()!=null){
				findViewById(R.id.icon_notify).setVisibility(View.VISIBLE);
				return;
			}
		}
		//告警消息监听
		mPrefs = getSharedPreferences("NettedUnreadMsg_"+ UserApp.getInstance().getUserId(), 0);
		// Checked only when the first file has no non-null entry. A count of 0 or a missing key
		// leaves the dot hidden.
		int alarmCount = mPrefs.getInt("ALARMCOUNTMUN",0);
		if((findViewById(R.id.icon_notify)!=null)&(alarmCount>0)){
			findViewById(R.id.icon_notify).setVisibility(View.VISIBLE);
		}

	}

	CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {
		@Override
		public boolean doExecUrl(Activity theObject, View theCtView,
								 String url) {
			return handleAlarmCmd(theCtView, url);
		}
	};


}
