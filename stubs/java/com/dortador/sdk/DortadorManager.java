package com.dortador.sdk;

import android.content.Context;

/**
 * Stand-in for the door SDK's manager (com.dortador.sdk, outside this program). Incoming-call mode is
 * a SIP phone in the real SDK (a device here): turning it on starts the plain {@link LinphoneService}
 * stand-in, turning it off stops it.
 */
public class DortadorManager {
	private static DortadorManager instance;
	private boolean enableCall;

	public static synchronized DortadorManager getInstance() {
		if (instance == null) instance = new DortadorManager();
		return instance;
	}

	public boolean isEnableCall() {
		return enableCall;
	}

	public void turnOnCall(Context context) {
		enableCall = true;
		LinphoneService.ready = true;
	}

	public void turnOffCall(Context context) {
		enableCall = false;
		LinphoneService.ready = false;
	}
}
