package com.lorrazo.ba.lib_loader;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.common.helpers.NotifyBar;
import com.lorrazo.sq_common.listener.MessageListener;
import com.lorrazo.sq_common.listener.OnAlarmListener;
import com.lorrazo.sq_common.listener.OnMsgUpdatedListener;
import com.lorrazo.sq_common.push.PushMsgHandler;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import cn.jpush.android.api.JPushInterface;
import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * The app's side of the push SDK. The SDK's broadcasts reach its receiver: the registration id is
 * kept as app param PUSHID (the ${PUSHID} of the token URLs), which are called after login
 * (APP_CONFIG.NETTED_JPUSH_REGTK_URL) and before logout (..._UNREGTK_URL); a message goes to
 * UserApp.onPushReceived, and so to every loader's onPushMessageReceived.
 * A message's extras (JSON) say what it is by "type", and this loader leaves what the screens read:
 * <ul>
 * <li>mailbox (msgId): prefs netted_jupsh_alarm&lt;uid&gt;[msgId], ALARMCOUNTMUN + 1, broadcast
 * "com.lorrazo.sq_life. "; the shown screen's PushMsgHandler or OnMsgUpdatedListener, else notification 535;</li>
 * <li>job: counter ALARMMSG_&lt;uid&gt; + 1; the shown OnAlarmListener, else notification 535;</li>
 * <li>appoint: the shown MessageListener, else counter APPROINT_REFRESH&lt;uid&gt; + 1 and notification 535;</li>
 * <li>bbs: counter WXBBS_&lt;uid&gt; + 1 and CHATCOUNTMUN + 1, notification 12;</li>
 * <li>lifecircle: LIFECIRCLECOUNT + 1; anything else: SYSMSGCOUNTMUN + 1, notification 12.</li>
 * </ul>
 * Counts are kept in prefs NettedUnreadMsg_&lt;uid&gt; and their sum shown on the launcher icon.
 * It also registers the notice bar's app://init_notify_bar/.
 */
public class JPushMsgRecvLibLoader extends AppLibLoader {
    public static final int PUSH_MESSAGE = 1;
    public static final int PUSH_NOTIFICATION = 2;
    public static final String SQ_LIFE_REFRESH = "com.lorrazo.sq_life. ";
    /** Lists that a push may refresh, by name ("BBS": the group message list fragment). */
    public static Map<String, WeakReference> xlistCache = new HashMap<String, WeakReference>();

    private WeakReference<Activity> shownActivity;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (JPushInterface.ACTION_REGISTRATION_ID.equals(action)) {
                String regId = intent.getStringExtra(JPushInterface.EXTRA_REGISTRATION_ID);
                if (regId != null && regId.length() > 0) {
                    theApp.setAppParam("PUSHID", regId);
                    if (theApp.isLoggedIn()) callTokenUrl("APP_CONFIG.NETTED_JPUSH_REGTK_URL");
                }
                return;
            }
            String extra = intent.getStringExtra(JPushInterface.EXTRA_EXTRA);
            Map<String, Object> info = DataUtils.jsonToMap(extra);
            if (info == null) info = new HashMap<String, Object>();
            boolean notification = JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(action);
            String title = intent.getStringExtra(JPushInterface.EXTRA_TITLE);
            String msg = intent.getStringExtra(notification ? JPushInterface.EXTRA_ALERT : JPushInterface.EXTRA_MESSAGE);
            if (!info.containsKey("title")) info.put("title", title);
            if (!info.containsKey("msg")) info.put("msg", msg);
            theApp.onPushReceived(notification ? PUSH_NOTIFICATION : PUSH_MESSAGE, extra, info);
        }
    };

    @Override
    public void onAppInit() {
        AppUrlManager.registerParser(new NotifyBar.NotifyBarUrlParser());
        JPushInterface.init(theApp);
        IntentFilter filter = new IntentFilter();
        filter.addAction(JPushInterface.ACTION_REGISTRATION_ID);
        filter.addAction(JPushInterface.ACTION_MESSAGE_RECEIVED);
        filter.addAction(JPushInterface.ACTION_NOTIFICATION_RECEIVED);
        filter.addCategory(theApp.getPackageName());
        try {
            theApp.unregisterReceiver(receiver);
        } catch (Exception e) {
        }
        if (Build.VERSION.SDK_INT >= 33)
            theApp.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            theApp.registerReceiver(receiver, filter);
    }

    @Override
    public void onActResume(Activity act) {
        shownActivity = new WeakReference<Activity>(act);
    }

    @Override
    public void onActPause(Activity act) {
        if (shownActivity != null && shownActivity.get() == act) shownActivity = null;
    }

    @Override
    public void afterUserLogin(boolean autoLogin) {
        callTokenUrl("APP_CONFIG.NETTED_JPUSH_REGTK_URL");
    }

    @Override
    public void beforeUserLogout() {
        callTokenUrl("APP_CONFIG.NETTED_JPUSH_UNREGTK_URL");
    }

    /** Registers (or drops) this device's push id for the user; nothing without a push id. */
    private void callTokenUrl(String configName) {
        String url = theApp.getCityInfo(configName);
        if (url == null || url.length() == 0 || theApp.getAppParam("PUSHID", "").length() == 0) return;
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.custDataUrl = url;
        loader.showProgress = false;
        loader.cacheExpireTm = 0;
        loader.init(theApp, 1);
        loader.refreshData();
    }

    @Override
    public void onPushMessageReceived(int pushType, String pushConf, Map<String, Object> pushInfo) {
        String uid = Integer.toString(theApp.getUserId());
        String type = DataUtils.toStr(pushInfo.get("type"));
        Activity shown = shownActivity == null ? null : shownActivity.get();
        SharedPreferences counts = theApp.getSharedPreferences("NettedUnreadMsg_" + uid, Context.MODE_PRIVATE);
        if ("mailbox".equals(type)) {
            String msgId = DataUtils.toStr(pushInfo.get("msgId"));
            theApp.getSharedPreferences("netted_jupsh_alarm" + uid, Context.MODE_PRIVATE).edit().putString(msgId, pushConf == null ? "" : pushConf).commit();
            addCount(counts, "ALARMCOUNTMUN");
            theApp.sendBroadcast(new Intent(SQ_LIFE_REFRESH));
            if (shown instanceof PushMsgHandler) ((PushMsgHandler) shown).showPushDialog(pushInfo);
            else if (shown instanceof OnMsgUpdatedListener) ((OnMsgUpdatedListener) shown).onMessageUpdated(pushInfo);
            else notify(535, pushInfo);
        } else if ("job".equals(type)) {
            theApp.incDataUpdateCounter("ALARMMSG_" + uid);
            if (shown instanceof OnAlarmListener) ((OnAlarmListener) shown).onAlarmMessage(pushInfo);
            else notify(535, pushInfo);
        } else if ("appoint".equals(type)) {
            if (shown instanceof MessageListener) ((MessageListener) shown).onMessage(pushInfo);
            else {
                theApp.incDataUpdateCounter("APPROINT_REFRESH" + uid);
                notify(535, pushInfo);
            }
        } else if ("bbs".equals(type)) {
            theApp.incDataUpdateCounter("WXBBS_" + uid);
            addCount(counts, "CHATCOUNTMUN");
            notify(12, pushInfo);
        } else if ("lifecircle".equals(type)) {
            addCount(counts, "LIFECIRCLECOUNT");
        } else {
            addCount(counts, "SYSMSGCOUNTMUN");
            notify(12, pushInfo);
        }
        ShortcutBadger.applyCount(theApp, counts.getInt("SYSMSGCOUNTMUN", 0) + counts.getInt("CHATCOUNTMUN", 0)
                + counts.getInt("ALARMCOUNTMUN", 0) + counts.getInt("LIFECIRCLECOUNT", 0));
    }

    private static void addCount(SharedPreferences counts, String name) {
        counts.edit().putInt(name, counts.getInt(name, 0) + 1).commit();
    }

    /** A notification with the message's title and text that opens the app. */
    private void notify(int id, Map<String, Object> pushInfo) {
        NotificationManager nm = (NotificationManager) theApp.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel("push", "push", NotificationManager.IMPORTANCE_DEFAULT));
            b = new Notification.Builder(theApp, "push");
        } else {
            b = new Notification.Builder(theApp);
        }
        Intent open = theApp.getPackageManager().getLaunchIntentForPackage(theApp.getPackageName());
        if (open != null)
            b.setContentIntent(PendingIntent.getActivity(theApp, id, open, PendingIntent.FLAG_IMMUTABLE));
        nm.notify(id, b.setSmallIcon(theApp.getApplicationInfo().icon)
                .setContentTitle(DataUtils.toStr(pushInfo.get("title")))
                .setContentText(DataUtils.toStr(pushInfo.get("msg")))
                .setAutoCancel(true).build());
    }
}
