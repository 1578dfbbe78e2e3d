// Stand-in for the qupai SDK's logger switch.
package com.aliyun.common.logger;

public class Logger {
    private static boolean debug;

    public static void setDebug(boolean d) { debug = d; }

    public static boolean isDebug() { return debug; }
}
