package com.lorrazo.sq_common.share;

import com.lorrazo.sq_common.config.RequestCodeHolder;

/**
 * The request code a share started for a result uses (RequestCodeHolder's); SqCommonLibLoader
 * reports a RESULT_OK for it as a "SHARE_SUCCESS" broadcast.
 */
public class ShareRequestHelper {
    private static final ShareRequestHelper instance = new ShareRequestHelper();

    public static ShareRequestHelper getInstance() {
        return instance;
    }

    public int getRequestCode() {
        return RequestCodeHolder.getRequestCode();
    }
}
