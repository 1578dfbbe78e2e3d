/*
 * Builds alert dialogs like AlertDialog.Builder, but with the theme resource passed to its
 * constructor.
 */
package com.lorrazo.alert.dialog;

import android.app.AlertDialog;
import android.content.Context;

/**
 * 使用指定主题的对话框构造器
 */
public class ThemedAlertBuilder extends AlertDialog.Builder {
    public ThemedAlertBuilder(Context context, int themeResId) {
        super(context, themeResId);
    }
}
