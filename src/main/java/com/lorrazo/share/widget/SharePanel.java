package com.lorrazo.share.widget;

/**
 * The share board a platform was picked on; handed to CustomSharePlatform.onShare.
 */
public class SharePanel {
}
