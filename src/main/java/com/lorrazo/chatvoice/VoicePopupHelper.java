package com.lorrazo.chatvoice;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * The hint shown while a voice is recorded (or when recording failed): a background, an icon and
 * a line of text, built in code.
 */
public class VoicePopupHelper {
	public static PopupWindow createPopup(Context ctx, int bgResId, int iconResId, int textResId, boolean focusable) {
		LinearLayout box = new LinearLayout(ctx);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setGravity(Gravity.CENTER);
		box.setBackgroundResource(bgResId);
		int pad = (int) (16 * ctx.getResources().getDisplayMetrics().density);
		box.setPadding(pad, pad, pad, pad);
		ImageView icon = new ImageView(ctx);
		icon.setImageResource(iconResId);
		box.addView(icon);
		TextView text = new TextView(ctx);
		text.setText(textResId);
		text.setTextColor(0xFFFFFFFF);
		box.addView(text);
		PopupWindow popup = new PopupWindow(box, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, focusable);
		popup.setTouchable(false);
		return popup;
	}
}
