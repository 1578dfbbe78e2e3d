package com.lorrazo.sq_message.contacts.group;

import android.view.View;

/** Opens the editor of the organisation's bulletin (cmd://edit_bulletin/; admins only). */
class BulletinEditClickListener implements View.OnClickListener {
    private final OrgInfoActivity activity;

    BulletinEditClickListener(OrgInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.handleEditCmd("cmd://edit_bulletin/");
    }
}
