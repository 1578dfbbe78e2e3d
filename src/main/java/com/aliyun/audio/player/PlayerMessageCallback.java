/*
 * Dispatches AudioPlayer's handler messages: 1 starts playback, 2 stops it, on the handler's
 * thread.
 */
package com.aliyun.audio.player;

import android.os.Handler;
import android.os.Message;

class PlayerMessageCallback implements Handler.Callback{

    final AudioPlayer player;

    PlayerMessageCallback(AudioPlayer player){
        this.player = player;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if(msg.what == 1) {
            player.startPlayback();
        } else if(msg.what == 2) {
            player.stopPlayback();
        }
        // False lets the Handler's own handleMessage run afterwards.
        return false;
    }
}
