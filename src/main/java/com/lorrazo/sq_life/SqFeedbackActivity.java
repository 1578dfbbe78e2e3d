package com.lorrazo.sq_life;

import android.view.View;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.sq_life.common.SqCommonSeekActivity;

/**
 * 帮助与反馈: the letter form without name and address (text or voice, photos, phone), sent to the
 * app's feedback list.
 */
public class SqFeedbackActivity extends SqCommonSeekActivity {
	@Override
	public void initExtra() {
		CtActEnvHelper.setViewValue(this, "middle_title", "帮助与反馈");
		addressLayout.setVisibility(View.GONE);
		nameInput.setVisibility(View.GONE);
		nameInput.setText(UserApp.getInstance().getUserName());
		phoneInput.setText(UserApp.getInstance().getPhoneNum());
	}

	@Override
	public String getCustomDataUrl() {
		return UserApp.getCurrentBaseUrl() + "wisq_apidata.nx?api_act=feedback/add";
	}
}
