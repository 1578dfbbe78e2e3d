/*
 * Drives a chat info screen whose layout and chatInfo data URL are put on the intent before the
 * base activity starts. On the first view refresh, afterCtViewRefresh reads the group number and
 * ID from the loaded record and starts one more loader. That loader fetches a group member list
 * when a group number is present, and otherwise a chat member list sent with POST parameters. The
 * static showGroupMembers and showChatMembers read a loader's dataMap and write into this
 * activity's fields and views, so those views must already exist. showGroupMembers splits members
 * into a staff grid and a parent grid, sets isAdmin and the activation counters, and fills the
 * count and head-teacher labels.
 */
package com.lorrazo.sq_message.chats;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataActivity;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.sq_message.AppResIds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatsInfoActivity extends CtUrlDataActivity {
    /**
     * contentView is the group member panel and loadingView the chat member panel;
     * afterCtViewRefresh makes exactly one of them visible, depending on which member list it
     * loads.
     */
    private View contentView, loadingView;
    /**
     * Guards afterCtViewRefresh so the member loader starts only on the first refresh, even if the
     * view is refreshed again later.
     */
    private boolean firstLoad = true;
    /**
     * Both stay empty unless the loaded record has a 群组编号 entry, and an empty groupId selects the
     * chat member path.
     */
    String groupId = "";
    String chatId = "";
    boolean isAdmin = false;
    /**
     * Counted only over non-staff members in showGroupMembers, by their 是否激活 value; that method
     * adds to them and never resets them.
     */
    int activeCount = 0, inactiveCount = 0;
    /**
     * memberAdapter holds the staff list and teacherAdapter the parent list; their counts feed
     * staff_count and parent_count respectively.
     */
    GroupMemberAdapter memberAdapter, teacherAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The extras are added before super.onCreate, so they are already on the intent while the
        // base class sets itself up.
        Intent intent = getIntent();
        intent.putExtra("layout", "act_chat_info");
        intent.putExtra("dataUrl", "${WEBURL}/ctweixun.nx?action=chatInfo&userId=${USERID}&chatId=${INTENT[chatId]}");

        super.onCreate(savedInstanceState);

    }

    @Override
    public void afterCtViewRefresh() {
        super.afterCtViewRefresh();

        // ID is read only together with 群组编号, so a record without a group number leaves chatId
        // empty as well.
        if (ctDataLoader.dataMap.get("群组编号") != null) {
            groupId = DataUtils.toStr(ctDataLoader.dataMap.get("群组编号"));
            chatId = DataUtils.toStr(ctDataLoader.dataMap.get("ID"));
        }
        contentView = findViewById(AppResIds.id.group_member_panel);
        loadingView = findViewById(AppResIds.id.chat_member_panel);

        if (firstLoad) {
            firstLoad = false;

            // Group path: the member list goes to the group member panel, which is shown at once
            // while the chat member panel is hidden.
            if (!groupId.equals("") || groupId.length() > 0) {
                CtUrlDataLoader loader = new CtUrlDataLoader();
                loader.setCtDataEvt(new GroupMemberListEvt(this));

                loader.custDataUrl = UserApp.getServerUrl() + "ctuser.nx?action=jxtgroupMemberList&groupId=" + groupId + "&21313";
                // 3600 * 1000 gives 3,600,000 as the cache expiry, the same value the chat member
                // loader uses.
                loader.cacheExpireTm = 3600 * 1000;
                loader.cacheTableName = "ct_jxt_group_memberlist";
                // The same tpId is passed to init and then used as the filter when rows are
                // removed from ct_jxt_group_memberlist right after loadData is called.
                int tmp_tpId = 12345;
                loader.init(this, tmp_tpId);
                loader.loadData();
                UserApp.getInstance().getCacheDb().removeData("ct_jxt_group_memberlist", "tpId=" + tmp_tpId, null);

                contentView.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);

            } else {
                // Chat path: userId and chatId go out as POST parameters instead of in the URL,
                // and chatId comes straight from the launching intent rather than from the loaded
                // record.
                CtUrlDataLoader loader = new CtUrlDataLoader();
                loader.setCtDataEvt(new ChatMemberListEvt(this));
                loader.custDataUrl = UserApp.getServerUrl() + "ctweixun.nx?action=chatMemberList";
                Map<String, Object> pMap = new HashMap<String, Object>();
                pMap.put("userId", Integer.toString(UserApp.getInstance().getUserId()));
                pMap.put("chatId", getIntent().getStringExtra("chatId"));
                loader.postParams = pMap;
                loader.cacheExpireTm = 3600 * 1000;
                loader.init(this, 1);
                loader.loadData();
                loadingView.setVisibility(View.VISIBLE);
                contentView.setVisibility(View.GONE);

            }
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    /**
     * Builds the single chat member grid from the loader's itemList; when that key is absent the
     * grid is left untouched.
     */
    static void showChatMembers(ChatsInfoActivity activity, CtDataLoader loader) {
        if (loader.dataMap.containsKey("itemList")) {
            List<Map<String, Object>> memberList = DataUtils.toMapList((List) loader.dataMap.get("itemList"));
            GroupMemberAdapter adapter = new GroupMemberAdapter(activity, memberList, activity.groupId,
                    activity.isAdmin, activity.chatId, activity.groupId);
            ((GridView) activity.findViewById(AppResIds.id.chat_member_grid)).setAdapter(adapter);
        }
    }

    /**
     * Needs colNameList in the dataMap, since member rows are built from itemList together with
     * that column list; without it nothing on screen changes.
     */
    static void showGroupMembers(ChatsInfoActivity activity, CtDataLoader loader) {
        if (loader.dataMap.containsKey("colNameList")) {
            String headTeacherName = "";
            List<Map<String, Object>> memberList = DataUtils.getMapList(loader.dataMap, null, "itemList", "colNameList");
            List<Map<String, Object>> staffList = new ArrayList<Map<String, Object>>();
            List<Map<String, Object>> parentList = new ArrayList<Map<String, Object>>();
            String myUserId = String.valueOf(UserApp.getInstance().getUserId());
            // One pass sorts each member: 教职工 rows go to staffList, all others go to parentList
            // and count as active when 是否激活 is "1". isAdmin turns true when a row has the current
            // user's ID and 是否管理员 "1", and it only ever goes from false to true. If several rows
            // have 是否班主任 "1", the last one's name is kept.
            for (int i = 0; i < memberList.size(); i++) {
                Map<String, Object> member = memberList.get(i);
                if (((String) member.get("是否班主任")).equals("1")) {
                    headTeacherName = (String) member.get("成员名称");
                }
                if (DataUtils.toStr(member.get("成员编号")).equals(myUserId)
                        && DataUtils.toStr(member.get("是否管理员")).equals("1")) {
                    activity.isAdmin = true;
                }
                if (((String) member.get("教师家长")).equals("教职工")) {
                    staffList.add(member);
                } else {
                    if (DataUtils.toStr(member.get("是否激活")).equals("1")) {
                        activity.activeCount++;
                    } else {
                        activity.inactiveCount++;
                    }
                    parentList.add(member);
                }
            }
            View parentSection = activity.findViewById(AppResIds.id.parent_section);
            View staffSection = activity.findViewById(AppResIds.id.staff_section);
            GridView staffGrid = (GridView) activity.findViewById(AppResIds.id.staff_grid);
            GridView parentGrid = (GridView) activity.findViewById(AppResIds.id.parent_grid);
            // The 140 dp height is converted with rounding: at density 2.0, 140 × 2.0 + 0.5 =
            // 280.5, which the cast truncates to 280 px. The parent section meanwhile wraps its
            // content.
            if (staffList.size() <= 4) {
                // 140dp high staff section
                LinearLayout.LayoutParams staffParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        (int) (activity.getResources().getDisplayMetrics().density * 140.0F + 0.5F)));
                LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                staffSection.setLayoutParams(staffParams);
                parentSection.setLayoutParams(wrapParams);
            }
            // An empty side is hidden and the other grid wraps its content; when both lists are
            // empty, both sections end up hidden.
            if (staffList.size() == 0) {
                staffSection.setVisibility(View.GONE);
                parentGrid.setLayoutParams(new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)));
            }
            if (parentList.size() == 0) {
                parentSection.setVisibility(View.GONE);
                staffGrid.setLayoutParams(new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)));
            }
            // The adapters are made only after the loop so both receive the final isAdmin value.
            activity.memberAdapter = new GroupMemberAdapter(activity, staffList, activity.groupId, activity.isAdmin,
                    activity.chatId, activity.groupId);
            activity.teacherAdapter = new GroupMemberAdapter(activity, parentList, activity.groupId, activity.isAdmin,
                    activity.chatId, activity.groupId);
            staffGrid.setAdapter(activity.memberAdapter);
            parentGrid.setAdapter(activity.teacherAdapter);
            ((TextView) activity.findViewById(AppResIds.id.staff_count))
                    .setText(String.valueOf(activity.memberAdapter.getCount()));
            String bbsEnabled = UserApp.getInstance().getCityInfo("BBS_PUBLISH_ENABLED");
            TextView headTeacherView = (TextView) activity.findViewById(AppResIds.id.head_teacher_name);
            // Both branches end the same way: the label reads 班主任_ plus the name when a head
            // teacher was found, and it is hidden when the name is empty.
            if (bbsEnabled.equals("1")) {
                headTeacherView.setVisibility(View.GONE);
                if (!headTeacherName.equals("")) {
                    headTeacherView.setVisibility(View.VISIBLE);
                    headTeacherView.setText("班主任_" + headTeacherName);
                } else {
                    headTeacherView.setVisibility(View.GONE);
                }
            } else if (!headTeacherName.equals("")) {
                headTeacherView.setVisibility(View.VISIBLE);
                headTeacherView.setText("班主任_" + headTeacherName);
            } else {
                headTeacherView.setVisibility(View.GONE);
            }
            ((TextView) activity.findViewById(AppResIds.id.parent_count))
                    .setText(String.valueOf(activity.teacherAdapter.getCount()));
            ((TextView) activity.findViewById(AppResIds.id.active_count))
                    .setText(String.valueOf(activity.activeCount));
            ((TextView) activity.findViewById(AppResIds.id.inactive_count))
                    .setText(String.valueOf(activity.inactiveCount));
        }
    }
}
