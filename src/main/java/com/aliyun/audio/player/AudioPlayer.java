package com.aliyun.audio.player;

import android.os.Handler;

import com.duanqu.qupai.audio.NativeAudioPlayer;

/**
 * Wraps one native player. play and pause only post messages, so creating and tearing down the
 * native player happens on the thread whose looper the handler was built with.
 */
public class AudioPlayer {

    private NativeAudioPlayer nativePlayer;

    private Handler handler;
    private String sourcePath;
    private long startTime,duration,endTime;
    private float tempo = 1.0f;
    private boolean loop;
    private boolean prepared;

    public AudioPlayer(){
        PlayerMessageCallback callback = new PlayerMessageCallback(this);
        // Handler(Callback) binds to the constructing thread's looper, so construct this on a
        // thread that has one.
        handler = new Handler(callback);
    }

    /**
     *
     * @param path source path
     * @param startTime start time of the source
     * @param duration duration of the source
     * @param endTime end time of the source
     * @param tempo playback speed, the native tempo is set to 1 / tempo
     * @param loop whether the source is looped
     */
    public void setSource(String path, long startTime, long duration, long endTime, float tempo, boolean loop){
        this.sourcePath = path;
        this.startTime = startTime;
        this.duration = duration;
        this.endTime = endTime;
        this.tempo = tempo;
        this.loop = loop;
        // Only this flag gates startPlayback: without a prior setSource, play does nothing.
        prepared = true;
    }

    /**
     * Creates the native player and starts playback
     * */
    final void startPlayback(){
        if(!prepared){
            return;
        }
        nativePlayer = new NativeAudioPlayer();
        int sid = nativePlayer.addSource(sourcePath,
                startTime, duration, endTime, loop);
        nativePlayer.init();
        // The native tempo is the inverse of the given one: tempo 2.0 is passed as 0.5, and 0.5 as
        // 2.0.
        nativePlayer.setTempo(sid, 1.f / tempo);
        nativePlayer.play();
    }

    /**
     * Play audio
     * */
    public void play(){
        // 1: start playback
        handler.obtainMessage(1).sendToTarget();
    }

    /**
     * Stop playing,Destroy the player
     * */
    final void stopPlayback(){
        if(nativePlayer != null){
            nativePlayer.pause();
            nativePlayer.release();
            nativePlayer.Dispose();
            nativePlayer = null;
        }
    }

    /**
     * Stops playing and destroys the player
     * */
    public void pause(){
        // 2: stop playback
        handler.obtainMessage(2).sendToTarget();
    }

    /**
     * Sets the playback callback if a player exists
     * */
    public void setCallback(NativeAudioPlayer.AudioCallback callback){
        // Applies only to a player that already exists; a player created by a later play does not
        // receive this callback.
        if(nativePlayer != null) {
            nativePlayer.setCallback(callback);
        }
    }
}
