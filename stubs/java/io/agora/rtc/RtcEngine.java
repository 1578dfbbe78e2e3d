package io.agora.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import io.agora.rtc.video.VideoCanvas;

/**
 * Stand-in for Agora's video call engine (a device: camera, microphone and the call service are
 * outside this program). It keeps the state the app sets; joining a channel reports
 * onJoinChannelSuccess on the main thread; no far side ever joins unless a test calls the handler.
 */
public class RtcEngine {
	/** The engine made last, for whoever needs to see it (the tests). */
	public static RtcEngine last;
	protected final IRtcEngineEventHandler handler;
	public String channel;
	public boolean previewing;
	public boolean audioMuted;
	public boolean speakerphone;
	public boolean destroyed;
	public String encryptionMode;
	public String encryptionSecret;

	protected RtcEngine(IRtcEngineEventHandler handler) {
		this.handler = handler;
		last = this;
	}

	public static SurfaceView CreateRendererView(Context context) {
		return new SurfaceView(context);
	}

	/** Releases the engine, the one made last (the SDK keeps one at a time): it leaves its channel. */
	public static synchronized void destroy() {
		if (last != null) {
			last.channel = null;
			last.destroyed = true;
		}
	}

	public static String getErrorDescription(int err) {
		return "error " + err;
	}

	public int setupLocalVideo(VideoCanvas canvas) { return 0; }
	public int setupRemoteVideo(VideoCanvas canvas) { return 0; }

	public int startPreview() {
		previewing = true;
		return 0;
	}

	public int stopPreview() {
		previewing = false;
		return 0;
	}

	public int joinChannel(String token, final String channelName, String info, final int uid) {
		channel = channelName;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (handler != null && channelName.equals(channel)) handler.onJoinChannelSuccess(channelName, uid == 0 ? 1 : uid, 0);
			}
		});
		return 0;
	}

	public int leaveChannel() {
		channel = null;
		return 0;
	}

	public int switchCamera() { return 0; }

	public int muteLocalAudioStream(boolean muted) {
		audioMuted = muted;
		return 0;
	}

	public int setEnableSpeakerphone(boolean enabled) {
		speakerphone = enabled;
		return 0;
	}

	public int setChannelProfile(int profile) { return 0; }
	public int enableVideo() { return 0; }
	public int enableAudioVolumeIndication(int interval, int smooth) { return 0; }
	public int setParameters(String parameters) { return 0; }
	public int setVideoProfile(int profile, boolean swapWidthAndHeight) { return 0; }
	public int setEncryptionMode(String mode) {
		encryptionMode = mode;
		return 0;
	}

	public int setEncryptionSecret(String secret) {
		encryptionSecret = secret;
		return 0;
	}
}
