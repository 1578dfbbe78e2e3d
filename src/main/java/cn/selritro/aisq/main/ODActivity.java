/*
 * Activity with no behaviour, holding only a status and timeout-message field.
 */
package cn.selritro.aisq.main;

import android.app.Activity;

public class ODActivity extends Activity {
    private int status = 0;
    private String message="该呼叫已超时";

}
