/*
 * Runs the event publish flow. onCreate builds a PublishFormData whose callbacks report back here,
 * reads the launch extras, and either restores a draft or makes a fresh draft key. Tagged views
 * send commands to handleUrlCommand, which opens the gallery or the type and range pickers.
 * publish() validates with checkForm, claims uploadIdle, uploads a picked cover or goes straight
 * to onUploadComplete, which posts the form; the form's callbacks then release uploadIdle.
 * Subclasses override onUploadComplete, onPublished and onReturn to change the target and the
 * exit.
 */
package com.lorrazo.sq_events.publish;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.sq_common.draft.DraftHelper;
import com.lorrazo.sq_events.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Publishes an event: the PublishFormData form (type, range, title, content, start/end time,
 * place, fee, remarks, cover) posted by PublishDataLoader (cvId 11316). Extras: draftTableName
 * (default "sq_event1") and draftKey restore a draft; dpId, dpName and eventType come from a shop's
 * page. Back offers to keep the form as a draft.
 */
public class SqPublishEventActivity extends BPublishActivity {
	/**
	 * Created in onCreate; the draft, picker and submit code all read it afterwards.
	 */
	protected PublishFormData form;
	protected String draftTable = "sq_event1";
	/**
	 * Names this screen's draft row. It is set once in onCreate and used by both save and delete.
	 */
	protected String draftKey;
	protected String dpId, dpName;
	protected int eventType;
	/**
	 * The last loaded type list, kept so the picker's click handler reads the same entries it
	 * listed.
	 */
	protected List<Map<String, Object>> typeItems;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sq_publish_event);
		CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
		form = new PublishFormData() {
			@Override
			public void onPublishSuccess(CtDataLoader dataLoader) {
				onPublished();
			}

			@Override
			public void onPublishError(String msg) {
				// Failure and cancel both release uploadIdle, so the user can submit again or
				// leave.
				uploadIdle = true;
				UserApp.showDialogMessage(SqPublishEventActivity.this, "发布失败", msg);
			}

			@Override
			public void onPublishCanceled() {
				uploadIdle = true;
			}
		};
		form.initViews(this);
		if (getIntent().hasExtra("draftTableName"))
			draftTable = getIntent().getStringExtra("draftTableName");
		dpId = getIntent().getStringExtra("dpId");
		dpName = getIntent().getStringExtra("dpName");
		eventType = getIntent().getIntExtra("eventType", 0);
		draftKey = getIntent().getStringExtra("draftKey");
		// Without a given key, a new one is made from the table name and the current time, so a
		// new form gets its own draft row.
		if (draftKey == null || draftKey.length() == 0)
			draftKey = draftTable + System.currentTimeMillis();
		else
			restoreDraft(DraftHelper.loadDraft(this, draftTable, draftKey));
	}

	private void restoreDraft(Map<String, Object> draft) {
		if (draft == null)
			return;
		form.titleEdit.setText(DataUtils.toStr(draft.get("title")));
		form.contentEdit.setText(DataUtils.toStr(draft.get("content")));
		form.feeEdit.setText(DataUtils.toStr(draft.get("fare")));
		form.startTimeView.setText(DataUtils.toStr(draft.get("time")));
		form.endTimeView.setText(DataUtils.toStr(draft.get("endtime")));
		form.addressView.setText(DataUtils.toStr(draft.get("address")));
		form.remarksEdit.setText(DataUtils.toStr(draft.get("remarks")));
		form.sortView.setText(DataUtils.toStr(draft.get("typeName")));
		form.typeId = DataUtils.toNullableStr(draft.get("typeId"));
		// A missing rangeLevel reads as -1.
		form.selectedRange = DataUtils.toInt(draft.get("rangeLevel"), -1);
		String cover = DataUtils.toStr(draft.get("cover"));
		// A stored cover path counts as picked, so publish uploads it again.
		if (cover.length() > 0) {
			coverPath = cover;
			imagePicked = true;
		}
	}

	@Override
	public boolean handleUrlCommand(View view, String url) {
		if (url.startsWith("cmd://photo/")) {
			pickImageFromGallery();
			return true;
		} else if (url.startsWith("cmd://select_sort/")) {
			loadTypes();
			return true;
		} else if (url.startsWith("cmd://select_range/")) {
			chooseRange();
			return true;
		}
		// Other commands go to the base class's handler.
		return super.handleUrlCommand(view, url);
	}

	private void loadTypes() {
		CtUrlDataLoader loader = new CtUrlDataLoader();
		loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader loader) {
				// The dialog lists each row's NAME; choosing a row copies its NAME and ID into the
				// form.
				typeItems = DataUtils.getMapList(loader.dataMap, null, "itemList", "colNameList");
				String[] names = new String[typeItems.size()];
				for (int i = 0; i < names.length; i++)
					names[i] = DataUtils.toStr(typeItems.get(i).get("NAME"));
				UserApp.showDialog(UserApp.createAlertBuilder(SqPublishEventActivity.this).setTitle("活动分类")
						.setItems(names, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								form.sortView.setText(DataUtils.toStr(typeItems.get(which).get("NAME")));
								form.typeId = DataUtils.toStr(typeItems.get(which).get("ID"));
							}
						}).create());
			}

			@Override
			public void onDataError(String msg) {
				UserApp.showDialogMessage(SqPublishEventActivity.this, "错误", msg);
			}

			@Override
			public void onDataCanceled() {
			}

			@Override
			public void afterFetchData() {
			}
		});
		loader.custDataUrl = UserApp.getServerUrl() + "ct/cvt.nx?isWM=1&cvtId=12041&addparam_appType=${APPTYPE}";
		loader.showProgress = true;
		loader.init(this, 1);
		loader.loadData();
	}

	private void chooseRange() {
		final List<Map<String, Object>> regions = getRegionList();
		String[] names = new String[regions.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = DataUtils.toStr(regions.get(i).get("NAME"));
		UserApp.showDialog(UserApp.createAlertBuilder(this).setTitle("发布范围")
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The region's LEVEL becomes form.selectedRange; its NAME is only shown.
						form.selectedRange = DataUtils.toInt(regions.get(which).get("LEVEL"));
						form.rangeView.setText(DataUtils.toStr(regions.get(which).get("NAME")));
					}
				}).create());
	}

	/** The first check that the form fails, or null. */
	protected String checkForm() {
		if (form.sortView.getText().length() == 0)
			return "活动分类不可以为空";
		if (form.titleEdit.getText().length() == 0)
			return "活动名称不可以为空";
		if (form.contentEdit.getText().length() == 0)
			return "活动内容不可以为空";
		String start = form.startTimeView.getText().toString();
		String end = form.endTimeView.getText().toString();
		if (start.length() == 0)
			return "活动开始时间不可以为空";
		// An empty end time is allowed, and equal times pass because only a negative difference
		// fails. An end that won't parse counts as 0 and fails against a parsed start. An
		// unparseable start counts as 0 and lets any parsed end pass.
		if (end.length() > 0 && parseTime(end) - parseTime(start) < 0)
			return "活动结束时间必须大于活动开始时间";
		if (form.addressView.getText().length() == 0)
			return "活动地点不可以为空";
		return null;
	}

	/**
	 * Turns the picker's yyyy-MM-dd HH:mm text into epoch milliseconds, giving 0 on a parse error.
	 */
	private static long parseTime(String s) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(s).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}

	@Override
	public void publish() {
		String error = checkForm();
		if (error != null) {
			UserApp.showShortToast(this, error);
			return;
		}
		// Validation runs before this check, so errors still show mid-upload. The flag then stops
		// a second tap from starting another submission.
		if (!uploadIdle)
			return;
		uploadIdle = false;
		// The upload counter restarts at 0 for each attempt.
		uploadCount = 0;
		// With a picked cover the upload comes first; without one the form is posted right away.
		if (imagePicked && coverPath != null)
			uploadFile(coverPath);
		else
			onUploadComplete();
	}

	@Override
	public void onUploadComplete() {
		// Attaches the upload session's ID to the form before posting.
		form.setAttachSessionId(sessionId);
		PublishDataLoader submitter = new PublishDataLoader();
		submitter.submit(this, form);
	}

	protected void onPublished() {
		uploadIdle = true;
		// The draft row is removed only after a successful publish. The per-user PLAZAWXBBS_
		// counter is the same key the edit screens bump.
		DraftHelper.deleteDraft(this, draftTable, "keyId", draftKey);
		UserApp.getInstance().incDataUpdateCounter("PLAZAWXBBS_" + UserApp.getInstance().getUserId());
		UserApp.showShortToast("发布成功");
		finish();
	}

	@Override
	public void onReturn() {
		// Leaving is refused while a submission is running; otherwise the user chooses to keep the
		// draft, delete it, or stay.
		if (!uploadIdle) {
			UserApp.showShortToast("正在上传，请不要退出");
			return;
		}
		UserApp.showDialog(UserApp.createAlertBuilder(this).setTitle("提示")
				.setMessage("您即将退出发布界面，请问是否保存草稿？")
				.setPositiveButton("保存", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						saveDraft();
						finish();
					}
				}).setNeutralButton("删除", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DraftHelper.deleteDraft(SqPublishEventActivity.this, draftTable, "keyId", draftKey);
						finish();
					}
				}).setNegativeButton("取消", null).create());
	}

	/**
	 * Writes the form under the same keys restoreDraft reads, plus eventType. rangeLevel and
	 * eventType are stored as strings, and typeId or cover may be null.
	 */
	protected void saveDraft() {
		Map<String, Object> draft = new HashMap<String, Object>();
		draft.put("title", form.titleEdit.getText().toString());
		draft.put("content", form.contentEdit.getText().toString());
		draft.put("fare", form.feeEdit.getText().toString());
		draft.put("time", form.startTimeView.getText().toString());
		draft.put("endtime", form.endTimeView.getText().toString());
		draft.put("address", form.addressView.getText().toString());
		draft.put("remarks", form.remarksEdit.getText().toString());
		draft.put("typeName", form.sortView.getText().toString());
		draft.put("typeId", form.typeId);
		draft.put("rangeLevel", String.valueOf(form.selectedRange));
		draft.put("cover", coverPath);
		draft.put("eventType", String.valueOf(eventType));
		DraftHelper.saveDraft(this, draftTable, draftKey, draft);
	}
}
