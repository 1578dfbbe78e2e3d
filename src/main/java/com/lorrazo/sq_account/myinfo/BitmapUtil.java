package com.lorrazo.sq_account.myinfo;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

/** Bitmaps of the account pages. */
final class BitmapUtil {
    private BitmapUtil() {
    }

    /** A new round bitmap of the centre square of bm (bm itself is left as it is); null for null. */
    static Bitmap toAvatarBitmap(Bitmap bm) {
        if (bm == null) return null;
        int size = Math.min(bm.getWidth(), bm.getHeight());
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(bm, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        android.graphics.Matrix m = new android.graphics.Matrix();
        m.setTranslate(-(bm.getWidth() - size) / 2f, -(bm.getHeight() - size) / 2f);
        shader.setLocalMatrix(m);
        paint.setShader(shader);
        new Canvas(out).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return out;
    }
}
