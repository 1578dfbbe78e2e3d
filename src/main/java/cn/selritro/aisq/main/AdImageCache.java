/*
 * Fetches the home ad list without a progress display and saves each ad's AD_IMAGE_URL, CLICKURL
 * and NAME as one JSON app parameter. It then downloads each image to a file under the cache
 * directory. getCachedImagePath is the one mapping from an image URL to its file, used both by
 * download and by callers outside the instance. Downloads run one after another on a single new
 * thread, and files already present are skipped.
 */
package cn.selritro.aisq.main;

import android.content.Context;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.ba.util.Codec;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 启动屏广告：MainActivity 启动时取广告列表，存为app参数 AD_DATA_LIST（{"data":[{AD_IMAGE_URL,CLICKURL,NAME}]}），
 * 并把广告图片下载到缓存目录；WelcomeActivity 下次启动时只用已缓存的图片。
 */
public class AdImageCache {
    private final Context context;

    public AdImageCache(Context context) {
        this.context = context;
    }

    /** 图片url对应的缓存文件路径（文件不一定存在） **/
    public static String getCachedImagePath(Context ctx, String imageUrl) {
        // A null or empty URL has no file. download treats the null path as nothing to fetch.
        if (imageUrl == null || imageUrl.length() == 0) return null;
        // The file name is Codec.digest of the URL's bytes, inside an ad_images folder. download
        // checks this same path, so a file already found there is not fetched again.
        return new File(new File(ctx.getCacheDir(), "ad_images"), Codec.digest(imageUrl.getBytes())).getPath();
    }

    public void load() {
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.init(context, 1);
        loader.custDataUrl = UserApp.getCurrentBaseUrl() + "sq/sqHomeAdList.nx?";
        loader.extraParams = "&addparam_P_APPTYPE=" + UserApp.getAppType() + "&addparam_P_CURVER=" + UserApp.getAppVersion()
                + "&addparam_type=2";
        loader.needVerifyCode = true;
        loader.showProgress = false;
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void afterFetchData() {
            }

            @Override
            public void onDataCanceled() {
            }

            @Override
            public void onDataError(String msg) {
            }

            @Override
            public void onDataLoaded(CtDataLoader l) {
                // Only resultCode "0" with a column list is used. Any other reply leaves the
                // stored list and the cached files as they were.
                if (!"0".equals(l.resultCode) || !l.dataMap.containsKey("colNameList")) return;
                final List<String> urls = new ArrayList<String>();
                JSONArray arr = new JSONArray();
                try {
                    // Each row becomes one JSON object with the three fields. Its image URL is
                    // collected in the same order for the downloads.
                    for (Map<String, Object> item : DataUtils.getMapList(l.dataMap, null, "itemList", "colNameList")) {
                        JSONObject o = new JSONObject();
                        o.put("AD_IMAGE_URL", DataUtils.toStr(item.get("AD_IMAGE_URL")));
                        o.put("CLICKURL", DataUtils.toStr(item.get("CLICKURL")));
                        o.put("NAME", DataUtils.toStr(item.get("NAME")));
                        arr.put(o);
                        urls.add(DataUtils.toStr(item.get("AD_IMAGE_URL")));
                    }
                    // The whole list replaces AD_DATA_LIST in a single write after every row is
                    // built, so an exception in any row stores nothing.
                    UserApp.getInstance().setAppParam("AD_DATA_LIST", new JSONObject().put("data", arr).toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    // Returning here also skips the downloads, so no image is fetched for a list
                    // that was not saved.
                    return;
                }
                // The downloads run off the callback's thread. urls is not changed after this
                // point, which lets the thread read it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        for (String url : urls) download(url);
                    }
                }).start();
            }
        });
        loader.loadData();
    }

    private void download(String url) {
        String path = getCachedImagePath(context, url);
        // An existing file is taken as complete, because only the rename below ever puts a file at
        // this path.
        if (path == null || new File(path).exists()) return;
        try {
            Object data = NetUtil.request(url, null, UserApp.getInstance(), true);
            // A reply that is not an InputStream ends the download without creating any file.
            if (!(data instanceof java.io.InputStream)) return;
            java.io.InputStream in = (java.io.InputStream) data;
            File f = new File(path);
            // mkdirs creates the ad_images folder on first use.
            f.getParentFile().mkdirs();
            // The image is written to a .tmp file and then renamed. This keeps a half-written
            // image from sitting at the final path, where the exists check would take it as done.
            File tmp = new File(path + ".tmp");
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                byte[] buf = new byte[8192];
                // Copies in 8192-byte chunks until read returns -1 at the end of the stream.
                for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
            } finally {
                // Both streams close even when the copy throws. The exception then reaches the
                // catch and the rename is skipped.
                out.close();
                in.close();
            }
            tmp.renameTo(f);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
