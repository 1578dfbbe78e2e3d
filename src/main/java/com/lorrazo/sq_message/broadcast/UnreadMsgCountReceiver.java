package com.lorrazo.sq_message.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives the unread-count broadcast and hands it to its listener, which redraws its badges. */
public class UnreadMsgCountReceiver extends BroadcastReceiver {
	private UnreadBadgeListener listener;

	public void setListener(UnreadBadgeListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (listener != null) listener.updateBadge(intent);
	}
}
