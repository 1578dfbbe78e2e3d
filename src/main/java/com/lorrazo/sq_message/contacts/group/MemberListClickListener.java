package com.lorrazo.sq_message.contacts.group;

/** 更多成员: the member list, as the member panel opens it. */
class MemberListClickListener extends OrgMemberClickListener {

    MemberListClickListener(OrgInfoActivity activity) {
        super(activity);
    }
}
