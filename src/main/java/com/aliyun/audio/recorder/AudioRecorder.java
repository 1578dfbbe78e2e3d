/*
 * Captures 16-bit mono 44.1 kHz microphone PCM on a worker thread and feeds each read into the
 * native audio under one sound id. Each read can also be copied to an OnAudioCallBack on a
 * separate handler thread. start sizes the buffer and launches RecordThread; stop clears the
 * volatile recording flag, so the loop ends after its current read. The thread then releases the
 * recorder, quits the handler thread and may report onStop. markTimestamp sets the origin for the
 * timestamps.
 */
package com.aliyun.audio.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.duanqu.qupai.audio.NativeAudio;
import com.qu.preview.callback.OnAudioCallBack;

import java.util.Arrays;

public class AudioRecorder {

    /**
     * Audio collector
     * */
    private AudioRecord audioRecord;

    /**
     * Recording thread
     * */
    private RecordThread recordThread;

    /**
     * Identifies whether recording is in process
     * */
    private volatile boolean recording = false;

    /**
     * Storage audio buffer
     * */
    private byte[] buffer;

    /**
     * Audio buffer size,Double the minimum buffer
     * */
    private int bufferSize;

    /**
     * Native audio interface
     * */
    private NativeAudio nativeAudio;

    /**
     * Sound id taken from the native audio
     * */
    private int soundId = 0;
    private RecordListener listener;
    private boolean notifyOnStop;
    private HandlerThread handlerThread;
    private Handler handler;
    OnAudioCallBack audioCallback;

    /**
     * Sets the native audio that receives the recorded data and takes its sound id
     * */
    public void setNativeAudio(NativeAudio nativeAudio){
        this.nativeAudio = nativeAudio;
        // Without a native audio, soundId keeps its previous value and the record thread treats
        // the start as failed.
        if(this.nativeAudio != null) {
            soundId = this.nativeAudio.getSoundId();
        }
    }

    /**
     * Returns the sound id
     * */
    public int getSoundId(){
        return soundId;
    }

    /**
     * Audio collector thread
     * */
    class RecordThread extends Thread{

        /**
         * Cleared when creating or starting the AudioRecord throws, or when no native audio is
         * set.
         */
        private boolean recordOk = true;

        private long startTime;

        private RecordThread() {
        }

        /**
         * Sets the timestamp origin and hands it to the listener; if this runs before run reaches
         * its start check, no onStart or onStartFailed is reported.
         */
        public void markTime(){
            startTime = System.nanoTime();
            listener.onTimestamp(startTime);
        }

        @Override
        public void run() {

            try {
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
                                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                                    bufferSize);
                audioRecord.startRecording();
            } catch (Exception e) {
                recordOk = false;
            }

            if(nativeAudio == null){
                recordOk = false;
            }

            // Start is reported only while no timestamp has been marked, that is, while startTime
            // is still 0.
            if(startTime == 0 && listener != null) {
                if(recordOk) {
                    listener.onStart();
                } else {
                    listener.onStartFailed();
                }
            }

            int read;
            while (recording) {
                read = 0;
                try {
                    read = audioRecord.read(buffer, 0, bufferSize);
                    // The shared buffer is overwritten by the next read, so the callback thread
                    // gets its own copy of the whole buffer together with the count actually read.
                    final byte[] bytes = Arrays.copyOf(buffer, bufferSize);
                    final int count = read;
                    if(handler != null && audioCallback != null){
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(audioCallback != null){
                                    audioCallback.onAudioDataBack(bytes, count);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                }

                // Zero or negative reads add nothing to the native audio; read also stays 0 when
                // the read throws.
                if (read <= 0) {
                    continue;
                }
                // Microseconds since the mark; 25,000,000 ns after markTime gives 25000.
                long timestamp = (System.nanoTime() - startTime) / 1000;
                if(nativeAudio != null) {
                    // Length in bytes, then sample count: 16-bit mono has 2 bytes per sample, so
                    // 4096 bytes give 2048 samples.
                    nativeAudio.addSound(soundId, read, read / 2, buffer, timestamp);
                }
            }
            // Failures while stopping are ignored, so the handler-thread and listener steps below
            // still run.
            try {
                audioRecord.stop();
                audioRecord.release();
                audioRecord = null;
            }catch(Exception e){}

            if(handlerThread != null){
                handlerThread.quit();
                handlerThread = null;
            }

            if(listener != null && notifyOnStop) {
                Log.e("AliyunMediaRecorder", "onStop");
                listener.onStop();
            }
            // Reset so that the next run reports its start again and timestamps wait for a new
            // mark.
            startTime = 0;
        }
    }

    /**
     * Start recording
     * */
    public void start(RecordListener listener){
        this.listener = listener;
        recording = true;
        // getMinBufferSize returns a negative error code for an unsupported format; doubling keeps
        // it negative, and then no buffer is allocated.
        bufferSize = 2 * AudioRecord.getMinBufferSize(44100,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        if(bufferSize < 0){
            Log.e("AudioRecorder", "audio buffer size error");
        } else {
            buffer = new byte[bufferSize];
        }

        // On a first start, the handler thread exists only if audioCallback was set before start
        // is called.
        if(audioCallback != null){
            handlerThread = new HandlerThread("audio data thread");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }

        recordThread = new RecordThread();
        recordThread.start();
    }

    /**
     * Stop recording
     * @param notifyOnStop whether onStop is called once recording has ended
     * */
    public void stop(boolean notifyOnStop){
        // Stored before the volatile flag is cleared, so the record thread sees this value once
        // its loop exits.
        this.notifyOnStop = notifyOnStop;
        recording = false;
    }

    public void markTimestamp(){
        // Does nothing before the first start.
        if(recordThread != null) {
            recordThread.markTime();
        }
    }

    public interface RecordListener {
        //Called with the start timestamp when it is marked
        void onTimestamp(long ts);
        void onStartFailed();
        void onStop();
        void onStart();
    }
}
