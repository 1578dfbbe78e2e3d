package cn.selritro.aisq.main.info;

import android.app.Activity;
import android.view.View;

import com.lorrazo.ba.ctact.CtActEnvHelper;

/**
 * ShakeActivity's ct commands: the screen has none of its own, so its links (返回) take the app's handling.
 */
class ShakeUrlEvent implements CtActEnvHelper.OnCtViewUrlExecEvent {

	ShakeUrlEvent(ShakeActivity activity) {
	}

	@Override
	public boolean doExecUrl(Activity act, View view, String url) {
		return false;
	}
}
