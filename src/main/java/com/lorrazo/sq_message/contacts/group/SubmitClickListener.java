/*
 * Passes a tap on the submit button to OrgEditActivity.saveContent, which does the saving; the
 * listener keeps no state of its own.
 */
package com.lorrazo.sq_message.contacts.group;

import android.view.View;

/** 提交: saves the edited intro or bulletin. */
class SubmitClickListener implements View.OnClickListener {
    private final OrgEditActivity activity;

    SubmitClickListener(OrgEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        OrgEditActivity.saveContent(activity);
    }
}
