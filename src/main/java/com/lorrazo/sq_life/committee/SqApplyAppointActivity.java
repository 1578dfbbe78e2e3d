package com.lorrazo.sq_life.committee;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.sq_life.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Books an appointment of one type (extras appoint_typeid, committeeid, parentTitle): name, phone
 * and a note. RESULT_OK once the booking is saved (state 0, 预约中).
 */
public class SqApplyAppointActivity extends Activity {

    /**
     * Given to createCtTagUI so the layout's submit command reaches submit().
     */
    CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity activity, View view, String url) {
            if (url.startsWith("cmd://submit/")) {
                submit();
                return true;
            }
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sq_apply_appoint);
        CtActEnvHelper.createCtTagUI(this, null, urlExecListener);
        String title = getIntent().getStringExtra("parentTitle");
        // Uses the caller's parentTitle as the screen title, falling back to 我要预约.
        CtActEnvHelper.setViewValue(this, "middle_title", title == null ? "我要预约" : title);
        CtActEnvHelper.setViewValue(this, "et_name", UserApp.getInstance().getRealName());
        CtActEnvHelper.setViewValue(this, "et_phonenum", UserApp.getInstance().getPhoneNum());
    }

    private void submit() {
        String name = CtActEnvHelper.getCtViewValue(this, "et_name").trim();
        String phone = CtActEnvHelper.getCtViewValue(this, "et_phonenum").trim();
        // Checks trimmed values, so whitespace-only input is rejected; name is checked first, so
        // at most one toast shows.
        if (name.length() == 0) {
            UserApp.showShortToast(this, "姓名不能为空");
            return;
        }
        if (phone.length() == 0) {
            UserApp.showShortToast(this, "手机号码不能为空");
            return;
        }
        Map<String, Object> prm = new HashMap<String, Object>();
        prm.put("userId", UserApp.getInstance().getUserId());
        // Both ids are read as int extras with default 0; a caller that puts them as Strings makes
        // them read as 0.
        prm.put("appoint_typeid", getIntent().getIntExtra("appoint_typeid", 0));
        prm.put("committeeid", getIntent().getIntExtra("committeeid", 0));
        prm.put("post_name", name);
        prm.put("post_phone", phone);
        // The note is sent untrimmed and may be empty.
        prm.put("post_text", CtActEnvHelper.getCtViewValue(this, "et_content"));
        // Integer division turns milliseconds into whole seconds, e.g. 5,999 ms becomes 5.
        prm.put("appoint_time", System.currentTimeMillis() / 1000);
        prm.put("state", "0");
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            public void onDataLoaded(CtDataLoader ldr) {
                // Only result code "0" counts as success; on any other code the activity stays
                // open with the user's input.
                if ("0".equals(ldr.resultCode)) {
                    UserApp.showShortToast("预约成功");
                    setResult(RESULT_OK);
                    finish();
                } else
                    UserApp.showShortToast("预约失败");
            }

            public void onDataError(String err) {
                UserApp.showDialogMessage(SqApplyAppointActivity.this, "错误", err);
            }

            public void onDataCanceled() {
            }

            public void afterFetchData() {
            }
        });
        loader.showProgress = true;
        loader.custDataUrl = UserApp.getCurrentBaseUrl() + "sqgj_committee.nx?api_act=appoint/apply";
        // The booking fields go in the posted parameters rather than the URL.
        loader.postParams = prm;
        loader.cacheExpireTm = 0;
        loader.init(this, 1);
        loader.loadData();
    }
}
