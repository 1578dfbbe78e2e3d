package com.lorrazo.sq_account;

import com.lorrazo.account.LoginActivity;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.wisq_account.R;

/**
 * The app's login screen (LoginActivity.loginActivityClass): user name and password, 登录
 * (cmd://login/) and 注册 (cmd://register/). The last user name is filled in.
 */
public class WisqLoginActivity extends LoginActivity {

    @Override
    protected void initView() {
        setContentView(R.layout.act_login);
        CtActEnvHelper.setViewValue(this, "middle_title", "登录");
        CtActEnvHelper.setViewValue(this, "username", UserApp.getInstance().getAppParam("lastUserName", ""));
    }
}
