/*
 * Returns its argument unchanged, null included.
 */
package com.lorrazo.ba.util;

/**
 * 隐藏字符串的解码：这里不做任何解码，原样返回
 */
public class StringCodec {
    public static String decode(String s) {
        return s;
    }
}
