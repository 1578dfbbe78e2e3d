package com.lorrazo.sq_message.contacts.group;

/** The type of OrgInfoActivity's orgDataHelper field, which none of its code uses: no members. */
class OrgDataHelper {
}
