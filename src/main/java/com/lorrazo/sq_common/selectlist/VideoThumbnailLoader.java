/*
 * Makes thumbnails from video frames off the main thread and shows them in ImageViews, keeping
 * finished bitmaps in an in-memory LRU cache keyed by path. loadThumbnail either posts a cached
 * bitmap to the UI handler or queues a task. A dedicated looper thread hands each queued task to a
 * fixed thread pool, and a semaphore sized to the pool makes that thread wait while every worker
 * is busy. A finished task releases its permit and posts its result, which is applied only if the
 * view's tag still holds the same path.
 */
package com.lorrazo.sq_common.selectlist;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

public class VideoThumbnailLoader {
    /**
     * Built once by getInstance; later calls return this same instance whatever thread count and
     * type they pass.
     */
    private static VideoThumbnailLoader sInstance;
    private LruCache<String, Bitmap> memoryCache;

    private ExecutorService threadPool;

    private Type taskType = Type.LIFO;

    private Handler poolThreadHandler;

    private Handler uiHandler;
    //任务队列
    private LinkedList<Runnable> taskQueue;
    private Thread poolThread;

    /**
     * Holds one permit per pool thread. The looper thread takes a permit after each hand-off and
     * each task gives one back when done, so at most pool-size tasks leave the queue at once. The
     * rest stay queued, where FIFO or LIFO still chooses among them.
     */
    private volatile Semaphore poolSemaphore;//保持线程池的并发量
    /**
     * Starts with no permits. The looper thread releases one after assigning poolThreadHandler,
     * and addTask waits on it while that handler is still null.
     */
    private volatile Semaphore handlerReadySemaphore = new Semaphore(0);//这个并发量保证poolThreadHandler在脱离子线程之前完成初始化工作

    public enum Type {
        FIFO, LIFO;
    }

    private class LoadResult{
        Bitmap bitmap;
        ImageView imageView;
        String path;
    }

    //构造方法中初始化各种数据
    private VideoThumbnailLoader(int threadCount, Type type) {
        init(threadCount, type);
    }

    private void init(int threadCount1, Type type) {
        poolThread = new Thread() {
            @Override
            public void run() {
                // The looper thread needs its own Looper before a Handler can be bound to it.
                Looper.prepare();
                poolThreadHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // Each message stands for one task added by addTask, so the queue holds at
                        // least one task here. The acquire then blocks this thread until a worker
                        // frees a permit.
                        threadPool.execute(takeTask());
                        try {
                            poolSemaphore.acquire();
                        } catch (InterruptedException e) {

                        }
                    }
                };
                handlerReadySemaphore.release();
                Looper.loop();
            }
        };
        poolThread.start();


        // Capped at Integer.MAX_VALUE: a heap of 2 GB or more would wrap to a negative size.
        int max = (int) Math.min(Runtime.getRuntime().maxMemory(), Integer.MAX_VALUE);
        // One eighth of the heap, counted in bytes because sizeOf returns bytes; a 256 MB limit
        // allows 32 MB of thumbnails.
        int cacheSize = max / 8;
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmapSize(key, bitmap);
            }

            protected int bitmapSize(String path, Bitmap bitmap) {
                // Each bitmap is counted as row bytes times height, which matches the byte budget
                // above.
                final int bytesPerPixel = bitmap.getRowBytes() * bitmap.getHeight();
                return bytesPerPixel;
            }
        };

        // A thread count below 1 makes newFixedThreadPool throw.
        threadPool = Executors.newFixedThreadPool(threadCount1);
        poolSemaphore = new Semaphore(threadCount1);
        taskQueue = new LinkedList<>();
        // A null type falls back to LIFO, so by default the newest request is served first.
        taskType = type == null ? Type.LIFO : type;
    }

    public void loadThumbnail(final String path, final ImageView imageView) {
        // The tag records the latest path requested for this view; results for earlier requests
        // are dropped when they arrive.
        imageView.setTag(path);
        // The no-argument Handler binds to the Looper of the calling thread, so the first call
        // must come from a thread that has one, and every result is applied on that thread.
        if (uiHandler == null) {
            uiHandler = new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    LoadResult result = (LoadResult) msg.obj;
                    ImageView imageView = result.imageView;
                    Bitmap bitmap = result.bitmap;
                    String path = result.path;
                    if (imageView.getTag().toString().equals(path)){
                        imageView.setImageBitmap(bitmap);
                    }
                }
            };
        }

        Bitmap bitmap = getBitmapFromCache(path);
        if (bitmap != null) {
            LoadResult result = new LoadResult();
            result.bitmap = bitmap;
            result.imageView = imageView;
            result.path = path;
            Message message = Message.obtain();
            message.obj = result;
            uiHandler.sendMessage(message);
        } else {
            addTask(new Runnable() {
                @Override
                public void run() {
                    // Runs on a pool thread. If no frame can be made, the bitmap is null, nothing
                    // is cached and the view is given a null bitmap.
                    Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
                    addBitmapToCache(path, bitmap);
                    LoadResult result = new LoadResult();
                    // Read back from the cache, so a bitmap evicted in the meantime also arrives
                    // as null.
                    result.bitmap = getBitmapFromCache(path);
                    result.imageView = imageView;
                    result.path = path;
                    Message message = Message.obtain();
                    message.obj = result;
                    uiHandler.sendMessage(message);
                    // Returning the permit lets the looper thread dispatch the next queued task.
                    poolSemaphore.release();
                }
            });
        }
    }

    //添加任务的方法
    private synchronized void addTask(Runnable runnable) {
        try {
            if (poolThreadHandler == null) {
                // Waits until the looper thread publishes its handler. The single permit is used
                // up here, and later calls find the handler already set.
                handlerReadySemaphore.acquire();
            }
        } catch (InterruptedException e) {
        }
        taskQueue.add(runnable);
        poolThreadHandler.sendEmptyMessage(0x110);
    }

    //取出任务的方法
    private synchronized Runnable takeTask() {
        // FIFO serves the oldest queued request and LIFO the newest.
        if (taskType == Type.FIFO) {
            return taskQueue.removeFirst();
        } else if (taskType == Type.LIFO) {
            return taskQueue.removeLast();
        }
        return null;
    }


    public static VideoThumbnailLoader getInstance(int threadCount, Type type) {
        if (sInstance == null) {
            synchronized (VideoThumbnailLoader.class) {
                if (sInstance == null) {
                    sInstance = new VideoThumbnailLoader(threadCount, type);
                }
            }
        }
        return sInstance;
    }


    private Bitmap getBitmapFromCache(String key) {
        return memoryCache.get(key);
    }

    //内存中添加图片缓存
    private void addBitmapToCache(String key, Bitmap value) {
        // An entry already in the cache is kept, and a null bitmap is never stored.
        if (getBitmapFromCache(key) == null && value != null) {
            memoryCache.put(key, value);
        }
    }


}
