package com.lorrazo.ba.lib_loader;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.sq_account.LrLoginBindWxActivity;
import com.lorrazo.sq_life.alarm.SqAlarmActivity;
import com.lorrazo.sq_life.alarm.SqAlarmRecordInfoActivity;
import com.lorrazo.sq_life.alarm.SqAlarmRecordListActivity;
import com.lorrazo.sq_life.committee.SqCommitteeListActivity;
import com.lorrazo.sq_life.committee.SqCommitteeMyAppointActivity;
import com.lorrazo.sq_life.committee.SqCommitteeMyQuestionActivity;
import com.lorrazo.sq_life.committee.SqGjAdminAppointListActivity2;
import com.lorrazo.sq_life.committee.SqGjAdminReplyAppointActivity;
import com.lorrazo.sq_life.committee.SqSendQuestionActivity;
import com.lorrazo.sq_life.convenience.SqConvenienceActivity;
import com.lorrazo.sq_life.grid.SqGjGridManagerActivity;
import com.lorrazo.sq_life.mailbox.SqAdminMailboxActivity;
import com.lorrazo.sq_life.mailbox.SqMailboxActivity;
import com.lorrazo.sq_life.mailbox.SqMailboxInfoActivity;
import com.lorrazo.sq_life.microaction.SqMicroActionListActivity;
import com.lorrazo.sq_life.property.SqGjApplyPropertyActivity;
import com.lorrazo.sq_life.property.SqGjApplyPropertySuggestionActivity;
import com.lorrazo.sq_life.property.SqGjPropertyActivity;
import com.lorrazo.sq_life.property.SqGjPropertyDetailActivity;
import com.lorrazo.sq_life.quntuan.SqGjGroupTeamActvity;
import com.lorrazo.sq_life.secretary.SqGjApplySecretaryActivity;
import com.lorrazo.sq_life.txservice.SqTXServiceInfoActivity;
import com.lorrazo.sq_life.zyservice.HumbleWishListActivity;

import java.util.Map;

/**
 * Registers the community-life screens. On URL calls, it holds back pages flagged with
 * checkBindPhone=1 until a logged-in user has a phone number, which act://bindPhone/ binds.
 */
public class SqLifeLibLoader extends AppLibLoader {
    @Override
    public void onAppInit() {
        //社区报警
        AppUrlManager.registerActParser("sq_alarm", SqAlarmActivity.class.getName());
        AppUrlManager.registerActParser("sq_alarmList", SqAlarmRecordListActivity.class.getName());
        AppUrlManager.registerActParser("sq_alarm_info", SqAlarmRecordInfoActivity.class.getName());
        // The video call screen comes from the ylphone package and is named by string, so no class
        // from that package is imported.
        AppUrlManager.registerActParser("videocall", "com.lorrazo.ylphone.ElderChatActivity");
        AppUrlManager.registerUrlReplacer("app://sq_alarm/", "act://sq_alarm/");
        AppUrlManager.registerUrlReplacer("app://sq_alarmList/", "act://sq_alarmList/");
        AppUrlManager.registerUrlReplacer("app://sq_alarm_info/", "act://sq_alarm_info/");
        //我的预约
        AppUrlManager.registerActParser("my_appoint", SqCommitteeMyAppointActivity.class.getName());
        //社区委员会
        AppUrlManager.registerActParser("committee", SqCommitteeListActivity.class.getName());
        //我要提议
        AppUrlManager.registerActParser("send_question", SqSendQuestionActivity.class.getName());
        //我的提议
        AppUrlManager.registerActParser("my_question", SqCommitteeMyQuestionActivity.class.getName());
        //管家预约列表
        AppUrlManager.registerActParser("appoint_list", SqGjAdminAppointListActivity2.class.getName());
        //管家预约回复
        AppUrlManager.registerActParser("reply_appoint", SqGjAdminReplyAppointActivity.class.getName());
        //我要寻找秘书
        AppUrlManager.registerActParser("send_secretary", SqGjApplySecretaryActivity.class.getName());
        AppUrlManager.registerUrlReplacer("app://find_secretary/","act://send_secretary/?checkLogin=4&checkChooseOrg=1");
        //物业服务
        AppUrlManager.registerActParser("property_service", SqGjPropertyActivity.class.getName());
        AppUrlManager.registerActParser("property_detail", SqGjPropertyDetailActivity.class.getName());
        AppUrlManager.registerActParser("send_property", SqGjApplyPropertyActivity.class.getName());
        //物业投诉建议
        AppUrlManager.registerActParser("send_propertysuggestion", SqGjApplyPropertySuggestionActivity.class.getName());
        //管理员信箱
        AppUrlManager.registerActParser("admin_mailbox", SqAdminMailboxActivity.class.getName());
        //信函列表
        AppUrlManager.registerActParser("mailbox", SqMailboxActivity.class.getName());
        //信函详情
        AppUrlManager.registerActParser("mailbox_info", SqMailboxInfoActivity.class.getName());
        //许愿列表
        AppUrlManager.registerActParser("wishList", HumbleWishListActivity.class.getName());
        AppUrlManager.registerUrlReplacer("app://wishList/", "act://wishList/");
        //社区联盟
        AppUrlManager.registerActParser("alliance", SqGjGroupTeamActvity.class.getName());
        AppUrlManager.registerUrlReplacer("app://alliance/", "act://alliance/");
        //便民
        AppUrlManager.registerActParser("convenience", SqConvenienceActivity.class.getName());
        //微行动列表
        AppUrlManager.registerActParser("micro_action", SqMicroActionListActivity.class.getName());
        //打开网格管理
        AppUrlManager.registerActParser("grid_manager", SqGjGridManagerActivity.class.getName());
        // txservice is reachable by act name only.
        AppUrlManager.registerActParser("txservice", SqTXServiceInfoActivity.class.getName());
        //绑定手机（登录用户，无 accountMap），绑定后继续 returnurl
        AppUrlManager.registerActParser("bindPhone", LrLoginBindWxActivity.class.getName());
    }

    @Override
    public String onAppURLCall(Context ctx, final View srcView, String fullUrl) {
        // The base handling runs first, so the bind check sees the URL after any rewriting. A null
        // or empty result is returned as it is, without parsing.
        fullUrl = super.onAppURLCall(ctx, srcView, fullUrl);
        if (fullUrl==null || fullUrl.length()==0)
            return fullUrl;
        // The parameters may come back null; the check below then passes the URL through.
        Map<String, Object> params = NetUtil.parseUrlParams(fullUrl);
        if (UserApp.getInstance().isLoggedIn() && params!=null && "1".equals(DataUtils.toStr(params.get("checkBindPhone")))) {
            // A null phone number and an empty one both count as unbound.
            if (UserApp.getInstance().getPhoneNum()==null || UserApp.getInstance().getPhoneNum().length()==0) {
                // The URL may carry its own prompt in alertBindPhoneMsg; if it is missing or
                // empty, the built-in message is used.
                String msg = DataUtils.toStr(params.get("alertBindPhoneMsg"));
                if (msg==null || msg.length()==0)
                    msg = "该功能需要绑定手机号码后才能使用，请先绑定手机号码";
                // A held page goes on once the phone is bound; a held command acts on the screen that
                // sent it (the sign-up buttons' cmd://sww/), so it is not handed on.
                final String gatedUrl = fullUrl.startsWith("cmd://") ? null : fullUrl;
                // The cancel button has no listener, so it only dismisses the dialog, and the held
                // URL is dropped.
                UserApp.createAlertBuilder(ctx).setTitle("提示").setMessage(msg).
                        setPositiveButton("绑定手机", new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The listener captures ctx, so the bind-phone page opens from the
                                // same context that showed the dialog; it goes on to the held page
                                // as the login form does with returnurl.
                                UserApp.gotoUrlWithContext(ctx, NetUtil.setUrlParam("act://bindPhone/", "returnurl", gatedUrl));
                            }
                        }).setNegativeButton("取消",null).create().show();
                // While the dialog is up, the caller receives null instead of the URL, so the held
                // page is not passed on from here.
                return null;
            }
        }
        // Ungated URLs go on exactly as the base handling returned them.
        return fullUrl;
    }
}
