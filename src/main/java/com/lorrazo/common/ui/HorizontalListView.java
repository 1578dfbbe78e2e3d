/*
 * Rebuilds every row view from the adapter whenever the adapter is set or its data changes, then
 * measures the rows at their natural width and places them side by side, with no scrolling. Row
 * taps become AdapterView item clicks, using the position fixed when the row was built.
 */
package com.lorrazo.common.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A list laid out left to right. It holds one view per row (short lists such as category tabs);
 * a tap on a row is an item click.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
	private ListAdapter adapter;
	/**
	 * Either notification rebuilds all rows through fill.
	 */
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			fill();
		}

		@Override
		public void onInvalidated() {
			fill();
		}
	};

	public HorizontalListView(Context context) {
		super(context);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter a) {
		if (adapter != null) adapter.unregisterDataSetObserver(observer);
		adapter = a;
		if (adapter != null) adapter.registerDataSetObserver(observer);
		fill();
	}

	private void fill() {
		// The current children are kept before removal so that getView can reuse them as
		// convertView, matched by position.
		View[] old = new View[getChildCount()];
		for (int i = 0; i < old.length; i++) old[i] = getChildAt(i);
		removeAllViewsInLayout();
		int n = adapter == null ? 0 : adapter.getCount();
		for (int i = 0; i < n; i++) {
			final int pos = i;
			View child = adapter.getView(i, i < old.length ? old[i] : null, this);
			LayoutParams lp = child.getLayoutParams();
			if (lp == null) lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			addViewInLayout(child, -1, lp, true);
			child.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// The item id is read from the adapter at click time.
					performItemClick(v, pos, adapter.getItemId(pos));
				}
			});
		}
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int h = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View c = getChildAt(i);
			// Children are measured unbounded, and the tallest sets the content height.
			c.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			h = Math.max(h, c.getMeasuredHeight());
		}
		// Height is replaced only when the spec is not EXACTLY: rows 40 and 48 px tall with 4 px
		// padding at top and bottom give 56.
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY)
			setMeasuredDimension(getMeasuredWidth(), h + getPaddingTop() + getPaddingBottom());
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		int x = getPaddingLeft();
		int h = b - t - getPaddingTop() - getPaddingBottom();
		for (int i = 0; i < getChildCount(); i++) {
			View c = getChildAt(i);
			int w = c.getMeasuredWidth();
			// Each row is re-measured to its earlier width and the full inner height, then placed
			// left to right; rows beyond the right edge are laid out past it.
			c.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Math.max(h, 0), MeasureSpec.EXACTLY));
			c.layout(x, getPaddingTop(), x + w, getPaddingTop() + Math.max(h, 0));
			x += w;
		}
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}
}
