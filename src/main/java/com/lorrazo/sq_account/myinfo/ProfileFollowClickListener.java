/*
 * A tap from a logged-out user goes to the login check URL. Otherwise the tap builds a new
 * CtUrlDataLoader that sends the request from the current user to the viewed user, who comes from
 * the USERID intent extra. The outcome shows as a 提示 dialog on success or an 错误 dialog on failure.
 */
package com.lorrazo.sq_account.myinfo;

import android.view.View;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;

/**
 * 关注 on FriendReadInfoActivity: sends the user a friend request (cvId 12821, as MyHomePageActivity's
 * cmd://add_friend/); logged out it asks for login.
 */
class ProfileFollowClickListener implements View.OnClickListener {
    private final FriendReadInfoActivity activity;

    ProfileFollowClickListener(FriendReadInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Returns right after the redirect, so no request goes out while logged out.
        if (!UserApp.getInstance().isLoggedIn()) {
            UserApp.gotoUrlFromContext(activity, "cmd://sww/?checkLogin=4");
            return;
        }
        CtUrlDataLoader ld = new CtUrlDataLoader();
        ld.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader loader) {
                UserApp.showDialogMessage(activity, "提示", "添加好友请求已发送，请耐心等待对方确认！");
            }

            @Override
            public void onDataError(String s) {
                UserApp.showDialogMessage(activity, "错误", s);
            }

            @Override
            public void onDataCanceled() {
            }

            @Override
            public void afterFetchData() {
            }
        });
        // resId is the profile owner from the USERID extra and userId the logged-in user; a
        // missing extra is concatenated as the text "null".
        ld.custDataUrl = UserApp.getCurrentBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=12821&addparam_resId="
                + activity.getIntent().getStringExtra("USERID") + "&addparam_userId=" + UserApp.getInstance().getUserId() + "&itemId=1";
        ld.needVerifyCode = true;
        // All loader fields are set before init(activity, 1) and loadData start the request.
        ld.cacheExpireTm = 0;
        ld.init(activity, 1);
        ld.loadData();
    }
}
