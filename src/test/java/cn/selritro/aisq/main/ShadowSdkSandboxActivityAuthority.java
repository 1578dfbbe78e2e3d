package cn.selritro.aisq.main;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric shadow (test only, registered in robolectric.properties): SDK 35's
 * ActivityThread.performLaunchActivity asks whether an intent is an SDK-sandbox activity through
 * a package-manager call that Robolectric does not serve, so Activities started inside another
 * (LocalActivityManager, the tabs of MainActivity's CtTabActivity) could not start. No intent of
 * this app is one.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {

	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}
