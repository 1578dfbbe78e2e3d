package cn.selritro.aisq.main.info;

import android.content.Context;

/**
 * The shake screen's detector: MainActivity's accelerometer listener (cn.selritro.aisq.main.ShakeListener,
 * same threshold), listening from its creation on, since ShakeActivity only stops it.
 */
class ShakeDetector extends cn.selritro.aisq.main.ShakeListener {

	ShakeDetector(Context context) {
		super(context);
		start();
	}
}
