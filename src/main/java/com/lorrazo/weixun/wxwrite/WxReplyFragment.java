package com.lorrazo.weixun.wxwrite;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.weixun.R;

import java.util.HashMap;
import java.util.Map;

/**
 * The reply box under a board: sends the text as a reply to replyHelper.replyToId
 * (ctweixun.nx?action=reply) and then runs "cmd://doReplyMsgPubbed/" through
 * replyHelper.urlExecEvent, so the host clears the box (resetReply) and reloads.
 */
public class WxReplyFragment extends Fragment {

	/**
	 * Filled in by the host; while replyToId is null it is posted as an empty string.
	 */
	public static class ReplyHelper {
		public CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent;
		public String replyToId;
	}

	public ReplyHelper replyHelper = new ReplyHelper();
	private EditText replyEdit;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frg_wxreply, container, false);
		replyEdit = (EditText) v.findViewById(R.id.et_reply);
		v.findViewById(R.id.btn_reply_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sendReply(view);
			}
		});
		return v;
	}

	private void sendReply(final View sender) {
		final Activity act = getActivity();
		String text = replyEdit.getText().toString().trim();
		// The emptiness check comes before the login check, so an empty box never leads to the
		// login screen.
		if (text.length() == 0) {
			UserApp.showShortToast("回复内容不可以为空");
			return;
		}
		if (!UserApp.getInstance().isLoggedIn()) {
			// When the user is not logged in, the login URL is opened and the text stays in the
			// box, unsent.
			UserApp.gotoUrlWithContext(act, "cmd://sww/?checkLogin=4");
			return;
		}
		CtUrlDataLoader loader = new CtUrlDataLoader();
		loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader data) {
				if (!"0".equals(data.resultCode)) {
					UserApp.showDialogMessage(act, "回复失败", "错误代码: " + data.resultCode);
					return;
				}
				UserApp.showShortToast("回复成功");
				// The clicked button is passed on as the view; when a host handles the command,
				// clearing the box is left to the host.
				if (replyHelper.urlExecEvent != null)
					replyHelper.urlExecEvent.doExecUrl(act, sender, "cmd://doReplyMsgPubbed/");
				else
					resetReply();
			}

			@Override
			public void onDataError(String msg) {
				UserApp.showDialogMessage(act, "回复失败", msg);
			}

			@Override
			public void onDataCanceled() {
			}

			@Override
			public void afterFetchData() {
			}
		});
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("userId", DataUtils.toStr(UserApp.getInstance().getUserId()));
		p.put("replyToId", replyHelper.replyToId == null ? "" : replyHelper.replyToId);
		p.put("content", text);
		loader.custDataUrl = UserApp.getCurrentBaseUrl() + "ctweixun.nx?action=reply";
		loader.postParams = p;
		loader.showProgress = true;
		loader.init(act, 1);
		loader.loadData();
	}

	/** Empties the reply box. */
	public void resetReply() {
		// replyEdit is null until onCreateView has run, so an earlier call does nothing.
		if (replyEdit != null) replyEdit.setText("");
	}
}
