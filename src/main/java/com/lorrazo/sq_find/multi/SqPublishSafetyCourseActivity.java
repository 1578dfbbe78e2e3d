/*
 * Lets a user compose a safety course from a title, a brief and one video, then publish it, with a
 * draft kept between visits. The two text fields, videoInfo and typeId form the shared state that
 * drafts, publishing and the exit checks all read. Publishing runs publish, then checkIllegalText,
 * whose server success calls showPublishProgress. submitCourse then posts the course when the
 * base-class hook onUploadComplete runs. The uploadIdle flag decides whether onReturn may leave.
 * shouldSaveDraft decides whether onDestroy still writes a draft.
 */
package com.lorrazo.sq_find.multi;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.sq_common.draft.DraftHelper;
import com.lorrazo.sq_common.selectlist.SelectMediaActivity;
import com.lorrazo.sq_common.selectlist.VideoThumbnailLoader;
import com.lorrazo.sq_common.util.UserParams;
import com.lorrazo.sq_events.publish.BPublishActivity;
import com.lorrazo.sq_find.R;
import com.lorrazo.sq_find.culture.publish.ActivityHolder;
import com.lorrazo.sq_find.culture.publish.VideoRecoderActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SqPublishSafetyCourseActivity extends BPublishActivity{
	private EditText titleEdit,briefEdit;
	private ImageView coverView;
	private LinearLayout publishProgress;
	private String typeId;
	/**
	 * Null means no draft row exists yet. The first saveDraft creates the key, so later saves and
	 * clearDraft address the same row.
	 */
	private String draftKey = null;	// 草稿表的主键
	/**
	 * Set to false once the user has already settled the draft (saved, deleted or nothing to keep)
	 * or the course was published, so onDestroy does not write it again.
	 */
	private boolean shouldSaveDraft = true;
	/**
	 * Stays empty until a video is picked or recorded, and publish refuses an empty map. Drafts
	 * store it as JSON under "data".
	 */
	private Map<String, Object> videoInfo = new HashMap<String, Object>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.act_sq_safetycourse_publish);
		CtActEnvHelper.createCtTagUI(this, null,urlExecEvent);
		// A fresh session id for each screen instance, sent later as addparam_ATTSESSIONID in
		// submitCourse.
		sessionId = DataUtils.newSessionId();
		// Order matters: loadDraft needs draftKey from the intent and writes into views that
		// initViews must have found first.
		readIntentExtras();
		initViews();
		loadDraft();
	}
	/**
	 * 取出草稿
	 */
	private void loadDraft() {
		// Without a key nothing is restored, and a null draft result also leaves the form as it
		// is.
		if (!TextUtils.isEmpty(draftKey)) {
			Map<String, Object> params = DraftHelper.loadDraft(this, "sq_course", draftKey);
			if (params!=null) {
				titleEdit.setText(DataUtils.toStr(params.get("title")));
				briefEdit.setText(DataUtils.toStr(params.get("content")));
				@SuppressWarnings("unchecked")
				Map<String, Object> map = DataUtils.jsonToMap(DataUtils.toStr(params.get("data")));
				// Only a non-empty video map replaces videoInfo and reloads the thumbnail from its
				// saved path. A draft saved without a video keeps the initial empty map.
				if(map != null && !map.isEmpty()) {
					String filepath = DataUtils.toStr(map.get("path"));
					VideoThumbnailLoader.getInstance(3, VideoThumbnailLoader.Type.LIFO).loadThumbnail(filepath,coverView);
					videoInfo = map; 
				}
				// The draft's type id overrides the value readIntentExtras took from the intent.
				typeId = DataUtils.toStr(params.get("addparam_typeId"));
			}
		}
	}
	private void initViews()
	{
		publishProgress = (LinearLayout) findViewById(R.id.pubz);
		titleEdit = (EditText) findViewById(R.id.et_name);
		briefEdit = (EditText) findViewById(R.id.et_brief);
		coverView = (ImageView) findViewById(R.id.mainview);
		coverView.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				showVideoSourceDialog();				
			}
		});
	}
	private void readIntentExtras()
	{
		Intent it = getIntent();
		if(it.hasExtra("addparam_typeId"))
		{
			typeId = it.getStringExtra("addparam_typeId");
		}
		if (it.hasExtra("draftKey")) {
			draftKey = it.getStringExtra("draftKey");
		}
	}
	private void showVideoSourceDialog()
	{
		// Item 0 opens the media picker and item 1 the recorder. Their results come back to
		// onActivityResult as request codes 10008 and 10006.
		UserApp.createAlertBuilder(this)
		.setTitle("请选择来源")
		.setItems(new String[]{"本地视频", "录制视频"}, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which == 0){
					// Asks the media scanner to scan the external storage root before the picker
					// opens.
					Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, 
							Uri.parse("file://" + Environment.getExternalStorageDirectory()));
					sendBroadcast(intent);
					startActivityForResult(new Intent(SqPublishSafetyCourseActivity.this, SelectMediaActivity.class).putExtra("intent_media_type", 2), 10008);
				}
				else if(which == 1){
					Intent intent = new Intent(SqPublishSafetyCourseActivity.this,VideoRecoderActivity.class);
	                startActivityForResult(intent,10006);
				}
			}
		})
		.show();
	}
	@Override
	public void publish() {
		// Checks run in order: a video must be chosen, then the title must be non-empty. Only the
		// exact empty string is rejected, so a title of spaces passes.
		if(videoInfo.isEmpty())
		{
			UserApp.showShortToast("请选择上传视频");
			return;
		}
		if("".equals(titleEdit.getText().toString()))
		{
			UserApp.showShortToast("标题不可以为空");
			return;
		}
		checkIllegalText();
	}
	private void showPublishProgress()
	{
		// Set to false before the server call. onReturn refuses to leave until onDataError or
		// onDataCanceled in submitCourse sets it back to true.
		uploadIdle = false;
		publishProgress.setVisibility(View.VISIBLE);
		new ActivityHolder(this);
	}
	private void checkIllegalText()
	{
		// Title and brief are joined with no separator and URL-encoded into the str parameter for
		// the server's word check.
		StringBuffer sb = new StringBuffer();
		sb.append(titleEdit.getText().toString())
		.append(briefEdit.getText().toString());
		CtUrlDataLoader loader = new CtUrlDataLoader();
		loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			
			@Override
			public void onDataLoaded(CtDataLoader arg0) {
				// Only a successful check moves on to the upload state. An error shows the
				// server's message, and a cancel does nothing, so in both cases the form stays
				// editable.
				showPublishProgress();
			}
			
			@Override
			public void onDataError(String arg0) {
				UserApp.showDialogMessage(SqPublishSafetyCourseActivity.this, "错误", arg0);
			}
			
			@Override
			public void onDataCanceled() {}

			@Override
			public void afterFetchData() {}
		});
		loader.showProgress =false  ;
		loader.custDataUrl =UserApp.getCurrentBaseUrl() + "inspectIllegalThesauruse.nx?str="+com.lorrazo.ba.app.NetUtil.urlEncode(sb.toString());
		loader.cacheExpireTm =0 ;
		loader.init(this, 1);
		loader.loadData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Covers leaving by any path other than the onReturn dialog: a draft is written if the
		// flag is still set and anything was entered.
		if (shouldSaveDraft && hasUnsavedContent()) {
			saveDraft();
		}
	}

	public boolean hasUnsavedContent(){
		// True if a video is chosen or either text field holds any text.
		return !videoInfo.isEmpty() || !titleEdit.getText().toString().equals("") || !briefEdit.getText().toString().equals("");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 10006:
			// The recorder's URI is turned into a file path, and the same five keys as the picker
			// path are written, so a new recording replaces any earlier choice.
			if(resultCode == RESULT_OK && data != null){
				String filePath = com.lorrazo.weixun.wxpub.WxPublishActivity.getRealPath(this, data.getData());
				videoInfo.put("type", "2");
				videoInfo.put("path", filePath);
				videoInfo.put("describe", "");
				videoInfo.put("orderno", 1);
				videoInfo.put("filename", new File(filePath).getName());
				VideoThumbnailLoader.getInstance(3, VideoThumbnailLoader.Type.LIFO).loadThumbnail(filePath,coverView);
			}
			else{
				// Any result other than OK with data, a user cancel included, shows the failure
				// toast.
				UserApp.showShortToast("视频获取失败");
			}
			break;
		case 10008:
			handleSelectedMedia(resultCode, data);	
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
	private void handleSelectedMedia(int resultCode, Intent data)
	{
		if(resultCode == RESULT_OK && data!=null){
			@SuppressWarnings("unchecked")
			ArrayList<String> list = (ArrayList<String>) data.getExtras().getSerializable("intent_selected_picture");
			if(list == null)
				return;
			
			// Each readable file overwrites the same keys, so with several paths the last readable
			// one wins. Missing, directory or unreadable paths only get a toast, and if all fail
			// the previous video is kept.
			for (String string : list) {
				File f = new File(string);
	            if (!f.exists() || f.isDirectory() || !f.canRead()) 
	            {
	               UserApp.showShortToast(this, "获取文件失败：" + f.getName());
	               continue;
	            }
	            videoInfo.put("type", "2");
				videoInfo.put("path", f.getAbsolutePath());
				videoInfo.put("describe", "");
				videoInfo.put("orderno", 1);
				videoInfo.put("filename", f.getName());
				VideoThumbnailLoader.getInstance(3, VideoThumbnailLoader.Type.LIFO).loadThumbnail(f.getAbsolutePath(),coverView);
			}		
		}
	}
	@Override
	public void onUploadComplete() {
		// Title and brief are read at this moment, not at the time publish was pressed.
		submitCourse(titleEdit.getText().toString(), briefEdit.getText().toString(),sessionId);
	}

	private  void submitCourse(final String title,final String brief,final String sessionId)
	{
		CtUrlDataLoader loader = new CtUrlDataLoader();
		loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			public void onDataError(String error) {
				// The server's unique-index error for the course name is matched literally and
				// shown as "course name already exists"; any other error is shown as sent.
				if("违反唯一约束条件 (ZHIXT.IDXU_LR_LESSON_NAME)".equals(error)){
					UserApp.showDialogMessage(SqPublishSafetyCourseActivity.this, "发布出错", "课程名已存在");
				}else{
					UserApp.showDialogMessage(SqPublishSafetyCourseActivity.this, "发布出错", error);
				}
				publishProgress.setVisibility(View.GONE);
				// Restoring uploadIdle and hiding the panel lets the user edit and retry or leave.
				uploadIdle = true;
			}
			public void onDataLoaded(CtDataLoader dataLoader) {
				// On success the city-info flag is set, the draft is disabled and deleted, and the
				// PLAZAWXBBS_ counter for this user is increased so the course list reloads. The
				// REFRESH_MYLESSON param is removed and the screen closes.
				UserApp.getInstance().setCityInfo("ADDLESSON", (Object) "1");
				publishProgress.setVisibility(View.GONE);
				shouldSaveDraft = false;
				clearDraft();
				UserApp.showShortToast(SqPublishSafetyCourseActivity.this, "创建成功!");
				UserApp.getInstance().incDataUpdateCounter("PLAZAWXBBS_"+UserApp.getInstance().getUserId());
				UserParams.removeParams("REFRESH_MYLESSON");
				finish();
			}
			public void onDataCanceled() {
				UserApp.showShortToast("发布中止");
				publishProgress.setVisibility(View.GONE);
				uploadIdle = true;
			}
			public void afterFetchData() {}
		});

		// The form is posted as main.* fields, together with the user id, the attachment session
		// id and the type id from the intent or draft.
		loader.custDataUrl =  UserApp.getCurrentBaseUrl() + "ct/utf8cv.nx?dataType=json&ctAction=NewAndSave";
		Map<String, Object> parms = new HashMap<String, Object>();
		parms.put("addparam_userId", UserApp.getInstance().getUserId());
		parms.put("isWM", "1");
		parms.put("cvId", "12093");
		parms.put("main.NAME", title);
		parms.put("main.AUTHOR", UserApp.getInstance().getRealName());
		parms.put("main.BRIEF", brief);
		parms.put("main.DATALEVEL", "0");
		parms.put("addparam_ATTSESSIONID", sessionId);
		parms.put("addparam_typeId", typeId);
		loader.postParams = parms;
		loader.cacheExpireTm =0 ;
		loader.init(this, 1);
		loader.loadData();
	}
	@Override
	public void onReturn() {
		// During an upload leaving is refused with a toast.
		if(uploadIdle){
			if (hasUnsavedContent()) {
				// Save keeps the draft and closes, Delete removes it and closes, and Cancel stays.
				// Both closing branches clear shouldSaveDraft first so onDestroy does not write
				// again.
				UserApp.createAlertBuilder(this)
				.setTitle("提示")
				.setMessage("您即将退出发布界面，请问是否保存草稿？")
				.setPositiveButton("保存", new DialogInterface.OnClickListener() {				
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						shouldSaveDraft = false;
						saveDraft();
						finish();
					}
				})
				.setNeutralButton("删除", new DialogInterface.OnClickListener() {				
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						shouldSaveDraft = false;
						clearDraft();
						finish();
					}
				})
				.setNegativeButton("取消", null)
				.show();
			}else{
				shouldSaveDraft = false;
				finish();
			}
		}else
			UserApp.showShortToast("正在上传教程，请不要退出");
	}
	//删除草稿
	private void clearDraft() {
		// Deletes the row whose keyId column equals draftKey in the sq_course draft table.
		DraftHelper.deleteDraft(this, "sq_course", "keyId", draftKey);
	}
	/**
	 * 写草稿
	 */
	private void saveDraft() {
		if (TextUtils.isEmpty(draftKey))
			draftKey = "sq_course" + System.currentTimeMillis();
		Map<String, Object> draft = new HashMap<String, Object>();
		draft.put("title", titleEdit.getText().toString());
		draft.put("content", briefEdit.getText().toString());
		draft.put("data", DataUtils.toJson(videoInfo));
		draft.put("addparam_typeId", typeId);
		DraftHelper.saveDraft(this, "sq_course", draftKey, draft);
	}
}
