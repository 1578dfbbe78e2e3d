/*
 * Grid adapter for one media folder, showing a thumbnail and a select button per item. Selection
 * lives in the caller's list of paths, which button clicks change in place up to maxSelect. After
 * each click the adapter notifies an optional listener. Video frames come from
 * VideoThumbnailLoader and pictures from ImageLoaderHelper using this adapter's display options.
 */
package com.lorrazo.sq_common.selectlist;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.sq_common.R;
import com.lorrazo.sq_common.util.ImageLoaderHelper;
import com.lorrazo.sq_common.util.ViewHolder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

public class MediaAdapter extends BaseAdapter {
    private Context context;
    /**
     * This is the caller's list, and clicks change it in place, so the caller can read the current
     * selection from it whenever the listener fires.
     */
    private ArrayList<String> selectedPaths;
    private MediaFolder folder;
    private int mediaType;
    /**
     * Public and settable. A click that would add a path while the list already holds exactly this
     * many paths is refused with a toast.
     */
    public int maxSelect = 9;
    private OnSelectChangeListener listener;
    private DisplayImageOptions displayOptions;

    public MediaAdapter(Context context, int viewType, ArrayList<String> selectedPaths, MediaFolder folder) {
        this.mediaType = viewType;
        this.context = context;
        this.selectedPaths = selectedPaths;
        this.folder = folder;
        // Loading, empty URI and failure all show the same placeholder. Resetting before a load
        // keeps a recycled cell from showing its old picture, and RGB_565 uses two bytes per pixel
        // instead of four.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_picture_loading)
                .showImageForEmptyUri(R.drawable.ic_picture_loading)
                .showImageOnFail(R.drawable.ic_picture_loading)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

    }

    public void setMaxSelect(int maxSelect) {
        this.maxSelect = maxSelect;
    }

    /**
     * Only swaps the folder; the grid changes after the caller triggers a refresh.
     */
    public void setFolder(MediaFolder folder) {
        this.folder = folder;
    }

    @Override
    public int getCount() {
        return folder.items.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        View view;
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder(context, R.layout.act_selete_media_item);
            view=holder.getRootView();
            // The holder is stored as the view's tag so that a recycled view can return it in the
            // branch below.
            view.setTag(holder);
        } else {
            view=convertView;
            holder = (ViewHolder) view.getTag();
        }

        ImageView cover=(ImageView) holder.findView(R.id.iv_media_thumb);
        Button select=(Button) holder.findView( R.id.check);
        ImageView videoSign = (ImageView) holder.findView(R.id.iv_video_sign);

        // 2 为视频类型
        if (mediaType == 2) {
            videoSign.setVisibility(View.VISIBLE);
        } else {
            videoSign.setVisibility(View.GONE);
        }
        final MediaItem item = folder.items.get(i);
        if (item.isVideo()) {
            cover.setImageResource(R.drawable.ic_picture_loading);
            VideoThumbnailLoader instance = VideoThumbnailLoader.getInstance(3, VideoThumbnailLoader.Type.LIFO);
            instance.loadThumbnail(item.getPath(), cover);
        } else {
            ImageLoaderHelper.getInstance().displayImage(context,item.getPath(),cover,displayOptions);
        }
        // Selection is looked up by path, so a path that is already in the list shows as selected
        // in any folder that contains it.
        boolean isSelected = selectedPaths.contains(item.getPath());
        // A new listener is set on every bind, so a recycled button always acts on the item now in
        // its row.
        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the item. A selected path is removed. With maxSelect at 9 and 9 paths
                // held, an unselected path is refused with a toast naming the limit. In every
                // other case the path is added.
                if(selectedPaths.contains(item.getPath())){
                    selectedPaths.remove(item.getPath());
                }else if(selectedPaths.size()==maxSelect){
                    UserApp.showShortToast("最多只能选"+maxSelect+"张图片");
                }else{
                    selectedPaths.add(item.getPath());
                }
                // The button state is read back from the list, so a refused add leaves the button
                // unselected. The listener is told after every click, including a refused one.
                view.setSelected(selectedPaths.contains(item.getPath()));
                if(listener!=null)listener.onSelectChanged();

            }
        });
        select.setSelected(isSelected);
        return view;
    }

    public void setOnSelectChangeListener(OnSelectChangeListener listener){
        this.listener =listener;
    }

    public interface OnSelectChangeListener{
        void onSelectChanged();
    }
}
