/*
 * Hosts the phone contacts fragment under a titled bar and reloads it only when the signed-in user
 * differs from the last one seen. onResume compares "UID=" plus the user ID with lastUid, which
 * starts empty. The first resume therefore always reloads, with type=1 set as the fragment's extra
 * parameter.
 */
package com.lorrazo.sq_message.contacts;

import android.os.Bundle;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.sq_message.AppResIds;

/**
 * 手机通讯录（联系人）页面,带上拉刷新/下拉翻页功能
 */

public class PhoneContactsListActivity extends CtFragmentActivity {
    public PhoneContactsListFragment listFragment;
    private String lastUid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResIds.layout.act_phone_contacts);
        CtActEnvHelper.createCtTagUI(this, null, null);
        CtActEnvHelper.setViewValue(this, "middle_title", "手机通讯录");
       
    }

    @Override
    protected void onResume() {
        UserApp.getInstance().onActResume(this);
        super.onResume();
        String uid = "UID=" + UserApp.getInstance().getUserId();
        if (!lastUid.equals(uid)) {
            lastUid = uid;
            // The fragment is looked up only at reload time, so listFragment stays null until the
            // first resume.
            listFragment = (PhoneContactsListFragment) findFragment(AppResIds.id.phone_contacts_fragment);
            listFragment.setExtraParams("type=1");
            listFragment.reloadData(true);
        }
    }

    @Override
    protected void onPause() {
        UserApp.getInstance().onActPause(this);
        super.onPause();
    }

}
