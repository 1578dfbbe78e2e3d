/*
 * Hosts the BBS message list fragment and a reply fragment, and handles the command URLs that
 * their views emit. handleCommand compares the URL prefix and either refreshes the list, opens an
 * action popup, hides the input panel, finishes a posted reply or expands and collapses a
 * message's text. This activity is the click listener of both popups. refreshMsgList looks up both
 * fragments again and reloads the list only when the user id or the data update counter has
 * changed, tracked through lastKey. onResume calls it each time, so a change made elsewhere shows
 * up on return.
 */
package com.lorrazo.sq_message.bbs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.lib_loader.JPushMsgRecvLibLoader;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.sq_message.AppResIds;
import com.lorrazo.sq_message.action.ActionItem;
import com.lorrazo.sq_message.action.OnActionItemClickListener;
import com.lorrazo.weixun.msgview.bbs.NoScrollGridView;
import com.lorrazo.weixun.wxbbs.msgs.WxBbsMsgListFragment;
import com.lorrazo.weixun.wxwrite.WxReplyFragment;

import java.lang.ref.WeakReference;
import java.util.Map;

public class WxBbsMsgListActivity extends CtFragmentActivity implements
OnActionItemClickListener {

    /**
     * Assigned only inside refreshMsgList, so it stays null until the first onResume.
     */
    public WxBbsMsgListFragment msgListFragment;
    public WxReplyFragment replyFragment;
    View inputPanel, facePanel, extraPanel;
    public InputMethodManager inputMethodManager;
	public EditText contentEdit;
    public NoScrollGridView gridView;
    
    private ActionPopup sendPopup;
    private MsgActionPopup likePopup;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResIds.layout.activity_wx_bbs_msg_list);
        inputPanel = findViewById(AppResIds.id.layout_input);
        getIntent().getStringExtra("classId");
        CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
        // These lookups come after createCtTagUI and find views by their ct names.
        Button sendButton= (Button)CtActEnvHelper.findViewOfCtName(this,"btn_send");
        Button atBtn = (Button)CtActEnvHelper.findViewOfCtName(this,"show_choose");
        facePanel= CtActEnvHelper.findViewOfCtName(this,"face_ly");
        sendButton.setVisibility(View.VISIBLE);
        atBtn.setVisibility(View.GONE);
        contentEdit = (EditText)CtActEnvHelper.findViewOfCtName(this, "et_content");
    }
    /**
     * Because super is not called, Activity saves no view or fragment state into outState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	//不调用父方法
    }

    /**
     * Every key starts with "UID=", so this empty start value makes the first refreshMsgList
     * always reload.
     */
    private String lastKey = "";
    CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new BbsUrlExecEvent(this);

    @SuppressLint("NewApi")
    public final boolean handleCommand(View v, String url) {
    		if(url.startsWith("cmd://refreshPgList/"))
    		{
    			if(msgListFragment!=null){
                	msgListFragment.refreshData(true);
                }
    			return true;
    		}
    		if(url.startsWith("cmd://wxhandle/"))
    		{
    			// A new popup is built on every tap, replacing the earlier reference.
    			int dragSize = dpToPx(WxBbsMsgListActivity.this, 120);
    			sendPopup = new ActionPopup(WxBbsMsgListActivity.this, dragSize);
            	sendPopup.addActionItem(new ActionItem(WxBbsMsgListActivity.this, "发布", AppResIds.drawable.ic_action_primary));
            	sendPopup.addActionItem(new ActionItem(WxBbsMsgListActivity.this, "圈信息", AppResIds.drawable.ic_action_secondary));
            	sendPopup.setOnActionItemClickListener(WxBbsMsgListActivity.this);
            	//设置样式.
            	sendPopup.setAnimationStyle(AppResIds.style.PopupAnimation);
            	//显示QuickAction
            	sendPopup.show(v);
    			return true;
    		}
    		else if (url.startsWith("act://book_")) {
    			// URLs with this prefix are consumed with no action.
    			return true;
    		}
    		else if (url.startsWith("cmd://touch/")) {
        		// The panel and keyboard are hidden only when the input panel is shown; the
        		// panel's window token is used to close the keyboard.
        		if(inputPanel.isShown())
            	{
        			inputPanel.setVisibility(View.GONE);
        			if(extraPanel!=null){
        				extraPanel.setVisibility(View.GONE);
        			}
    	            inputMethodManager = (InputMethodManager) getSystemService(WxBbsMsgListActivity.this.INPUT_METHOD_SERVICE);
    	            inputMethodManager.hideSoftInputFromWindow(inputPanel.getWindowToken(), 0); //强制隐藏键盘
            		facePanel.setVisibility(View.GONE);
            	}
        		return true;
        	}
    		else if (url.startsWith("cmd://wx_handle/")) {//主页消息操作
    			// The data map bound to the tapped row goes into the popup, so the like or comment
    			// choice applies to that message.
    			final Map<String, Object> msgItem = CtActEnvHelper.getDataMapOfView(v);
    			// The row's grid view is kept in a public field.
    			gridView = (NoScrollGridView) CtActEnvHelper.findSubviewOfCtName(v,"gridview");
    			//设置你的操作项目
    			int dragSize = dpToPx(WxBbsMsgListActivity.this, 170);
    	         int dragBarSize = dpToPx(WxBbsMsgListActivity.this, 40);
    			likePopup = new MsgActionPopup(WxBbsMsgListActivity.this,msgItem,dragSize,dragBarSize);
    	    	
    	    	likePopup.addActionItem(new ActionItem(WxBbsMsgListActivity.this, "赞", AppResIds.drawable.ic_action_primary));
    	    	likePopup.addActionItem(new ActionItem(WxBbsMsgListActivity.this, "评论", AppResIds.drawable.ic_action_secondary));
    	    	likePopup.setOnActionItemClickListener(WxBbsMsgListActivity.this);
    	    	//设置样式.
    	    	likePopup.setAnimationStyle(AppResIds.style.PopupAnimation);
    	    	//显示QuickAction
    	    	likePopup.show(v);
    			return true;
    		}
    		else if(url.startsWith("cmd://doReplyMsgPubbed/"))
    		{
    			// After a reply is published, the reply state is reset and the input is closed
    			// before the list check. refreshMsgList reloads only if the update counter has
    			// changed by then.
    			if(replyFragment!=null){
    				replyFragment.resetReply();
                }
        		if(inputPanel.isShown())
            	{
        			inputPanel.setVisibility(View.GONE);
        			if(extraPanel!=null){
        				extraPanel.setVisibility(View.GONE);
        			}
    	            inputMethodManager = (InputMethodManager) getSystemService(WxBbsMsgListActivity.this.INPUT_METHOD_SERVICE);
    	            inputMethodManager.hideSoftInputFromWindow(inputPanel.getWindowToken(), 0); //强制隐藏键盘
    				
            		facePanel.setVisibility(View.GONE);
            		
            	}
                refreshMsgList();
        		return true;
        	}
    		else if(url.startsWith("cmd://readmore/"))
    		{
    			if(extraPanel!=null){
    				extraPanel.setVisibility(View.GONE);
    			}
    			String itemId = NetUtil.getUrlParam(url, "itemid");
    			int itemid = DataUtils.toInt(itemId);
    			
    			TextView readmore = (TextView)CtActEnvHelper.findViewByTag(v,"cmd://readmore/?itemid=" + itemid);
    			// The lookup only succeeds if this literal, placeholders and &amp; included,
    			// equals the tag set on the content view.
    			TextView msgContent = (	TextView)CtActEnvHelper.findViewByTag(v,"act://viewwx/?itemId=${ID}&amp;title=${标题}&amp;id=" + itemid);
    			// The label decides the toggle. With the show-more label, the text expands to 100
    			// lines with no ellipsis. Otherwise it collapses to 8 lines ending in an ellipsis,
    			// and the label is set back.
    			if (readmore.getText().equals("显示更多")) {
    				readmore.setText("收起");
    				msgContent.setEllipsize(null);
    				msgContent.setMaxLines(100);
    				}
    		     else
    		    	{
    		    	 readmore.setText("显示更多");
    		    	 msgContent.setMaxLines(8);
    				 msgContent.setEllipsize(TextUtils.TruncateAt.END);
    		    	}
    			return true;
		        }
    		return false;
    }
    
		
    @Override
    protected void onResume() {
        UserApp.getInstance().onActResume(this);
        super.onResume();
        // Runs on every resume and costs little when the key has not changed. The panel is then
        // hidden and the keyboard closed, so each return starts with no input open.
        refreshMsgList();
        inputPanel.setVisibility(View.GONE);
        inputMethodManager = (InputMethodManager) getSystemService(WxBbsMsgListActivity.this.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(inputPanel.getWindowToken(), 0); //强制隐藏键盘
    }

    @Override
    protected void onPause() {
        UserApp.getInstance().onActPause(this);
        super.onPause();
    }
    private static int dpToPx(Context ctx,float dp)
	{
		// Rounds to the nearest pixel; for example, 120 dp at density 1.5 gives 180 + 0.5 = 180.5,
		// truncated to 180.
		return (int)((dp * ctx.getResources().getDisplayMetrics().density) + 0.5);  
	}
    // Reloads the message list only when the user or data tag has changed
    private void refreshMsgList() {
        // For example, user 7 with counter 3 gives "UID=7&DTID=3"; a change in either part makes
        // the keys differ and triggers a reload.
        String nowKey = "UID=" + UserApp.getInstance().getUserId() + "&DTID=" +
        UserApp.getInstance().getDataUpdateCounter("WXBBS_" + UserApp.getInstance().getUserId());
        if (!lastKey.equals(nowKey)) {
            lastKey = nowKey;
            msgListFragment = (WxBbsMsgListFragment) findFragment(AppResIds.id.fragment_msg_list);
            WeakReference weakRf = new WeakReference<WxBbsMsgListFragment>(msgListFragment);
            // The fragment is stored behind a WeakReference under "BBS", so the cache can reach it
            // without keeping it alive.
            JPushMsgRecvLibLoader.xlistCache.put("BBS" , weakRf);
            // The extra params are set before refreshData, so that first load includes type=1.
            msgListFragment.setExtraParams("type=1");
            msgListFragment.refreshData(true);
            // The list fragment gets the same URL handler as the activity's views, so commands
            // from list rows also reach handleCommand.
            msgListFragment.urlExecEvent=urlExecEvent;
            msgListFragment.listView.setOnTouchListener(new MsgListTouchListener(this));
            replyFragment = (WxReplyFragment) findFragment(AppResIds.id.fragment_reply);
            // The reply fragment is optional here and is wired only when the layout contains it.
            if (replyFragment != null) replyFragment.replyHelper.urlExecEvent = urlExecEvent;
            
        }
    }
    
}
