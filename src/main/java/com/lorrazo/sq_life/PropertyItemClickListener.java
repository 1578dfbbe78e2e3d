package com.lorrazo.sq_life;

import android.view.View;
import android.widget.AdapterView;

import com.lorrazo.ba.app.DataUtils;

/**
 * A tap on a property service loads its detail (the list's header row has id -1 and is passed over).
 */
class PropertyItemClickListener implements AdapterView.OnItemClickListener {
	private final SqPropertyServicesActivity activity;

	PropertyItemClickListener(SqPropertyServicesActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (id >= 0 && id < activity.items.size())
			activity.loadPropertyDetail(DataUtils.toStr(activity.items.get((int) id).get("propertyid")));
	}
}
