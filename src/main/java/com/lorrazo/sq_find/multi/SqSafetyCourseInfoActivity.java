/*
 * Shows a course detail screen: it reads the "Id" and "Title" extras, puts the title in the header
 * and requests the course record by id from the server. A load error shows a dialog with the
 * server's message and a cancel shows a toast. onExecUrl returns false for every URL, so taps on
 * tag views are left to other handlers.
 */
package com.lorrazo.sq_find.multi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.sq_find.R;

public class SqSafetyCourseInfoActivity extends CtFragmentActivity{
	private ImageView voiceImageView;
	private FrameLayout contentFrame;
	private String courseId,courseTitle;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sq_safetycourse_info);
		CtActEnvHelper.createCtTagUI(this, null,urlExecEvent);
		// Expects the starting intent to carry extras; Id goes into the request URL and Title into
		// the header.
		Bundle bundle = getIntent().getExtras();
		courseId = bundle.getString("Id");
		courseTitle = bundle.getString("Title");
		CtActEnvHelper.setViewValue(this, "middle_title", courseTitle);
		initViews();
		loadCourseInfo();
	}
	private void initViews()
	{
		voiceImageView = (ImageView) findViewById(R.id.voiceImage);
		contentFrame = (FrameLayout) findViewById(R.id.frame);
	}
	private void loadCourseInfo(){
		CtUrlDataLoader loader = new CtUrlDataLoader();
		loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {			
			@Override
			public void onDataLoaded(CtDataLoader arg0) {
				
			}			
			@Override
			public void onDataError(String s) {
				UserApp.showDialogMessage(SqSafetyCourseInfoActivity.this, "错误", s);
			}			
			@Override
			public void onDataCanceled() {
				UserApp.showShortToast("获取数据操作中止");
			}			
			@Override
			public void afterFetchData() {
				
			}
		});
		// Asks for the record of the given cvId with itemId set to the course id, bypassing the
		// cache time.
		loader.custDataUrl = UserApp.getCurrentBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=11339&itemId="+courseId;
		loader.cacheExpireTm = 0 ;
		loader.init(this, 1);
		loader.loadData();
	}
	@SuppressWarnings("deprecation")
	CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
		@Override
		public boolean doExecUrl(Activity act, View view, String urlS) {
			return onExecUrl(view, urlS);
		}
	};
	@SuppressLint("NewApi")
	public boolean onExecUrl(final View srcObj,String urlS) {
		
		return false;
	}
}
