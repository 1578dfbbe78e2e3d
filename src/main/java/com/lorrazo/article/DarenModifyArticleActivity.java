/*
 * Lets a user edit an existing article: a title, a cover image and an ordered list of text and
 * picture items, all loaded from the record passed in the intent. The items list is shared by the
 * adapter, the drag callback and the edit handlers. Those handlers also track changes in three
 * lists: deletedItems, updatedItems and newAttachments. Publishing runs in a fixed chain. First
 * the title and cover are checked, then the text goes through the word check, then the cover and
 * new pictures are uploaded and compressed. After that, saveArticle posts the title and the change
 * lists, and submitArticle posts the new attachments and closes the screen. selectedPos and
 * pendingSingleImage carry the user's choice from an item action to the result that comes back
 * from another activity.
 */
package com.lorrazo.article;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.recycler.HeaderWrapperAdapter;
import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.img.ImageActivity;
import com.lorrazo.sq_common.selectlist.SelectMediaActivity;
import com.lorrazo.sq_common.util.BitmapUtils;
import com.lorrazo.sq_common.util.ScreenSize;
import com.lorrazo.sq_common.util.ScreenUtil;
import com.lorrazo.sq_common.util.UserParams;
import com.lorrazo.sq_daren.R;
import com.lorrazo.sq_events.publish.BPublishActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DarenModifyArticleActivity extends BPublishActivity implements ArticleItemAdapter.ItemActionListener {

    /**
     * Wraps the item adapter so the header view (title, cover, add button) is drawn above the
     * items.
     */
    private HeaderWrapperAdapter wrapperAdapter;
    private TextView titleView;
    private ImageView coverImage;
    private RecyclerView recyclerView;
    /**
     * typePopup opens from the header's add button and secondTypePopup from an item's add action.
     * Both offer the same two choices, picture or text.
     */
    private BasePopup typePopup, secondTypePopup;

    /**
     * The article record from the intent. The code reads 课程名, 封面ID, REL_ATT and ID from it.
     */
    private Map<String, Object> dataMap;

    private View headerView;
    private ArticleItemAdapter adapter;
    /**
     * The items the list shows, in display order. Each map holds type, path, describe, orderno and
     * filename, and the adapter and the drag callback work on this same list.
     */
    private List<Map<String, Object>> items = new ArrayList<>();
    private List<Map<String, Object>> deletedItems = new ArrayList<>();//要删除的已存在附件
    private List<Map<String, Object>> updatedItems = new ArrayList<>();//要更新的已存在附件,包括排序和描述
    private List<Map<String, Object>> newAttachments = new ArrayList<>();//要上传的新附件
    /**
     * Index of the item an action applies to. -1 means the header's add button, so new items go to
     * the top.
     */
    private int selectedPos = -1;

    int extraCount = 0;//记录是否有上传封面
    /**
     * When true, the next picker result replaces the picture at selectedPos instead of adding new
     * items.
     */
    private boolean pendingSingleImage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_daren_publish_article);

        // A new session id for each screen. saveArticle sends it only when files were uploaded in
        // this publish.
        sessionId = DataUtils.newSessionId();
        CtActEnvHelper.createCtTagUI(this, null,urlExecEvent);
        // Keep this order: refreshView reads dataMap and the views, and bindCoverClick needs
        // coverImage, which initViews sets.
        readIntentData();
        initViews();
        bindCoverClick();

        refreshView();
    }

    private void readIntentData() {
        Bundle bundle =this.getIntent().getExtras();
        // dataMap is only set when the caller passed the "dataMap" extra.
        if (bundle.containsKey("dataMap")) dataMap = (Map<String, Object>) bundle.get("dataMap");

    }

    private void initViews() {
        // The header is inflated without a parent because it is handed to the wrapper adapter as a
        // header, not added to the layout.
        headerView = LayoutInflater.from(this).inflate(R.layout.act_daren_pulish_article_header, null);
        titleView = headerView.findViewById(R.id.tv_title);
        coverImage = headerView.findViewById(R.id.mainview);
        recyclerView = findViewById(R.id.recycleView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Resetting selectedPos here makes results from this popup insert at the top of the list.
        headerView.findViewById(R.id.btn_add).setOnClickListener(v -> {
            selectedPos = -1;
            typePopup.showAsDropDown(v, -15, 0);
        });

        // Opens the text editor in title mode (textType 1). The edited title comes back under
        // request 10006.
        titleView.setOnClickListener(v -> {
            Intent intent = new Intent(this, EditTextActivity.class);
            intent.putExtra("content", titleView.getText().toString().trim());
            intent.putExtra("textType", 1);
            startActivityForResult(intent, 10006);
        });

        View popupView = LayoutInflater.from(this).inflate(R.layout.popup_article_choosetype, null);
        View popupView2 = LayoutInflater.from(this).inflate(R.layout.popup_article_choosetype2, null);

        typePopup = new BasePopup(this, popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        secondTypePopup = new BasePopup(this, popupView2, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // 绑定类型选择
        bindPopupItems(popupView, typePopup);
        bindPopupItems(popupView2, secondTypePopup);

    }

    /**
     * Binds the same two actions to either popup. Both depend on selectedPos, which the caller set
     * before the popup was shown.
     */
    private void bindPopupItems(View popupView, BasePopup popup) {
        popupView.findViewById(R.id.ll_pic).setOnClickListener(v -> {
            pendingSingleImage = false;
            // Adding allows up to 9 pictures at once. The result comes back under 10003 with
            // pendingSingleImage false, so the pictures are added rather than replaced.
            openImagePicker(9);
            popup.dismiss();
        });

        popupView.findViewById(R.id.ll_text).setOnClickListener(v -> {
            Intent intent = new Intent(this, EditTextActivity.class);
            intent.putExtra("content", "");
            intent.putExtra("textType", 0);
            // A new text item starts empty. The result comes back under 10007 and is placed after
            // selectedPos.
            startActivityForResult(intent, 10007);
            popup.dismiss();
        });
    }

    private void bindCoverClick() {
        coverImage.setOnClickListener(v -> pickImageFromGallery());
    }


    /**
     * Fills the header from dataMap, loads the attachments into items, and sets up the adapter and
     * drag support the first time it runs.
     */
    private void refreshView() {
        titleView.setText(DataUtils.toStr(dataMap.get("课程名")));
        if (!"".equals(dataMap.get("封面ID"))) {

            // The cacheKey timestamp makes each URL unique. Together with removeImageCache, this
            // forces a fresh download of the current cover.
            String url = UserApp.getBaseUrl() + "ct/utf8cv.nx?cvId=710516&sizeType=3&addparam_P_IMGDN=1&itemId=" + dataMap.get("封面ID") + "&cacheKey=" + System.currentTimeMillis();
            CtWebImageLoader.writeDebugLog = true;
            CtWebImageLoader.removeImageCache(url);
            CtWebImageLoader.loadImageUrlToView(this, coverImage, url);

            // An existing cover counts as picked, so publish accepts the article without a new
            // cover image.
            imagePicked = true;
        } else {
            coverImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_public_logo));
            imagePicked = false;
        }

        // items is appended to, not replaced. Calling this again would add the attachments a
        // second time.
        items.addAll(DataUtils.toMapList(dataMap.get("REL_ATT")));

        if (adapter == null) {
            adapter = new ArticleItemAdapter(this,items);
            adapter.setItemListener(this);
            wrapperAdapter = new HeaderWrapperAdapter<>(adapter);
            wrapperAdapter.addHeaderView(headerView);

            recyclerView.setAdapter(wrapperAdapter);

            // 设置拖拽
            // A finished drag gives every item its place in the list as orderno, and the server
            // attachments go to updatedItems with their new order.
            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ArticleTouchCallback(items, wrapperAdapter) {
                @Override
                public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                    // The super call finishes the drag's own cleanup before the list is
                    // renumbered.
                    super.clearView(recyclerView, viewHolder);
                    for (int i = 0; i < items.size(); i++) {
                        items.get(i).put("orderno", i + 1);
                        markUpdated(items.get(i));
                    }
                }
            });

            itemTouchHelper.attachToRecyclerView(recyclerView);
        } else {
            // On later calls only the item adapter is notified. The wrapper and touch helper set
            // up earlier stay in place.
            adapter.notifyDataSetChanged();
        }
    }


    @Override
    public boolean handleUrlCommand(View view, String url) {
        if(url.startsWith("cmd://photo/")){
            selectMedia();
            return true;
        }else if(url.startsWith("cmd://camera/")){
            takePhoto();
            return true;
        }else if(url.startsWith("cmd://chooseHeaderPic/")){
            pickImageFromGallery();
            return true;
        }
        return super.handleUrlCommand(view, url);
    }

    /**
     * Requires a cover and a non-empty title. The rest of the chain only runs once the word check
     * succeeds.
     */
    @Override
    public void publish() {
        if (!imagePicked) {
            UserApp.showShortToast("请设置封面");
            return;
        }
        if ("".equals(titleView.getText().toString())) {
            UserApp.showShortToast("标题不可以为空");
            return;
        }

        checkIllegalWords();
    }

    @Override
    public void onUploadComplete() {
        // extraCount becomes 1 once a new cover path exists, so the cover is counted as one of the
        // uploads to wait for.
        if (coverPath != null) extraCount = 1;

        // Saves only when the count of finished uploads matches the expected total. With a new
        // cover and 3 new pictures, this waits for uploadCount to reach 4.
        if (uploadCount == newAttachments.size() + extraCount) {
            saveArticle();
        }
    }

    /**
     * Sends the first of two save requests: the title plus the deleted and updated attachments.
     * Only on success does it go on to submitArticle with the new attachments.
     */
    protected void saveArticle() {
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader dataLoader) {
                Map<String, Object> data = new HashMap<>();
                // The new attachments go out in the second request, under the key updatelessonatt.
                data.put("updatelessonatt", newAttachments);
                String json = DataUtils.toJson(data);

                submitArticle(DataUtils.toStr(dataMap.get("ID")), json);
            }

            @Override
            public void onDataError(String err) {
                // The server's unique-constraint error on the lesson name is shown as the message
                // that the course name already exists. Any other error text is shown as it is.
                if ("违反唯一约束条件 (ZHIXT.IDXU_LR_LESSON_NAME)".equals(err)) {
                    UserApp.showDialogMessage(DarenModifyArticleActivity.this, "发布出错", "课程名已存在");
                } else {
                    UserApp.showDialogMessage(DarenModifyArticleActivity.this, "发布出错", err);
                }

                // Resetting the count and the idle flag lets the user publish again or leave the
                // screen.
                uploadCount = 0;
                uploadIdle = true;
            }

            @Override
            public void onDataCanceled() {
                UserApp.showShortToast("发布中止");
                uploadIdle = true;
            }

            @Override
            public void afterFetchData() {
            }
        });

        loader.custDataUrl = UserApp.getBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=12021&itemId=1";

        Map<String, Object> params = new HashMap<>();
        params.put("addparam_KCID", dataMap.get("ID"));
        params.put("addparam_USRID", UserApp.getInstance().getUserId());
        params.put("addparam_KCTITLE", titleView.getText().toString());
        // The delete and update lists are only sent when they have entries. Otherwise their
        // parameters are left out.
        if (deletedItems.size() > 0) {
            Map<String, Object> data = new HashMap<>();
            data.put("deletejson", deletedItems);

            params.put("addparam_JSONDELETESTR", DataUtils.toJson(data));
        }

        if (updatedItems.size() > 0) {
            Map<String, Object> data = new HashMap<>();
            data.put("updatejson", updatedItems);

            params.put("addparam_JSONUPDATESTR", DataUtils.toJson(data));
        }

        // Sends the session id only when a new cover or new pictures were uploaded in this
        // publish.
        if ((coverPath != null && imagePicked) || newAttachments.size() > 0) {
            params.put("addparam_ATTSESSIONID", sessionId);
        }

        loader.postParams = params;
        // A cache expiry of 0 keeps this post from being answered from cache.
        loader.cacheExpireTm = 0;

        loader.init(this, 1);
        loader.loadData();
    }

    /** An attachment that came with the article (REL_ATT), as against an item new in this edit. */
    private boolean isArticleAttachment(Map<String, Object> item) {
        return DataUtils.toMapList(dataMap.get("REL_ATT")).contains(item);
    }

    /**
     * Adds an attachment that came with the article to updatedItems, once. New items go up with
     * newAttachments instead.
     */
    private void markUpdated(Map<String, Object> item) {
        if (isArticleAttachment(item) && !updatedItems.contains(item)) updatedItems.add(item);
    }

    private void prepareUpload() {
        // While uploadIdle is false, onReturn refuses to leave. Only the save, submit and
        // compression error callbacks set it back.
        uploadIdle = false;

        // With no new cover and no new pictures there is nothing to wait for, so the save runs at
        // once.
        if (coverPath == null && newAttachments.isEmpty()) {
            saveArticle();
            return;
        }

        if (coverPath != null) {
            // The cover upload starts before the pictures are compressed.
            uploadFile(coverPath);
        }

        compressImages();
    }

    /**
     * Runs a loader that shows a compressing message. Its afterFetchData callback runs
     * copyImagesToCache, and its onDataLoaded callback uploads the path each new attachment holds
     * at that point.
     */
    private void compressImages() {
        CtDataLoader loader = new CtDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader dataLoader) {
                if (newAttachments != null && newAttachments.size() > 0) {
                    for (int k = 0; k < newAttachments.size(); k++) {
                        String localPath = DataUtils.toStr(newAttachments.get(k).get("path"));

                        uploadFile(localPath);
                    }
                }
            }

            @Override
            public void onDataError(String err) {
                // Resetting uploadIdle after a compression error lets the user leave the screen
                // again.
                UserApp.showDialogMessage(DarenModifyArticleActivity.this, "错误", err);
                uploadIdle = true;
            }

            @Override
            public void onDataCanceled() {
            }

            @Override
            public void afterFetchData() {
                copyImagesToCache();
            }
        });

        loader.loadingMessage = "图片正在压缩...";

        loader.init(this, 0);
        loader.loadData();
    }

    /**
     * Decodes each new picture in low-memory mode and saves it compressed in the app's files
     * directory under a name made from the current time. The item's path and filename are then
     * changed to point at the copy.
     */
    private void copyImagesToCache() {
        for (int k = 0; k < newAttachments.size(); k++) {
            String imgName = System.currentTimeMillis() + ".jpg";

            String localPath = DataUtils.normalizePath(UserApp.getBaFilesDir() + "/" + imgName);

            // A source file that no longer exists is skipped, and that item keeps its original
            // path.
            if (new File(newAttachments.get(k).get("path").toString()).exists()) {
                BitmapUtils.saveCompressed(BitmapUtils.decodeLowMemory(newAttachments.get(k).get("path").toString()), localPath);

                newAttachments.get(k).put("path", localPath);
                newAttachments.get(k).put("filename", imgName);
            }
        }
    }

    /**
     * Joins the title and each item's describe text into one string and sends it, URL-encoded, to
     * the word-check service. The upload chain only starts when the check succeeds.
     */
    private void checkIllegalWords() {
        StringBuffer tempWords = new StringBuffer(titleView.getText().toString());

        for (int i = 0; i < items.size(); i++) {
            tempWords.append(items.get(i).get("describe"));
        }

        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader dataloader) {
                prepareUpload();
            }

            @Override
            public void onDataError(String err) {
                // On error only a dialog is shown. uploadIdle has not been changed yet, so the
                // user can still leave.
                UserApp.showDialogMessage(DarenModifyArticleActivity.this, "错误", err);
            }

            @Override
            public void onDataCanceled() {
            }

            @Override
            public void afterFetchData() {
            }
        });
        // The check runs without a progress display, and a cache expiry of 0 keeps it from being
        // answered from cache.
        loader.showProgress = false;
        loader.custDataUrl = UserApp.getBaseUrl() + "inspectIllegalThesauruse.nx?str=" + Uri.encode(tempWords.toString());
        loader.cacheExpireTm = 0;
        loader.init(this, 1);
        loader.loadData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 10000:
                if (data != null) {
                    imagePicked = true;
                    Uri uri = data.getData();
                    // The cover is cropped to the screen width minus 10dp, at a 2:1 ratio. On a
                    // 1080px screen at density 3, that is 1080 - 30 = 1050 wide and 525 tall.
                    int w = ScreenUtil.getScreenSize(this).x - DataUtils.dpToPx(this, 10.0F);
                    cropImage(uri, w, w / 2);
                }
                break;

            //从选择图片Activity返回
            case 10003:
                handlePickedImages(requestCode, resultCode, data);
                break;

            // 接收编辑文字回调
            case 10005:
                if (data != null) {
                    String content = data.getStringExtra("content");
                    // selectedPos still holds the index of the item whose text was being edited.
                    // It was set in onItemAction, case 3.
                    items.get(selectedPos).put("describe", content);
                    // If the edited item came with the article, it is queued in updatedItems so
                    // the new text is sent on save.
                    markUpdated(items.get(selectedPos));
                    wrapperAdapter.notifyDataSetChanged();
                    selectedPos = -1;
                }
                break;

            // 接收标题修改回调
            case 10006:
                if (data != null) {
                    String title = data.getStringExtra("content");
                    titleView.setText(title);
                }
                break;
            case 10007: // 接收添加的文字
                if (data != null) {
                    String content = data.getStringExtra("content");
                    Map<String, Object> item = new HashMap<>();
                    item.put("type", "1");
                    item.put("path", "");
                    item.put("describe", content);
                    // orderno is the list size before insertion plus one. Existing items are not
                    // renumbered here; only a finished drag renumbers them.
                    item.put("orderno", items.size() + 1);
                    item.put("filename", "");

                    if (selectedPos == -1) {
                        items.add(0, item);
                    } else {
                        // Inserts right after the chosen item when that index is inside the list,
                        // and appends otherwise. With 3 items and selectedPos 2, index 3 is not
                        // below 3, so the item goes to the end.
                        if (selectedPos + 1 > 0 && selectedPos + 1 < items.size()) {
                            items.add(selectedPos + 1, item);
                        } else {
                            items.add(item);
                        }
                    }

                    wrapperAdapter.notifyDataSetChanged();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }


    /**
     * Handles both uses of the picker: replacing the picture at selectedPos, or adding the picked
     * pictures.
     */
    private void handlePickedImages(int requestCode, int resultCode, Intent data) {
        // A cancelled picker or a missing intent changes nothing. selectedPos and
        // pendingSingleImage keep their values.
        if (resultCode != RESULT_OK || data == null) return;

        Bundle params = data.getExtras();
        ArrayList<String> paths =
                (ArrayList<String>) params.getSerializable(
                        "intent_selected_picture");

        if (paths == null) return;

        if (pendingSingleImage) { //替换操作

            // Replacing uses only the first path. The picker was opened with a limit of 1 for this
            // case.
            String newPath = paths.get(0);
            File file = new File(newPath);
            if (file.exists() && !file.isDirectory() && file.canRead()) {
                items.get(selectedPos).put("path", file.getAbsolutePath());
            } else {
                UserApp.showShortToast(this, "获取文件失败：" + file.getName());
            }

            pendingSingleImage = false;

        } else { // 添加操作
            List<Map<String, Object>> newItems = new ArrayList<>();

            for (String path : paths) {
                File file = new File(path);
                // Unreadable files or directories are skipped with a toast. Only the readable ones
                // become new items.
                if (file.exists() && !file.isDirectory() && file.canRead()) {
                    Map<String, Object> item = new HashMap<>();
                    item.put("type", "1");
                    item.put("path", file.getAbsolutePath());
                    item.put("describe", "");
                    // items only grows after this loop, so the batch's own count is added to give
                    // each picked image its own orderno. With 4 existing items, new images get 5, 6
                    // and so on.
                    item.put("orderno", items.size() + newItems.size() + 1);
                    item.put("filename", file.getName());
                    newItems.add(item);
                } else {
                    UserApp.showShortToast(this, "获取文件失败：" + file.getName());
                }
            }

            if (selectedPos == -1) {
                items.addAll(0, newItems);
            } else {
                // Uses the same placement rule as new text: after the chosen item if that index is
                // in range, otherwise at the end.
                if (selectedPos + 1 > 0 && selectedPos + 1 < items.size()) {
                    items.addAll(selectedPos + 1, newItems);
                } else {
                    items.addAll(newItems);
                }
            }
            // The new pictures are uploaded and sent with the save.
            newAttachments.addAll(newItems);
        }

        wrapperAdapter.notifyDataSetChanged();
        selectedPos = -1;  // 重置位置
    }


    /**
     * The second save request. It posts the new-attachment JSON for the lesson and, on success,
     * marks the data as changed, deletes the temporary photo and closes the screen.
     */
    private void submitArticle(String lessonId, String jsonStr) {
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader dataLoader) {

                // The flag, the higher update counter and the removed refresh parameter tell other
                // screens that the article list has changed.
                UserApp.getInstance().setCityInfo("ADDARTICLE", (Object) "1");
                uploadCount = 0;
                // The attachments have been saved, so they are cleared to keep them from being
                // sent again.
                newAttachments.clear();
                UserApp.showShortToast(DarenModifyArticleActivity.this, "修改成功!");

                UserApp.getInstance().incDataUpdateCounter("ARTICLELIST_" + UserApp.getInstance().getUserId());
                UserParams.removeParams("REFRESH_MYLESSON");

                if (tempPhotoPath != null) {
                    File file = new File(tempPhotoPath);
                    if (file.exists()) file.delete();
                }

                DarenModifyArticleActivity.this.finish();
            }

            @Override
            public void onDataError(String err) {
                UserApp.showDialogMessage(DarenModifyArticleActivity.this, "发布出错", err);
                uploadCount = 0;
                uploadIdle = true;
            }

            @Override
            public void onDataCanceled() {
                UserApp.showShortToast("发布中止");
                uploadIdle = true;
            }

            @Override
            public void afterFetchData() {

            }
        });

        loader.custDataUrl = UserApp.getBaseUrl() + "ct/utf8cv.nx?dataType=json";

        Map<String, Object> params = new HashMap<>();
        params.put("addparam_JSONSTR", jsonStr);
        params.put("addparam_LESSONID", lessonId);
        params.put("itemId", "1");
        params.put("cvId", "11341");
        loader.postParams = params;
        loader.cacheExpireTm = 0;

        loader.init(this, 1);
        loader.loadData();
    }

    @Override
    public void onReturn() {
        // When no upload is running, leaving asks for confirmation. The new cover file at
        // coverPath is deleted before the screen closes.
        if (uploadIdle) {
            UserApp.createAlertBuilder(this)
                    .setTitle("注意")
                    .setMessage("未保存的内容将丢失，是否确定要退出？")
                    .setPositiveButton("退出", (dialog, which) -> {
                        if (coverPath != null) {
                            File file = new File(coverPath);
                            if (file.exists()) file.delete();
                        }

                        finish();
                    })
                    .setNegativeButton("取消", null)
                    .show();
        } else {
            // While a publish is running, leaving is refused with a toast.
            UserApp.showShortToast("正在上传，请不要退出");
        }
    }


    /**
     * Opens the media picker for images, limited to maxNum choices. The result comes back under
     * 10003.
     */
    public void openImagePicker(int maxNum) {
        startActivityForResult(
                new Intent(this, SelectMediaActivity.class)
                        .putExtra("intent_media_type", 1)
                        .putExtra("MAX_NUM", maxNum)
                , 10003);
    }

    /**
     * Returns x as the anchor's left edge on screen, and y as the anchor's top minus the popup
     * height. For a 1080px-wide screen, an anchor at (900, 1200) and a 300px-tall popup, this
     * gives (900, 900).
     */
    private int[] computePopupPosition(View anchorView, View popupView) {
        int[] position = new int[2];
        int[] anchorLoc = new int[2];
        anchorView.getLocationOnScreen(anchorLoc); // 获取绝对位置

        int anchorHeight = anchorView.getHeight();
        int screenHeight = ScreenSize.getScreenHeight(anchorView.getContext());
        int screenWidth = ScreenSize.getScreenWidth(anchorView.getContext());

        // 测量 popup 尺寸
        popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int popupHeight = popupView.getMeasuredHeight();
        int popupWidth = popupView.getMeasuredWidth();

        int spaceBelow = screenHeight - anchorLoc[1] - anchorHeight;
        int offsetX = anchorLoc[0];

        position[0] = offsetX;
        // The popup is placed so that its bottom edge touches the anchor's top edge.
        position[1] = anchorLoc[1] - popupHeight;

        return position;
    }


    @Override
    public void onItemAction(int action, int position, View anchorView) {
        // Stored before any action so that later results, which come back through
        // onActivityResult, know which item they belong to.
        selectedPos = position;
        Log.i("DarenPublishArticleActi", "addItem: " + selectedPos + ",listdata:" + items.size());
        switch (action) {
            case 1: // 添加
                // The position is computed from typePopup's content view, while secondTypePopup is
                // the popup that gets shown.
                int[] pos = computePopupPosition(anchorView, typePopup.getContentView());

                // Shifts the popup left by 30dp plus 15px. At density 3, pos[0] 900 becomes 900 -
                // 90 - 15 = 795.
                int x = DataUtils.dpToPx(this, 30.0F);
                secondTypePopup.showAtLocation(anchorView,
                        Gravity.TOP | Gravity.START, pos[0] - x - 15, pos[1]);
                break;
            case 2: // 删除
                // position is used as an index into items. A removed server attachment goes to
                // deletedItems, and a removed new picture is no longer uploaded.
                Map<String, Object> removed = items.remove(position);
                newAttachments.remove(removed);
                updatedItems.remove(removed);
                if (isArticleAttachment(removed)) deletedItems.add(removed);
                wrapperAdapter.notifyDataSetChanged();
                selectedPos = -1;
                break;
            case 3: // 编辑文字
                // Sends the item's current text to the editor. The edited text comes back under
                // 10005 and is written to items at selectedPos.
                String content = DataUtils.toStr(items.get(position).get("describe"));
                Intent intent = new Intent(this, EditTextActivity.class);
                intent.putExtra("content", content);
                intent.putExtra("textType", 0);
                startActivityForResult(intent, 10005);
                break;

            case 4: // 替换图片
                // Sets replace mode before the picker opens, with a limit of one picture.
                pendingSingleImage = true;
                openImagePicker(1);
                break;

            case 5: // 查看图片
                openImageViewer(position);
                break;
        }
    }

    /**
     * Passes the path of every item, text items included, twice: as images and as images2. The
     * viewer gets the position plus one, so the third item (position 2) is sent as pos 3.
     */
    private void openImageViewer(int position) {
        ArrayList<String> images = new ArrayList<>();
        ArrayList<String> images2 = new ArrayList<>();

        for (int i = 0; i < items.size(); i++) {
            images.add(DataUtils.toStr(items.get(i).get("path")));
            images2.add(DataUtils.toStr(items.get(i).get("path")));
        }

        Intent intent = new Intent(this, ImageActivity.class);
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("images", images);
        bundle.putStringArrayList("images2", images2);
        bundle.putString("type", "local");
        bundle.putInt("pos", position + 1);
        intent.putExtras(bundle);

        startActivity(intent);
    }
}
