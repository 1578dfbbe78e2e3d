package io.agora.propeller.ui;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/** Stand-in for Agora sample code's right-to-left list layout: a plain LinearLayoutManager. */
public class RtlLinearLayoutManager extends LinearLayoutManager {
	public RtlLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
		super(context, orientation, reverseLayout);
	}
}
