package com.lorrazo.account.more;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtActivity;
import com.lorrazo.ba.ctact.CtDataLoader;

import java.util.HashMap;
import java.util.Map;

/**
 * The account's "more" pages (me, settings): a CtActivity (layout from the intent extra "layout")
 * whose ct values ("ct_value" tag items) show the logged-in user's info. ctDataLoader holds that
 * info as its dataMap, so ${field} expressions (${头像编号}, ...) expand against it. The values are
 * refreshed on each resume and when a login or logout reports back through onCtUrlResult.
 */
public class CommonMoreActivity extends CtActivity {

    protected CtDataLoader ctDataLoader = new CtDataLoader();

    @Override
    protected void onResume() {
        super.onResume();
        refreshUserValues();
    }

    /** Result of an app URL this page started (app://login/, app://logout/, ...). */
    public void onCtUrlResult(String ctTag, String urlExec, Object ctData, View currentView) {
        refreshUserValues();
    }

    /** Sets every view's ct_value from the current user's info (empty when logged out). */
    protected void refreshUserValues() {
        UserApp app = UserApp.getInstance();
        Map<String, Object> info = new HashMap<String, Object>();
        if (app.isLoggedIn() && app.getUserInfoMap() != null) info.putAll(app.getUserInfoMap());
        ctDataLoader.theCtx = this;
        ctDataLoader.dataMap = info;
        setValues(findViewById(android.R.id.content), info);
    }

    private void setValues(View v, Map<String, Object> info) {
        if (v == null) return;
        String expr = CtActEnvHelper.getTagItemValue(v, CtActEnvHelper.TAG_VALUE);
        if (expr != null) CtActEnvHelper.setCtViewValue(this, v, null, expr, info, ctDataLoader);
        if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) setValues(vg.getChildAt(i), info);
        }
    }
}
