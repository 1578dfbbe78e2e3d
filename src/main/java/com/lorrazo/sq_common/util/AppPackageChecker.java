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

    public static boolean isIsqPackage() {
        return "cn.selritro.aisq".equals(UserApp.getInstance().getPackageName());
    }

    /** The apps that have the secretary mailbox (letters to the committee secretary). */
    public static boolean isSecretaryEnabled() {
        return isIsqPackage() || isGuanjiaPackage();
    }

    /** The property-management builds (Guanjia, Wygl), whose users publish no events. */
    public static boolean isSpecialPackage() {
        return isGuanjiaPackage() || isWyglPackage();
    }

    public static boolean isWyglPackage() {
        return "cn.selritro.wygl".equals(UserApp.getInstance().getPackageName());
    }
}
