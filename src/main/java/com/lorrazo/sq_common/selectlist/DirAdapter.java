/*
 * Shows media folders as list rows: each row has a cover taken from the folder's first item, the
 * folder name, an item count and a check mark on the selected folder. Video covers come from
 * VideoThumbnailLoader and picture covers come from ImageLoaderHelper. A video marker is shown on
 * every row when viewType is 2.
 */
package com.lorrazo.sq_common.selectlist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.sq_common.R;
import com.lorrazo.sq_common.util.ImageLoaderHelper;
import com.lorrazo.sq_common.util.ViewHolder;

import java.util.ArrayList;

public class DirAdapter extends BaseAdapter {
    private Context context;
    private int viewType;
    private ArrayList<MediaFolder> folders;
    /**
     * Compared by reference in getView, so the check mark appears only on the row holding this
     * same object, not on an equal copy.
     */
    private MediaFolder selectedFolder;

    public DirAdapter(Context context, int viewType, ArrayList<MediaFolder> folders, MediaFolder selectedFolder) {
        this.context = context;
        this.viewType = viewType;
        this.folders = folders;
        this.selectedFolder = selectedFolder;
    }

    /**
     * Only stores the folder; rows change after the caller triggers a refresh such as
     * notifyDataSetChanged.
     */
    public void setSelectedFolder(MediaFolder selectedFolder) {
        this.selectedFolder = selectedFolder;
    }

    @Override
    public int getCount() {
        return folders.size();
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
        // A recycled row is reused as given; a fresh row gets its child views through a ViewHolder
        // built from the folder-row layout.
        if (convertView == null) {
            holder = new ViewHolder(context, R.layout.act_select_media_dir_item);
            view=holder.getRootView();
        } else {
            view=convertView;
            holder = (ViewHolder) view.getTag();

        }
        ImageView cover=(ImageView) holder.findView(R.id.iv_dir_cover);
        TextView name=(TextView) holder.findView(R.id.tv_dir_name);
        TextView count=(TextView) holder.findView(R.id.tv_dir_count);
        ImageView choose=(ImageView) holder.findView(R.id.iv_choose);
        ImageView videoSign=(ImageView) holder.findView(R.id.iv_dir_video_sign);
        // 2 为视频类型
        if (viewType == 2) {
            videoSign.setVisibility(View.VISIBLE);
        } else {
            videoSign.setVisibility(View.GONE);
        }
        MediaFolder item = folders.get(i);
        try {
            // The cover comes from the first item. An empty folder throws here, the exception is
            // caught, and the cover falls back to the placeholder.
            MediaItem mediaItem = item.items.get(0);
            // A video cover starts on the placeholder while the shared thumbnail loader fetches a
            // frame; a picture cover is loaded directly from its path.
            if (mediaItem.isVideo()) {
                cover.setImageResource(R.drawable.ic_picture_loading);
                VideoThumbnailLoader instance = VideoThumbnailLoader.getInstance(3, VideoThumbnailLoader.Type.LIFO);
                instance.loadThumbnail(mediaItem.getPath(), cover);
            } else {
                ImageLoaderHelper.getInstance().displayImage(context,mediaItem.getPath(),cover);
            }
        } catch (Exception e) {
            cover.setImageResource(R.drawable.ic_picture_loading);
        }
        // The count is the folder's item total followed by a unit character, so a folder of 12
        // items reads 12张.
        count.setText(item.items.size() + "张");
        name.setText(item.getName());
        choose.setVisibility(selectedFolder == item ? View.VISIBLE : View.GONE);
        return view;
    }


}
