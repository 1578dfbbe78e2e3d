package com.lorrazo.sq_life.zyservice;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.sq_life.common.SqCommonSeekActivity;

/**
 * Publishes a wish / micro action (the letter form: name, phone, text, photos, voice, address).
 * On success the micro-action list reloads (MICROACTIONLIST_ counter).
 */
public class SqGjApplyWishActivity extends SqCommonSeekActivity {
	@Override
	public void initExtra() {
		CtActEnvHelper.setViewValue(this, "middle_title", "发布微心愿");
		nameInput.setText(UserApp.getInstance().getRealName());
		phoneInput.setText(UserApp.getInstance().getPhoneNum());
	}

	@Override
	public String getCustomDataUrl() {
		return UserApp.getCurrentBaseUrl() + "ct/utf8cv.nx?dataType=json&ctAction=NewAndSave&isWM=1&cvId=711064";
	}

	@Override
	public void onSubmitSuccess() {
		UserApp.getInstance().incDataUpdateCounter("MICROACTIONLIST_" + UserApp.getInstance().getUserId());
	}
}
