// Stand-in for the Aliyun player SDK's com.alivc.player.MediaPlayer listener interfaces (the SDK is not served).
package com.alivc.player;

public interface MediaPlayer {
    interface MediaPlayerPreparedListener { void onPrepared(); }
    interface MediaPlayerPcmDataListener { void onPcmData(byte[] data, int size); }
    interface MediaPlayerCircleStartListener { void onCircleStart(); }
    interface MediaPlayerErrorListener { void onError(int code, String msg); }
    interface MediaPlayerCompletedListener { void onCompleted(); }
    interface MediaPlayerSeekCompleteListener { void onSeekCompleted(); }
    interface MediaPlayerStoppedListener { void onStopped(); }
    interface MediaPlayerFrameInfoListener { void onFrameInfoListener(); }
}
