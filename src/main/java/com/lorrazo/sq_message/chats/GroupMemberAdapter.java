/*
 * Sets up the base list adapter with the member list and the cell layout. It keeps the group id,
 * admin flag and chat id as package fields for the code that uses the adapter.
 */
package com.lorrazo.sq_message.chats;

import android.app.Activity;

import com.lorrazo.ba.ctact.CtListViewAdapter;
import com.lorrazo.sq_message.R;

import java.util.List;
import java.util.Map;

/**
 * A chat's or group's members as grid cells (portrait and 成员名称), for ChatsInfoActivity.
 */
class GroupMemberAdapter extends CtListViewAdapter {
    final String groupId;
    final boolean isAdmin;
    final String chatId;

    GroupMemberAdapter(Activity act, List<Map<String, Object>> members, String groupId, boolean isAdmin,
            String chatId, String orgId) {
        setTheAct(act);
        setItemLayoutId(R.layout.chat_member_item);
        // Members are bound from the caller's list as given.
        setItemList(members, false);
        this.groupId = groupId;
        this.isAdmin = isAdmin;
        this.chatId = chatId;
    }
}
