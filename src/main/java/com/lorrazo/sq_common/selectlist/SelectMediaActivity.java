/*
 * Shows the device's images in a grid, or its videos when the launching Intent carries
 * intent_media_type 2, and lets the user pick up to maxCount of them. The picked paths go back
 * under "intent_selected_picture". onCreate reads the type and the optional MAX_NUM limit, then
 * initViews wires MediaAdapter and DirPopupWindow before one MediaStore query fills folders.
 * folders starts with allFolder, which collects every item, followed by one MediaFolder per parent
 * directory. selectedPaths is handed to the adapter and read back by the done button and ok.
 */
package com.lorrazo.sq_common.selectlist;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorrazo.sq_common.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 选择图片或视频界面
 * 
 */
public class SelectMediaActivity extends Activity {

    private ContentResolver resolver;
    private Button okButton;
    private Button selectButton;
    private TextView titleView;
    private GridView gridView;
    private MediaAdapter mediaAdapter;

    /**
     * Folder collecting every loaded item, kept at index 0 of folders.
     */
    private MediaFolder allFolder;
    private MediaFolder currentFolder;
    /**
     * Maps a directory path to its position in folders during a load; it is set to null when the
     * load ends, so loading happens once per activity.
     */
    private HashMap<String, Integer> folderIndex = new HashMap<>();
    private ArrayList<MediaFolder> folders = new ArrayList<>();
    private ArrayList<String> selectedPaths = new ArrayList<>();
    DirPopupWindow folderPopup;

    int screenHeight;
    // 传进来的最大数量
    public int maxCount = 9;
    private String pendingPath = null;
    private int mediaType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_select_media);
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);// 得到屏幕的高度
        screenHeight = outMetrics.heightPixels;
        // 1 is the default; only 2 switches to videos.
        mediaType = getIntent().getIntExtra("intent_media_type", 1);
        resolver = this.getContentResolver();
        //从传进来的最大数量相应改变
        if (getIntent().hasExtra("MAX_NUM")) {
            maxCount = getIntent().getIntExtra("MAX_NUM", 9); }

        initViews();
    }

    /**
     * Toggles the folder popup. While it is open the window alpha is set to 0.3; the dismiss
     * listener installed in initViews restores it to 1.0.
     */
    public void select(View v) {
        if (folderPopup.isShowing()) {
            folderPopup.dismiss();
        } else {
            folderPopup.showAsDropDown(v, 0, 0);
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.alpha = .3f;
            getWindow().setAttributes(lp);
        }
    }

    /**
     * Returns the current selectedPaths with RESULT_OK; the selection listener disables this
     * button once the count reaches zero.
     */
    public void ok(View v) {
        Intent intent = new Intent();
        intent.putExtra("intent_selected_picture", selectedPaths);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void initViews() {
        okButton = (Button) findViewById(R.id.btn_ok);
        selectButton = (Button) findViewById(R.id.btn_select);
        titleView = (TextView) findViewById(R.id.middle_title);
        gridView = (GridView) findViewById(R.id.gridview);
        //默认是0
        okButton.setText("完成" + "(" + "0" + "/" + maxCount + ")");

        // The folders list and the adapter are set up before the media query runs, and the same
        // folders list is passed to the popup before it is filled.
        allFolder  = new MediaFolder();
        allFolder.setName("/所有图片");
        currentFolder = allFolder;
        folders.add(allFolder);
        mediaAdapter = new MediaAdapter(this, mediaType, selectedPaths, currentFolder);
        mediaAdapter.setMaxSelect(maxCount);
        mediaAdapter.setOnSelectChangeListener(new MediaAdapter.OnSelectChangeListener() {
            @Override
            public void onSelectChanged() {
                //选择数量的改变
                okButton.setEnabled(selectedPaths.size() > 0);
                // With 3 of 9 picked this reads 完成( 3/9).
                okButton.setText("完成(" + " " + selectedPaths.size() + "/" + maxCount + ")");

            }
        });


        gridView.setAdapter(mediaAdapter);

        folderPopup = new DirPopupWindow(this, mediaType);
        // The popup takes 60% of the screen height, e.g. 1152 px on a 1920 px screen.
        folderPopup.setHeight((int) (screenHeight * 0.6));
        folderPopup.setAnimationStyle(R.style.anim_popup_dir);
        folderPopup.setFolders(folders, currentFolder);
        folderPopup.setOnDirSelectListener(new DirPopupWindow.OnDirSelectListener() {
            @Override
            public void onDirSelected(MediaFolder folder, int position) {
                currentFolder = folder;
                mediaAdapter.setFolder(currentFolder);
                mediaAdapter.notifyDataSetChanged();
                selectButton.setText(currentFolder.getName());
            }
        });
        folderPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1.0f;
                getWindow().setAttributes(lp);
            }
        });

        // Only type 2 loads videos, and allFolder is renamed after that load; any other value
        // loads images.
        if (mediaType == 2) {
            loadVideos();
            allFolder.setName("/所有视频");
            titleView.setText("视频");
        } else {
            loadImages();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A pending path is added to the selection and the whole list is returned at once; other
        // results are ignored.
        if (resultCode == RESULT_OK && pendingPath != null) {
            selectedPaths.add(pendingPath);
            Intent intent = new Intent();
            intent.putExtra("intent_selected_picture", selectedPaths);
            setResult(RESULT_OK, intent);
            finish();
            return;
        }
    }

    public void back(View v) {
        onBackPressed();
    }

    /**
     * Queries image paths, most recently modified first, and files each one under allFolder and
     * under the folder for its parent directory, creating that folder the first time the directory
     * appears. For /a/x.jpg, /b/y.jpg and /a/z.jpg this gives folders [all, /a, /b], with /a
     * holding two items and folderIndex {/a:1, /b:2}.
     */
    private void loadImages() {
        Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA},
                "", null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");

        MediaItem item;
        String path;
        MediaFolder folder;

        if (cursor.moveToFirst()) {
            int pathIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            do {
                path = cursor.getString(pathIndex);

                File parentFile = new File(path).getParentFile();
                // Inside a do-while, continue jumps to the moveToNext condition, so a path without
                // a parent is skipped and the cursor still advances.
                if (parentFile == null) continue;

                item = new MediaItem(1, path);
                allFolder.items.add(item);
                String dirPath = parentFile.getAbsolutePath();

                // 将图片向不同目录归类
                if (!folderIndex.containsKey(dirPath)) {
                    folder = new MediaFolder();
                    folder.setName(dirPath);
                    folders.add(folder);
                    // indexOf finds the folder just appended, so later items with the same parent
                    // reach it through folderIndex.
                    folderIndex.put(dirPath, folders.indexOf(folder));
                } else {
                    folder = folders.get(folderIndex.get(dirPath));
                }
                folder.items.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        folderIndex = null;
    }

    /**
     * Applies the same grouping as loadImages to the video table, creating items of type 2.
     */
    private void loadVideos() {
        Cursor cursor = resolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID, MediaStore.Video.Media.TITLE, MediaStore.Video.Media.MIME_TYPE},
                "", null, MediaStore.Video.Media.DATE_MODIFIED + " DESC");

        MediaItem item;
        String path;

        MediaFolder folder;
        if (cursor.moveToFirst()) {
            int pathIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
            int idIndex = cursor.getColumnIndex(MediaStore.Video.Media._ID);
            int titleIndex = cursor.getColumnIndex(MediaStore.Video.Media.TITLE);
            String id;
            String title;
            do {
                path = cursor.getString(pathIndex);
                id = cursor.getString(idIndex);
                title = cursor.getString(titleIndex);
                File parentFile = new File(path).getParentFile();
                if (parentFile == null) continue;
                item = new MediaItem(2, path);
                allFolder.items.add(item);
                String dirPath = parentFile.getAbsolutePath();
                if (!folderIndex.containsKey(dirPath)) {
                    folder = new MediaFolder();
                    folder.setName(dirPath);
                    folders.add(folder);
                    folderIndex.put(dirPath, folders.indexOf(folder));
                } else {
                    folder = folders.get(folderIndex.get(dirPath));
                }
                folder.items.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        folderIndex = null;
    }
}
