/*
 * Long-pressing a cell of the member list stores its position in selectedPos, then asks whether to
 * add that member as a contact. Confirming passes the row's 成员编号 to
 * OrgMemberListActivity.addContact. Cancelling calls resetSelection to clear the stored selection.
 */
package com.lorrazo.sq_message.contacts.group;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;

import java.util.Map;

/** A long press selects the member and offers to add them as a contact (OrgMemberListActivity.addContact). */
class MemberItemLongClickListener implements AdapterView.OnItemLongClickListener {
    private final OrgMemberListActivity activity;

    MemberItemLongClickListener(OrgMemberListActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        activity.selectedPos = position;
        // The row map is captured before the dialog opens. A reload that replaces memberList in
        // the meantime therefore does not change which member the confirm button adds.
        final Map<String, Object> member = activity.memberList.get(position);
        UserApp.showDialog(UserApp.createAlertBuilder(activity).setTitle(DataUtils.toStr(member.get("成员名称")))
                .setMessage("将该成员添加为联系人？")
                .setPositiveButton("添加", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        OrgMemberListActivity.addContact(activity, DataUtils.toInt(member.get("成员编号")));
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        OrgMemberListActivity.resetSelection(activity);
                    }
                }).create());
        // Returning true consumes the long press, so the grid does not also deliver an item click
        // for it.
        return true;
    }
}
