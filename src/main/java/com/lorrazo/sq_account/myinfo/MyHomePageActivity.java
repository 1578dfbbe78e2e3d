/*
 * Shows another user's profile: account name, nickname and portrait, fetched from the server for a
 * target id given as a string "userId" extra. Once the profile has loaded, tapping the album row
 * opens MyAblumActivity for that same user with an int "userId" extra. Tag actions go through
 * handleUrl, which handles only the add-friend command: it sends a login prompt, refuses a request
 * to oneself, or posts a friend request.
 */
package com.lorrazo.sq_account.myinfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.wisq_account.R;

import java.util.Map;

public class MyHomePageActivity extends Activity {

    //other userId
    private int targetUserId;

    //用于显示图像的相框
    private ImageView portraitView;

    //显示用户名
    private TextView usernameView;

    //用户昵称
    private TextView realnameView;

    //跳转到相册
    private LinearLayout ablumLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_myhomepage);

        CtActEnvHelper.createCtTagUI(this, null, urlExecListener);

        if (getIntent().hasExtra("userId")) {
            // The string extra is converted with DataUtils.toInt using 0 as the fallback; without
            // the extra, targetUserId keeps the int default of 0.
            targetUserId = DataUtils.toInt(getIntent().getStringExtra("userId"), 0);
        }
        // The views must be found before loading, because showUserInfo writes to them when the
        // response arrives.
        initViews();
        loadUserInfo();
    }

    /**
     * @category 显示用户信息，加载用户头像
     */

    private void loadUserInfo() {
        CtUrlDataLoader ld = new CtUrlDataLoader();
        ld.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader loader) {
                showUserInfo(loader.dataMap);
            }

            @Override
            public void onDataError(String s) {
                UserApp.showDialogMessage(MyHomePageActivity.this, "错误", s);
            }

            @Override
            public void onDataCanceled() {

            }

            @Override
            public void afterFetchData() {

            }
        });
        ld.showProgress = true;
        ld.custDataUrl = UserApp.getCurrentBaseUrl() + "ctuser.nx?"
                + "action=userInfo&userId=" + UserApp.getInstance().getUserId() + "&resId=" + targetUserId;
        ld.init(this, 1);
        ld.loadData();
    }

    /**
     * @param dataMap 个人信息数据
     * @category 显示用户信息
     */

    protected void showUserInfo(Map<String, Object> dataMap) {
        if (dataMap != null) {
            usernameView.setText("账号：" + dataMap.get("用户名"));
            realnameView.setText(dataMap.get("昵称") + "");
            // The portrait URL and its cache key are both built from the "ID" returned by the
            // server, so each user's image is cached separately.
            CtWebImageLoader.loadImageUrlToView(this, portraitView,
                    UserApp.getCurrentBaseUrl()
                            + "ctuser.nx?action=getUserPortrait&"
                            + "userId=" + dataMap.get("ID")
                            + "&sizeType=1"
                            + "&loadingImgRes=wx_portrait_default"
                            + "&cacheKey=Portrait_1_" + dataMap.get("ID"));
            // The click listener is attached only after a non-null response, so the album row does
            // nothing until the profile has loaded.
            ablumLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MyHomePageActivity.this, MyAblumActivity.class);
                    // Passed as an int, which matches the getIntExtra read in MyAblumActivity.
                    intent.putExtra("userId",targetUserId);
                    startActivity(intent);
                }
            });
        }

    }

    /**
     * @category 初始化控件
     */
    private void initViews() {
        portraitView = (ImageView) findViewById(R.id.userPatrat);
        usernameView = (TextView) findViewById(R.id.username);
        realnameView = (TextView) findViewById(R.id.realname);
        ablumLayout = (LinearLayout) findViewById(R.id.ll_ablum);
    }

    /**
     * @param v,url
     * @category 处理Tag的动作
     */
    protected boolean handleUrl(View v, String url) {
        // A logged-out user is sent to the login command, the user's own id gets a warning toast,
        // and a target id of 0 is ignored; the command is reported as handled in every one of
        // these cases.
        if (url.startsWith("cmd://add_friend/")) {
            if (!UserApp.getInstance().isLoggedIn())
                UserApp.gotoUrlFromContext(this, "cmd://sww/?checkLogin=4");
            else if (UserApp.getInstance().getUserId() == targetUserId) {
                UserApp.showShortToast("您不能对自己添加好友操作!");
            } else if (targetUserId != 0)
                sendFriendRequest(targetUserId);
            return true;
        }

        return false;
    }


    /**
     * @param targetUserId 需添加好友的ID
     * @category 向该用户端发送好友请求
     */
    private void sendFriendRequest(int targetUserId) {
        CtUrlDataLoader ld = new CtUrlDataLoader();
        ld.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader loader) {
                UserApp.showDialogMessage(MyHomePageActivity.this, "提示", "添加好友请求已发送，请耐心等待对方确认！");
            }

            @Override
            public void onDataError(String s) {
                UserApp.showDialogMessage(MyHomePageActivity.this, "错误", s);
            }

            @Override
            public void onDataCanceled() {
                UserApp.showShortToast("获取数据操作中止");
            }

            @Override
            public void afterFetchData() {

            }
        });
        ld.custDataUrl = UserApp.getCurrentBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=12821&addparam_resId="
                + targetUserId + "&addparam_userId=" + UserApp.getInstance().getUserId() + "&itemId=1";
        // This request asks for a verification code and turns off caching, unlike loadUserInfo.
        ld.needVerifyCode = true;
        ld.cacheExpireTm = 0;
        ld.init(this, 1);
        ld.loadData();
    }

    /**
     * A field initializer runs when the instance is constructed, before onCreate, so createCtTagUI
     * receives a non-null listener even though the field is declared last.
     */
    CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity activity, View v, String Url) {
            return handleUrl(v, Url);
        }
    };
}
