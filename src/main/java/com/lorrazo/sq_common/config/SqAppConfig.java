package com.lorrazo.sq_common.config;

import com.lorrazo.ba.app.UserApp;

/** The app's identity that share content carries: the app type the server knows this app by. */
public class SqAppConfig {

	public static String getConfigValue() {
		return UserApp.getAppType();
	}
}
