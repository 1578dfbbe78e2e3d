/*
 * Builds a focusable PopupWindow whose content view is a LinearLayout that gets entries added one
 * at a time, each a TextView with its icon on the left. An entry's position is its child index
 * when it was added, so the listener sees 0 for the first entry, 1 for the next, and so on. The
 * listener field is read at click time, so it may be set before or after entries are added.
 * Subclasses choose orientation and size through the protected constructor and may override where
 * show places the popup.
 */
package com.lorrazo.sq_message.bbs;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorrazo.sq_message.action.ActionItem;
import com.lorrazo.sq_message.action.OnActionItemClickListener;

/**
 * A popup of action entries (icon and title each) shown at a view; a click on an entry tells the
 * listener and closes the popup.
 */
public class ActionPopup extends PopupWindow {
    protected final Context context;
    /**
     * The popup's content view, kept with its LinearLayout type so entries can be added to it.
     */
    protected final LinearLayout itemPanel;
    private OnActionItemClickListener listener;

    /** A column of entries, width pixels wide. */
    public ActionPopup(Context context, int width) {
        this(context, LinearLayout.VERTICAL, width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    protected ActionPopup(Context context, int orientation, int width, int height) {
        super(new LinearLayout(context), width, height, true);
        this.context = context;
        itemPanel = (LinearLayout) getContentView();
        itemPanel.setOrientation(orientation);
        itemPanel.setBackgroundColor(0xFF424242);
        // The window background is a transparent ColorDrawable, so the grey comes from the panel
        // alone.
        setBackgroundDrawable(new ColorDrawable(0));
        setOutsideTouchable(true);
    }

    public void addActionItem(ActionItem item) {
        // Read before addView, so the first entry is 0; positions are fixed when an entry is added
        // and are not renumbered if views are removed later.
        final int pos = itemPanel.getChildCount();
        TextView v = new TextView(context);
        v.setText(item.title);
        v.setTextColor(0xFFFFFFFF);
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        v.setGravity(Gravity.CENTER);
        v.setCompoundDrawablesWithIntrinsicBounds(item.iconRes, 0, 0, 0);
        // These padding values are in pixels, not dp.
        v.setCompoundDrawablePadding(8);
        v.setPadding(16, 12, 16, 12);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) listener.onItemClick(ActionPopup.this, pos);
                // The listener runs first and the popup closes after it, whether or not a listener
                // is set.
                dismiss();
            }
        });
        boolean row = itemPanel.getOrientation() == LinearLayout.HORIZONTAL;
        // In a bar each entry has zero width and weight 1, so entries share the width equally: a
        // 300-pixel bar with three entries gives 100 each. In a column each entry spans the full
        // width.
        itemPanel.addView(v, row ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        this.listener = listener;
    }

    /** Shows the popup under anchor. */
    public void show(View anchor) {
        showAsDropDown(anchor);
    }
}
