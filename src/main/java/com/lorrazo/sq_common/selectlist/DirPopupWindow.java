/*
 * A dropdown window listing media folders through a DirAdapter. setFolders fills the list or
 * updates its selection. A tap marks the tapped folder, closes the window and then reports the
 * folder and its index to the registered listener.
 */
package com.lorrazo.sq_common.selectlist;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.lorrazo.sq_common.R;

import java.util.ArrayList;

public class DirPopupWindow extends PopupWindow {
    private Context context;

    private int mediaType;

    private MediaFolder selectedFolder;

    private ListView listView;

    private DirAdapter adapter;

    private ArrayList<MediaFolder> folders;

    private OnDirSelectListener listener;

    /**
     * viewType is passed to every DirAdapter this window builds, so the video marker on its rows
     * follows this value.
     */
    public DirPopupWindow(Context context, int viewType) {
        super(context);
        this.context = context;
        mediaType = viewType;
        initView(context);
    }

    /**
     * The adapter is built again whenever a different list is passed. Later calls with the same
     * list update only the selection and refresh.
     */
    public void setFolders(ArrayList<MediaFolder> folders, MediaFolder selected) {
        boolean newList = this.folders != folders;
        this.folders = folders;
        this.selectedFolder = selected;
        if (adapter == null || newList) {
            adapter = new DirAdapter(context, mediaType, folders, selected);
            listView.setAdapter(adapter);
        } else {
            adapter.setSelectedFolder(selected);
            adapter.notifyDataSetChanged();
        }
    }

    private void initView(Context context) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.act_select_media_dir, null);
        listView = (ListView) contentView.findViewById(R.id.lv_dir);
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        // 0x000000 has zero alpha, so the window background is fully transparent.
        setBackgroundDrawable(new ColorDrawable(0x000000));
        setTouchable(true);
        // The click handler reads the folders field, so setFolders must have been called before
        // any row can be tapped.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                selectedFolder=folders.get(i);
                adapter.setSelectedFolder(selectedFolder);
                adapter.notifyDataSetChanged();
                // The window closes before the listener runs, and the listener receives both the
                // folder and its position in the list.
                dismiss();
                if (listener != null) listener.onDirSelected(folders.get(i), i);
            }
        });
    }

    public void setOnDirSelectListener(OnDirSelectListener listener) {
        this.listener = listener;
    }

    public interface OnDirSelectListener {
        void onDirSelected(MediaFolder folder, int index);
    }
}
