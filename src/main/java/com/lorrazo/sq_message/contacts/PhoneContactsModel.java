package com.lorrazo.sq_message.contacts;

import com.lorrazo.fragment.list.ListLoader;

/**
 * The user's contacts, page by page (ctuser.nx?action=contactList; the list screen adds type=1):
 * rows with CONTACTID, NICKNAME, TEL and PY (the first letter of the name's pinyin).
 */
public class PhoneContactsModel extends ListLoader {

    public PhoneContactsModel() {
        dataUrl = "/ctuser.nx?action=contactList";
    }
}
