// Stand-in for the Aliyun VOD upload SDK's SvideoInfo (title, description, category of a video).
package com.alibaba.sdk.android.vod.upload.model;

public class SvideoInfo {
    private String title, desc;
    private int cateId;

    public void setTitle(String title) { this.title = title; }
    public String getTitle() { return title; }
    public void setDesc(String desc) { this.desc = desc; }
    public String getDesc() { return desc; }
    public void setCateId(int cateId) { this.cateId = cateId; }
    public int getCateId() { return cateId; }
}
