package com.lorrazo.sq_message.contacts.group;

import android.app.Activity;

import com.lorrazo.ba.ctact.CtListViewAdapter;
import com.lorrazo.sq_message.R;

import java.util.List;
import java.util.Map;

/** An organisation's members as grid cells (portrait and 成员名称), for OrgInfoActivity. */
class OrgGridAdapter extends CtListViewAdapter {

    OrgGridAdapter(Activity act, List<Map<String, Object>> members) {
        setTheAct(act);
        setItemLayoutId(R.layout.chat_member_item);
        setItemList(members, false);
    }
}
