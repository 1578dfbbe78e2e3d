package com.lorrazo.sq_message.action;

import android.widget.PopupWindow;

/**
 * Told when an entry of a board action popup is clicked (the popup then closes). The board screens
 * give their entries no action of their own, so the default does nothing.
 */
public interface OnActionItemClickListener {
    default void onItemClick(PopupWindow source, int pos) {
    }
}
