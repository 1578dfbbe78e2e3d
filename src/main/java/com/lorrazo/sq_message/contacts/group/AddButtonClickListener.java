package com.lorrazo.sq_message.contacts.group;

/** Invites people to the organisation, as the add icon does. */
class AddButtonClickListener extends AddIconClickListener {

    AddButtonClickListener(OrgMemberListActivity activity) {
        super(activity);
    }
}
