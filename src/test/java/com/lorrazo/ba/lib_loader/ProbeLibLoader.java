package com.lorrazo.ba.lib_loader;

import com.lorrazo.ba.ctact.AppUrlManager;

/** A loader that only the tests put on the class path: the start must find it by the package scan and run its onAppInit. */
public class ProbeLibLoader extends AppLibLoader {
	public static int inits;

	@Override
	public void onAppInit() {
		inits++;
		AppUrlManager.registerActParser("probe", "com.lorrazo.ba.ctact.CtActivity");
	}
}
