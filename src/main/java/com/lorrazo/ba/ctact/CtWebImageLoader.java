package com.lorrazo.ba.ctact;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.widget.ImageView;

import com.lorrazo.ba.app.DataCache;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.util.CtRuntimeException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 网络图片加载：图片数据按UserApp.getCacheKey(url)（URL可用cacheKey参数指定）存入缓存ct_image_cache，
 * 并在内存中保留最近用过的图片。URL参数loadingImgRes为加载中显示的drawable名，sizeType等由服务器处理。
 * init(ctx, evt, url)在后台加载（与CtWebFileLoader相同的进度框与取消方式），结果在drawable中。
 */
public class CtWebImageLoader extends CtDataLoader {
    public static final String TABLE_CT_IMAGE_CACHE = "ct_image_cache";
    public static boolean writeDebugLog = false;

    private static final LruCache<String, Bitmap> memCache = new LruCache<String, Bitmap>(
            (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    /** 每个ImageView最后要求显示的URL，较早的加载结果不再显示 **/
    private static final Map<ImageView, String> viewUrls = new WeakHashMap<ImageView, String>();
    private static final List<CtWebImageLoader> runningTasks = new ArrayList<CtWebImageLoader>();

    public String imageUrl;
    public String cacheTableName = TABLE_CT_IMAGE_CACHE;
    /** 加载到的图片 **/
    public Drawable drawable;
    protected ImageView targetView;

    public void init(Context ctx, OnCtDataEvent evt, String url) {
        theCtx = ctx != null ? ctx : UserApp.getInstance();
        if (evt != null) dataEvt = evt;
        queryingUrl = imageUrl = NetUtil.resolveUrl(url, theCtx);
        synchronized (runningTasks) {
            runningTasks.add(this);
        }
        loadData();
    }

    @Override
    protected Object fetchData() {
        try {
            drawable = loadImageOfUrlFromCache(imageUrl, cacheTableName);
            if (drawable == null) {
                Bitmap bm;
                if (imageUrl.startsWith("file://")) {
                    bm = BitmapFactory.decodeFile(imageUrl.substring(7));
                } else {
                    byte[] bts = download(imageUrl);
                    bm = bts == null ? null : BitmapFactory.decodeByteArray(bts, 0, bts.length);
                    if (bm != null)
                        UserApp.getInstance().getCacheDb().putData(UserApp.getCacheKey(imageUrl), cacheTableName, null, bts, 0);
                }
                if (bm == null)
                    throw new CtRuntimeException(UserApp.getStringResourceOrDefault("ba_ctdata_image_load_failed", "加载图片失败"));
                if (TABLE_CT_IMAGE_CACHE.equals(cacheTableName)) memCache.put(UserApp.getCacheKey(imageUrl), bm);
                drawable = new BitmapDrawable(UserApp.getInstance().getResources(), bm);
                if (writeDebugLog) UserApp.logDebug("loaded web image: " + imageUrl);
            }
            if (dataEvt != null) dataEvt.afterFetchData();
        } catch (Throwable e) {
            return e;
        }
        return "OK";
    }

    private static byte[] download(String url) throws Exception {
        Object re = NetUtil.request(url, null, null, UserApp.getInstance(), true);
        if (!(re instanceof InputStream)) return null;
        InputStream is = (InputStream) re;
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int l;
        try {
            while ((l = is.read(buf)) != -1) bo.write(buf, 0, l);
        } finally {
            is.close();
        }
        return bo.toByteArray();
    }

    @Override
    public void doCtResultProcess(Object result) {
        synchronized (runningTasks) {
            runningTasks.remove(this);
        }
        if (targetView != null && imageUrl.equals(viewUrls.get(targetView))) {
            viewUrls.remove(targetView);
            if (drawable != null && !queryCanceled && !(result instanceof Throwable))
                targetView.setImageDrawable(drawable);
        }
        super.doCtResultProcess(result);
    }

    /** 在ImageView中显示URL的图片：有缓存时立即显示，否则先显示loadingImgRes并在后台加载 **/
    public static void loadImageUrlToView(Context ctx, ImageView view, String url) {
        if (view == null) return;
        if (url == null || url.length() == 0) {
            viewUrls.remove(view);
            return;
        }
        String fullUrl = NetUtil.resolveUrl(url, ctx);
        Bitmap bm = memCache.get(UserApp.getCacheKey(fullUrl));
        if (bm != null) {
            viewUrls.remove(view);
            view.setImageBitmap(bm);
            return;
        }
        String loadingRes = NetUtil.getUrlParam(fullUrl, "loadingImgRes");
        int resId = loadingRes == null ? 0 : AppUrlManager.getAndroidResourceIdOfURL("res://drawable/" + loadingRes);
        if (resId > 0) view.setImageResource(resId);
        if (fullUrl.equals(viewUrls.get(view))) return;
        viewUrls.put(view, fullUrl);
        CtWebImageLoader loader = new CtWebImageLoader();
        loader.loadingMessage = null;
        loader.showProgress = false;
        loader.targetView = view;
        loader.init(ctx, null, fullUrl);
    }

    /** 从缓存取图片（cacheTable为null时用ct_image_cache），没有时返回null **/
    public static Drawable loadImageOfUrlFromCache(String url, String cacheTable) {
        if (url == null || url.length() == 0) return null;
        if (cacheTable == null) cacheTable = TABLE_CT_IMAGE_CACHE;
        String key = UserApp.getCacheKey(url);
        Bitmap bm = TABLE_CT_IMAGE_CACHE.equals(cacheTable) ? memCache.get(key) : null;
        if (bm == null) {
            Map<String, Object> m = UserApp.getInstance().getCacheDb().queryCache(cacheTable, key);
            Object bts = m == null ? null : DataCache.fromBytes((byte[]) m.get("blob_val"));
            if (bts instanceof byte[])
                bm = BitmapFactory.decodeByteArray((byte[]) bts, 0, ((byte[]) bts).length);
            if (bm == null) return null;
            if (TABLE_CT_IMAGE_CACHE.equals(cacheTable)) memCache.put(key, bm);
        }
        return new BitmapDrawable(UserApp.getInstance().getResources(), bm);
    }

    /** 删除URL对应的图片缓存 **/
    public static void removeImageCache(String url) {
        String key = UserApp.getCacheKey(url);
        if (writeDebugLog) UserApp.logDebug("remove web image cache: " + key);
        memCache.remove(key);
        UserApp.getInstance().getCacheDb().removeData(TABLE_CT_IMAGE_CACHE, null, key);
    }

    /** 删除URL参数cacheKey为该值的图片缓存 **/
    public static void removeImageCacheByKey(String cacheKey) {
        removeImageCache("?cacheKey=" + NetUtil.urlEncode(cacheKey));
    }

    /** 界面关闭（isFinishing）时取消该界面还在进行的图片加载 **/
    public static void autoCancelImageTasksOfContext(Activity act) {
        if (act == null || !act.isFinishing()) return;
        List<CtWebImageLoader> tasks = new ArrayList<CtWebImageLoader>();
        synchronized (runningTasks) {
            for (CtWebImageLoader l : runningTasks)
                if (l.theCtx == act) tasks.add(l);
            runningTasks.removeAll(tasks);
        }
        for (CtWebImageLoader l : tasks)
            l.cancelDataLoading();
    }
}
