/*
 * Shows one pull-to-refresh page of mailbox jobs. newInstance packs the type, title and job kind
 * into arguments; setupList reads them, gives the adapter its mailbox type and builds the request
 * url from the job kind. afterLoadData picks the list out of the response by title and pages it.
 * onResume and reloadIfChanged reload only when the user id or the MAILBOXMSG counter has moved,
 * and each finished load sends a broadcast.
 */
package com.lorrazo.sq_message.myjob;

import android.content.Intent;
import android.os.Bundle;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.fragment.list.ListLoader;
import com.lorrazo.fragment.list.PullListFragment;
import com.lorrazo.sq_common.util.OrgStore;
import com.lorrazo.sq_message.R;

import java.util.List;
import java.util.Map;

public class MailboxListFragment extends PullListFragment {

    private String type;//0:找书记;1:找物业;2:找网格
    private String titleTag;
    private String jobType;//1:待办工作;2:已办工作
    /**
     * Key of the last reload. It starts empty, so the first reloadIfChanged always loads, because
     * a built key begins with UID=.
     */
    private String lastRequestKey = "";

    /**
     * Last seen UnreadAlarm counter. It starts at 0, so a nonzero counter redraws the rows on the
     * first resume.
     */
    private int unreadCount;

    public static MailboxListFragment newInstance(String type, String tag, String jobType) {
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        bundle.putString("titleTag", tag);
        bundle.putString("jobType", jobType);
        MailboxListFragment fragment = new MailboxListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void initLoaderAndAdapter() {
        listLoader = new ListLoader() {
            @Override
            protected void afterLoadData() {
                List<Map<String, Object>> dataList = null;
                // 按标签取对应列表
                if (titleTag.equals("找书记"))
                    dataList = DataUtils.getMapList(dataMap, dataKey, "书记信箱", "书记信箱");
                else if(titleTag.equals("找物业"))
                    dataList = DataUtils.getMapList(dataMap, dataKey, "物业列表", "物业列表");
                else if(titleTag.equals("找网格"))
                    dataList = DataUtils.getMapList(dataMap, dataKey, "网格列表", "网格列表");
                // items holds only the page just received, while listData keeps every page: page 1
                // clears it first and later pages append.
                items.clear();
                items.addAll(dataList);
                if (pageNum == 1)
                    listData.clear();
                listData.addAll(dataList);
                // A positive pageSize in the response replaces the current one; a value of 0 or a
                // missing value keeps it.
                int ps = DataUtils.toInt(dataMap.get("pageSize"));
                if (ps > 0)
                    pageSize = ps;
                // 不足一页时表示没有更多数据
                if (pageSize == 0 || dataList.size() < pageSize) {
                    // A short page ends paging. With pageSize 20, a page of 7 rows sets hasMore to
                    // false; if pageSize is still 0, the first load ends it.
                    hasMore = false;
                }
            }
        };
        headerAdapter = new MailboxItemAdapter();
    }

    @Override
    public void setupList() {
        headerAdapter.setItemLayoutId(R.layout.act_myjob_list_item);
        layoutName = "frg_xlistview";
        emptyText = "没有相关工作要处理";
        noMoreText = "没有更多工作了";
        // Bundle.getString with a default returns the default only when the key is missing or
        // null. Without arguments, titleTag stays unset.
        if(getArguments() != null) {
            type = getArguments().getString("type", "0");
            titleTag = getArguments().getString("titleTag", "");
            jobType = getArguments().getString("jobType", "1");
        } else {
            type = "0";
            jobType = "1";
        }

        // Maps the page type to the adapter's mailboxType by adding one: "0" becomes "1", "1"
        // becomes "2" and "2" becomes "3".
        String mailboxType = null;
        if(type.equals("0"))
            mailboxType = "1";
        else if(type.equals("1"))
            mailboxType = "2";
        else if(type.equals("2"))
            mailboxType = "3";


        ((MailboxItemAdapter)headerAdapter).setMailboxType(mailboxType);
        // Job kind "2" uses one cvId and any other value uses the other. Both urls append the user
        // id and the two current OrgStore ids as addparam_ params.
        if(jobType.equals("2"))
            dataUrl = "/ct/utf8cv.nx?&isWM=1&dataType=json&cvId=710658&itemId=1"+
                "&addparam_userId="+ UserApp.getInstance().getUserId() +"&addparam_qId="+ OrgStore.getCurSqPId() + "&addparam_sqId="+OrgStore.getCurSqId();
        else
            dataUrl = "/ct/utf8cv.nx?&isWM=1&dataType=json&cvId=13404&itemId=1"+
                "&addparam_userId="+ UserApp.getInstance().getUserId() +"&addparam_qId="+OrgStore.getCurSqPId() + "&addparam_sqId="+OrgStore.getCurSqId();
        // Runs after every field above is assigned.
        super.setupList();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the rows only when the UnreadAlarm_<userId> counter differs from the value seen
        // last time; reloadIfChanged then decides separately whether the list data itself must be
        // fetched again.
        if(unreadCount != UserApp.getInstance().getDataUpdateCounter("UnreadAlarm_"+UserApp.getInstance().getUserId())) {
            unreadCount = UserApp.getInstance().getDataUpdateCounter("UnreadAlarm_"+UserApp.getInstance().getUserId());
            if(headerAdapter != null)
                headerAdapter.notifyDataSetChanged();
        }
        reloadIfChanged();
    }
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void setUserVisibleHint(boolean isVisible) {
        super.setUserVisibleHint(isVisible);
    }



    /**
     * 用户或信箱消息计数变化时才重新加载列表
     */
    public void reloadIfChanged() {
        // For user 7 whose MAILBOXMSG_7 counter is 3, the key is UID=7&DTID=3. A new user or a
        // bumped counter gives a new key and a reload; the same key returns at once.
        String reqKey = "UID=" + UserApp.getInstance().getUserId() + "&DTID=" + UserApp.getInstance().getDataUpdateCounter("MAILBOXMSG_"+UserApp.getInstance().getUserId());
        if (lastRequestKey.equals(reqKey))
            return;
        lastRequestKey = reqKey;
        // The extra params are set before the reload so the request carries type=1.
        setExtraParams("type=1");
        reloadData(true, true);
    }
    @Override
    protected void onListLoaded(){
        super.onListLoaded();
        // The broadcast needs a live activity, so it is skipped when the fragment is detached or
        // the activity is finishing. Its needRefresh extra is always false.
        if (getActivity() != null && !getActivity().isFinishing()) {
            Intent intent = new Intent("com.lorrazo.sq_life. ");
            intent.putExtra("needRefresh", false);
            getActivity().sendBroadcast(intent);
        }
    }
}
