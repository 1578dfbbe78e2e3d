package com.lorrazo.sq_message.broadcast;

import android.content.Intent;

/** Told by UnreadMsgCountReceiver when the unread counts changed (the broadcast's intent). */
public interface UnreadBadgeListener {
	void updateBadge(Intent intent);
}
