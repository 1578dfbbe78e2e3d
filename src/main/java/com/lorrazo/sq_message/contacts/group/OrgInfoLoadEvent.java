/*
 * Applies the organisation record to OrgInfoActivity when resultCode is "0". The whole dataMap
 * becomes orgData and fills the tagged views. 成员列表 refills memberList and the member count, and
 * the creator check sets isAdmin and both edit icons. A non-"0" answer toasts errorMsg and leaves
 * the page unchanged.
 */
package com.lorrazo.sq_message.contacts.group;

import android.view.View;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;

/**
 * The organisation's record (cvId 10725): its fields fill the page's tagged views, its members
 * (成员列表) the member grid; the creator (创建人编号) is its admin and gets the edit icons.
 */
class OrgInfoLoadEvent implements CtDataLoader.OnCtDataEvent {
    private final OrgInfoActivity activity;

    OrgInfoLoadEvent(OrgInfoActivity activity) {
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
        if (!"0".equals(loader.resultCode)) {
            UserApp.showShortToast(DataUtils.toStr(loader.dataMap.get("errorMsg")));
            return;
        }
        OrgInfoActivity a = activity;
        a.orgData = loader.dataMap;
        CtActEnvHelper.createCtTagUI(a, a.orgData, a.ctEvent);
        // memberList is cleared and refilled in place because the grid adapter is built on this
        // same list object. A reload then only needs setItemList.
        a.memberList.clear();
        a.memberList.addAll(DataUtils.getMapList(a.orgData, null, "成员列表", ""));
        a.memberCount = a.memberList.size();
        a.memberCountView.setText(a.memberCount + "人");
        if (a.gridAdapter == null) {
            a.gridAdapter = new OrgGridAdapter(a, a.memberList);
            a.memberGrid.setAdapter(a.gridAdapter);
        } else {
            a.gridAdapter.setItemList(a.memberList, true);
        }
        // isAdmin is true only when 创建人编号 equals the logged-in user's id. For anyone else, both
        // edit icons are set to GONE.
        a.isAdmin = DataUtils.toInt(a.orgData.get("创建人编号")) == UserApp.getInstance().getUserId();
        a.editIntroIcon.setVisibility(a.isAdmin ? View.VISIBLE : View.GONE);
        a.editBulletinIcon.setVisibility(a.isAdmin ? View.VISIBLE : View.GONE);
    }
}
