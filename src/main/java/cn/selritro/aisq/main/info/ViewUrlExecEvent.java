package cn.selritro.aisq.main.info;

import android.app.Activity;
import android.view.View;

import com.lorrazo.ba.ctact.CtActEnvHelper;

/**
 * SearchCommunityActivity's ct commands: cmd://search/ (the 搜索 button) searches for the typed name.
 */
class ViewUrlExecEvent implements CtActEnvHelper.OnCtViewUrlExecEvent {
	private final SearchCommunityActivity activity;

	ViewUrlExecEvent(SearchCommunityActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean doExecUrl(Activity act, View view, String url) {
		if (url.startsWith("cmd://search/")) {
			SearchEditorActionListener.searchTyped(activity);
			return true;
		}
		return false;
	}
}
