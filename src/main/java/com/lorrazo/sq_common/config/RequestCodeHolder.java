package com.lorrazo.sq_common.config;

/**
 * The request code that share screens are started with, so their result comes back through
 * onActivityResult (UserApp.onActivityResultDispatch) to the share loader.
 */
public class RequestCodeHolder {
	public static final int SHARE_REQUEST_CODE = 0x5348;

	public static int getRequestCode() {
		return SHARE_REQUEST_CODE;
	}
}
