/*
 * Decides whether to offer joining once the membership lookup answers. A non-"0" resultCode or a
 * non-empty itemList ends the handler at once, so only a successful answer with no member rows
 * raises the 加入组织 dialog. Its 加入 button hands off to OrgInfoActivity.joinOrg, and 取消 only closes
 * the dialog.
 */
package com.lorrazo.sq_message.contacts.group;

import android.content.DialogInterface;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;

/**
 * The user's membership of the organisation (cvId 10785, the user's member rows there): a user
 * who has none is asked whether to join (OrgInfoActivity.joinOrg).
 */
class MemberCheckEvent implements CtDataLoader.OnCtDataEvent {
    private final OrgInfoActivity activity;

    MemberCheckEvent(OrgInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void afterFetchData() {
    }

    @Override
    public void onDataCanceled() {
    }

    @Override
    public void onDataError(String msg) {
        UserApp.showShortToast(msg);
    }

    @Override
    public void onDataLoaded(CtDataLoader loader) {
        // An error resultCode is dropped without a toast here, so a failed lookup never prompts
        // the user and shows nothing.
        if (!"0".equals(loader.resultCode) || !DataUtils.getMapList(loader.dataMap, null, "itemList", "").isEmpty())
            return;
        UserApp.showDialog(UserApp.createAlertBuilder(activity).setTitle("加入组织")
                .setMessage("您还不是该组织的成员，是否加入？")
                .setPositiveButton("加入", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        OrgInfoActivity.joinOrg(activity);
                    }
                }).setNegativeButton("取消", null).create());
    }
}
