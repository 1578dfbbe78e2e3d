package io.agora.videocall;

import android.view.View;

/** Stand-in for Agora sample code's item click handler (obfuscated name). */
public interface h {
	void a(View view, Object item);
}
