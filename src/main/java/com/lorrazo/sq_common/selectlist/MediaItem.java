package com.lorrazo.sq_common.selectlist;

/** One picture (type 1) or video (type 2) of the picker, by its file path. */
public class MediaItem {
    private final int type;
    private final String path;

    public MediaItem(int type, String path) {
        this.type = type;
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public boolean isVideo() {
        return type == 2;
    }
}
