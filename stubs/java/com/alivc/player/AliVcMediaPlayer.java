// Stand-in for the Aliyun player SDK's AliVcMediaPlayer (a renderer/device: not served).
// Plays nothing: prepareToPlay posts "prepared" on the main looper; keeps the play state
// (2 playing, 3 stopped, 4 paused), the position and the listeners so the app's code runs.
package com.alivc.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceView;

public class AliVcMediaPlayer {
    public static final int STATE_IDLE = 0, STATE_PREPARED = 1, STATE_PLAYING = 2, STATE_STOPPED = 3, STATE_PAUSED = 4;
    private static boolean inited;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int state = STATE_IDLE;
    private int position;
    private String url;
    private MediaPlayer.MediaPlayerPreparedListener preparedListener;
    private MediaPlayer.MediaPlayerStoppedListener stoppedListener;
    private MediaPlayer.MediaPlayerSeekCompleteListener seekCompleteListener;

    public static void init(Context context) { inited = true; }

    public AliVcMediaPlayer(Context context, SurfaceView surfaceView) {}

    public void setPlayingCache(boolean enable, String dir, int maxDuration, long maxSize) {}
    public void setCirclePlay(boolean circle) {}
    public void setRefer(String refer) {}
    public void enableNativeLog() {}
    public void setVideoSurface(Surface surface) {}
    public void setSurfaceChanged() {}
    public void setMuteMode(boolean mute) {}
    public void setPlaySpeed(float speed) {}

    public void setPreparedListener(MediaPlayer.MediaPlayerPreparedListener l) { preparedListener = l; }
    public void setPcmDataListener(MediaPlayer.MediaPlayerPcmDataListener l) {}
    public void setCircleStartListener(MediaPlayer.MediaPlayerCircleStartListener l) {}
    public void setFrameInfoListener(MediaPlayer.MediaPlayerFrameInfoListener l) {}
    public void setErrorListener(MediaPlayer.MediaPlayerErrorListener l) {}
    public void setCompletedListener(MediaPlayer.MediaPlayerCompletedListener l) {}
    public void setSeekCompleteListener(MediaPlayer.MediaPlayerSeekCompleteListener l) { seekCompleteListener = l; }
    public void setStoppedListener(MediaPlayer.MediaPlayerStoppedListener l) { stoppedListener = l; }

    /**
     * Nothing is fetched or decoded, so the prepared callback comes for any URL; the error
     * listener is never kept, so a bad source never reports an error.
     */
    public void prepareToPlay(String url) {
        this.url = url;
        handler.post(new Runnable() {
            @Override
            public void run() {
                state = STATE_PREPARED;
                if (preparedListener != null) preparedListener.onPrepared();
            }
        });
    }

    /** Playing needs a prepared source; before that it does nothing. */
    public void play() {
        if (url != null && state != STATE_IDLE && state != STATE_STOPPED) state = STATE_PLAYING;
    }

    public void pause() {
        if (state == STATE_PLAYING) state = STATE_PAUSED;
    }

    public void stop() {
        if (state == STATE_IDLE || state == STATE_STOPPED) return;
        state = STATE_STOPPED;
        if (stoppedListener != null) stoppedListener.onStopped();
    }

    public void destroy() { state = STATE_IDLE; url = null; }

    public void seekTo(int pos) {
        position = pos;
        if (seekCompleteListener != null) seekCompleteListener.onSeekCompleted();
    }

    public boolean isPlaying() { return state == STATE_PLAYING; }
    public int getPlayerState() { return state; }
    public int getCurrentPosition() { return position; }
    /**
     * Duration and buffer position stay 0, and position changes only through seekTo, unlike the
     * real player, where they follow the media as it plays.
     */
    public int getDuration() { return 0; }
    public int getBufferPosition() { return 0; }
    /** The URL last given to prepareToPlay. */
    public String getDataSource() { return url; }
}
