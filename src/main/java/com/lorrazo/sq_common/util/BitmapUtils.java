/*
 * Decodes image files at reduced size, shrinks bitmaps by lowering JPEG quality until they fit a
 * byte budget, and writes them as JPEG files. saveCompressed first bounds the dimensions with
 * scaleBitmap and then steps the quality down before writing.
 */
package com.lorrazo.sq_common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lorrazo.common.image.ImageResizer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils
{
    /**
     * 读取图片 缩放一定大小
     */
    public static Bitmap decodeSampledFile(String path)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;    //只读取图片尺寸
        BitmapFactory.decodeFile(path, options);    //读取图片
        int srcWidth = options.outWidth;    //读取图片长、宽
        int srcHeight = options.outHeight;

        int inSampleSize = 1;

        // The sample factor is the integer ratio of the larger side to 800, used only when it is
        // above 1; for a 3000x2000 image, 3000/800=3 and 2000/800=2, so inSampleSize is 3 and the
        // result is about 1000x667.
        int newWidth = srcWidth / 800;
        int newHeight = srcHeight / 800;

        if (newHeight >= newWidth && newHeight > 1)
        {
            inSampleSize = newHeight;
        }
        else if (newWidth > newHeight && newWidth > 1)
        {
            inSampleSize = newWidth;
        }
        //inSampleSize是缩放比例

        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;    //读取图片内容
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * 图片质量压缩
     */
    public static Bitmap compressToSize(Bitmap bitMap)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitMap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        // The first encode uses quality 100; each loop pass re-encodes at 90, 80 and so on down to
        // 0, so the loop ends either under 100 KB or after the quality-0 attempt.
        int options = 90;
        // 循环判断如果压缩后图片是否大于100kb,大于继续压缩
        while (baos.toByteArray().length / 1024 > 100 && options >= 0)
        {
            baos.reset();   // 重置baos即清空baos
            bitMap.compress(Bitmap.CompressFormat.JPEG, options, baos);
            options -= 10;  // 每次都减少10
        }
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
        return BitmapFactory.decodeStream(isBm, null, null);
    }

    /**
     * 保存文件
     */
    public static void saveJpeg(Bitmap bm, String path) throws Exception
    {
        File file = new File(path);
        FileOutputStream fos = new FileOutputStream(file);
        bm.compress(Bitmap.CompressFormat.JPEG, 90, fos);
        fos.flush();
        fos.close();
    }

    /**
     * 保存文件
     */
    public static void saveCompressed(Bitmap bm, String path)
    {
        FileOutputStream fos = null;
        try
        {
            fos = new FileOutputStream(path);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            return;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // 先缩放尺寸
        Bitmap targetBmp = scaleBitmap(bm, 1024, 1024);
        // 压缩质量，假设目标大小为200k
        int quality = 90;
        targetBmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        // Steps of 10 are taken while the output exceeds 500 KB and steps of 5 between 200 and 500
        // KB; the loop stops at or under 200 KB, or once quality is no longer positive.
        while (baos.toByteArray().length / 1024 > 200 && quality > 0)
        {   // 循环判断如果压缩后图片是否大于目标大小,大于继续压缩
            baos.reset();   // 重置baos即清空baos
            targetBmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);  // 压缩到0-100的quality
            if (baos.toByteArray().length / 1024 > 500)     // 每次都减少10或5
                quality -= 10;
            else
                quality -= 5;
        }
        // The file is encoded with the current quality, which after any loop pass is one step
        // lower than the last one whose size was measured.
        targetBmp.compress(Bitmap.CompressFormat.JPEG, quality, fos);   // 将内容写入文件
        try
        {
            fos.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    private static Bitmap scaleBitmap(Bitmap bm, int n, int m)
    {
        int width = bm.getWidth();
        int height = bm.getHeight();

        // Scaling happens only when both sides exceed the bounds, and it keeps the aspect ratio;
        // 2048x1536 into 1024x1024 gives scale 2 and 1024x768, while 2000x800 is returned
        // unchanged.
        if (width > n && height > m)
        {
            // 计算缩放比例
            float scale = Math.max((float) width / n, (float) height / m);
            int newWidth = (int) Math.ceil((float) width / scale);
            int newHeight = (int) Math.ceil((float) height / scale);
            bm = ImageResizer.resize(bm, newWidth, newHeight);

        }
        return bm;
    }

    /**
     * 低内存模式下获取图片预览
     */
    public static Bitmap decodeLowMemory(String path)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inSampleSize = 1;
        // Decodes at full size without sampling, using RGB_565 for two bytes per pixel instead of
        // four.
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        return BitmapFactory.decodeFile(path, options); //decode
    }
}
