/*
 * Asks the input method service to hide the soft keyboard that is attached to an activity's
 * window.
 */
package com.lorrazo.sq_common.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/** Hides the soft keyboard of an activity. */
public class KeyboardUtil {
    public static void hideKeyboard(Activity act) {
        View v = act.getCurrentFocus();
        // When nothing has focus, the decor view still carries the window's token, so the hide
        // request can still reach the keyboard.
        if (v == null) v = act.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
}
