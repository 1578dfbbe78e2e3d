package com.lorrazo.sq_life.property;

import android.view.View;
import android.widget.ImageView;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.sq_life.R;
import com.lorrazo.sq_life.common.SqCommonSeekActivity;

public class SqGjApplyPropertySuggestionActivity extends SqCommonSeekActivity {
	private ImageView mailboxView;
	private String wuyeId;

	@Override
	public void initExtra() {
		wuyeId = getIntent().getStringExtra("wuyeid");
		CtActEnvHelper.setViewValue(this, "middle_title", "投诉建议");
		mailboxView = (ImageView) findViewById(R.id.mailbox);
		mailboxView.setVisibility(View.GONE);
		communityDialogTitle = "请选择所在小区";
		if (communityText != null) {
			communityText.setHint(communityDialogTitle);
			communityText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public String getCustomDataUrl() {
		// A missing "wuyeid" extra is concatenated as the text "null".
		return UserApp.getCurrentBaseUrl() + "ct/utf8cv.nx?dataType=json&ctAction=NewAndSave&isWM=1&cvId=711288&addparam_wuyeId=" + wuyeId;
	}

	@Override
	protected boolean handleCmdUrl(View view, String url) {
		if (url.startsWith("cmd://mailbox/")) {
			UserApp.gotoUrlFromContext(this, "act://mailbox/?mailboxType=3");
			return true;
		}
		return super.handleCmdUrl(view, url);
	}
}
