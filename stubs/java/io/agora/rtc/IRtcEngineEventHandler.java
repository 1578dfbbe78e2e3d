package io.agora.rtc;

/**
 * Stand-in for Agora's engine event handler (io.agora.rtc, outside this program; not served by a
 * Maven registry here): the callbacks the app overrides, all empty here.
 */
public abstract class IRtcEngineEventHandler {
	public static class AudioVolumeInfo {
		public int uid;
		public int volume;
	}

	public static class RemoteVideoStats {
		public int uid;
		public int width;
		public int height;
		public int delay;
		public int receivedFrameRate;
		public int receivedBitrate;
	}

	public void onWarning(int warn) {}
	public void onError(int err) {}
	public void onJoinChannelSuccess(String channel, int uid, int elapsed) {}
	public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {}
	public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {}
	public void onRemoteVideoStats(RemoteVideoStats stats) {}
	public void onUserOffline(int uid, int reason) {}
	public void onUserMuteVideo(int uid, boolean muted) {}
	public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {}
	public void onStreamMessage(int uid, int streamId, byte[] data) {}
	public void onStreamMessageError(int uid, int streamId, int error, int missed, int cached) {}
	public void onConnectionLost() {}
	public void onConnectionInterrupted() {}
}
