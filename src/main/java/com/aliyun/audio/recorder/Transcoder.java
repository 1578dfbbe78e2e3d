package com.aliyun.audio.recorder;

import android.os.Handler;
import android.os.Looper;

import com.media.TranscodeParams;
import com.aliyun.common.utils.FileUtils;
import com.duanqu.transcode.NativeTranscode;

import java.util.concurrent.CountDownLatch;

/**
 * Synchronous wrapper: transcode blocks until the native transcoder reports exit or error, and
 * returns false after an error.
 */
public class Transcoder {

    CountDownLatch latch;
    boolean failed;
    NativeTranscode transcoder = new NativeTranscode();
    /**
     * Temporary directory
     * */
    private String tempDir = FileUtils.getTempDirectoryPath();

    Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Audio to AAC
     * @param source Audio input
     * @param destination Audio output
     * @param start Clip position
     * @param duration Audio duration
     * */
    public boolean transcode(String source, String destination, long start, long duration){
        latch = new CountDownLatch(1);
        failed = false;
        //Use the hardware AAC encoder
        transcoder.setExtraParam(TranscodeParams.ParamKeys.AudioCodecIdKey.key(),
                TranscodeParams.ParamValues.HardwareAAC.value());
        // Start and end are both scaled by 1000: start 2000 and duration 3000 give 2,000,000 to
        // 5,000,000.
        transcoder.setElementParam(source, start * 1000, (start + duration) * 1000, 0, 0, 0, 0, 0, 0);
        transcoder.init(0, 1, 0, 0, destination, tempDir);
        transcoder.setCallback(new TranscodeCallbackImpl(this));
        if(transcoder.start() < 0){
            return false;
        }

        try {
            // The countdown is posted to the main looper, so calling transcode on the main thread
            // would wait forever.
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            return false;
        }
        // False when the run ended through onError.
        return !failed;
    }

    /**
     * 释放资源
     * */
    public void release(){
        transcoder.dispose();
    }
}
