package com.lorrazo.ba.util;

import java.util.LinkedHashMap;

/**
 * 按插入顺序保存的Map
 */
public class ArrayMap<K, V> extends LinkedHashMap<K, V> {
}
