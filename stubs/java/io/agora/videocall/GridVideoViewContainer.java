package io.agora.videocall;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.SurfaceView;

import io.agora.propeller.b;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * Stand-in for Agora sample code's grid of call videos (obfuscated member names as the app calls
 * them): a RecyclerView showing each user's video view in a grid.
 */
public class GridVideoViewContainer extends RecyclerView {
	private h handler;
	private c adapter;

	public GridVideoViewContainer(Context context) {
		super(context);
	}

	public GridVideoViewContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setItemEventHandler(h handler) {
		this.handler = handler;
	}

	/** Shows the given videos, none of them big. */
	public void a(Context context, int localUid, HashMap<Integer, SoftReference<SurfaceView>> views) {
		adapter = new c(null, localUid, Integer.MIN_VALUE, views, handler);
		setLayoutManager(new GridLayoutManager(context, views.size() > 2 ? 2 : 1));
		setAdapter(adapter);
	}

	public void a(HashMap<Integer, SoftReference<SurfaceView>> views, int uid, HashMap<Integer, Integer> status, HashMap<Integer, Integer> volume) {
		if (adapter != null) adapter.a(views, Integer.MIN_VALUE, status, volume);
	}

	/** The user in grid cell i. */
	public b a(int i) {
		return adapter == null || i >= adapter.users.size() ? new b(0) : adapter.users.get(i);
	}

	public void a(int uid, io.agora.propeller.c stats) {
	}

	public void a() {
	}
}
