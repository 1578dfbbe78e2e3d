/*
 * Renders article attachments as list rows, each an image with its note text from "文件备注" beneath
 * it. Rows whose "文件类型" is "2" are videos: the adapter reads a small text file named after the
 * attachment from a local cache folder, takes its last line as a URI, resolves it to a file path
 * and shows a thumbnail of that video, scaled to the screen width. Other rows load a server image
 * chosen by "内容ATTID", fitted to the screen width minus a 24dp margin. The screen width is
 * measured once in the constructor and reused for every row.
 */
package com.lorrazo.article;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.sq_daren.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

public class AttachmentAdapter extends BaseAdapter {
    private Context context;
    /**
     * A single field reassigned on each getView call, so it refers to the current row only for the
     * duration of that call.
     */
    private AttachmentViewHolder holder = null;
    private List<Map<String, Object>> dataList = null;
    /**
     * Overwritten for every video row; it holds the last line read from that row's cache file.
     */
    private String localPath; // 本地视频路径
    private Bitmap thumbBitmap; // 缩略图
    /**
     * Screen width in pixels, read once; every size in getView is derived from it.
     */
    private int screenWidth;

    @Override
    public int getCount() {
        if (dataList != null) {
            return dataList.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        if (dataList != null) {
            return dataList.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public AttachmentAdapter(Context context, List<Map<String, Object>> dataList) {
        super();
        this.context = context;
        this.dataList = dataList;
        if (thumbBitmap != null) {
            thumbBitmap.recycle();
        }
        // 获取屏幕分辨率宽度
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(outMetrics);
        screenWidth = outMetrics.widthPixels;
    }

    @SuppressLint({"ViewHolder", "InflateParams"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // With an empty list, the row passed in is returned untouched.
        if (dataList.size() != 0) {
            // Rows are recycled through the view tag, so findViewById runs only when a row is
            // first inflated.
            if (convertView == null) {
                holder = new AttachmentViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.act_article_detailcontent_item, null);
                holder.photoView = (ImageView) convertView.findViewById(R.id.photo_content);
                holder.contentView = (TextView) convertView.findViewById(R.id.tv_content);
                convertView.setTag(holder);
            } else {
                holder = (AttachmentViewHolder) convertView.getTag();
            }
            // Reset first because recycled rows keep their previous image; a video row that yields
            // no thumbnail keeps this placeholder.
            holder.photoView.setImageResource(R.drawable.otherbg);
            if ("2".equals(DataUtils.toStr(dataList.get(position).get("文件类型")))) {
                // 视频
                String fileName = DataUtils.toStr(dataList.get(position).get("文件名称"));
                // The cache file sits in the folder from getCacheDirPath and carries the
                // attachment's file name.
                String path = getCacheDirPath() + fileName;
                File file = new File(path);
                if (file.exists()) {
                    InputStreamReader inputStreamReader = null;
                    localPath = null;
                    try {
                        inputStreamReader = new InputStreamReader(new FileInputStream(file));
                        BufferedReader bufferReader = new BufferedReader(inputStreamReader);
                        String line;
                        // Only the last line survives the loop; an empty file leaves localPath
                        // null, and the row keeps its placeholder.
                        while ((line = bufferReader.readLine()) != null) {
                            localPath = line;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Closed in its own try block so it is closed even after a read error; closing
                    // the InputStreamReader also closes the FileInputStream it wraps.
                    try {
                        if (inputStreamReader != null) {
                            inputStreamReader.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // A missing URI, or one that cannot be resolved, gives a null path, and then
                    // no thumbnail is made.
                    String path1 = getRealPathFromUri(context, localPath == null ? null : Uri.parse(localPath));
                    Bitmap bitmap0 = path1 == null ? null : createVideoThumbnail(path1, 800, 800, 640000);
                    if (bitmap0 != null) {
                        int height;
                        // 分辨率超过屏幕宽度则压缩
                        if (bitmap0.getWidth() > screenWidth) {
                            // The height is scaled by screenWidth / width, multiplying first so
                            // the ratio is not truncated.
                            height = bitmap0.getHeight() * screenWidth / bitmap0.getWidth();
                        } else {
                            // The same proportional scale applies when the screen is wider.
                            height = bitmap0.getHeight() * screenWidth / bitmap0.getWidth();
                        }
                        // Example: an 800×800 thumbnail on a 1080px-wide screen gets height
                        // 800*1080/800 = 1080, so the image fills the row width and keeps its
                        // aspect ratio.
                        holder.photoView.setLayoutParams(new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, height));
                        holder.photoView.setImageBitmap(bitmap0);
                    }
                }
            } else {
                String url = UserApp.getCurrentBaseUrl() + "ct/utf8cv.nx?cvId=10662&sizeType=3&addparam_P_IMGDN=1&itemId=" + DataUtils.toStr(dataList.get(position).get("内容ATTID"));

                ViewGroup.LayoutParams params = holder.photoView.getLayoutParams();
                // Example: at density 3.0, 24dp is 72px, so a 1080px screen gives an image width
                // of 1008px.
                params.width = screenWidth - dp2px(context, 24);

                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

                // With WRAP_CONTENT height, adjustViewBounds lets the height follow the loaded
                // image's aspect ratio. The height is capped at five screen widths.
                holder.photoView.setAdjustViewBounds(true);
                holder.photoView.setScaleType(ImageView.ScaleType.FIT_XY);
                holder.photoView.setLayoutParams(params);
                holder.photoView.setMaxWidth(screenWidth - dp2px(context, 24));
                holder.photoView.setMaxHeight(screenWidth * 5);

                CtWebImageLoader.loadImageUrlToView(context, holder.photoView, url);

            }
            holder.contentView.setText(DataUtils.toStr(dataList.get(position).get("文件备注")));
        }
        return convertView;
    }

    /**
     * Handles a URI with no scheme or the file scheme by returning its path. A content URI is
     * resolved by querying its DATA column and reading the first row. Any other scheme, or a query
     * with no rows, returns null; the cursor is always closed once it is obtained.
     */
    public static String getRealPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        final String scheme = uri.getScheme();
        String data = null;
        if (scheme == null) {
            data = uri.getPath();
        } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            data = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.Images.ImageColumns.DATA}, null,
                    null, null);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    int index = cursor
                            .getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    if (index > -1) {
                        data = cursor.getString(index);
                    }
                }
                cursor.close();
            }
        }
        return data;
    }

    /**
     * 获取视频缩略图
     */
    private Bitmap createVideoThumbnail(String videoPath, int width, int height, int kind) {
        Bitmap bitmap = null;
        bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, kind);
        // OPTIONS_RECYCLE_INPUT recycles the full-size frame after it is center-cropped to
        // width×height, so only the smaller bitmap is kept.
        bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        return bitmap;
    }


    private String getCacheDirPath() {
        // Fixed folder under the external storage root, created on first use if it is missing.
        String dir = Environment.getExternalStorageDirectory().getPath() + "/qmld/.locvideo/";
        File fileDir = new File(dir);
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
        return dir;
    }

    class AttachmentViewHolder {
        public ImageView photoView;
        public TextView contentView;
    }

    public static int dp2px(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel; for example, 3dp at density
        // 1.5 is 4.5 + 0.5 = 5.0, giving 5.
        return (int) (dp * scale + 0.5f);
    }
}
