package com.lorrazo.common.welcome;

/**
 * 欢迎页的设置：欢迎页的样式，以及是否显示引导页
 */
public class WelcomeConfig {
    public static int welcomeType;
    public static boolean showWelcomeGuide = true;
}
