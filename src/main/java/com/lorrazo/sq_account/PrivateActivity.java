/*
 * Opens the inherited web view screen unchanged; SettingsActivity launches it with url and title
 * extras.
 */
package com.lorrazo.sq_account;

import com.lorrazo.common.webview.ShowWebView;

public class PrivateActivity extends ShowWebView{
}
