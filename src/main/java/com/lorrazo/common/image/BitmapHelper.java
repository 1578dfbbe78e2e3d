package com.lorrazo.common.image;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Bitmaps for sharing: a screenshot of an Activity, the app icon, saving a bitmap as a PNG file.
 */
public class BitmapHelper {

    /** The Activity's window content drawn into a bitmap (null when it has no size yet). */
    public static Bitmap takeScreenshot(Activity act) {
        View v = act.getWindow().getDecorView();
        if (v.getWidth() <= 0 || v.getHeight() <= 0) return null;
        Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bmp));
        return bmp;
    }

    /** The application's icon as a bitmap. */
    public static Bitmap getAppIcon(Context ctx) {
        Drawable d = ctx.getApplicationInfo().loadIcon(ctx.getPackageManager());
        if (d instanceof BitmapDrawable) return ((BitmapDrawable) d).getBitmap();
        int w = Math.max(1, d.getIntrinsicWidth()), h = Math.max(1, d.getIntrinsicHeight());
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        d.setBounds(0, 0, w, h);
        d.draw(c);
        return bmp;
    }

    /** Writes bmp as dir/name (PNG), creating dir; false when it could not be written. */
    public static boolean saveBitmap(Bitmap bmp, String dir, String name) {
        File d = new File(dir);
        if (!d.exists()) d.mkdirs();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(new File(d, name));
            return bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (out != null) out.close();
            } catch (Exception ignored) {
            }
        }
    }
}
