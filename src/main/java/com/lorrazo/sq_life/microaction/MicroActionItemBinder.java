/*
 * Binds one row of the micro-action list: it shows or hides the like control according to the view
 * mode and wires three taps, which are like, claim and open detail. The like and claim requests
 * each run through a CtUrlDataLoader built on the inherited context. On result code "0" each
 * request shows a toast, bumps the per-user "MICROACTIONLIST_" update counter and calls the
 * refresh listener, so a listening list screen sees a changed key and reloads. Call setViewMode
 * and setRefreshListener before rows are bound, because bindItem and the callbacks read those
 * fields.
 */
package com.lorrazo.sq_life.microaction;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.sq_life.zyservice.HumbleWishInfoActivity;
import com.lorrazo.sq_life.zyservice.WishItemBinder;
import com.lorrazo.weixun.msgview.ListHelper;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("ResourceAsColor")
public class MicroActionItemBinder extends ListHelper {
	/**
	 * Optional; both success callbacks check it for null before calling onRefresh.
	 */
	private WishItemBinder.OnRefreshListener refreshListener;
	/**
	 * Must not be null, because bindItem calls equals on it. Mode "0" shows the like row and any
	 * other value hides it.
	 */
	private String viewMode="0";
	public void setViewMode(String viewMode) {
		this.viewMode = viewMode;
	}
	public void setRefreshListener(WishItemBinder.OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}
	@SuppressLint("NewApi")
	@Override
	public void bindItem(final Map<String, Object> item, View itemView) {
		if (item == null) {
			return;
		}
		LinearLayout ll_zan = (LinearLayout) CtActEnvHelper.findSubviewOfCtName(itemView, "ll_zan");
		TextView tv_renlin = (TextView) CtActEnvHelper.findSubviewOfCtName(itemView, "tv_renlin");
		DataUtils.toStr(item.get("警情状态"));
		ll_zan.setVisibility(View.GONE);
		tv_renlin.setVisibility(View.GONE);
		// The claim label ends up hidden in both branches; only ll_zan depends on the mode.
		if(viewMode.equals("0")){
			ll_zan.setVisibility(View.VISIBLE);
			tv_renlin.setVisibility(View.GONE);
		}
		else{
			ll_zan.setVisibility(View.GONE);
			tv_renlin.setVisibility(View.GONE);
		}
		// The claim request is sent only from the dialog's positive button, with the row's ID as a
		// string; the negative button has no listener and just closes.
		tv_renlin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserApp.showDialog(UserApp.createAlertBuilder(context).setTitle("提示")
						.setMessage("确认标记为领取状态？")
						.setPositiveButton("确认", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								requestClaim(DataUtils.toStr(item.get("ID")));
							}
						}).setNegativeButton("取消", null).create());
			}
		});
		ll_zan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends hit type 1 named "赞" for this row, with the ID converted to an int and 0
				// passed as the fallback argument.
				sendHit(1, "赞", DataUtils.toInt(item.get("ID"), 0));
			}
		});
		itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserApp.gotoUrlWithContext(context, "act://"
						+ HumbleWishInfoActivity.class.getName() + "/?itemId="
						+ DataUtils.toStr(item.get("ID"))+"&pageType="+1);
			}
		});
	}

	/**
	 * Claims the item by appending the id as addparam_id to a fixed cvId 711041 URL. Only result
	 * code "0" produces feedback: another code, a cancel or afterFetchData does nothing visible.
	 */
	private void requestClaim(String id) {
		CtUrlDataLoader loader=new CtUrlDataLoader();

		loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataCanceled() {
	
				
			}
			
			@Override
			public void onDataError(String errMsg) {
				UserApp.showDialogMessage(context, "错误", errMsg.toString());
			}

			@Override
			public void onDataLoaded(CtDataLoader dataLoader) {
			
				if (dataLoader.resultCode.equals("0")) {
					UserApp.showShortToast("认领成功！");
					// Success bumps the "MICROACTIONLIST_<userId>" counter before asking the listener to
					// refresh.
					UserApp.getInstance().incDataUpdateCounter("MICROACTIONLIST_" + UserApp.getInstance().getUserId());
					if (refreshListener != null) {
						refreshListener.onRefresh();
					}
				}
			}
			
			@Override
			public void afterFetchData() {
				
			}
		});
		loader.custDataUrl=UserApp.getCurrentBaseUrl() + "ct/utf8cv.nx?dataType=json&itemId=1&cvId=711041&addparam_id="+ id;
		loader.init(context, 1);
		loader.showProgress=true;
		
		loader.loadData();
	}
	
	/**
	 * Posts a like or other hit to the "hit" action. Errors show a dialog titled with hitTypeName,
	 * a cancel shows a toast, and success follows the same counter and refresh path as
	 * requestClaim.
	 */
	private void sendHit(final int hitType, final String hitTypeName, final int itemId) {
		CtUrlDataLoader urlDataLoader = new CtUrlDataLoader();
		urlDataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void afterFetchData() {
			}


	    @Override
		public void onDataLoaded(CtDataLoader loader) {
			if (loader.resultCode.equals("0")) {
				UserApp.showShortToast("点赞成功！");
				UserApp.getInstance().incDataUpdateCounter("MICROACTIONLIST_" + UserApp.getInstance().getUserId());
				if (refreshListener != null) {
					refreshListener.onRefresh();
				}
			}
		}
			
			@Override
			public void onDataError(String errMsg) {
					UserApp.showDialogMessage(context, hitTypeName, errMsg);
			}
			
			@Override
			public void onDataCanceled() {
				UserApp.showShortToast(hitTypeName+"操作中止");
			}
		});
		urlDataLoader.custDataUrl = UserApp.getCurrentBaseUrl() + "ctweixun.nx?action=hit";
		Map<String, Object> postParmas = new HashMap<String, Object>();
		postParmas.put("userId", DataUtils.toStr(UserApp.getInstance().getUserId()));
		// The device and app fields are each three values joined with "::".
		postParmas.put("devInfo", UserApp.getInstance().getPlatformName() + "::" + UserApp.getInstance().getDeviceId2() + "::" + UserApp.getInstance().getDeviceModel());
		postParmas.put("appInfo", UserApp.getAppType() + "::" + UserApp.getAppPackage() + "::" + UserApp.getAppVersion());
		postParmas.put("itemId", itemId);
		postParmas.put("hitType", hitType);
		postParmas.put("hitTypeName", hitTypeName);
		// The current time in milliseconds makes each request body differ, even for repeated hits
		// on the same item.
		postParmas.put("tk", Long.toString(System.currentTimeMillis()));
		urlDataLoader.postParams=postParmas;
		urlDataLoader.init(context, 1);
		urlDataLoader.loadData();
	}
	
}
