package com.lorrazo.sq_common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.sq_common.R;
import com.lorrazo.sq_common.views.ScaleImageView;
import com.lorrazo.sq_common.views.SelfAdaptHeightImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class ImageLoaderHelper
{
    private static ImageLoaderHelper instance;
    private static DisplayImageOptions displayOptions;
    private static ImageLoadingListener loadingListener;

    public static synchronized ImageLoaderHelper getInstance(){
        if(instance==null){
            instance=new ImageLoaderHelper();
        }
        return instance;
    }

    private static void initLoader(Context context)
    {
        // The flag lives in UserApp city info, not in this class, so configuration runs again
        // whenever that flag is not "1"; it is set right after init returns.
        if(!"1".equals(UserApp.getInstance().getCityInfo("APP_SETTINGS.IMGLOADER_INITED"))) {
            ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(context);
            // The memory cache is a 2 MB LRU, images decoded for memory are capped at 480x800, and
            // the disk cache sits in the app cache directory with 50 MB and 100 files as limits;
            // three loader threads take tasks in FIFO order.
            builder.memoryCacheExtraOptions(480, 800).diskCacheExtraOptions(480, 800, null)
                    .threadPoolSize(3).threadPriority(4)
                    .tasksProcessingOrder(QueueProcessingType.FIFO).denyCacheImageMultipleSizesInMemory()
                    .memoryCache(new com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache(2 * 1024 * 1024))
                    .memoryCacheSize(2 * 1024 * 1024).memoryCacheSizePercentage(13)
                    .diskCache(new com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache(context.getApplicationContext().getCacheDir())).diskCacheSize(50 * 1024 * 1024)
                    .diskCacheFileCount(100).diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator())
                    .imageDownloader(new com.nostra13.universalimageloader.core.download.BaseImageDownloader(context))
                    .imageDecoder(new com.nostra13.universalimageloader.core.decode.BaseImageDecoder(false))
                    .defaultDisplayImageOptions(DisplayImageOptions.createSimple());
            ImageLoaderConfiguration config = builder.build();
            ImageLoader.getInstance().init(config);
            UserApp.getInstance().setCityInfo("APP_SETTINGS.IMGLOADER_INITED","1");
        }

        if(displayOptions == null)
        {
            DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
            // RGB_565 halves bitmap memory compared with ARGB_8888, EXACTLY decodes to the target
            // view size, and resetViewBeforeLoading(false) leaves the old image in place until the
            // listener or the result replaces it.
            optionsBuilder.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(false);
            displayOptions = optionsBuilder.build();
        }

        if(loadingListener == null)
            loadingListener = new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    // ScaleImageView and SelfAdaptHeightImageView keep their current content while
                    // loading instead of getting the loading placeholder; on failure and cancel
                    // they still get the failed drawable.
                    if(view instanceof ScaleImageView || view instanceof SelfAdaptHeightImageView)
                        return;
                    if(view instanceof ImageView)
                        ((ImageView)view).setImageResource(R.drawable.ic_picture_loading);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    if(view instanceof ImageView)
                        ((ImageView)view).setImageResource(R.drawable.ic_picture_loadfailed);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    if(view instanceof ImageView)
                        ((ImageView)view).setImageResource(R.drawable.ic_picture_loadfailed);
                }
            };

    }

    public void displayImage(Context context,String url, ImageView view)
    {
        initLoader(context);
        ImageLoader.getInstance().displayImage("file://"+url, view,displayOptions,loadingListener);
    }

    public void displayImage(Context context,String url, ImageView view, DisplayImageOptions options)
    {
        // Uses the caller's options in place of the shared ones but keeps the shared placeholder
        // listener.
        initLoader(context);
        ImageLoader.getInstance().displayImage("file://"+url, view,options,loadingListener);
    }
}
