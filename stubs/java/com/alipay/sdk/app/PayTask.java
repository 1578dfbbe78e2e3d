/*
 * Stand-in for the Alipay SDK's PayTask (com.alipay.sdk.app), which is not served by any Maven registry.
 * There is no Alipay app here: payV2 answers "6001" (the user left the payment) unless a test's own call to
 * setResultStatus has set the next answer. Only the members the app calls.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    private static String nextStatus;

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /** For tests: the resultStatus the next payV2 call answers (one call only). */
    public static synchronized void setResultStatus(String status) {
        nextStatus = status;
    }

    private static synchronized String takeStatus() {
        String s = nextStatus;
        nextStatus = null;
        return s == null ? "6001" : s;
    }

    /** Pays orderInfo; answers resultStatus, result and memo as the SDK does. */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        String status = takeStatus();
        Map<String, String> map = new HashMap<String, String>();
        map.put("resultStatus", status);
        map.put("result", "9000".equals(status) ? "{\"out_trade_no\":\"" + orderInfo + "\"}" : "");
        map.put("memo", "9000".equals(status) ? "" : "unpaid");
        return map;
    }
}
