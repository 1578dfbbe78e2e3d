package io.agora.rtc;

import android.content.Context;

/** Stand-in for Agora's engine factory: makes the plain {@link RtcEngine} stand-in. */
public class RtcEngineEx extends RtcEngine {
	private RtcEngineEx(IRtcEngineEventHandler handler) {
		super(handler);
	}

	public static RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) {
		return new RtcEngineEx(handler);
	}
}
