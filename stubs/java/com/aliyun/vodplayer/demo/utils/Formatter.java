// Stand-in for the Aliyun player demo's time formatter: milliseconds to mm:ss or HH:mm:ss.
package com.aliyun.vodplayer.demo.utils;

public class Formatter {
    public static String formatTime(int ms) {
        int total = ms / 1000, h = total / 3600, m = (total % 3600) / 60, s = total % 60;
        return h > 0 ? String.format("%02d:%02d:%02d", h, m, s) : String.format("%02d:%02d", m, s);
    }
}
