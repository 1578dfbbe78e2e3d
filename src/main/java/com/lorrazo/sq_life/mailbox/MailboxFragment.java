package com.lorrazo.sq_life.mailbox;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.fragment.list.ListLoader;
import com.lorrazo.fragment.list.PullListFragment;
import com.lorrazo.sq_common.util.OrgStore;
import com.lorrazo.sq_life.R;
import com.lorrazo.sq_life.alarm.VoicePlayer;
import com.lorrazo.sq_message.myjob.MailboxItemAdapter;

import java.util.Map;

/**
 * Pull-to-refresh list of mailbox letters. The query URL is chosen by the admin flag and the
 * mailbox type.
 */
public class MailboxFragment extends PullListFragment {

    String type;

    private int lastUnreadCount;
    private String lastRequestKey = "";
    private String titleTag = "";
    private String mailboxType = "";
    private boolean isAdmin = false;//管理员标志

    /**
     * The values are stored as arguments, so they survive when the fragment is recreated.
     */
    public static MailboxFragment newInstance(String type, String titleTag, String mailboxType, Boolean isAdmin) {
        Bundle b = new Bundle();
        b.putString("type", type);
        b.putString("titleTag", titleTag);
        b.putString("mailboxType", mailboxType);
        b.putBoolean("isAdmin", isAdmin);
        MailboxFragment fragment = new MailboxFragment();
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    protected void initLoaderAndAdapter() {
        listLoader = new ListLoader();
        headerAdapter = new MailboxItemAdapter();
    }

    @Override
    public void setupList() {
        headerAdapter.setItemLayoutId(R.layout.act_myjob_list_item);
        layoutName = "frg_xlistview";
        emptyText = "没有相关数据";
        noMoreText = "没有更多数据了";
        // If a key is missing, type defaults to "0" and mailboxType to "1". With no arguments at
        // all, mailboxType stays empty, so none of the branches below set items.
        if (getArguments() != null) {
            type = getArguments().getString("type", "0");
            titleTag = getArguments().getString("titleTag", "");
            mailboxType = getArguments().getString("mailboxType", "1");
            isAdmin = getArguments().getBoolean("isAdmin", false);
        } else {
            type = "0";
        }
        ((MailboxItemAdapter) headerAdapter).setMailboxType(mailboxType);
        // Admin queries also carry the user id and the current org ids. Resident queries carry
        // only the type.
        if (isAdmin) {
            //管理员数据
            if (mailboxType.equals("2")) {
                dataUrl = "/ct/utf8cv.nx?&isWM=1&dataType=json&cvId=13361&itemId=1&addparam_userId=" + UserApp.getInstance().getUserId()
                        + "&addparam_qId=" + OrgStore.getCurSqPId() + "&addparam_sqId=" + OrgStore.getCurXqId() + "&addparam_TYPE=" + type;
            } else if (mailboxType.equals("1")) {
                dataUrl = "/ct/utf8cv.nx?&isWM=1&dataType=json&cvId=13301&itemId=1&addparam_userId=" + UserApp.getInstance().getUserId()
                        + "&addparam_qId=" + OrgStore.getCurSqPId() + "&addparam_sqId=" + OrgStore.getCurXqId() + "&addparam_TYPE=" + type;
            } else if (mailboxType.equals("3")) {
                dataUrl = "/ct/utf8cv.nx?&isWM=1&dataType=json&cvId=711081&itemId=1&addparam_userId=" + UserApp.getInstance().getUserId()
                        + "&addparam_qId=" + OrgStore.getCurSqPId() + "&addparam_sqId=" + OrgStore.getCurXqId() + "&addparam_TYPE=" + type;
            }
        } else {
            //居民获取数据
            if (mailboxType.equals("2")) {
                dataUrl = "/ct/utf8cv.nx?&isWM=1&dataType=json&cvId=13401&itemId=1&addparam_TYPE=" + type;
            } else if (mailboxType.equals("1")) {
                dataUrl = "/ct/utf8cv.nx?&isWM=1&dataType=json&cvId=13381&itemId=1&addparam_TYPE=" + type;
            } else if (mailboxType.equals("3")) {
                dataUrl = "/ct/utf8cv.nx?&isWM=1&dataType=json&cvId=711080&itemId=1&addparam_TYPE=" + type;
            }
        }
        // Called last, so items and the fields above are set before the base class loads.
        super.setupList();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rows are redrawn only when the unread-alarm counter has changed since the last resume.
        if (lastUnreadCount != UserApp.getInstance().getDataUpdateCounter("UnreadAlarm_" + UserApp.getInstance().getUserId())) {
            lastUnreadCount = UserApp.getInstance().getDataUpdateCounter("UnreadAlarm_" + UserApp.getInstance().getUserId());
            if (headerAdapter != null)
                headerAdapter.notifyDataSetChanged();
        }
        checkRefresh();
        loadMailboxIfChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Voice playback stops when the page is paused.
        VoicePlayer.stop();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser) {//切换页面停止播放
            VoicePlayer.stop();
        }
    }


    //重新设置数据
    public void loadMailboxIfChanged() {
        // The reload happens only when the user key or the mailbox message counter changes. The
        // key always starts with "UID=" while lastRequestKey starts empty, so the first call
        // always reloads.
        String curKey = "UID=" + UserApp.getInstance().getUserIdKey() + "&DTID=" + UserApp.getInstance().getDataUpdateCounter("MAILBOXMSG_" + UserApp.getInstance().getUserId());
        if (lastRequestKey.equals(curKey))
            return;
        lastRequestKey = curKey;
        setExtraParams("type=1");
        reloadData(true, true);
    }

    @Override
    protected void onListLoaded() {
        super.onListLoaded();
        // Only for type "0": stored alarm entries whose key matches no loaded row ID are removed.
        // IDs are compared as strings, so a missing ID compares as "null".
        if (type.equals("0") && getActivity() != null && !getActivity().isFinishing()) {
            String pref = "netted_jupsh_alarm" + UserApp.getInstance().getUserId();
            SharedPreferences ps = getActivity().getSharedPreferences(pref, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = ps.edit();
            // 删除列表中已不存在的提醒记录
            for (String key : ps.getAll().keySet()) {
                boolean alive = false;
                for (Object entry : listLoader.getDataList()) {
                    if (("" + ((Map) entry).get("ID")).equals(key)) {
                        alive = true;
                        break;
                    }
                }
                if (!alive) editor.remove(key);
            }
            editor.commit();
        }

        // The unread alarm count is reset to zero for every type, not only type "0".
        SharedPreferences pref = getActivity().getSharedPreferences("NettedUnreadMsg_" + UserApp.getInstance().getUserId(), Context.MODE_PRIVATE);
        SharedPreferences.Editor et = pref.edit();
        et.putInt("ALARMCOUNTMUN", 0);
        et.commit();

        // Broadcasts with needRefresh set to false.
        Intent needRefresh = new Intent("com.lorrazo.sq_life. ");
        needRefresh.putExtra("needRefresh", false);
        getActivity().sendBroadcast(needRefresh);
    }
}
