package com.lorrazo.sq_message.contacts;

import android.os.Bundle;

import com.lorrazo.sq_account.myinfo.MyHomePageActivity;

/**
 * A contact's page, opened with ?id=USERID (MainActivity, from a scanned user code): the user's
 * profile page (MyHomePageActivity, which reads the "userId" extra) for that id.
 */
public class ContactInfoActivity extends MyHomePageActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (!getIntent().hasExtra("userId") && getIntent().hasExtra("id"))
            getIntent().putExtra("userId", getIntent().getStringExtra("id"));
        super.onCreate(savedInstanceState);
    }
}
