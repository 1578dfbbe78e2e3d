/*
 * Search-style screen on SqCommonSeekActivity that sets the title from the intent, shows a mailbox
 * icon and points the form at a server view keyed by the grid id. initExtra stores WGID, which
 * getCustomDataUrl later appends, so initExtra must run before the URL is built. handleCmdUrl
 * opens the mailbox and passes every other URL to the base class.
 */
package com.lorrazo.sq_life.grid;

import android.view.View;
import android.widget.ImageView;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.sq_life.R;
import com.lorrazo.sq_life.common.SqCommonSeekActivity;

public class SqGjApplyGridActivity extends SqCommonSeekActivity {

	private ImageView mailboxImage;

	private String wgId;

	@Override
	public void initExtra() {
		CtActEnvHelper.setViewValue(this, "middle_title", "");
		if (getIntent().hasExtra("title")) {
			CtActEnvHelper.setViewValue(this, "middle_title", getIntent()
					.getStringExtra("title"));
		}
		// Without a WGID extra, wgId stays null and the URL ends in the text null.
		if (getIntent().hasExtra("WGID")) {
			wgId = getIntent().getStringExtra("WGID");
		}
		mailboxImage = (ImageView) findViewById(R.id.mailbox);
		mailboxImage.setVisibility(View.VISIBLE);
		communityDialogTitle = "";
		if (communityText != null) {
			communityText.setHint(SqGjApplyGridActivity.this.communityDialogTitle);
			communityText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public String getCustomDataUrl() {
		return UserApp.getCurrentBaseUrl()
				+ "ct/utf8cv.nx?dataType=json&ctAction=NewAndSave&isWM=1&cvId=711078&addparam_WGID="
				+ wgId;
	}
	
	@Override
	protected boolean handleCmdUrl(View view, String evturl)
	{
		// Any mailbox command opens the mailbox screen with type 3; other URLs fall through to the
		// parent.
		if (evturl.startsWith("cmd://mailbox/")) {
			UserApp.gotoUrlFromContext(this, "act://mailbox/?mailboxType=3");
			return true;
		}
		return super.handleCmdUrl(view, evturl);
	}
}
