package com.dortador.sdk;

/**
 * Stand-in for the door SDK's SIP phone service (a device, outside this program): ready while
 * incoming-call mode is on.
 */
public class LinphoneService {
	static volatile boolean ready;

	public static boolean isReady() {
		return ready;
	}
}
