package com.aliyun.audio.recorder;

import com.duanqu.transcode.NativeTranscode;

/**
 * Error and exit each release the native transcoder and count down the latch that transcode waits
 * on; an error also marks the run failed.
 */
class TranscodeCallbackImpl implements NativeTranscode.TranscodeCallback {

    final Transcoder outer;

    TranscodeCallbackImpl(Transcoder outer){
        this.outer = outer;
    }

    @Override
    public void onError(int error) {
        // Posted to the main thread, so the waiting call only resumes once the main looper runs
        // this.
        outer.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                outer.failed = true;
                outer.transcoder.release();
                outer.latch.countDown();
            }
        });
    }

    @Override
    public void onExit(final long time) {
        outer.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                outer.transcoder.release();
                outer.latch.countDown();
            }
        });
    }

    @Override
    public void onPartComplete(int index) {
    }

    @Override
    public void onProgress(int progress) {
    }

    @Override
    public void onRender() {

    }
}
