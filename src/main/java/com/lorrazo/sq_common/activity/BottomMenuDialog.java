/*
 * Builds a dialog with no title whose content is a white vertical LinearLayout of centred text
 * rows made in code: one per item map, plus a grey 取消 row. The window sits at the bottom of the
 * screen, full width, with a transparent background. A tap on an item dismisses the dialog first
 * and then, if a listener is set, reports the item's index.
 */
package com.lorrazo.sq_common.activity;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;

import java.util.List;
import java.util.Map;

/**
 * A menu at the bottom of the screen: one row per item, showing the item's textField ("NAME" when
 * not given), and a 取消 row. A tap on a row closes the menu and reports the row's position.
 */
public class BottomMenuDialog extends Dialog {

	public interface OnItemSelectedListener {
		void onItemSelected(int position);
	}

	/**
	 * Read only at click time, so it can be set after construction, even after show.
	 */
	private OnItemSelectedListener listener;

	public BottomMenuDialog(Activity activity, List<Map<String, Object>> items) {
		this(activity, items, "NAME");
	}

	public BottomMenuDialog(Activity activity, List<Map<String, Object>> items, String textField) {
		super(activity);
		// Must come before setContentView, so it is the first call after super.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);
		// A null list gives a menu holding only the 取消 row.
		for (int i = 0; items != null && i < items.size(); i++) {
			// Copied into a final local so each listener reports its own index; the third row
			// reports 2.
			final int position = i;
			TextView row = newRow(activity, DataUtils.toStr(items.get(i).get(textField)));
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
					if (listener != null)
						listener.onItemSelected(position);
				}
			});
			layout.addView(row);
		}
		TextView cancel = newRow(activity, "取消");
		cancel.setTextColor(Color.GRAY);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		layout.addView(cancel);
		setContentView(layout);
		Window window = getWindow();
		// If getWindow returns null, the dialog keeps its default placement and background.
		if (window != null) {
			window.setGravity(Gravity.BOTTOM);
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}

	private static TextView newRow(Activity activity, String text) {
		TextView row = new TextView(activity);
		row.setText(text);
		row.setTextColor(Color.BLACK);
		row.setGravity(Gravity.CENTER);
		// Rows are at least 48 dp high, turned into pixels for this activity's screen.
		row.setMinHeight(DataUtils.dpToPx(activity, 48));
		return row;
	}

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		this.listener = listener;
	}
}
