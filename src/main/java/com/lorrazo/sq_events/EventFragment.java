package com.lorrazo.sq_events;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;

import java.util.Map;

/**
 * Native body of an event page (msgView reply): title, time, place, fee, content, and
 * delete/modify for the author. Its tagged views send their cmd:// URLs to
 * urlExecListener, the host screen's handler.
 */
public class EventFragment extends Fragment {
	public CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener;
	protected Activity hostActivity;
	protected View rootView;
	private Map<String, Object> pendingData;

	public void setHostActivity(Activity hostActivity) {
		this.hostActivity = hostActivity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.frg_event_detail, container, false);
		if (pendingData != null)
			bindData(pendingData);
		return rootView;
	}

	public void bindData(Map<String, Object> map) {
		if (rootView == null) {
			pendingData = map;
			return;
		}
		pendingData = null;
		CtActEnvHelper.createCtTagUIEx(hostActivity, rootView, map, urlExecListener);
		boolean isAuthor = UserApp.getInstance().getUserId() == DataUtils.toInt(map.get("作者编号"));
		rootView.findViewById(R.id.btn_delete).setVisibility(isAuthor ? View.VISIBLE : View.GONE);
		rootView.findViewById(R.id.btn_modify).setVisibility(isAuthor ? View.VISIBLE : View.GONE);
	}
}
