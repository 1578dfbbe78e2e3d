/*
 * Shows one user's posts in a pull-to-refresh message list and reacts to the command URLs fired by
 * the tagged views and by the list and reply fragments. The user comes from an int "userId" extra,
 * or is the logged-in user when the extra is absent. onResume rebuilds the list only when the user
 * key or the update counter has changed, and it hides the reply input panel and the keyboard.
 * handleUrl expands or collapses long posts, opens and closes the reply box, and sends praise and
 * delete requests through CtUrlDataLoader, reloading the list after each one.
 */
package com.lorrazo.sq_account.myinfo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.common.helpers.PageTrackHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.fragment.list.CtListAdapter;
import com.lorrazo.fragment.list.ListLoader;
import com.lorrazo.fragment.list.PullListFragment;
import com.lorrazo.sq_common.util.AdminRoleManager;
import com.lorrazo.weixun.wxbbs.msgs.WxBbsMsgListFragment;
import com.lorrazo.weixun.wxwrite.WxReplyFragment;
import com.lorrazo.wisq_account.R;

import java.util.HashMap;
import java.util.Map;

public class MyAblumActivity extends CtFragmentActivity {

    /**
     * Starts empty and the built key always begins with "UID=", so the first refreshList always
     * builds the list.
     */
    private String lastQueryKey = "";
    public WxBbsMsgListFragment msgListFragment = null;
    public WxReplyFragment replyFragment = null;
    public EditText contentEdit;

    /**
     * inputPanel is found in onCreate and facePanel in initViews; extraPanel is null-checked
     * before every use.
     */
    View inputPanel, facePanel, extraPanel;
    /**
     * Fetched in onResume and in the hide paths; the comment branch of handleUrl uses it without
     * fetching it, so it depends on onResume having run first.
     */
    public InputMethodManager inputManager;
    private int userId;
    /**
     * The same listener is handed to the tag UI, the list fragment and the reply helper, so every
     * tag action from any of them ends up in handleUrl.
     */
    CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity activity, View v, String Url) {
            return handleUrl(v, Url);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_my_ablum);
        CtActEnvHelper.createCtTagUI(this, null,urlExecListener );
        CtActEnvHelper.setViewValue(this, "middle_title", "我的相册");
        // An explicit extra wins, for example when MyHomePageActivity opens another user's album;
        // otherwise the page shows the logged-in user's own posts.
        if (getIntent().hasExtra("userId")) {
            userId = getIntent().getIntExtra("userId", Integer.valueOf(0));
        } else {
            userId = UserApp.getInstance().getUserId();
        }
        // Writes the resolved id back to the intent under "USERID", so anything that later reads
        // this activity's intent sees the id even when the caller passed none.
        this.getIntent().putExtra("USERID",userId);
        inputPanel = findViewById(R.id.banjiquan_shuru);
        initViews();
    }

    private void initViews(){
        Button sendBtn = (Button) CtActEnvHelper.findViewOfCtName(this, "btn_send");
        Button showChoose = (Button) CtActEnvHelper.findViewOfCtName(this, "show_choose");
        facePanel = CtActEnvHelper.findViewOfCtName(this, "face_ly");

        // Shows the send button and hides the chooser button in the shared input bar.
        sendBtn.setVisibility(View.VISIBLE);
        showChoose.setVisibility(View.GONE);
        contentEdit = (EditText) CtActEnvHelper.findViewOfCtName(this, "et_content");
    }
    @Override
    protected void onResume() {
        PageTrackHelper.onPageResume(this);
        super.onResume();
        refreshList();
        // This runs after refreshList on every resume, so the reply box always starts hidden, even
        // when the list was not rebuilt.
        inputPanel.setVisibility(View.GONE);
        inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(inputPanel.getWindowToken(), 0);
    }

    /**
     * Example: with user key "k1" and update counter 3, qk is "UID=k1&DTID=3", and calling it
     * again before the counter changes returns at once.
     */
    public void refreshList() {
        // the list is only rebuilt when the user key or the update counter changed
        String qk = "UID=" + UserApp.getInstance().getUserIdKey() + "&DTID=" +
                UserApp.getInstance().getDataUpdateCounter("WXBBS_" + UserApp.getInstance().getUserId());
        if (lastQueryKey.equals(qk))
            return;
        lastQueryKey = qk;
        msgListFragment = (WxBbsMsgListFragment) findFragment(R.id.frg_wxlist);
        // The callback is set before reloadData so rows from the reload are built with the
        // delete-button rule below.
        msgListFragment.listCallback = new PullListFragment.ListCallback() {
            @Override
            public String transformDataUrl(ListLoader ld, String val) {
                return val;
            }

            @Override
            public View getItemView(CtListAdapter ab, int Pos, View ret) {
                View deleteView = ret.findViewById(R.id.tv_delete);
                if (deleteView != null) {
                    Map<String, Object> map = ab.getItemMap(Pos);
                    if (map != null) {
                        String roleType = DataUtils.toStr(UserApp.getInstance().getUserInfoMap().get("ROLETYPE"));
                        // The delete link stays visible only when the row's author field equals
                        // the current id as a string, for example "42" for user 42, or when the
                        // user is any admin, or has role type "150"; in every other case it is
                        // hidden.
                        if (!DataUtils.toStr(UserApp.getInstance().getUserId()).equals(map.get("作者编号")) && !AdminRoleManager.getInstance().isAnyAdmin() && !"150".equals(roleType))
                            deleteView.setVisibility(View.GONE);
                        else
                            deleteView.setVisibility(View.VISIBLE);
                    } else
                        deleteView.setVisibility(View.GONE);
                }
                return ret;
            }
        };
        // The filter is set before reloadData so the reload requests with "type=1".
        msgListFragment.setExtraParams("type=1");
        msgListFragment.reloadData(true);
        msgListFragment.urlExecEvent = urlExecListener;
        msgListFragment.listView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                inputPanel.setVisibility(View.GONE);
                if (extraPanel != null)
                    extraPanel.setVisibility(View.GONE);
                inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(inputPanel.getWindowToken(), 0);
                facePanel.setVisibility(View.GONE);
                // Returning false leaves the touch unconsumed, so the list still scrolls and
                // handles clicks after the input panel is closed.
                return false;
            }
        });
        replyFragment = (WxReplyFragment) findFragment(R.id.frg_reply);
        if (replyFragment != null)
            replyFragment.replyHelper.urlExecEvent = urlExecListener;
    }

    @SuppressLint("NewApi")
    public boolean handleUrl(View v, String url) {
        // Matching is by prefix only, and the first matching branch wins; a true result tells the
        // caller the URL was handled.
        if (url.startsWith("cmd://refreshPgList/")) {
            if (msgListFragment != null)
                msgListFragment.reloadData(true);
            return true;
        } else if (url.startsWith("act://book_")) {
            // Consumed with no action, so nothing else handles these links.
            return true;
        } else if (url.startsWith("cmd://touch/")) {
            // Closes the input panel, the extra panel, the keyboard and the face panel, but only
            // while the input panel is on screen.
            if (inputPanel.isShown()) {
                inputPanel.setVisibility(View.GONE);
                if (extraPanel != null)
                    extraPanel.setVisibility(View.GONE);
                inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(inputPanel.getWindowToken(), 0);
                facePanel.setVisibility(View.GONE);
            }
            return true;
        } else if (url.startsWith("cmd://doReplyMsgPubbed/")) {
            if (replyFragment != null)
                replyFragment.resetReply();
            if (inputPanel.isShown()) {
                inputPanel.setVisibility(View.GONE);
                if (extraPanel != null) {
                    extraPanel.setVisibility(View.GONE);
                }
                inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(inputPanel.getWindowToken(), 0);
                facePanel.setVisibility(View.GONE);
            }
            // refreshList reloads only when the update counter has moved, so a published reply
            // shows up only if that counter changed.
            refreshList();
            return true;
        } else if (url.startsWith("cmd://readmore/")) {
            if (extraPanel != null)
                extraPanel.setVisibility(View.GONE);
            if (!(v instanceof TextView))
                return true;
            final TextView clsTxt = (TextView) v;
            TextView txt = (TextView) CtActEnvHelper.findSubviewOfCtName(v, "wxmsg_text");
            // The current label decides the state: from "显示更多" it expands to at most 100 lines
            // with no ellipsis, and otherwise it collapses back to 8 lines with a trailing
            // ellipsis.
            if (clsTxt.getText().equals("显示更多")) {
                clsTxt.setText("收起");
                txt.setEllipsize(null);
                txt.setMaxLines(100);
            } else {
                clsTxt.setText("显示更多");
                txt.setMaxLines(8);
                txt.setEllipsize(TextUtils.TruncateAt.END);
            }
            return true;
        } else if (url.startsWith("cmd://deleteBbs/")) {
            // itemId is read from the URL's parameters, and the deletion runs only when the user
            // picks the positive button.
            final int bbsId = DataUtils.toInt(NetUtil.getUrlParam(url, "itemId"));
            UserApp.showDialog(UserApp.createAlertBuilder((Context) this).setTitle("删除")
                    .setMessage("是否删除该信息？").setPositiveButton("是", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            deleteItem(bbsId);
                        }
                    }).setNegativeButton("否", null).create());
            return true;
        } else if (url.startsWith("cmd://praise/")) {
            int postId = DataUtils.toInt(NetUtil.getUrlParam(url, "itemId"));
            // Sends hit type 1 with its display name, then reloads the list right away without
            // waiting for the request to finish.
            postHit(1, "赞", postId);

            msgListFragment.reloadData(true);
            return true;
        }
        else if (url.startsWith("cmd://comment/")) {
            int postId = DataUtils.toInt(NetUtil.getUrlParam(url, "itemId"));
            // Stores the post id on the reply helper so that the next reply is sent against this
            // post.
            if (replyFragment != null)
                replyFragment.replyHelper.replyToId = String.valueOf(postId);
            inputPanel.setVisibility(View.VISIBLE);
            contentEdit.requestFocus();
            // The input panel is made visible and focused before the keyboard is toggled, so the
            // typed text goes into contentEdit.
            inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
            facePanel.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    /**
     * Posts one hit record as form parameters, and the callbacks report the outcome with
     * hitTypeName, for example "赞操作成功" on success.
     */
    private void postHit(final int hitType, final String hitTypeName, int postId) {
        CtUrlDataLoader cl = new CtUrlDataLoader();
        cl.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader loader) {
                UserApp.showShortToast(MyAblumActivity.this, hitTypeName + "操作成功");
            }

            @Override
            public void onDataError(String Error) {
                UserApp.showDialogMessage(MyAblumActivity.this, hitTypeName, Error);
            }

            @Override
            public void onDataCanceled() {
                UserApp.showShortToast(hitTypeName + "操作中止");
            }

            @Override
            public void afterFetchData() {

            }
        });

        cl.custDataUrl = UserApp.getCurrentBaseUrl() + "ctweixun.nx?action=hit";
        Map params = new HashMap<Object, Object>();
        params.put("userId", DataUtils.toStr(UserApp.getInstance().getUserId()));
        // Joined with "::": platform, device id, then device model.
        params.put("devInfo", UserApp.getInstance().getPlatformName() + "::" + UserApp.getInstance().getDeviceId2() + "::"
                + UserApp.getInstance().getDeviceModel());
        params.put("appInfo", UserApp.getAppType() + "::" + UserApp.getAppPackage() + "::"
                + UserApp.getAppVersion());
        params.put("itemId", postId);
        params.put("hitType", hitType);
        params.put("hitTypeName", hitTypeName);
        // The current time in milliseconds gives each request a distinct parameter.
        params.put("tk", Long.toString(System.currentTimeMillis()));
        cl.postParams = params;
        cl.init(this, 1);
        cl.loadData();
    }

    /**
     * Sends the deletion through a server-side query, passing the user and item as addparam_
     * values, and reloads the list only after success.
     */
    protected void deleteItem(int dxid) {
        CtUrlDataLoader dl = new CtUrlDataLoader();
        dl.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader loader) {
                UserApp.showShortToast("删除成功");
                msgListFragment.reloadData(true);
            }

            @Override
            public void onDataError(String Error) {

                UserApp.showDialogMessage(MyAblumActivity.this, "删除失败", Error);
            }

            @Override
            public void onDataCanceled() {
                UserApp.showShortToast("删除失败");
            }

            @Override
            public void afterFetchData() {

            }

        });
        dl.showProgress = false;
        // Example: user 42 deleting item 7 gives a URL ending in
        // "addparam_USRID=42&addparam_DXID=7"; cacheExpireTm 0 is set so the response is not
        // served from cache.
        dl.custDataUrl = UserApp.getCurrentBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=11313&addparam_USRID=" + UserApp.getInstance().getUserId()
                + "&addparam_DXID=" + dxid;
        dl.cacheExpireTm = 0;
        dl.init(this, 1);
        dl.loadData();
    }
}
