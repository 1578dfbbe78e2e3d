package com.lorrazo.sq_common.util;

import com.lorrazo.ba.app.UserApp;

/**
 * Utility to check if app is specific version by package name
 */
public class AppPackageChecker {

    public static boolean isViewPackage() {
        return "com.isq.view".equals(UserApp.getInstance().getPackageName());
    }

    public static boolean isGuanjiaPackage() {
        return "cn.selritro.guanjia".equals(UserApp.getInstance().getPackageName());
    }

    public static boolean isLifePackage() {
        return "cn.selritro.life".equals(UserApp.getInstance().getPackageName());
    }

    public static boolean isWyglPackage() {
        return "cn.selritro.wygl".equals(UserApp.getInstance().getPackageName());
    }
}
