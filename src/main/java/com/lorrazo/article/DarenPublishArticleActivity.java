/*
 * Lets a user compose an article from a cover image, a title, a category and an ordered list of
 * content items, then publish it or keep it as a draft. Each item is a map with "type", "path",
 * "describe", "orderno" and "filename" keys, held in dataList, which the RecyclerView adapter
 * shares. Items are added, edited and replaced through popups and child activities whose results
 * come back in onActivityResult, with selectedIndex2 saying which item the result applies to.
 * Publishing runs in a fixed chain: publish validates, uploadPictures compresses and uploads the
 * images, onUploadComplete calls createArticle, and that calls submitLessonItems. Drafts are
 * restored in onCreate and saved on back navigation or in onDestroy.
 */
package com.lorrazo.article;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrazo.recycler.HeaderWrapperAdapter;
import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.img.ImageActivity;
import com.lorrazo.sq_common.activity.BottomMenuDialog;
import com.lorrazo.sq_common.draft.DraftHelper;
import com.lorrazo.sq_common.selectlist.SelectMediaActivity;
import com.lorrazo.sq_common.util.AdminRoleManager;
import com.lorrazo.sq_common.util.BitmapUtils;
import com.lorrazo.sq_common.util.OrgStore;
import com.lorrazo.sq_common.util.ScreenSize;
import com.lorrazo.sq_common.util.ScreenUtil;
import com.lorrazo.sq_daren.R;
import com.lorrazo.sq_events.publish.BPublishActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 发布文章
 */


public class DarenPublishArticleActivity extends BPublishActivity implements ArticleItemAdapter.ItemActionListener {
    /**
     * Cover image inside the list header; tapping it starts the gallery pick, whose result is
     * cropped under request 10000.
     */
    private ImageView coverView;
    /**
     * Title shown in the header; it is edited in EditTextActivity under request 10006 rather than
     * typed in place.
     */
    private TextView titleText;
    private RecyclerView recyclerView;
    /**
     * Built over dataList itself, so changes to dataList show up once wrapAdapter is notified.
     */
    private ArticleItemAdapter adapter;
    /**
     * Wraps adapter so headerView sits above the items; adapter positions are therefore offset by
     * the header.
     */
    private HeaderWrapperAdapter wrapAdapter;
    private View headerView;
    /**
     * typePopup is opened from the header's add button and inserts at the top; textTypePopup is
     * opened from an item and inserts after it. Both offer the same picture and text actions.
     */
    private BasePopup typePopup, textTypePopup;

    /**
     * Identifies the stored draft to restore and to save over; it comes from the "draftKey" intent
     * extra.
     */
    private String draftKey = null;
    private String draftCoverPath;

    /**
     * Cleared on every explicit exit so onDestroy does not save the draft a second time or bring
     * back a draft that was just deleted.
     */
    private boolean shouldSaveDraft = true;

    /**
     * Only the value "DarenDraft" lets saveDraft and deleteDraft act, so without this extra no
     * draft is written.
     */
    private String draftTable = null;

    /**
     * Position of the item that the next child-activity result applies to. -1 means no item: new
     * items go to the top of the list.
     */
    private int selectedIndex2 = -1;

    /**
     * Tells onMediaPicked whether the picked file replaces the path of item selectedIndex2 (true)
     * or is added as new items (false).
     */
    private boolean replacingPic = false;

    /**
     * Holds the article's content items. The same list object is passed to the adapter, sent to
     * the server and saved into the draft.
     */
    private List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
    /**
     * ID of the category chosen in the bottom menu dialog; publish refuses to start while it is
     * empty.
     */
    private String sortId = null;

    /**
     * Order matters here: sessionId must exist before any upload, the intent extras must be read
     * before loadDraftOrInit uses draftKey, and initViews must build headerView and titleText
     * before the draft fills them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_daren_publish_article);
        sessionId= DataUtils.newSessionId();
        CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
        readIntentExtras();
        initViews();
        initCoverListener();
        loadDraftOrInit();
    }

    /**
     * Either extra may be absent, in which case the field keeps null and the screen starts empty
     * and saves no draft.
     */
    private void readIntentExtras() {
        if (getIntent().hasExtra("draftTable")) {
            draftTable = getIntent().getStringExtra("draftTable");
        }
        if (getIntent().hasExtra("draftKey")) {
            draftKey = getIntent().getStringExtra("draftKey");
        }
    }

    /**
     * 初始化view
     */
    private void initViews() {
        // The header is inflated with no parent because HeaderWrapperAdapter adds it to the list
        // later, in loadDraftOrInit.
        headerView = LayoutInflater.from(this).inflate(R.layout.act_daren_pulish_article_header, null);
        titleText = (TextView) headerView.findViewById(R.id.tv_title);
        coverView = (ImageView) headerView.findViewById(R.id.mainview);
        recyclerView = (RecyclerView) this.findViewById(R.id.recycleView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        headerView.findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the target so that whatever this popup adds goes to the top of the list.
                selectedIndex2 = -1;
                typePopup.showAsDropDown(v, -15, 0);
            }
        });

        titleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // textType 1 marks title editing; item text uses 0.
                Intent intent = new Intent(DarenPublishArticleActivity.this, EditTextActivity.class);
                intent.putExtra("content", titleText.getText().toString().trim());
                intent.putExtra("textType",1);
                startActivityForResult(intent, 10006);
            }
        });

        headerView.findViewById(R.id.ll_chooseSort).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-fetches the categories on every tap.
                loadSortList();
            }
        });
        View view = LayoutInflater.from(this).inflate(R.layout.popup_article_choosetype, null);
        View view2 = LayoutInflater.from(this).inflate(R.layout.popup_article_choosetype2, null);
        // Both popups wrap their content, and each is wired to the same two actions in
        // bindPopupActions.
        typePopup = new BasePopup(this, view, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textTypePopup = new BasePopup(this, view2, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        bindPopupActions(view, typePopup);
        bindPopupActions(view2, textTypePopup);
    }

    /**
     * The picture action allows up to 9 files and adds them rather than replacing; the text action
     * opens an empty editor under request 10007. Both close the popup that opened them.
     */
    private void bindPopupActions(View view, final BasePopup popup) {
        view.findViewById(R.id.ll_pic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replacingPic = false;
                openMediaPicker(9);
                popup.dismiss();
            }
        });
        view.findViewById(R.id.ll_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DarenPublishArticleActivity.this, EditTextActivity.class);
                intent.putExtra("content", "");
                intent.putExtra("textType", 0);
                startActivityForResult(intent, 10007);
                popup.dismiss();
            }
        });
    }

    /**
     * The cover result returns under request 10000.
     */
    private void initCoverListener() {
        coverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickImageFromGallery();
            }

        });
    }

    /**
     * With a draftKey the screen is rebuilt from the stored draft; otherwise an empty list is
     * shown under the header. The adapter is created here, after dataList has its final list
     * object, because the adapter keeps that reference.
     */
    private void loadDraftOrInit() {
        if (!TextUtils.isEmpty(draftKey)) {
            Map<String, Object> map = DraftHelper.loadDraft(this, draftTable, draftKey);
            if (map != null) {
                draftCoverPath = DataUtils.toStr(map.get("cover"));
                titleText.setText(DataUtils.toStr(map.get("title")));
                // rangeLevel sets selectedIndex, which createArticle later maps to the QID and
                // SQID parameters; -1 is the default when it is missing.
                selectedIndex = DataUtils.toInt(map.get("rangeLevel"), -1);
                Map<String, Object> map2 = DataUtils.jsonToMap(DataUtils.toStr(map.get("data")));
                // dataList is replaced by the list parsed from the draft's "data" JSON before the
                // adapter is built on it.
                dataList = (List<Map<String, Object>>) map2.get("listdata");
                adapter = new ArticleItemAdapter(this, dataList);
                adapter.setItemListener(this);
                wrapAdapter = new HeaderWrapperAdapter<>(adapter);
                wrapAdapter.addHeaderView(headerView);
                recyclerView.setAdapter(wrapAdapter);

                // A stored cover counts as picked, so publish does not ask for a cover again, and
                // coverPath points at the draft's file for upload.
                if(!draftCoverPath.equals("")){
                    Bitmap bm = BitmapUtils.decodeSampledFile(draftCoverPath);
                    Drawable drawable = new BitmapDrawable(bm);
                    coverView.setImageDrawable(drawable);
                    imagePicked=true;
                    this.coverPath = draftCoverPath;
                }
            }

        } else {
            // A new, empty article gets the same adapter and header setup as a restored draft.
            dataList.clear();
            adapter = new ArticleItemAdapter(this, dataList);
            adapter.setItemListener(this);
            wrapAdapter = new HeaderWrapperAdapter<>(adapter);
            wrapAdapter.addHeaderView(headerView);
            recyclerView.setAdapter(wrapAdapter);
        }
    }

    /**
     * Commands are matched by prefix; anything not matched goes to the superclass.
     */
    @Override
    public boolean handleUrlCommand(View viewSrc, String netCmd) {
        if (netCmd.startsWith("cmd://photo/")) {
            selectMedia();
            return true;
        } else if (netCmd.startsWith("cmd://camera/")) {
            takePhoto();
            return true;
        } else if (netCmd.startsWith("cmd://chooseHeaderPic/")) {
            pickImageFromGallery();
            return true;
        } else if (netCmd.startsWith("cmd://chooseSort/")) {
            loadSortList();
            return true;
        }
        return super.handleUrlCommand(viewSrc, netCmd);
    }

    /**
     * Checks run in a fixed order (cover, title, category, items) and stop at the first failure
     * with a toast. Uploading starts only when every check passes.
     */
    @Override
    public void publish() {
        if (!imagePicked) {
            UserApp.showShortToast("请设置封面");
            return;
        }
        if ("".equals(titleText.getText().toString())) {
            UserApp.showShortToast("标题不可以为空");
            return;
        }
        if (TextUtils.isEmpty(this.sortId)) {
            UserApp.showShortToast("分类不可以为空");
            return;
        }
        // Any item whose "path" is empty stops publishing.
        for (int i = 0; i < dataList.size(); i++) {
            if ("".equals(DataUtils.toStr(dataList.get(i).get("path")))) {
                UserApp.showShortToast("请在内容项中添加图片");
                return;
            }
        }

        startUpload();
    }

    /**
     * Set in uploadPictures to the number of items that have a path; the cover is not included.
     */
    int uploadedCount=0;

    /**
     * createArticle fires when uploadCount equals uploadedCount plus one for the cover; for
     * example, three items with images need uploadCount 4. It uses the same sessionId that the
     * uploads belong to.
     */
    @Override
    public void onUploadComplete() {
        if (uploadCount == uploadedCount + 1) {
            createArticle(titleText.getText().toString(), "", sessionId);
        }
    }

    private void startUpload() {
        // Keeps onReturn from leaving while uploads run. The error and cancel callbacks of the
        // compression step, createArticle and submitLessonItems set it back to true.
        uploadIdle = false;
        uploadPictures();
    }

    /**
     * The loader does no network fetch of its own: afterFetchData compresses the images, and
     * onDataLoaded then queues the cover and each item image through uploadFile. Errors and
     * cancels clear the busy state so the user can leave again.
     */
    private void uploadPictures() {
        final CtDataLoader dataLoader = new CtDataLoader();
        dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataError(String sError) {
                UserApp.showDialogMessage(DarenPublishArticleActivity.this, "错误", sError);
                uploadIdle = true;
            }

            @Override
            public void onDataLoaded(CtDataLoader loader) {
                // The cover is uploaded even with an empty item list.
                // Items whose path is "" are skipped both when counting and when uploading, so the
                // two loops must use the same test.
                if (dataList != null) {
                    // Both counters are reset so that a second publish attempt starts from zero.
                    uploadedCount = 0;
                    uploadCount = 0;
                    for(int i=0;i<dataList.size();i++){
                        if(!"".equals(DataUtils.toStr(dataList.get(i).get("path")))){
                            uploadedCount++;
                        }
                    }
                    // The cover always goes first.
                    uploadFile(coverPath);
                    for(int i=0;i<dataList.size();i++){
                        if (!"".equals(DataUtils.toStr(dataList.get(i).get("path")))) {
                            uploadFile(DataUtils.toStr(dataList.get(i).get("path")));
                        }
                    }
                }
            }

            @Override
            public void afterFetchData() {
                // Runs before onDataLoaded, so the paths uploaded there already point at the
                // compressed copies.
                copyImagesToCache();
            }

            @Override
            public void onDataCanceled() {
                uploadIdle = true;
            }
        });
        dataLoader.loadingMessage = "图片正在压缩...";
        dataLoader.init(this, 0);
        dataLoader.loadData();
    }

    /**
     * Each item with an existing image file is decoded, saved as a compressed JPEG under the app
     * files directory, and its path and filename are switched to the copy. Items with an empty or
     * missing file are left as they are.
     */
    private void copyImagesToCache() {
        for (int i = 0; i < dataList.size(); i++) {
            // The file name comes from the current time in milliseconds, for example
            // 1700000000000.jpg.
            final String filename = System.currentTimeMillis() + ".jpg";
            String outpath = DataUtils.normalizePath(UserApp.getBaFilesDir() + "/" + filename);
            String path = dataList.get(i).get("path").toString();
            if (!"".equals(path) && new File(path).exists()) {
                Bitmap bm = BitmapUtils.decodeLowMemory(dataList.get(i).get("path").toString());
                BitmapUtils.saveCompressed(bm, outpath);
                // Overwriting path here means the draft and the later upload both use the
                // compressed copy.
                dataList.get(i).put("path", outpath);
                dataList.get(i).put("filename", filename);
            }
        }
    }
    /**
     * 获取发帖分类
     */
    private void loadSortList() {
        // The categories come from a fixed server view with cacheExpireTm 0, so a stored response
        // is not reused.
        CtUrlDataLoader dataLoader = new CtUrlDataLoader();
        dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataError(String sError) {
                UserApp.showDialogMessage(DarenPublishArticleActivity.this, "错误", sError);
            }

            @Override
            public void afterFetchData() {

            }

            @Override
            public void onDataLoaded(CtDataLoader loader) {
                // Nothing is shown when the response lacks "colNameList" or the list is empty.
                if(loader.dataMap.containsKey("colNameList")){
                    final List<Map<String, Object>> items = DataUtils.getMapList(loader.dataMap, null, "itemList", "colNameList");
                    if(items != null && items.size() > 0){
                        final List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
                        data.addAll(items);
                        BottomMenuDialog dialog = new BottomMenuDialog(DarenPublishArticleActivity.this, data, "名称");
                        dialog.setOnItemSelectedListener(new BottomMenuDialog.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(int pos) {
                                // The picked row's "ID" becomes sortId and its "名称" column is
                                // shown in tv_sort; both are read as strings by joining them onto
                                // "".
                                sortId = "" + data.get(pos).get("ID");
                                ((TextView) DarenPublishArticleActivity.this.findViewById(R.id.tv_sort)).setText("" + data.get(pos).get("名称"));
                            }
                        });
                        UserApp.showDialog(dialog);
                    }
                }
            }

            @Override
            public void onDataCanceled() {
                UserApp.showShortToast("获取数据操作中止");
            }
        });
        dataLoader.showProgress=true;
        dataLoader.custDataUrl=UserApp.getServerUrl() + "ct/cvt.nx?cvtId=17624&isWM=1&isPub=1";
        dataLoader.cacheExpireTm=0l;
        dataLoader.init(this, 1);
        dataLoader.loadData();
    }

    /**
     * Saves the draft when the screen is destroyed without an explicit exit; every explicit exit
     * path clears shouldSaveDraft first.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (shouldSaveDraft && hasContent()) {
            saveDraft();
        }
    }

    /**
     * True if any one of cover, title or items is present; an article with only a title still
     * counts.
     */
    public boolean hasContent() {
        return !TextUtils.isEmpty(coverPath) || !titleText.getText().toString().equals("") || dataList.size() != 0;
    }

    /**
     * Stores the items, cover path, title and selectedIndex as text under draftKey;
     * loadDraftOrInit reads them back from "cover", "title", "rangeLevel" and "data".
     */
    private void saveDraft() {
        if ("DarenDraft".equals(draftTable)) {
            DraftHelper.saveDraft(DarenPublishArticleActivity.this, draftKey, dataList, null, coverPath, titleText.getText().toString(), "", selectedIndex + "", "", "");
        }
    }

    private void deleteDraft() {
        // Like saveDraft, only the "DarenDraft" table holds this screen's drafts.
        if (!"DarenDraft".equals(draftTable)) return;
        DraftHelper.deleteDraft(DarenPublishArticleActivity.this, draftTable,
                "keyId", draftKey
        );
    }

    /**
     * Request codes: 10007 new text item, 10006 title, 10005 edit item text, 10003 picked media,
     * 10000 cover from gallery. Other codes go to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 10007:
                if (data != null) {
                    String content = data.getStringExtra("content");
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("type", "1");
                    map.put("path", "");
                    map.put("describe", content);
                    // orderno is the list size plus one at the moment the item is created, not the
                    // index where it is inserted.
                    map.put("orderno", dataList.size() + 1);
                    map.put("filename", "");
                    // Insertion rule: -1 puts the item first, and otherwise it goes right after
                    // the selected item. For example, with 3 items and selectedIndex2 1 it lands
                    // at index 2; with selectedIndex2 2, index 3 is not below size 3, so it is
                    // appended, which is the same place.
                    if (selectedIndex2 == -1) {
                        dataList.add(0, map);
                    } else {
                        if (selectedIndex2 + 1 > 0 && selectedIndex2 + 1 < dataList.size()) {
                            dataList.add(selectedIndex2 + 1, map);
                        } else {
                            dataList.add(map);
                        }
                    }
                    wrapAdapter.notifyDataSetChanged();
                }
                break;
            case 10006:
                if (data != null) {
                    String content = data.getStringExtra("content");
                    titleText.setText(content);
                }
                break;
            case 10005:
                if (data != null) {
                    String content = data.getStringExtra("content");
                    // Writes the edited text back into the item chosen in onItemAction case 3,
                    // then clears the selection.
                    dataList.get(selectedIndex2).put("describe", content);
                    wrapAdapter.notifyDataSetChanged();
                    selectedIndex2 = -1;
                }
                break;
            case 10003:
                onMediaPicked(requestCode, resultCode, data);
                break;
            case 10000://从本地选择的
                if (data != null) {
                    imagePicked = true;//选择了图片
                    // The crop target is the screen width minus 10dp, at a 2:1 ratio; for example,
                    // 1080px wide at density 3 gives 1050 by 525.
                    int width = ScreenUtil.getScreenSize(this).x- DataUtils.dpToPx(this,10);
                    cropImage(data.getData(), width,width/2);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Handles both replacing one item's image and adding several new image items; which one runs
     * depends on replacingPic. Unreadable files are reported by name and skipped.
     */
    private void onMediaPicked(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && data != null) {
            // The picker returns its paths as a serialized ArrayList under
            // "intent_selected_picture"; without one, nothing changes.
            ArrayList<String> pictureArray = (ArrayList<String>) data.getExtras().getSerializable("intent_selected_picture");
            if (pictureArray == null) {
                return;
            }
            if (replacingPic) {
                String path = pictureArray.get(0);
                File file = new File(path);
                if (file.exists() && !file.isDirectory() && file.canRead()) {
                    // Only the first picked file is used, since the replace path opens the picker
                    // with a limit of 1.
                    dataList.get(selectedIndex2).put("path", file.getAbsolutePath());
                } else {
                    UserApp.showShortToast(this, "获取文件失败：" + file.getName());
                }
                replacingPic = false;
            } else {
                List<Map<String, Object>> dataList2 = new ArrayList<Map<String, Object>>();
                for (String path : pictureArray) {
                    File file = new File(path);
                    if (file.exists() && !file.isDirectory() && file.canRead()) {
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("type", "1");
                        map.put("path", file.getAbsolutePath());
                        map.put("describe", "");
                        // orderno continues from the items already present plus those collected so
                        // far; for example, with 2 items and 3 picks it runs 3, 4, 5.
                        map.put("orderno", dataList.size() + dataList2.size() + 1);
                        map.put("filename", file.getName());
                        dataList2.add(map);
                    } else {
                        UserApp.showShortToast(this, "获取文件失败：" + file.getName());
                    }
                }
                // The same insertion rule as text items: top when -1, after the selected item, or
                // at the end.
                if (selectedIndex2 == -1) {
                    dataList.addAll(0, dataList2);
                } else {
                    if (selectedIndex2 + 1 > 0 && selectedIndex2 + 1 < dataList.size()) {
                        dataList.addAll(selectedIndex2 + 1, dataList2);
                    } else {
                        dataList.addAll(dataList2);
                    }
                }
            }
            // Runs after either branch, so the list refreshes and the selection is cleared even
            // when every file failed.
            wrapAdapter.notifyDataSetChanged();
            selectedIndex2 = -1;
        }
    }


    /**
     * Creates the article record; the server's "ID" from the response becomes the lesson ID under
     * which the items are submitted. addparam_ATTSESSIONID ties the article to the files uploaded
     * with this sessionId.
     */
    private void createArticle(String name, String brief, String attSessionId) {
        CtUrlDataLoader dataLoader = new CtUrlDataLoader();
        dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataError(String sError) {
                UserApp.showDialogMessage(DarenPublishArticleActivity.this, "发布出错", sError);
                uploadIdle = true;
            }

            @Override
            public void afterFetchData() {

            }

            @Override
            public void onDataLoaded(CtDataLoader loader) {
                Map<String, Object> params = new HashMap<String, Object>();
                // The items are sent as JSON of the form {"updatelessonatt": [...]}, with paths
                // already rewritten by copyImagesToCache.
                params.put("updatelessonatt", dataList);
                String id = DataUtils.toStr(loader.dataMap.get("ID"));
                submitLessonItems(id, DataUtils.toJson(params));

            }

            @Override
            public void onDataCanceled() {
                UserApp.showShortToast("发布中止");
                uploadIdle = true;
            }

        });
        dataLoader.custDataUrl = UserApp.getServerUrl() + "ct/utf8cv.nx?dataType=json&ctAction=NewAndSave";
        Map<String, Object> params = new HashMap<String, Object>();

        params.put("addparam_userId",UserApp.getInstance().getUserId());
        params.put("isWM","1");
        params.put("cvId","711154");
        params.put("main.NAME", name);
        params.put("main.AUTHOR",UserApp.getInstance().getUserName());
        params.put("main.BRIEF", brief);
        params.put("main.DATALEVEL", "0");
        params.put("addparam_ATTSESSIONID", attSessionId);
        params.put("addparam_typeId", sortId);
        // Only admins choose the scope: selectedIndex picks which org IDs go into QID and SQID.
        // Non-admins always post QID 0 with the current org as SQID.
        if (AdminRoleManager.getInstance().isAnyAdmin()) {
            // -1 (nothing chosen) and 3 both mean the current org.
            if (selectedIndex == -1 || selectedIndex == 3) {
                params.put("addparam_QID", "0");
                params.put("addparam_SQID", OrgStore.getCurOrgId());
            } else if (selectedIndex == 0) {
                // Indexes 0 and 1 take the second and third entries of OrgStore.getPIds, and index
                // 2 takes getCurSqPId.
                params.put("addparam_QID", OrgStore.getPIds(this).get(1));
                params.put("addparam_SQID", "0");
            } else if (selectedIndex == 1) {
                params.put("addparam_QID", OrgStore.getPIds(this).get(2));
                params.put("addparam_SQID", "0");
            } else if (selectedIndex == 2) {
                params.put("addparam_QID", OrgStore.getCurSqPId());
                params.put("addparam_SQID", "0");
            }
        } else {
            params.put("addparam_QID", "0");
            params.put("addparam_SQID", OrgStore.getCurOrgId());
        }
        dataLoader.postParams = params;
        dataLoader.cacheExpireTm = 0l;
        dataLoader.init(DarenPublishArticleActivity.this, 1);
        dataLoader.loadData();
    }

    /*
   提交项目单项数据
    */
    private void submitLessonItems(String lessonId, String _paramsText) {
        CtUrlDataLoader dataLoader = new CtUrlDataLoader();
        dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataError(String sError) {
                UserApp.showDialogMessage(DarenPublishArticleActivity.this, "发布出错", sError);
                uploadIdle = true;
            }

            @Override
            public void afterFetchData() {

            }

            @Override
            public void onDataLoaded(CtDataLoader loader) {
                // On success the screen marks the ADDARTICLE flag, bumps this user's article-list
                // update counter, drops the draft and closes.
                UserApp.getInstance().setCityInfo("ADDARTICLE", "1");
                // Emptying the list, together with shouldSaveDraft = false, keeps onDestroy from
                // saving the published article as a draft.
                dataList.clear();
                deleteDraft();
                shouldSaveDraft = false;
                UserApp.showShortToast(DarenPublishArticleActivity.this, "创建成功!");
                UserApp.getInstance().incDataUpdateCounter("ARTICLELIST_" + UserApp.getInstance().getUserId());
                finish();
            }

            @Override
            public void onDataCanceled() {
                UserApp.showShortToast("发布中止");
                uploadIdle = true;
            }

        });
        dataLoader.custDataUrl = UserApp.getServerUrl() + "ct/utf8cv.nx?dataType=json";
        Map<String, Object> params = new HashMap<String, Object>();
        // The items JSON and the lesson ID from createArticle are posted together to a second
        // server view.
        params.put("addparam_JSONSTR", _paramsText);
        params.put("addparam_LESSONID", lessonId);
        params.put("itemId", "1");
        params.put("cvId", "711155");
        dataLoader.postParams = params;
        dataLoader.cacheExpireTm = 0l;
        dataLoader.init(DarenPublishArticleActivity.this, 1);
        dataLoader.loadData();
    }

    /**
     * 拦截返回处理，如果是未完成编辑，保存为草稿
     */
    @Override
    public void onReturn() {
        // uploadIdle is false from startUpload until an error, a cancel or success, so back is
        // blocked during the whole publish chain.
        if (uploadIdle) {
            if (hasContent()) {
                UserApp.createAlertBuilder(this)
                        .setTitle("提示")
                        .setMessage("您即将退出发布界面，请问是否保存草稿？")
                        .setPositiveButton("保存", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                saveDraft();
                                // Cleared after saving so onDestroy does not save again.
                                shouldSaveDraft = false;
                                finish();
                            }
                        })
                        .setNeutralButton("删除", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                shouldSaveDraft = false;
                                deleteDraft();
                                finish();
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
            } else {
                // Nothing to keep, so the screen closes without asking.
                shouldSaveDraft = false;
                finish();
            }
        } else {
            UserApp.showShortToast("正在上传文章，请不要退出");
        }
    }

    /**
     * 选择图片
     */
    public void openMediaPicker(int maxCount) {
        // Results come back under request 10003; maxCount is 9 when adding and 1 when replacing.
        startActivityForResult(
                new Intent(this, SelectMediaActivity.class)
                        .putExtra("intent_media_type", 1)
                        .putExtra("MAX_NUM", maxCount),
                10003);
    }

    /**
     * position is the adapter's item index. It is stored first so that results from the popups and
     * child activities know which item to act on.
     */
    @Override
    public void onItemAction(int type, int position, final View anchor) {
        selectedIndex2 = position;
        Log.i("DarenPublishArticleActi", "addItem: " + selectedIndex2 + ",listdata:" + dataList.size());
        switch (type) {
            case 1://添加
                // The position is measured from typePopup's content view, then shifted 30dp plus
                // 15px to the left to place textTypePopup.
                int[] location = popupLocation(anchor, typePopup.getContentView());
                int padding=DataUtils.dpToPx(this,30);
                textTypePopup.showAtLocation(anchor, Gravity.TOP | Gravity.START, location[0]-padding-15, location[1]);
                break;
            case 2://删除
                // Removal takes effect at once, without asking, and the selection is cleared.
                dataList.remove(position);
                wrapAdapter.notifyDataSetChanged();
                selectedIndex2 = -1;
                break;
            case 3://编辑文本
                // The current text is passed to the editor, and its result returns under request
                // 10005 to overwrite "describe" at selectedIndex2.
                String contentText = DataUtils.toStr(dataList.get(position).get("describe"));
                Intent intent = new Intent(DarenPublishArticleActivity.this, EditTextActivity.class);
                intent.putExtra("content", contentText);
                intent.putExtra("textType", 0);
                startActivityForResult(intent, 10005);
                break;
            case 4://切换图片
                // Flags the next media result as a replacement for the item at position.
                replacingPic = true;
                openMediaPicker(1);
                break;
            case 5:
                viewImages(position);
                break;
            default:
                break;
        }
    }

    /*
 图片查看
  */
    private void viewImages(final int position) {
        // Both lists get one entry per item, in list order, so an empty path stays in its slot.
        ArrayList<String> listimg = new ArrayList<String>();
        ArrayList<String> listimg2 = new ArrayList<String>();
        for (int i = 0; i < dataList.size(); i++) {
            listimg.add(DataUtils.toStr(dataList.get(i).get("path")));
            listimg2.add(DataUtils.toStr(dataList.get(i).get("path")));
        }
        Intent intent = new Intent(DarenPublishArticleActivity.this, ImageActivity.class);
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("images", listimg);
        bundle.putStringArrayList("images2", listimg2);
        bundle.putString("type", "local");
        // The viewer is given position + 1 as "pos".
        bundle.putInt("pos", position + 1);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Returns the screen coordinates for a popup's top-left corner so that it sits directly above
     * anchor with its left edge aligned to it. The content view is measured unconstrained to get
     * its height before it is shown.
     */
    private int[] popupLocation( View anchor,  View contentView) {
        // 计算PopupWindow要弹出来的位置
        int[] loc = new int[2];
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        int anchorHeight = anchor.getHeight();
        int screenHeight = ScreenSize.getScreenHeight(anchor.getContext());
        int screenWidth = ScreenSize.getScreenWidth(anchor.getContext());
        // 测量
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // 获取PopupWindow的高度
        int contentHeight = contentView.getMeasuredHeight();
        // 获取PopupWindow的宽度
        int contentWidth = contentView.getMeasuredWidth();
        // 计算出 PopupWindow 布局文件放在 anchor 哪个方位上
        int bottomMargin = screenHeight - location[1] - anchorHeight;
        int xoff = location[0];
        // For example, an anchor whose top is at y=800 and a popup measuring 200px high give
        // y=600.
        int yoff = location[1] - contentHeight;
        loc[0] = xoff;
        loc[1] = yoff;
        return loc;
    }
}
