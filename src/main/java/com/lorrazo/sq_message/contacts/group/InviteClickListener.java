package com.lorrazo.sq_message.contacts.group;

/** Invites people to the organisation, as the add icon does. */
class InviteClickListener extends AddIconClickListener {

    InviteClickListener(OrgMemberListActivity activity) {
        super(activity);
    }
}
