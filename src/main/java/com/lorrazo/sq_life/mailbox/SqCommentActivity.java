/*
 * Rating-and-comment form. onCreate builds the tag UI and finds the rating bar, and a
 * submit_comment command from the UI calls submitComment. That method reads the star count and the
 * et_context text and sends them with PID and replyId from the intent. When the reply's STATE
 * matches, it finishes with RESULT_OK.
 */
package com.lorrazo.sq_life.mailbox;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RatingBar;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.common.helpers.PageTrackHelper;
import com.lorrazo.sq_life.R;

/**
 * 评论
 *
 */
public class SqCommentActivity extends Activity {

    private RatingBar ratingBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sq_comment);
        CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
        CtActEnvHelper.setViewValue(this, "middle_title", "");
        initViews();
    }

    private void initViews() {
        ratingBar = (RatingBar) findViewById(R.id.ratingbar);
    }

    protected boolean handleUrl(View view, String evturl) {
        if (evturl.startsWith("cmd://submit_comment/")) {
            submitComment();
            return true;
        }
        return false;
    }

    private void submitComment() {
        // The rating is truncated to an int, so 2.5 stars sends 2; anything below one star counts
        // as 0 and blocks submission with a toast.
        int starValue = (int) ratingBar.getRating();
        if (starValue == 0) {
            UserApp.showShortToast("");
            return;
        }
        String content = CtActEnvHelper.getCtViewValue(this, "et_context");
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader loader) {
                // A null data map, or a STATE that does not match, leaves the form open with no
                // message.
                if (loader.dataMap != null) {
                    String status = DataUtils.toStr(loader.dataMap.get("STATE"));
                    if ("".equals(status)) {
                        UserApp.showShortToast(SqCommentActivity.this, "");
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                }
            }

            @Override
            public void onDataError(String msg) {
                // The server's error text is shown in a dialog and the form stays open.
                UserApp.showDialogMessage(SqCommentActivity.this, "", msg);
            }

            @Override
            public void onDataCanceled() {
                // Cancelling the request also closes the form, unless it is already finishing.
                UserApp.showShortToast("获取数据操作中止");
                if (!isFinishing()) {
                    finish();
                }
            }

            @Override
            public void afterFetchData() {
            }
        });
        loader.showProgress = true;
        // The query carries PID and replyId from the intent, the star value, the URL-encoded
        // content and optionId fixed at -1; a missing extra appears as the text null.
        loader.custDataUrl = UserApp.getCurrentBaseUrl() + "" + getIntent().getStringExtra("PID")
                + "&objectId=" + getIntent().getStringExtra("replyId") + "&starValue=" + starValue
                + "&content=" + NetUtil.urlEncode(content) + "&optionId=-1";
        loader.init(this, 1);
        loader.loadData();
    }

    CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity activity, View view, String evturl) {
            return handleUrl(view, evturl);
        }
    };

    @Override
    protected void onResume() {
        // Page tracking is called before the superclass here.
        PageTrackHelper.onPageResume(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        PageTrackHelper.onPagePause(this);
        super.onPause();
    }
}
