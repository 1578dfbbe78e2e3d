package com.lorrazo.sq_life.alarm;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RatingBar;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.common.helpers.PageTrackHelper;
import com.lorrazo.sq_life.R;
import com.lorrazo.weixun.msgview.bbs.NoScrollGridView;

import java.util.List;
import java.util.Map;

public class SqAlarmCommentActivity extends Activity {
	private NoScrollGridView spanGrid;
	private RatingBar ratingBar;
	/**
	 * Stays null until a grid item is clicked, and submitComment refuses to send while it is null.
	 */
	private String optionId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sq_alarm_comment);
		// urlExecListener is a field initializer, so it is already set when it is passed here.
		CtActEnvHelper.createCtTagUI(this, null, urlExecListener);
		CtActEnvHelper.setViewValue(this,"middle_title","评价");
		initViews();
		loadSpanItems();
	}
	
	private void initViews(){
		spanGrid = (NoScrollGridView) findViewById(R.id.gv_span);
		ratingBar = (RatingBar) findViewById(R.id.ratingbar);
	}
	
	/**
	 * Returns true only for the submit command, marking that URL as handled; every other URL
	 * returns false.
	 */
	protected boolean handleCmdUrl(View view, String url) {
		if(url.startsWith("cmd://submit_comment/")){
			submitComment();
			return true;
		}
		return false;
	}
	
	private void submitComment(){
		if(optionId==null){
			UserApp.showShortToast(this, "请选择评论标签！");
			return;
		}
		// The cast truncates, so 3.5 stars sends 3 and anything below 1 becomes 0 and is rejected.
		int starValue = (int) ratingBar.getRating();
		if(starValue==0){
			UserApp.showShortToast("请选择满意度");
			return;
		}
		String content = CtActEnvHelper.getCtViewValue(this, "et_context");
		CtUrlDataLoader dl = new CtUrlDataLoader();
		dl.setCtDataEvt(new CtDataLoader.OnCtDataEvent(){

			public void onDataLoaded(CtDataLoader dataLoader)
					throws RuntimeException {
				// Any state other than "OK", or a null map, leaves the screen open with no
				// message.
				if(dataLoader.dataMap!=null&&"OK".equals(DataUtils.toStr(dataLoader.dataMap.get("STATE")))){
					UserApp.showShortToast(SqAlarmCommentActivity.this, "评价成功！");
					setResult(RESULT_OK);
					finish();
				}
			}

			@Override
			public void onDataError(String errMsg) {
				UserApp.showDialogMessage(SqAlarmCommentActivity.this, "错误", errMsg);
			}

			@Override
			public void onDataCanceled() {
				UserApp.showShortToast("获取数据操作中止");
				if (!isFinishing())
					finish();
			}

			public void afterFetchData(){}
		});
		dl.showProgress = true;
		// Only the free text is URL-encoded; tbId and objectId are appended exactly as the intent
		// supplied them.
		dl.custDataUrl = UserApp.getServerUrl() + "ct/utf8cv.nx?dataType=json&cvId=12402&itemId=1&isWM=1&tbId="+getIntent().getStringExtra("tbId")+"&objectId="+getIntent().getStringExtra("objectId")+"&starValue="+starValue+"&content="+NetUtil.urlEncode(content)+"&optionId="+optionId;
		dl.init(this,1);
		dl.loadData();
	}

	@SuppressWarnings("unchecked")
	private void loadSpanItems(){
		CtUrlDataLoader dl = new CtUrlDataLoader();
		dl.setCtDataEvt(new CtDataLoader.OnCtDataEvent(){

			public void onDataLoaded(CtDataLoader dataLoader)
					throws RuntimeException {
				if(dataLoader.dataMap!=null){
					final List<Map<String, Object>> items = DataUtils.getMapList(
							dataLoader.dataMap, null, "itemList", "colNameList");
					// With an empty list the grid gets no adapter, so optionId can never be set
					// and submitting stays blocked.
					if(items.size()>0){
						final SpanAdapter adapter = new SpanAdapter(SqAlarmCommentActivity.this, items);
						spanGrid.setAdapter(adapter);
						spanGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								// The highlight moves to the tapped cell and optionId takes that
								// row's ID column, so the last tap wins.
								adapter.setSelectedPosition(position);
								adapter.notifyDataSetChanged();
								optionId = DataUtils.toStr(items.get(position).get("ID"));
							}
						});
					}
				}
			}

			@Override
			public void onDataError(String errMsg) {
				UserApp.showDialogMessage(SqAlarmCommentActivity.this, "错误", errMsg);
			}

			@Override
			public void onDataCanceled() {
				UserApp.showShortToast("获取数据操作中止");
				// Cancelling either load closes the screen unless it is already finishing.
				if (!isFinishing())
					finish();
			}

			public void afterFetchData(){}
		});
		dl.showProgress = true;
		dl.custDataUrl = UserApp.getServerUrl() + "ct/cvt.nx?isWM=1&cvtId=11881&addparam_typeId=1";
		dl.init(this,1);
		dl.loadData();
	}
	
	CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {
		@Override
		public boolean doExecUrl(Activity theObject, View theCtView,
								 String url) {
			return handleCmdUrl(theCtView, url);
		}
	};

	@Override
	protected void onResume() {
		// Page tracking is reported on each resume and pause, before the superclass call.
		PageTrackHelper.onPageResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		PageTrackHelper.onPagePause(this);
		super.onPause();
	}
	
}
