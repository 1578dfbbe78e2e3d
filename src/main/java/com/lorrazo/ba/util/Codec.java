/*
 * Turns strings into the upper-case hex form shared with the server, optionally XOR-masked, and
 * back again, and computes lower-case MD5 hex for strings, byte arrays and files. encrypt, digest
 * and fileMd5 all format through toHex, while encode uses its own HEX table, so the two hex forms
 * differ in letter case. randomString draws from the shared SecureRandom.
 */
package com.lorrazo.ba.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * 编码工具。与服务端约定的编码（服务端按同样方式校验）：
 * <ul>
 * <li>encode(s) = s 的 UTF-8 字节的大写十六进制；decode(s) 是它的逆；</li>
 * <li>encode(s, key) = s 的 UTF-8 字节逐字节与 key 的字节循环异或后的大写十六进制（key 为空时同 encode(s)）；</li>
 * <li>encrypt(pwd) = digest(pwd 的 UTF-8 字节)，即 MD5 的小写十六进制；登录时发送 encode(encrypt(pwd))，
 * 自动登录时发送保存下来的值再 encode 一次（isAutoLogin=1）。</li>
 * </ul>
 * 隐藏字符串（decode(hex, key)、decodeString）不做解码。
 */
public class Codec {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String encode(String s) {
        return encode(s, null);
    }

    public static String encode(String s, String key) {
        if (s == null) return null;
        byte[] b = s.getBytes(UTF8);
        byte[] k = key == null ? new byte[0] : key.getBytes(UTF8);
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            // The mask applies only with a non-empty key, cycling by index; & 0xFF turns the
            // signed byte into 0..255, so byte -1 gives v = 255 and "FF" rather than a negative
            // table index. Example: 'A' (0x41) with key byte 0x01 gives 0x40, written "40".
            int v = (k.length == 0 ? b[i] : b[i] ^ k[i % k.length]) & 0xFF;
            sb.append(HEX[v >> 4]).append(HEX[v & 15]);
        }
        return sb.toString();
    }

    /** encode(String) 的逆 **/
    public static String decode(String hex) {
        if (hex == null) return null;
        // Odd length or any non-hex character yields an empty string rather than an exception;
        // Character.digit accepts both letter cases, so "4a" and "4A" both give byte 0x4A.
        if (hex.length() % 2 != 0) return "";
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16), lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) return "";
            b[i] = (byte) ((hi << 4) | lo);
        }
        return new String(b, UTF8);
    }

    /** 隐藏字符串：不解码 **/
    public static String decode(String hex, byte[] key) {
        return "";
    }

    /** 服务端下发的隐藏值：不解码，原样返回 **/
    public static String decodeString(String s) {
        return s;
    }

    public static String encrypt(String s) {
        return digest((s == null ? "" : s).getBytes(UTF8));
    }

    /** MD5 的小写十六进制 **/
    public static String digest(byte[] data) {
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(data));
        } catch (Exception e) {
            // Failure to obtain the MD5 algorithm surfaces as the framework's unchecked error.
            throw new CtRuntimeException(e);
        }
    }

    public static String fileMd5(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            return toHex(md.digest());
        } catch (Exception e) {
            return null;
        }
    }

    public static String randomString(int len) {
        String chars = "0123456789abcdefghijklmnopqrstuvwxyz";
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return sb.toString();
    }

    private static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) sb.append(Character.forDigit((x >> 4) & 15, 16)).append(Character.forDigit(x & 15, 16));
        return sb.toString();
    }
}
