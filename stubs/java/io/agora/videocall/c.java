package io.agora.videocall;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import io.agora.propeller.b;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Agora sample code's video list adapter (obfuscated name): one cell per user's video
 * view, except the big one; a tap hands the user to the handler.
 */
public class c extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	protected final List<b> users = new ArrayList<b>();
	protected final Map<Integer, SoftReference<SurfaceView>> views = new HashMap<Integer, SoftReference<SurfaceView>>();
	private int localUid;
	private int bigUid;
	private final h handler;

	public c(Activity activity, int localUid, int bigUid, HashMap<Integer, SoftReference<SurfaceView>> views, h handler) {
		this.localUid = localUid;
		this.handler = handler;
		a(views, bigUid, null, null);
	}

	/** The uid shown big. */
	public int a() {
		return bigUid;
	}

	public void a(HashMap<Integer, SoftReference<SurfaceView>> all, int bigUid, HashMap<Integer, Integer> status, HashMap<Integer, Integer> volume) {
		this.bigUid = bigUid;
		users.clear();
		views.clear();
		if (all != null)
			for (Map.Entry<Integer, SoftReference<SurfaceView>> e : all.entrySet())
				if (e.getKey() != bigUid) {
					users.add(new b(e.getKey()));
					views.put(e.getKey(), e.getValue());
				}
		notifyDataSetChanged();
	}

	public void b(int localUid) {
		this.localUid = localUid;
	}

	@Override
	public long getItemId(int position) {
		return users.get(position).a;
	}

	@Override
	public int getItemCount() {
		return users.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		FrameLayout cell = new FrameLayout(parent.getContext());
		cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return new RecyclerView.ViewHolder(cell) {};
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		final b user = users.get(position);
		FrameLayout cell = (FrameLayout) holder.itemView;
		cell.removeAllViews();
		SoftReference<SurfaceView> ref = views.get(user.a);
		SurfaceView v = ref == null ? null : ref.get();
		if (v != null) {
			if (v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
			cell.addView(v);
		}
		cell.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (handler != null) handler.a(view, user);
			}
		});
	}
}
