/*
 * Builds the scan text from the intent's type and receiveId and renders it as a 480-pixel QR
 * bitmap. The bitmap is shown above the coupon number taken from the id extra.
 */
package com.lorrazo.sq_coupon;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.sq_events.R;

/**
 * The QR code a merchant scans to check off a coupon (extras receiveId, type 1 coupon / 2 group-buy
 * coupon, id = the code shown below it). Its text "?tp=coupon|groupCoupon&id=<receiveId>" is what
 * MainActivity's scanner reads.
 */
public class CouponQRCodeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_coupon_qrcode);
        CtActEnvHelper.createCtTagUI(this, null, null);
        CtActEnvHelper.setViewValue(this, "middle_title", "券二维码");
        // Any type other than "2", including a missing one, yields coupon.
        String tp = "2".equals(getIntent().getStringExtra("type")) ? "groupCoupon" : "coupon";
        // receiveId is appended as is. A missing extra becomes the text null through string
        // concatenation.
        String text = "?tp=" + tp + "&id=" + getIntent().getStringExtra("receiveId");
        ((ImageView) findViewById(R.id.iv_qrcode)).setImageBitmap(qrBitmap(text, 480));
        ((TextView) findViewById(R.id.tv_code)).setText("券号：" + getIntent().getStringExtra("id"));
    }

    /**
     * Copies each module of the encoded matrix into an ARGB pixel array, row by row at index
     * y*size+x: black where set, white elsewhere. For size 480 that is 230,400 pixels.
     */
    static Bitmap qrBitmap(String text, int size) {
        try {
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
            int[] px = new int[size * size];
            for (int y = 0; y < size; y++)
                for (int x = 0; x < size; x++)
                    px[y * size + x] = m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            return Bitmap.createBitmap(px, size, size, Bitmap.Config.ARGB_8888);
        } catch (WriterException e) {
            // An encoding failure returns null, which leaves the image view without a picture.
            return null;
        }
    }
}
