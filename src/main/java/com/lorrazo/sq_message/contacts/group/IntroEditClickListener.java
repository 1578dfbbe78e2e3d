package com.lorrazo.sq_message.contacts.group;

import android.view.View;

/** Opens the editor of the organisation's intro (cmd://edit_intro/; admins only). */
class IntroEditClickListener implements View.OnClickListener {
    private final OrgInfoActivity activity;

    IntroEditClickListener(OrgInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.handleEditCmd("cmd://edit_intro/");
    }
}
