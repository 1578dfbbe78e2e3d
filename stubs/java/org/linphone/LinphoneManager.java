package org.linphone;

import android.net.ConnectivityManager;

/**
 * Stand-in for Linphone's manager (the SIP phone library the door SDK uses; outside this program, a
 * device): never instantiated here, so the door SDK's own branch runs.
 */
public class LinphoneManager {
	private static LinphoneManager instance;

	public static boolean isInstanciated() {
		return instance != null;
	}

	public static LinphoneManager getInstance() {
		return instance;
	}

	public void connectivityChanged(ConnectivityManager cm, boolean noConnectivity) {
	}
}
