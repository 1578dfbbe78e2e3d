package com.aliyun.recorder.api;

import android.net.Uri;
import android.opengl.GLSurfaceView;

import com.aliyun.struct.common.VideoQuality;
import com.aliyun.struct.effect.EffectFilter;
import com.aliyun.struct.recorder.CameraType;
import com.aliyun.struct.recorder.FlashType;
import com.aliyun.struct.recorder.MediaInfo;
import com.qu.preview.callback.OnFrameCallBack;
import com.qu.preview.callback.OnTextureIdCallBack;

/**
 * Controls camera preview, effects and recording to one output file; getPlaybackControl returns
 * the player for what was recorded.
 */
public interface RecorderControl {

    /**
     * define MP4 recorder file.
     * 定义录制的文件
     * @param path
     */
    void setOutputPath(String path);

    /**
     * Get recording file path.
     * 获取录制的文件路径
     *
     * @return path
     */
    Uri getOutputUri();

    /**
     * 预览显示画面的容器
     */
    void setPreviewView(GLSurfaceView container);

    /**
     * 设置需要显示的媒体信息
     */
    void setMediaInfo(MediaInfo info);

    void setVideoQuality(VideoQuality videoQuality);

    void setVideoBitrate(int videoBitrate);

    /**
     * Frames per second for the recorded video.
     */
    void setFrameRate(int fps);

    /**
     * 设置编码音频参数
     */
    void setAudioEnabled(boolean enable);

    /**
     * Used only when audio is enabled through setAudioEnabled.
     */
    void setAudioBitrate(int audioBitrate);

    /**
     * 设置最大时长
     *
     * @param maxDuration
     */
    void setMaxDuration(int maxDuration);

    /**
     * Set receiving camera data rendering callback.
     * 设置接受视频数据
     *
     * @param callBack 相机数据回调
     */
    void setOnFrameCallBack(OnFrameCallBack callBack);

    /**
     * Set receiving camera texture id rendering callback.
     * 设置接受camera texture id 渲染回调
     *
     * @param callBack camera texture id回调
     */
    void setOnTextureIdCallBack(OnTextureIdCallBack callBack);

    /**
     * 设置录制过程监听接口
     *
     * @param l 监听接口
     */
    void setRecordListener(RecordCallback l);

    /**
     * Set the camera shooting effect .
     * 设置效果
     *
     * @param cameraType 美颜类型
     */
    void setCameraType(CameraType cameraType);

    /**
     * 设置闪光灯类型
     *
     * @param type 闪光灯类型
     */
    boolean setFlashMode(FlashType type);

    /**
     * Set the beauty of real-time switching.
     * 设置美颜
     *
     * @param level
     */
    void setBeauty(float level);

    /**
     * 设置曝光值
     * @param value 曝光值
     */
    void setExposure(float value);

    /**
     * 开启预览
     */
    void startPreview();

    /**
     * 停止预览
     */
    void stopPreview();

    //Operation of effects

    /**
     * 设置对焦
     *
     * @param x x坐标
     * @param y y坐标
     */
    void setFocus(float x, float y);

    /**
     * 添加视频效果
     *
     * @param effectInfo 效果
     */
    int addEffect(EffectFilter effectInfo);

    /**
     * 开始录制
     */
    void startRecording();

    /**
     * 暂停录制
     */
    void pauseRecording();

    /**
     * 结束录制
     */
    void stopRecording();

    /**
     * 释放资源
     */
    void release();

    //Video information

    /**
     * 获取当前视频画面旋转角度
     */
    int getVideoRotation();

    /**
     * 获取当前拍摄视频长度
     */
    int getCurrentDuration();

    /**
     * 获取播放控制器，用于播放录制好的视频
     */
    PlaybackControl getPlaybackControl();

    /**
     * 获取录制的视频时长
     */
    int getRecordedDuration();

    /**
     * 录制视频的最小长度
     */
    void setMinDuration(int minDuration);
}
