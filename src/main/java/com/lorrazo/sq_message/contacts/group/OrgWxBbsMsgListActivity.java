package com.lorrazo.sq_message.contacts.group;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.sq_message.AppResIds;
import com.lorrazo.sq_message.action.ActionItem;
import com.lorrazo.sq_message.bbs.MsgActionPopup;
import com.lorrazo.weixun.msgview.bbs.NoScrollGridView;
import com.lorrazo.weixun.wxbbs.msgs.WxBbsMsgListFragment;
import com.lorrazo.weixun.wxpub.WxPublishActivity;
import com.lorrazo.weixun.wxwrite.WxReplyFragment;

import java.util.Map;

public class OrgWxBbsMsgListActivity extends CtFragmentActivity {
	public WxBbsMsgListFragment msgListFragment;
	public WxReplyFragment replyFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResIds.layout.org_wx_bbs_msg_list);
		inputPanel = findViewById(AppResIds.id.input_panel);
	    CtActEnvHelper.createCtTagUI(this, null, _theEvt);
	    Button btnSend = (Button) CtActEnvHelper.findViewOfCtName(this, "btn_send");
	    Button btnShow = (Button) CtActEnvHelper.findViewOfCtName(this, "show_choose");
	    facePanel = CtActEnvHelper.findViewOfCtName(this, "face_ly");
	    btnSend.setVisibility(View.VISIBLE);
	    btnShow.setVisibility(View.GONE);
	    contentEdit = (EditText) CtActEnvHelper.findViewOfCtName(this, "et_content");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}
	/**
	 * Returns true for each prefix it matches and false for any other URL.
	 */
	@SuppressLint("NewApi")
	public final boolean handleCmd(View view,String url) {
		if (url.startsWith("cmd://refreshPgList/")) {
			if (msgListFragment != null)
				msgListFragment.refreshData(true);
		} else if (url.startsWith("act://book_")) {

		} else if (url.startsWith("cmd://pub/")) {
			// The publisher receives resType "7", plus this Intent's resId and bbstype extras;
			// bbstype is stored under the key bbsType.
			Intent intent = new Intent(this,
					WxPublishActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("resType", "7");
			bundle.putString("resId", getIntent().getStringExtra("resId"));
			bundle.putString("bbsType", getIntent().getStringExtra("bbstype"));
			intent.putExtras(bundle);
			startActivity(intent);
		} else if (url.startsWith("cmd://touch/")) {
			// This runs only while the panel is visible. The keyboard is dismissed through the
			// panel's window token, and the face panel is closed as well.
			if(inputPanel.isShown()){
				inputPanel.setVisibility(View.GONE);
				if(replyPanel!=null)
					replyPanel.setVisibility(View.GONE);
				inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(inputPanel.getWindowToken(),0);
				facePanel.setVisibility(View.GONE);
			}
		} else if (url.startsWith("cmd://wx_handle/")) {
			// The tapped item's data map is handed to the popup, and the item's "gridview" subview
			// is stored in the gridView field.
			Map<String, Object> map = CtActEnvHelper
					.getDataMapOfView(view);
			gridView = (NoScrollGridView) CtActEnvHelper
					.findSubviewOfCtName(view, "gridview");
			// The popup size of 170 by 40 dp is converted to pixels for the current screen
			// density.
			actionPopup = new MsgActionPopup(this, map,
					dpToPx(this, 170), dpToPx(this, 40));
			actionPopup.addActionItem(new ActionItem(this, "赞",
					AppResIds.drawable.praise_icon));
			actionPopup.addActionItem(new ActionItem(this, "评论",
					AppResIds.drawable.comment_icon));
			actionPopup.setAnimationStyle(AppResIds.style.popup_anim);
			actionPopup.show(view);
		} else if (url.startsWith("cmd://doReplyMsgPubbed/")){
			if (replyFragment != null) {
				replyFragment.resetReply();
			}
			if(inputPanel.isShown()){
				inputPanel.setVisibility(View.GONE);
				if(replyPanel!=null)
					replyPanel.setVisibility(View.GONE);
				inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(inputPanel.getWindowToken(),0);
				facePanel.setVisibility(View.GONE);
			}
			loadFragments();
		} else if (url.startsWith("cmd://readmore/")) {
			if(replyPanel!=null)
				replyPanel.setVisibility(View.GONE);
			// itemid is read from the URL query and used to find both views under the tapped item
			// by their tags.
			int itemId = DataUtils.toInt(NetUtil.getUrlParam(url, "itemid"));
			// These tags must equal the layout's tag text literally, including the ${...}
			// placeholders and "&amp;", with only the id appended.
			TextView readMoreView = (TextView)CtActEnvHelper.findViewByTag(view, "cmd://readmore/?itemid=" + itemId);
			TextView txtContent = (TextView)CtActEnvHelper.findViewByTag(view, "act://viewwx/?itemId=${ID}&amp;title=${标题}&amp;id=" + itemId);
			// The current label decides the direction. Expanding removes the ellipsis and raises
			// the limit to 100 lines; collapsing restores 8 lines with an end ellipsis.
			if (readMoreView.getText().equals("显示更多")) {
				readMoreView.setText("收起");
				txtContent.setEllipsize(null);
				txtContent.setMaxLines(100);
			} else {
				readMoreView.setText("显示更多");
				txtContent.setMaxLines(8);
				txtContent.setEllipsize(TextUtils.TruncateAt.END);
			}
		} else
			return false;
		return true;
	}

	@Override
	protected void onResume() {
		// The application is notified before super.onResume, just as onPause notifies it before
		// super.onPause.
		UserApp.getInstance().onActResume(this);
		super.onResume();
		loadFragments();
		// On every resume the input panel is hidden and the keyboard dismissed after the fragments
		// are checked.
		inputPanel.setVisibility(View.GONE);
		inputMethodManager = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(inputPanel.getWindowToken(),0);
	}

	@Override
	protected void onPause() {
		UserApp.getInstance().onActPause(this);
		super.onPause();
	}

	/**
	 * For example, user 5 with counter 3 gives "UID=5&DTID=3". The fragments are rebound and the
	 * list refreshed only when this differs from lastKey. Because lastKey starts empty and the key
	 * always begins with "UID=", the first call always proceeds.
	 */
	private void loadFragments() {
		String idx = "UID="+UserApp.getInstance().getUserId()
				+ "&DTID=" + UserApp.getInstance().getDataUpdateCounter("WXBBS_"+UserApp.getInstance().getUserId());
		if (!lastKey.equals(idx)) {
			lastKey = idx;
			msgListFragment = (WxBbsMsgListFragment) findFragment(AppResIds.id.msg_list_fragment);
			msgListFragment.setExtraParams("type=1");
			msgListFragment.refreshData(true);
			// Both fragments get _theEvt as their URL event handler, the same one that was passed
			// to createCtTagUI.
			msgListFragment.urlExecEvent = _theEvt;
			msgListFragment.listView
					.setOnTouchListener(new ReplyTouchListener(this));
			replyFragment = (WxReplyFragment) findFragment(AppResIds.id.reply_fragment);
			if (replyFragment != null)
				replyFragment.replyHelper.urlExecEvent = _theEvt;
		}
	}
	/**
	 * Adding 0.5 before truncating rounds to the nearest pixel: at density 2.75, 170 dp gives
	 * 467.5 + 0.5 = 468 px.
	 */
	private static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (density * dp + 0.5);
    }
	public InputMethodManager inputMethodManager;
	View inputPanel;
	public NoScrollGridView gridView;
	public EditText contentEdit;

	View facePanel; // 表情面板
	private String lastKey = "";
	View replyPanel;
	CtActEnvHelper.OnCtViewUrlExecEvent _theEvt = new WxCtViewUrlExecListener(this);
	private MsgActionPopup actionPopup;
}
