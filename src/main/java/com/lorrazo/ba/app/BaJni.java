/*
 * Loads the nettedba native library and hands out one lazily created instance for native calls,
 * but only once appContext is set.
 */
package com.lorrazo.ba.app;

import android.content.Context;

public class BaJni {
	static {
	  System.loadLibrary("nettedba");
	}
	public static Context appContext;
	public static BaJni baJni;
	/**
	 * 原生模块调用入口
	 */
	public native String jniCall(String methodName,String methodParam);
	public static Object getActMain() {
		if (appContext==null) 
			return null;
		return appContext;
	}
	/**
	 * 取BaJni类实例，未设置appContext时返回null
	 */
	public static BaJni getBaJni() {
		Object mainObj = BaJni.getActMain();
		if (mainObj == null) return null;
		// Created on first request and reused afterwards.
		if (baJni == null) {
			baJni = new BaJni();
		}
		return BaJni.baJni;
	}
}
