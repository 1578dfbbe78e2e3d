package com.lorrazo.weixun.wxpub;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.weixun.R;
import com.lorrazo.weixun.wxwrite.WxReplyFragment;

/**
 * Replying to a board post (route wxreply: itemId): a reply box (WxReplyFragment) that closes the
 * screen once the reply is sent.
 */
public class WxReplyActivity extends CtFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_wxreply);
		WxReplyFragment reply = (WxReplyFragment) findFragment(R.id.frg_reply);
		reply.replyHelper.replyToId = getIntent().getStringExtra("itemId");
		reply.replyHelper.urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
			@Override
			public boolean doExecUrl(Activity act, View view, String url) {
				if (url.startsWith("cmd://doReplyMsgPubbed/")) {
					finish();
					return true;
				}
				return false;
			}
		};
	}
}
