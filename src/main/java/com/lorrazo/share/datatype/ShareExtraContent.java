/*
 * Holds the data for one share to a third party: a URL, title, content, an opaque tag, a string
 * map of extras and a list of target platforms. The platform list is filled in the constructor,
 * and addPlatform and removePlatform keep each platform in it at most once.
 */
package com.lorrazo.share.datatype;

import java.util.ArrayList;
import java.util.Map;

/**
 * 表示分享到第三方的扩展内容
 */
public final class ShareExtraContent {
    /**
     * 分享的目标类型
     */
    public enum ShareType {
        WXChat, WXCircle,QQ, QZone, Other
    }
    public enum Platform{
        WeiXin, QQQZone, Other,LifeCircle,Huihua
    }
    private boolean enabled=false;
    private String url;
    private String title;
    private String content;
    
    private ArrayList<Platform> platforms = new ArrayList<Platform>();
    private Object tag;
    private Map<String, String> extras;

    private ShareType shareType;

    public Map<String, String> getExtras() {
        return extras;
    }

    public void setExtras(Map<String, String> extras) {
        this.extras = extras;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * Adds the platform only when it is absent and returns false for a duplicate, so the list
     * never holds the same platform twice.
     */
    public boolean addPlatform(Platform platform){//增加平台
        if(!this.platforms.contains(platform)){
            this.platforms.add(platform);
            return true;
        }else{
            return false;
        }
    }
    /**
     * ArrayList.remove(Object) removes the first match; because addPlatform rejects duplicates,
     * that match is the only one.
     */
    public boolean removePlatform(Platform platform){//删除平台，删除成功返回true,失败返回false
        return this.platforms.remove(platform);
    }
    /**
     * Returns the live list, not a copy, so changes the caller makes alter this object's targets
     * directly.
     */
    public ArrayList<Platform> getPlatforms() {
        return platforms;
    }

    /**
     * Starts with every Platform constant except Huihua and LifeCircle, in enum order: WeiXin,
     * QQQZone, Other. The two excluded ones can only be added with addPlatform.
     */
    public ShareExtraContent(){
        for(int i=0;i<Platform.values().length;i++){
            if(Platform.values()[i]!=Platform.Huihua&&Platform.values()[i]!=Platform.LifeCircle)
                platforms.add(Platform.values()[i]);
        }
    }

    public ShareType getShareType() {
        return shareType;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
