package com.lorrazo.ba.lib_loader;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.AppUrlManager;

/** A loader that only the tests put on the class path: the start must find it by the package scan and run its onAppInit. */
public class ProbeLibLoader extends AppLibLoader {
	/** How often onAppInit ran for the application of the running test (each test starts its own). */
	public static int inits;
	private static UserApp initedApp;

	@Override
	public void onAppInit() {
		if (initedApp != UserApp.getInstance()) {
			initedApp = UserApp.getInstance();
			inits = 0;
		}
		inits++;
		AppUrlManager.registerActParser("probe", "com.lorrazo.ba.ctact.CtActivity");
	}
}
