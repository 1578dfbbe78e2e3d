/*
 * Routes each broadcast it receives by its action string: package changes, service restarts,
 * opening a finished download, incoming message payloads, on-screen notices or forwarding to the
 * app, and connectivity changes. Action names, extra keys and text pieces all come from a 47-entry
 * table that the static initializer fills once, before any broadcast is handled. The action tests
 * in onReceive run in a fixed order, and only the first one that matches is handled. State is
 * shared through static fields: pendingMessage here, DownloadTask.connected, and the PushService
 * flags that decide whether a service is restarted.
 */
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.ResourceIds;
import cn.jpush.android.api.PushApi;
import cn.jpush.android.data.DownloadInfo;
import cn.jpush.android.data.DownloadTaskInfo;
import cn.jpush.android.data.PackageHelper;
import cn.jpush.android.data.PushMessage;
import cn.jpush.android.data.StorageChecker;
import cn.jpush.android.util.Logger2;
import cn.jpush.android.util.MessageUtil;
import cn.jpush.android.util.SdkUtil;
import cn.jpush.android.util.ServiceUtil;
import cn.jpush.android.util.StringUtil;

import java.io.File;

/**
 * The receiver keeps no instance state, so every decision depends on the incoming intent, the
 * string table and static flags held here or in the service classes.
 */
public class PushReceiver extends BroadcastReceiver {
    /**
     * Lookup table indexed by fixed positions 0 to 46; every action name, extra key and text
     * fragment used below is read from here, so shifting an entry changes which branch an action
     * reaches.
     */
    private static final String[] strings;

    // Decodes the string table with a rotating XOR key.
    static {
        // Buffer for the current entry; each time a slot is stored it is reassigned before the
        // next pass.
        String encoded = "";
        // Starts at -1 so the first stored value goes through the default case into slot 0; after
        // that each case stores one slot and moves to the next.
        int decodeIndex = -1;

        // Sized for slots 0 through 46; case 45 writes slot 46, the last one.
        String[] values = new String[47];
        int valueIndex = 0;
        // The labelled loop runs once per table entry and is left only through the break in case
        // 45.
        outer:
        while (true) {
            char[] chars = encoded.toCharArray();
            int len = chars.length;
            // A buffer of length one is marked for decoding at once; a longer buffer first passes
            // through the else branch, which sets the flag, so in both cases position 0 is decoded
            // first.
            boolean firstRun = len <= 1;
            int i = 0;

            while (true) {
                if (firstRun) {
                    firstRun = false;
                    // The key position follows the character index, so position 7 uses 7 % 5 = 2
                    // and is XORed with 25, while position 10 wraps back to 69.
                    int stage = i;
                    while (true) {
                        char c = chars[i];
                        int mask;
                        // The five masks repeat every five characters, and decoding depends on
                        // each character keeping its position.
                        switch (stage % 5) {
                            case 0:
                                mask = 69;
                                break;
                            case 1:
                                mask = 41;
                                break;
                            case 2:
                                mask = 25;
                                break;
                            case 3:
                                mask = 52;
                                break;
                            default:
                                mask = 34;
                                break;
                        }
                        // XOR is its own inverse, so each character is transformed exactly once in
                        // place.
                        chars[i] = (char) (c ^ mask);
                        stage++;
                        // Leaves after one character whenever the buffer is not empty, which makes
                        // the outer while step through the characters one at a time.
                        if (len != 0) break;
                        i = len;
                    }
                    // Moves the index past the character just transformed, so the next len <= i
                    // check finds out whether the whole buffer is done.
                    i = stage;
                } else if (len <= i) {
                    // Interning makes later equals checks on the same table entries compare
                    // against one canonical instance.
                    String decoded = new String(chars).intern();
                    // A state machine: each case stores the finished string at the current slot,
                    // then sets the next slot and the next state, so the table fills strictly in
                    // order 0, 1, 2 and so on.
                    switch (decodeIndex) {
                        case 0:
                            values[valueIndex] = decoded;
                            encoded = "";
                            decodeIndex = 1;
                            valueIndex = 2;
                            break;
                        case 1:
                            values[valueIndex] = decoded;
                            encoded = "";
                            decodeIndex = 2;
                            valueIndex = 3;
                            break;
                        case 2:
                            values[valueIndex] = decoded;
                            encoded = "";
                            decodeIndex = 3;
                            valueIndex = 4;
                            break;
                        case 3:
                            values[valueIndex] = decoded;
                            encoded = "";
                            decodeIndex = 4;
                            valueIndex = 5;
                            break;
                        case 4:
                            values[valueIndex] = decoded;
                            encoded = "";
                            decodeIndex = 5;
                            valueIndex = 6;
                            break;
                        case 5:
                            values[valueIndex] = decoded;
                            encoded = "";
                            decodeIndex = 6;
                            valueIndex = 7;
                            break;
                        case 6:
                            values[valueIndex] = decoded;
                            encoded = "";
                            decodeIndex = 7;
                            valueIndex = 8;
                            break;
                        case 7:
                            values[valueIndex] = decoded;
                            encoded = "";
                            decodeIndex = 8;
                            valueIndex = 9;
                            break;
                        case 8:
                            values[valueIndex] = decoded;
                            encoded = "";
                            decodeIndex = 9;
                            valueIndex = 10;
                            break;
                        case 9:
                            values[valueIndex] = decoded;
                            encoded = "";
                            decodeIndex = 10;
                            valueIndex = 11;
                            break;
                        case 10:
                            values[valueIndex] = decoded;
                            valueIndex = 12;
                            encoded = "";
                            decodeIndex = 11;
                            break;
                        case 11:
                            values[valueIndex] = decoded;
                            valueIndex = 13;
                            encoded = "";
                            decodeIndex = 12;
                            break;
                        case 12:
                            values[valueIndex] = decoded;
                            valueIndex = 14;
                            encoded = "";
                            decodeIndex = 13;
                            break;
                        case 13:
                            values[valueIndex] = decoded;
                            valueIndex = 15;
                            encoded = "";
                            decodeIndex = 14;
                            break;
                        case 14:
                            values[valueIndex] = decoded;
                            valueIndex = 16;
                            encoded = "";
                            decodeIndex = 15;
                            break;
                        case 15:
                            values[valueIndex] = decoded;
                            valueIndex = 17;
                            encoded = "";
                            decodeIndex = 16;
                            break;
                        case 16:
                            values[valueIndex] = decoded;
                            valueIndex = 18;
                            encoded = "";
                            decodeIndex = 17;
                            break;
                        case 17:
                            values[valueIndex] = decoded;
                            valueIndex = 19;
                            encoded = "";
                            decodeIndex = 18;
                            break;
                        case 18:
                            values[valueIndex] = decoded;
                            valueIndex = 20;
                            encoded = "";
                            decodeIndex = 19;
                            break;
                        case 19:
                            values[valueIndex] = decoded;
                            valueIndex = 21;
                            encoded = "";
                            decodeIndex = 20;
                            break;
                        case 20:
                            values[valueIndex] = decoded;
                            valueIndex = 22;
                            encoded = "";
                            decodeIndex = 21;
                            break;
                        case 21:
                            values[valueIndex] = decoded;
                            valueIndex = 23;
                            encoded = "";
                            decodeIndex = 22;
                            break;
                        case 22:
                            values[valueIndex] = decoded;
                            valueIndex = 24;
                            encoded = "";
                            decodeIndex = 23;
                            break;
                        case 23:
                            values[valueIndex] = decoded;
                            encoded = "";
                            decodeIndex = 24;
                            valueIndex = 25;
                            break;
                        case 24:
                            values[valueIndex] = decoded;
                            valueIndex = 26;
                            encoded = "";
                            decodeIndex = 25;
                            break;
                        case 25:
                            values[valueIndex] = decoded;
                            valueIndex = 27;
                            encoded = "";
                            decodeIndex = 26;
                            break;
                        case 26:
                            values[valueIndex] = decoded;
                            valueIndex = 28;
                            encoded = "";
                            decodeIndex = 27;
                            break;
                        case 27:
                            values[valueIndex] = decoded;
                            valueIndex = 29;
                            encoded = "";
                            decodeIndex = 28;
                            break;
                        case 28:
                            values[valueIndex] = decoded;
                            valueIndex = 30;
                            encoded = "";
                            decodeIndex = 29;
                            break;
                        case 29:
                            values[valueIndex] = decoded;
                            valueIndex = 31;
                            encoded = "";
                            decodeIndex = 30;
                            break;
                        case 30:
                            values[valueIndex] = decoded;
                            valueIndex = 32;
                            encoded = "";
                            decodeIndex = 31;
                            break;
                        case 31:
                            values[valueIndex] = decoded;
                            valueIndex = 33;
                            encoded = "";
                            decodeIndex = 32;
                            break;
                        case 32:
                            values[valueIndex] = decoded;
                            encoded = "";
                            decodeIndex = 33;
                            valueIndex = 34;
                            break;
                        case 33:
                            values[valueIndex] = decoded;
                            valueIndex = 35;
                            encoded = "";
                            decodeIndex = 34;
                            break;
                        case 34:
                            values[valueIndex] = decoded;
                            valueIndex = 36;
                            encoded = "";
                            decodeIndex = 35;
                            break;
                        case 35:
                            values[valueIndex] = decoded;
                            valueIndex = 37;
                            encoded = "";
                            decodeIndex = 36;
                            break;
                        case 36:
                            values[valueIndex] = decoded;
                            valueIndex = 38;
                            encoded = "";
                            decodeIndex = 37;
                            break;
                        case 37:
                            values[valueIndex] = decoded;
                            valueIndex = 39;
                            encoded = "";
                            decodeIndex = 38;
                            break;
                        case 38:
                            values[valueIndex] = decoded;
                            valueIndex = 40;
                            encoded = "";
                            decodeIndex = 39;
                            break;
                        case 39:
                            values[valueIndex] = decoded;
                            encoded = "";
                            decodeIndex = 40;
                            valueIndex = 41;
                            break;
                        case 40:
                            values[valueIndex] = decoded;
                            valueIndex = 42;
                            encoded = "";
                            decodeIndex = 41;
                            break;
                        case 41:
                            values[valueIndex] = decoded;
                            valueIndex = 43;
                            encoded = "";
                            decodeIndex = 42;
                            break;
                        case 42:
                            values[valueIndex] = decoded;
                            valueIndex = 44;
                            encoded = "";
                            decodeIndex = 43;
                            break;
                        case 43:
                            values[valueIndex] = decoded;
                            valueIndex = 45;
                            encoded = "";
                            decodeIndex = 44;
                            break;
                        case 44:
                            values[valueIndex] = decoded;
                            valueIndex = 46;
                            encoded = "";
                            decodeIndex = 45;
                            break;
                        case 45:
                            values[valueIndex] = decoded;
                            // The table is published only after all 47 slots are set, so onReceive
                            // never sees a partly filled array.
                            strings = values;
                            // Clears the shared pending message as the last step of class setup,
                            // before any broadcast can reach the connectivity branch.
                            pendingMessage = null;
                            break outer;
                        // Reached only by the starting state -1; it fills slot 0 and hands over to
                        // case 0 for slot 1.
                        default:
                            values[valueIndex] = decoded;
                            encoded = "";
                            decodeIndex = 0;
                            valueIndex = 1;
                            break;
                    }
                    // Leaves the character loop once an entry is stored, so the outer loop reloads
                    // the buffer for the next slot.
                    break;
                } else {
                    // Marks the next character for decoding on the following pass of this loop.
                    firstRun = true;
                }
            }
        }
    }

    /**
     * Download record that the connectivity branch hands to PushApi.onMessage whenever a connected
     * event arrives and the field is set; nothing in this class assigns it except the static
     * initializer.
     */
    public static DownloadInfo pendingMessage;

    @Override
    public void onReceive(Context context, Intent cIntent) {
        String action = cIntent.getAction();
        new StringBuilder(strings[17]).append(action).toString();
        Logger2.debug();
        // The application context must pass ResourceIds.isContextValid before any branch runs;
        // otherwise the broadcast is ignored.
        if (!ResourceIds.isContextValid(context.getApplicationContext())) return;
        if (action == null) return;

        // On this action the SDK is initialized and refreshed first, so a restart, if any, starts
        // from current settings; the restart passes 500, compared with 3000 in the connectivity
        // branch.
        if (action.equals(strings[27])) {
            SdkUtil.initialize(context);
            ServiceUtil.refresh(context);
            if (PushService.isRunning()) {
                ServiceInterface.restartService(context, 500);
            } else {
                Logger2.info();
            }
        } else if (action.equals(strings[18])) {
            // The data string is reduced to a bare package name by removing the fixed scheme
            // prefix, and that name is used both for the icon dispatch and for the PackageHelper
            // lookup.
            String pkgname = cIntent.getDataString().replace(strings[25], "");
            String sid = PackageHelper.resolve(context, pkgname);
            ServiceInterface.dispatch(context, SecretaryIcon.fromName(pkgname));
            try {
                // An empty lookup result means no record for this package, so nothing beyond the
                // icon dispatch happens; any exception from the parsing below is caught and only
                // logged.
                if (!TextUtils.isEmpty(sid)) {
                    String[] parts = sid.split("");
                    if (parts.length <= 0) {
                        return;
                    }
                    // The first part is the message id and is always reported with code 1002; the
                    // second and third parts default to empty when the split yields fewer pieces.
                    String msgId = parts[0];
                    ServiceInterface.dispatch(msgId, 1002, context);
                    String result = "";
                    if (parts.length >= 2) {
                        result = parts[1];
                    }
                    String old = "";
                    if (parts.length >= 3) {
                        old = parts[2];
                    }
                    Logger2.warn();
                    // Verification runs only when the second part differs from table entry 0; if
                    // MessageUtil.verify fails, the id is reported again with code 1100.
                    if (!result.equals(strings[0])) {
                        if (!MessageUtil.verify(context, pkgname, result)) {
                            Logger2.debug();
                            ServiceInterface.dispatch(msgId, 1100, context);
                        }
                    }
                    // The id passed on to PushApi prefers the third part when it is non-empty and
                    // otherwise falls back to the message id.
                    String mid = msgId;
                    if (!StringUtil.isEmpty(old)) mid = old;
                    PushApi.onMessageId(context, mid);
                }
            } catch (Exception e) {
                e.getMessage();
                Logger2.warn();
            }
        } else if (action.equals(strings[5])) {
            // This branch strips the same prefix from the data string but only dispatches the icon
            // event built from that name; no lookup or reporting follows.
            String pkgname = cIntent.getDataString().replace(strings[25], "");
            ServiceInterface.dispatch(context, SecretaryIcon.fromUri(pkgname));
        } else if (action.equals(strings[34])) {
            // The static enabled flag is checked first, so a disabled service is never restarted
            // here even when it is running.
            if (PushService.enabled == false) {
                return;
            }
            if (PushService.isRunning()) {
                ServiceInterface.restartService(context);
            }
        } else if (action.equals(strings[41])) {
            DownloadInfo info;
            // Returns early when the extra is missing or the record reports it is not ready; the
            // cast below also requires the record to be a DownloadTaskInfo, or a
            // ClassCastException is thrown.
            if ((info = (DownloadInfo) cIntent.getSerializableExtra(strings[13])) == null) return;
            if (!info.isReady()) return;
            ServiceInterface.dispatch(info.key, 1015, context);
            DownloadTaskInfo taskInfo = (DownloadTaskInfo) info;
            Intent intent = new Intent();
            // A receiver context is not an Activity, so the new-task flag is required for
            // startActivity to succeed.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(strings[44]);
            // The finished file is opened by path, with a MIME type taken from the table, so the
            // system can pick a matching handler.
            intent.setDataAndType(Uri.fromFile(new File(taskInfo.filePath)), strings[7]);
            context.startActivity(intent);
        } else if (action.startsWith(strings[9])) {
            // Flags default to 0; only that value applies the busy and permission checks, and any
            // non-zero value skips both.
            int flags = cIntent.getIntExtra(strings[39], 0);
            new StringBuilder(strings[11]).append(flags).toString();
            Logger2.debug();
            if (flags == 0) {
                if (ServiceInterface.isBusy(context)) {
                    Logger2.info();
                    return;
                }

                if (!MessageUtil.checkPermission(context)) {
                    Logger2.info();
                    return;
                }
            }
            // The encoded payload is required; without it there is nothing to pass to
            // StorageChecker and the broadcast is left alone.
            String enc = cIntent.getStringExtra(strings[37]);
            if (StringUtil.isEmpty(enc)) {
                return;
            }
            String nonceStr = cIntent.getStringExtra(strings[20]);
            PushMessage messageData;
            // StorageChecker.save returns null when the payload is not accepted, and then only an
            // error is logged; an accepted message is marked handled and stored only if its
            // shouldStore flag is set.
            if ((messageData = StorageChecker.save(context, enc, cIntent.getStringExtra(strings[38]), nonceStr, cIntent.getStringExtra(strings[3]))) != null) {
                if (messageData.shouldStore) {
                    messageData.handled = true;
                    StorageChecker.store(context, messageData);
                }
                // Stops an ordered broadcast from going on to lower-priority receivers once this
                // receiver has taken the message.
                abortBroadcast();
            } else Logger2.error();
        } else if (action.startsWith(strings[46])) {
            String msgId;
            // The boolean extra picks between showing a notice on screen and forwarding the
            // message to the target app.
            if (cIntent.getBooleanExtra(strings[19], false)) {
                msgId = cIntent.getStringExtra(strings[23]);
                int type = cIntent.getIntExtra(strings[22], -1);
                // A type of -1, which is also the default when the extra is absent, shows a plain
                // notice with the id text, replaced by the title when one is given.
                if (-1 == type) {
                    String title = cIntent.getStringExtra(strings[32]);
                    Toast messageData = Toast.makeText(context, msgId, Toast.LENGTH_LONG);
                    View view = messageData.getView();
                    // The default toast view is expected to be a LinearLayout whose first child is
                    // the TextView; any other layout keeps the toast's own text.
                    if (view instanceof LinearLayout) {
                        view = ((LinearLayout) view).getChildAt(0);
                        if (view instanceof TextView) {
                            TextView textView = (TextView) view;
                            if (!StringUtil.isEmpty(title)) textView.setText(title);
                            textView.setTextSize((float) 13);
                        }
                    }
                    messageData.show();
                } else if (!StringUtil.isEmpty(msgId)) {
                    String prefix = strings[4];
                    String suffix = strings[26];
                    String suffix1 = strings[8];
                    String suffix2 = strings[36];
                    // Types 1 and 2 replace the first and third suffixes with their own table
                    // entries; any other type keeps the defaults set just above.
                    switch (type) {
                        case 1: {
                            suffix = strings[12];
                            suffix1 = strings[8];
                            suffix2 = strings[21];
                            break;
                        }
                        case 2: {
                            suffix = strings[28];
                            suffix1 = strings[8];
                            suffix2 = strings[1];
                            break;
                        }
                    }

                    // The message is joined in a fixed order, and the span offsets below depend on
                    // that order and on each piece's length.
                    String content = prefix + msgId + suffix + suffix1 + suffix2 + strings[16];
                    SpannableStringBuilder ssb = new SpannableStringBuilder(content);
                    // Colors only the id: with a 3-char prefix and a 5-char id, the span covers
                    // offsets 3 to 8.
                    ssb.setSpan(new ForegroundColorSpan(0xff3197ff), prefix.length(), prefix.length() + msgId.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // Skips the first two characters of the suffix: with the same prefix and id
                    // and a 6-char suffix, the span runs from 10 to 14, ending where the suffix
                    // ends.
                    ssb.setSpan(new ForegroundColorSpan(0xff3197ff), prefix.length() + msgId.length() + 2, prefix.length() + msgId.length() + 2 + suffix.length() - 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // Colors the third suffix: with a 4-char second suffix and a 5-char third
                    // suffix, it starts at 3 + 5 + 6 + 4 = 18 and ends at 23.
                    ssb.setSpan(new ForegroundColorSpan(0xff3197ff), prefix.length() + msgId.length() + suffix.length() + suffix1.length(), prefix.length() + msgId.length() + suffix.length() + suffix1.length() + suffix2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    Toast t = Toast.makeText(context, msgId, Toast.LENGTH_LONG);
                    View tView = t.getView();
                    if (tView instanceof LinearLayout) {
                        tView = ((LinearLayout) tView).getChildAt(0);
                        if (tView instanceof TextView) {
                            ((TextView) tView).setText(ssb);
                            ((TextView) tView).setTextSize((float) 13);
                        }
                    }
                    t.show();
                }
            } else {
                // A non-empty id is reported with code 1000 unless the ping extra is present and
                // empty, which sets result to 1 and suppresses the report.
                String cId = cIntent.getStringExtra(strings[45]);
                int result = 0;
                if (!StringUtil.isEmpty(cId)) {
                    String pingId = cIntent.getStringExtra(strings[42]);
                    new StringBuilder(strings[40]).append(pingId).toString();
                    Logger2.debug();
                    if ((pingId != null) && ("".equals(pingId))) result = 1;
                    if (result != 1) ServiceInterface.dispatch(cId, 1000, context);
                }
                // Forwarding happens only when MessageUtil.check confirms the action for this
                // context; otherwise a pair of entries is logged and MessageUtil.fallback runs
                // instead.
                if (MessageUtil.check(context, strings[2], true)) {
                    Intent msgIntent = new Intent(strings[2]);
                    // All incoming extras are copied, so the receiving app sees the same payload
                    // keys this receiver got.
                    msgIntent.putExtras(cIntent.getExtras());
                    String appPackageName = cIntent.getStringExtra(strings[35]);
                    // The target package falls back to this app when the extra is missing or
                    // empty.
                    if (StringUtil.isEmpty(appPackageName)) {
                        appPackageName = context.getPackageName();
                    }

                    // Using the package as a category narrows delivery to receivers that declare
                    // it.
                    msgIntent.addCategory(appPackageName);
                    new StringBuilder(strings[29]).append(appPackageName).toString();
                    Logger2.info();
                    // The required permission is the package name plus a fixed suffix, so only
                    // holders of that package-specific permission receive the broadcast.
                    context.sendBroadcast(msgIntent, appPackageName + strings[14]);
                } else {
                    Logger2.logPair(strings[15], strings[30]);
                    MessageUtil.fallback(context);
                }
            }
        } else if (action.equalsIgnoreCase(strings[24])) {
            // Without the NetworkInfo extra the event is ignored; the no-connection extra is
            // tested before the state so that it wins even when the state reads connected.
            NetworkInfo info = cIntent.getParcelableExtra(strings[31]);
            if (info == null) return;
            new StringBuilder(strings[6]).append(info.toString()).toString();
            Logger2.debug();
            Boolean noConn = cIntent.getBooleanExtra(strings[43], false);
            // Marks downloads as offline and pauses the service, then returns so the state checks
            // below do not run.
            if (noConn) {
                Logger2.verbose();
                DownloadTask.connected = false;
                ServiceInterface.pause(context);
                return;
            }
            // On a connected state the service resumes first, then the connected flag is set
            // before queued downloads are dispatched, so they see the network as up.
            if (NetworkInfo.State.CONNECTED == info.getState()) {
                ServiceInterface.resume(context);
                Logger2.verbose();
                DownloadTask.connected = true;
                if (DownloadService.hasPendingDownloads())
                    DownloadService.dispatchQueued(context);
                // A restart happens only when PushService.reconnect is set, using 3000 as opposed
                // to the 500 used in the first branch.
                if (PushService.reconnect) ServiceInterface.restartService(context, 3000);
                // The pending download record is passed on at each connected event while it is
                // non-null; this method does not reset it.
                if (pendingMessage != null) {
                    PushApi.onMessage(context, pendingMessage);
                }
            } else if (NetworkInfo.State.DISCONNECTED == info.getState()) {
                Logger2.verbose();
                DownloadTask.connected = false;
                ServiceInterface.pause(context);
            } else {
                // Any other state, such as connecting, only logs and leaves the service and
                // downloads as they are.
                new StringBuilder(strings[33]).append(info.getState()).append(strings[10]).toString();
                Logger2.verbose();
            }
        }
    }

}
