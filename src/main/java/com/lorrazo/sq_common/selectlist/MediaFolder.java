package com.lorrazo.sq_common.selectlist;

import java.util.ArrayList;
import java.util.List;

/** A folder of pictures or videos in the picker: its name (path) and its items. */
public class MediaFolder {
    private String name;
    public List<MediaItem> items = new ArrayList<MediaItem>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
