/*
 * Reuses the publish screen for editing. super.onCreate builds the form and makes a fresh draft
 * key, then the passed event overwrites each field. Submitting goes through the base checks and
 * cover upload but posts to a ModifyAndSave URL for the stored ID, and success skips the draft
 * cleanup.
 */
package com.lorrazo.sq_events.publish;

import android.os.Bundle;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtUrlDataLoader;

import java.util.Map;

/**
 * Edits a published event: the publish form filled from the event page's msgView reply (Bundle
 * "dataMap", with "typeId" and "jurisdiction"), saved back to the same record (cvId 11316,
 * ModifyAndSave of its ID). Back leaves without a draft.
 */
public class SqModifyEventActivity extends SqPublishEventActivity {
	private String eventId;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Map<String, Object> data = (Map<String, Object>) getIntent().getSerializableExtra("dataMap");
		if (data == null)
			return;
		eventId = DataUtils.toStr(data.get("ID"));
		form.titleEdit.setText(DataUtils.toStr(data.get("标题")));
		form.contentEdit.setText(DataUtils.toStr(data.get("内容")));
		String time = DataUtils.toStr(data.get("活动时间"));
		// 活动时间 holds start~end: "A~B" puts A in start and B in end. Without '~' the whole text is
		// the start and the end stays empty.
		int sep = time.indexOf('~');
		form.startTimeView.setText(sep >= 0 ? time.substring(0, sep) : time);
		form.endTimeView.setText(sep >= 0 ? time.substring(sep + 1) : "");
		form.addressView.setText(DataUtils.toStr(data.get("活动地点")));
		String fare = DataUtils.toStr(data.get("活动金额"));
		// The display text 免费 maps back to an empty fee field.
		form.feeEdit.setText("免费".equals(fare) ? "" : fare);
		form.remarksEdit.setText(DataUtils.toStr(data.get("备注")));
		// The typeId extra wins over the record's own 类别ID. The label falls back to that ID when
		// 类别名称 is empty.
		form.typeId = getIntent().getStringExtra("typeId");
		if (form.typeId == null)
			form.typeId = DataUtils.toNullableStr(data.get("类别ID"));
		String typeName = DataUtils.toStr(data.get("类别名称"));
		form.sortView.setText(typeName.length() > 0 ? typeName : DataUtils.toStr(form.typeId));
	}

	@Override
	public void onUploadComplete() {
		form.setAttachSessionId(sessionId);
		PublishDataLoader submitter = new PublishDataLoader() {
			@Override
			protected CtUrlDataLoader createDataLoader() {
				// Keeps whatever super.createDataLoader set and only swaps the target URL.
				CtUrlDataLoader loader = super.createDataLoader();
				loader.custDataUrl = UserApp.getCurrentBaseUrl()
						+ "ct/utf8cv.nx?dataType=json&ctAction=ModifyAndSave&isWM=1&cvId=11316&itemId=" + eventId;
				return loader;
			}
		};
		submitter.submit(this, form);
	}

	@Override
	public void onReturn() {
		finish();
	}

	@Override
	protected void onPublished() {
		// Releases the submit flag like the base version, but leaves drafts alone.
		uploadIdle = true;
		UserApp.getInstance().incDataUpdateCounter("PLAZAWXBBS_" + UserApp.getInstance().getUserId());
		UserApp.showShortToast("修改成功");
		finish();
	}
}
