/*
 * Derives screen-size fractions in pixels from the display metrics of a context's resources.
 */
package com.lorrazo.sq_common.util;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

public class ScreenUtil {

    public static Point getScreenSize(Context ctx){
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        return new Point(width, height);
    }

    /**
     * Divides before multiplying, so the remainder is dropped first: a width of 1081 gives 1081 /
     * 4 = 270, and 270 × 3 = 810; the other fractions below round the same way.
     */
    public static int getThreeQuarterWidth(Context ctx){
        Point screenSize = ScreenUtil.getScreenSize(ctx);
        // 四分之三
        return screenSize.x / 4 * 3;
    }

    public static int getThreeFifthsWidth(Context ctx){
        Point screenSize = ScreenUtil.getScreenSize(ctx);
        // 五份之三
        return screenSize.x / 5 * 3;
    }

    public static int getTwoFifthsWidth(Context ctx){
        Point screenSize = ScreenUtil.getScreenSize(ctx);
        // 五份之二
        return screenSize.x / 5 * 2;
    }

    public static int getThirdWidth(Context ctx){
        Point screenSize = ScreenUtil.getScreenSize(ctx);
        // 三分之一
        return screenSize.x / 3;
    }
}
