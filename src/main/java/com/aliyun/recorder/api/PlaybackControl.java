package com.aliyun.recorder.api;

import java.util.List;

/**
 * 播放器控制
 *
 */
public interface PlaybackControl {
    /**
     * Takes the target position in milliseconds.
     */
    void seekTo(int milliseconds);

    /**
     * 设置音量
     *
     * @param value 音量值
     */
    void setVolume(int value);

    int getPosition();

    int getDuration();

    /**
     * 播放录制好的视频
     */
    void play();

    /**
     * 停止播放
     */
    void stop();

    /**
     * 获取当前播放器缓冲百分比
     *
     * @return 百分比
     */
    int getBufferedPercent();

    /**
     * 获取当前音频名称
     */
    List<String> getTrackNames();
}
