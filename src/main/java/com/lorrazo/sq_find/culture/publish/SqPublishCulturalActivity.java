/*
 * Lets the user compose a post with a cover image, title, brief, optional range and category, and
 * a list of image or video items, then publishes it or keeps it as a draft. onCreate reads the
 * draft extras, builds the header views, wires their listeners and restores a draft or starts a
 * new post by opening the gallery. Media results arrive in onActivityResult and are appended to
 * listData. publish validates the form and runs a server word check; uploadAndPublish then uploads
 * the cover and items. onUploadComplete calls submitLesson once every upload is counted, and
 * saveLessonItems finishes the screen. A draft is saved in onDestroy while autoSaveDraft is still
 * true and the form holds content.
 */
package com.lorrazo.sq_find.culture.publish;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.sq_common.activity.BottomMenuDialog;
import com.lorrazo.sq_common.draft.DraftHelper;
import com.lorrazo.sq_common.util.AdminRoleManager;
import com.lorrazo.sq_common.util.BitmapUtils;
import com.lorrazo.sq_common.util.OrgStore;
import com.lorrazo.sq_common.util.UserParams;
import com.lorrazo.sq_common.selectlist.SelectMediaActivity;
import com.lorrazo.sq_events.publish.BPublishActivity;
import com.lorrazo.sq_find.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 发布界面
 */

public class SqPublishCulturalActivity extends BPublishActivity {
    private ImageView coverImage;
    private EditText titleEdit;
    private EditText briefEdit;
    private TextView rangeView;
    private TextView sortView;
    private ListView contentList;
    /**
     * Shows the rows of listData; refreshList must be called after listData changes so the list
     * redraws.
     */
    private PublishPreviewAdapter adapter;
    /**
     * Inflated on its own and added as the ListView header, so the title, brief, cover, range and
     * category fields scroll with the item rows.
     */
    private View headerView;
    /**
     * Shown while uploads and the submit run, and hidden again when the submit fails, is cancelled
     * or succeeds.
     */
    private LinearLayout publishLayout;
    /**
     * Category id, used only when draftTable is "sq_instruction"; there publish refuses to run
     * while it is empty, and it is sent as addparam_typeId.
     */
    private String typeId;
    private String draftKey = null; // 草稿的keyId
    private boolean autoSaveDraft = true; // 在退出时是否自动保存草稿（比如用户点过保存草稿、删除草稿后不需要保存了，设为false）
    /**
     * Selects the draft table and the variant of the screen: "sq_instruction" adds the category
     * picker and its checks, and saveDraft writes only for "sq_cultural" or "sq_instruction".
     */
    private String draftTable = null;


    /**
     * Each entry is a map with type ("1" image, "2" video), path, describe, orderno (its 1-based
     * position when added) and filename; it is saved in drafts and sent as updatelessonatt.
     */
    private List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
    /**
     * Nothing in this class adds to it; it is only replaced from a restored draft or cleared. When
     * it is non-empty, uploadAndPublish starts no per-item uploads.
     */
    private List<Map<String, Object>> videoData = new ArrayList<Map<String, Object>>();
    /**
     * Rebuilt on each category load, with a "全部" entry (ID "81") placed before the server rows.
     */
    public List<Map<String, Object>> categories = new ArrayList<Map<String, Object>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 保持屏幕常亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.act_sq_cultural_publish);
        // A new session id for each screen, later posted as addparam_ATTSESSIONID with the lesson.
        sessionId = DataUtils.newSessionId();
        CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);

        // The order matters: initViews reads draftTable, so the extras come first; listeners need
        // the views; loadContent attaches the header and adapter last.
        readDraftExtras();
        initViews();
        bindListeners();
        loadContent();
    }

    private void readDraftExtras() {
        // Both extras are optional; without draftKey, loadContent treats the screen as a new post.
        if (getIntent().hasExtra("draftTable")) {
            draftTable = getIntent().getStringExtra("draftTable");
        }
        if (getIntent().hasExtra("draftKey")) {
            draftKey = getIntent().getStringExtra("draftKey");
        }
    }

    private void initViews() {
        publishLayout = (LinearLayout) findViewById(R.id.pubz);
        headerView = LayoutInflater.from(this).inflate(R.layout.act_sq_cultural_public_listviewhead, null);
        titleEdit = (EditText) headerView.findViewById(R.id.et_name);
        briefEdit = (EditText) headerView.findViewById(R.id.et_brief);
        coverImage = (ImageView) headerView.findViewById(R.id.mainview);
        rangeView = (TextView) headerView.findViewById(R.id.select_range);
        // The range selector is shown to any admin or to a user whose ROLETYPE is "150", and
        // hidden for everyone else.
        if (!AdminRoleManager.getInstance().isAnyAdmin() && !"150".equals(DataUtils.toStr(UserApp.getInstance().getUserInfoMap().get("ROLETYPE")))) {
            rangeView.setVisibility(View.GONE);
        } else {
            rangeView.setVisibility(View.VISIBLE);
        }
        sortView = (TextView) headerView.findViewById(R.id.select_sort);
        // The category selector appears only for the "sq_instruction" table.
        if (draftTable.equals("sq_instruction")) {
            sortView.setVisibility(View.VISIBLE);
        } else {
            sortView.setVisibility(View.GONE);
        }

    }

    private void bindListeners() {
        // Each tap fetches the category list from the server again before showing the picker.
        sortView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadCategories();
            }
        });

        coverImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickImageFromGallery();
            }
        });

        rangeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each region row carries NAME and LEVEL; the chosen LEVEL becomes selectedIndex
                // and indexes regionNames. For example, LEVEL 1 shows regionNames[1], and
                // submitLesson then sends the third entry of getPIds as QID. A negative level
                // clears the label.
                final List<Map<String, Object>> regionList = getRegionList();
                BottomMenuDialog dlg = new BottomMenuDialog(SqPublishCulturalActivity.this, regionList, "NAME");
                dlg.setOnItemSelectedListener(new BottomMenuDialog.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(int pos) {
                        selectedIndex = DataUtils.toInt(regionList.get(pos).get("LEVEL"));
                        if (selectedIndex >= 0) {
                            rangeView.setText(regionNames[selectedIndex]);
                        } else {
                            rangeView.setText("");
                        }
                    }
                });
                UserApp.showDialog(dlg);
            }
        });

    }

    private void loadContent() {
        // There are three cases: a draft key with a stored draft restores it; a key with nothing
        // stored gives an empty list; no key starts a new post and opens the gallery for the
        // cover.
        if (!TextUtils.isEmpty(draftKey)) { // 从草稿恢复
            Map<String, Object> draftMap = DraftHelper.loadDraft(this, draftTable, draftKey);
            if (draftMap != null) {
                photoPath = DataUtils.toStr(draftMap.get("cover"));
                titleEdit.setText(DataUtils.toStr(draftMap.get("title")));
                briefEdit.setText(DataUtils.toStr(draftMap.get("content")));
                // The range level is stored as text, and a missing value falls back to -1, which
                // means no range was chosen.
                selectedIndex = DataUtils.toInt(draftMap.get("rangeLevel"), -1);
                if (draftTable.equals("sq_instruction")) {
                    sortView.setText(DataUtils.toStr(draftMap.get("typeName")));
                    typeId = DataUtils.toStr(draftMap.get("typeId"));
                }
                if (selectedIndex >= 0) {
                    rangeView.setText(regionNames[selectedIndex]);
                } else {
                    rangeView.setText("");
                }

                // The draft's "data" field is JSON holding both lists. They replace the field
                // lists, so the adapter below is built on the restored rows.
                Map<String, Object> map = DataUtils.jsonToMap(DataUtils.toStr(draftMap.get("data")));
                listData = (List<Map<String, Object>>) map.get("listdata");
                videoData = (List<Map<String, Object>>) map.get("videodata");
                contentList = (ListView) findViewById(R.id.contentlist);
                // The header is added before setAdapter, as older ListView versions require.
                contentList.addHeaderView(headerView);
                adapter = new PublishPreviewAdapter(SqPublishCulturalActivity.this, listData);
                contentList.setAdapter(adapter);

                // A restored cover is decoded at a sampled size and marks imagePicked, so publish
                // accepts it. It is also copied to coverPath, which uploadAndPublish uploads and
                // saveDraft stores.
                if (!photoPath.equals("")) {
                    Bitmap photo = BitmapUtils.decodeSampledFile(photoPath);
                    coverImage.setImageDrawable(new BitmapDrawable(photo));
                    imagePicked = true;
                    coverPath = photoPath;

                }

            } else {
                // A draft key with no stored draft shows an empty list and, unlike a new post,
                // does not open the gallery.
                contentList = (ListView) findViewById(R.id.contentlist);
                contentList.addHeaderView(headerView);
                adapter = new PublishPreviewAdapter(SqPublishCulturalActivity.this, listData);
                contentList.setAdapter(adapter);
            }

        } else { // 新建发布
            contentList = (ListView) findViewById(R.id.contentlist);
            contentList.addHeaderView(headerView);

            listData.clear();
            adapter = new PublishPreviewAdapter(SqPublishCulturalActivity.this, listData);
            contentList.setAdapter(adapter);
            // A new post asks for the cover image straight away.
            pickImageFromGallery();
        }


    }

    private void loadCategories() {
        final CtUrlDataLoader loader = new com.lorrazo.ba.ctact.CtUrlDataLoader();
        loader.setCtDataEvt(new com.lorrazo.ba.ctact.CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(com.lorrazo.ba.ctact.CtDataLoader loader) {
                // Only a response holding colNameList is used; the rows come from itemList with
                // those column names. An empty result shows no dialog.
                if (loader.dataMap.containsKey("colNameList")) {
                    List<Map<String, Object>> dataList = DataUtils.getMapList(loader.dataMap, null, "itemList", "colNameList");
                    if (dataList != null && dataList.size() > 0) {
                        categories.clear();
                        Map<String,Object> all = new HashMap<String,Object>();
                        all.put("NAME", "全部");
                        all.put("ID", "81");
                        categories.add(all);
                        categories.addAll(dataList);
                        BottomMenuDialog dlg = new BottomMenuDialog(SqPublishCulturalActivity.this, categories, "NAME");
                        dlg.setOnItemSelectedListener(new BottomMenuDialog.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(int pos) {
                                // The chosen NAME is shown as the label and its ID is kept as
                                // typeId; choosing "全部" sets typeId to "81".
                                sortView.setText(categories.get(pos).get("NAME")+"");
                                typeId = DataUtils.toStr(categories.get(pos).get("ID"));
                            }
                        });
                        UserApp.showDialog(dlg);
                    }
                }

            }
            @Override
            public void afterFetchData() {

            }
            @Override
            public void onDataCanceled() {
                UserApp.showShortToast("获取数据操作中止");
            }
            @Override
            public void onDataError(String errMsg) {
                UserApp.showDialogMessage(SqPublishCulturalActivity.this, "错误", errMsg);
            }
        });
        loader.showProgress = true;
        // The category list is read from a fixed cvtId, with the app type passed as a placeholder
        // parameter.
        loader.custDataUrl = UserApp.getCurrentBaseUrl() + "ct/cvt.nx?isWM=1&cvtId=11681&addparam_appType=${APPTYPE}";
        loader.cacheExpireTm = 0;
        loader.init(SqPublishCulturalActivity.this, 1);
        loader.loadData();
    }

    @Override
    public boolean handleUrlCommand(View v, String url) {
        if (url.startsWith("cmd://photo/")) {
            selectMedia();
            return true;
        } else if (url.startsWith("cmd://camera/")) {
            takePhoto();
            return true;
        } else if (url.startsWith("cmd://video/")) {
            showMediaSourceDialog();
            return true;
        }
        return super.handleUrlCommand(v, url);
    }

    private void showMediaSourceDialog() {
        UserApp.createAlertBuilder((Context) SqPublishCulturalActivity.this)
                .setTitle("请选择来源").setItems(new String[]{"本地视频", "录制视频"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Choice 0 first broadcasts a media scan of external storage, then opens
                // SelectMediaActivity in video mode (type 2) under request 10008. Choice 1 opens
                // the recorder under request 10006. Both results are handled in onActivityResult.
                if (which == 0) {
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + Environment.getExternalStorageDirectory()));
                    SqPublishCulturalActivity.this.sendBroadcast(intent);
                    startActivityForResult(new Intent(SqPublishCulturalActivity.this, SelectMediaActivity.class).putExtra("intent_media_type", 2), 10008);
                } else if (which == 1) {
                    // 录制视频
                    Intent intent = new Intent(SqPublishCulturalActivity.this, VideoRecoderActivity.class);
                    startActivityForResult(intent, 10006);
                }
            }
        }).show();

    }

    @Override
    public void publish() {
        // The checks run in order: cover, then title, then category for sq_instruction. A title of
        // only spaces passes because only the exact empty string is refused.
        if (!imagePicked) {
            UserApp.showShortToast("请设置封面");
            return;
        }
        if ("".equals(titleEdit.getText().toString())) {
            UserApp.showShortToast("标题不可以为空");
            return;
        }
        if (draftTable.equals("sq_instruction")&&TextUtils.isEmpty(typeId)){
            UserApp.showShortToast("请选择分类");
            return;
        }
        // Passing validation does not upload yet; the word check must succeed first.
        checkContentLegality();
    }

    @Override
    public void onUploadComplete() {
        // Submits only when uploadCount equals one cover plus every list item; with three items
        // that is 4. With fewer uploads counted, nothing is submitted.
        if (uploadCount == listData.size() + 1) {
            submitLesson(titleEdit.getText().toString(), briefEdit.getText().toString(), sessionId);
        }
    }

    private void uploadAndPublish() {
        // Clearing uploadIdle makes onReturn refuse to leave until the submit ends.
        uploadIdle = false;
        uploadCount = 0; // a try after a failed submit counts its uploads afresh
        publishLayout.setVisibility(View.VISIBLE);
        // The cover is always uploaded first. Item uploads start only when videoData is empty;
        // otherwise an ActivityHolder is constructed and no item upload starts here.
        uploadFile(coverPath);
        if (videoData.size() == 0) {
            for (int i = 0; i < listData.size(); i++) {
                uploadFile(DataUtils.toStr(listData.get(i).get("path")));
            }
        } else {
            new ActivityHolder(SqPublishCulturalActivity.this);
        }

    }

    /**
     * 敏感词判定
     */
    private void checkContentLegality() {
        // The title, brief and every item's describe are joined with no separator into one string
        // for the word check.
        StringBuffer sb = new StringBuffer(titleEdit.getText().toString());
        sb.append(briefEdit.getText().toString());
        for (int i = 0; i < listData.size(); i++) {
            sb.append(listData.get(i).get("describe"));
        }
        final CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader loader) {
                // Any successful response moves on to uploading; only the error callback stops
                // publishing and shows the message. A cancel just ends the flow with no message.
                uploadAndPublish();
            }

            @Override
            public void onDataError(String errMsg) {
                UserApp.showDialogMessage(SqPublishCulturalActivity.this, "错误", errMsg);
            }

            @Override
            public void afterFetchData() {
            }

            @Override
            public void onDataCanceled() {
            }
        });
        loader.showProgress = false;
        // The check runs without a progress dialog, and the whole text is URL-encoded into the str
        // query parameter.
        loader.custDataUrl = UserApp.getCurrentBaseUrl() + "inspectIllegalThesauruse.nx?str=" + com.lorrazo.ba.app.NetUtil.urlEncode(sb.toString());
        loader.cacheExpireTm = 0;
        loader.init(SqPublishCulturalActivity.this, 1);
        loader.loadData();

    }

    private void refreshList() {
        adapter.notifyDataSetChanged();
        // The header takes position 0 and items take 1..n, so selecting listData.size() scrolls to
        // the last item; with 3 items, position 3 is the newest one.
        contentList.setSelection(listData.size());
    }

    // 退出前保存草稿（已保存、删除草稿或发布成功后除外）
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // autoSaveDraft is cleared by the save and delete choices, by an exit with no changes and
        // by a successful publish, so none of these is saved again here.
        if (autoSaveDraft && hasUnsavedContent()) {
            saveDraft();
        }
    }

    // 是否内容修改过，如果没有修改直接退出不需要保存草稿
    public boolean hasUnsavedContent() {
        // 任何一项有内容就需要保存草稿
        if (TextUtils.isEmpty(coverPath) &&
                titleEdit.getText().toString().equals("") &&
                briefEdit.getText().toString().equals("") &&
                listData.size() == 0 && videoData.size() == 0 &&
                selectedIndex == -1) {
            // A blank form still counts as changed for sq_instruction once a category has been
            // chosen.
            if (draftTable.equals("sq_instruction")){
                return !TextUtils.isEmpty(typeId);
            }
            return false;
        } else {
            return true;
        }
    }

    // 保存草稿
    private void saveDraft() {
        // Other tables never get a draft.
        if (!draftTable.equals("sq_cultural") && !draftTable.equals("sq_instruction"))
            return;
        if (TextUtils.isEmpty(draftKey))
            draftKey = draftTable + System.currentTimeMillis();
        Map<String, Object> draft = new HashMap<String, Object>();
        draft.put("cover", coverPath);
        draft.put("title", titleEdit.getText().toString());
        draft.put("content", briefEdit.getText().toString());
        // selectedIndex is stored as text, and loadContent parses it back with a default of -1.
        draft.put("rangeLevel", "" + selectedIndex);
        if (draftTable.equals("sq_instruction")) {
            draft.put("typeId", typeId);
            draft.put("typeName", sortView.getText().toString());
        }
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("listdata", listData);
        data.put("videodata", videoData);
        // Both lists go into one JSON string under listdata and videodata, which is the shape
        // loadContent reads back.
        draft.put("data", DataUtils.toJson(data));
        DraftHelper.saveDraft(this, draftTable, draftKey, draft);
    }

    // 删除草稿
    private void deleteDraft() {
        // Removes the row whose keyId column equals draftKey.
        DraftHelper.deleteDraft(this, draftTable, "keyId", draftKey);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request 10002 reads the file at photoPath. File.length() is 0 for an empty or
            // missing file, so nothing is added in that case. With two items already listed, the
            // new photo gets orderno 3.
            case 10002:
                File file = new File(photoPath);
                if (file.length() != 0) {
                    String fileName = file.getName();
                    Map<String, Object> pic = new HashMap<String, Object>();
                    pic.put("type", "1");
                    pic.put("path", file.getAbsolutePath());
                    pic.put("describe", "");
                    pic.put("orderno", listData.size() + 1);
                    pic.put("filename", fileName);
                    listData.add(pic);
                    refreshList();
                }
                break;
            case 10006:
                // A recorded video's content Uri is turned into a file path and appended as type
                // "2". A cancel or missing data only shows a toast.
                if (resultCode == RESULT_OK && data != null) {
                    Uri uri = data.getData();
                    String videoPath = com.lorrazo.weixun.wxpub.WxPublishActivity.getRealPath(SqPublishCulturalActivity.this, uri);
                    Map<String, Object> video = new HashMap<String, Object>();
                    video.put("type", "2");
                    video.put("path", videoPath);
                    video.put("describe", "");
                    video.put("orderno", listData.size() + 1);
                    video.put("filename", new File(videoPath).getName());
                    listData.add(video);
                    refreshList();
                } else {
                    UserApp.showShortToast("视频获取失败");
                }
                break;
            case 10003:
            // Both picker results share one handler, and the request code decides the item type.
            // Unknown codes go to the base class.
            case 10008: {
                handleMediaResult(requestCode, resultCode, data);
                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    private void handleMediaResult(int requestCode, int resultCode, Intent data) {
        String type = null;
        // Request 10008 gives video items ("2") and 10003 gives image items ("1").
        if (requestCode == 10008) {
            type = "2";
        } else {
            if (requestCode == 10003)
                type = "1";
        }
        if (resultCode == RESULT_OK && data != null) {
            Bundle extras = data.getExtras();
            @SuppressWarnings("unchecked")
            ArrayList<String> list = (ArrayList<String>) extras.getSerializable("intent_selected_picture");
            // The chosen paths arrive as a serializable list under intent_selected_picture; a null
            // list adds nothing.
            if (list == null) {
                return;
            }
            for (String filePath : list) {
                File file = new File(filePath);
                // Each readable regular file is appended, and a bad file only shows a toast
                // without stopping the rest. For example, picking three files when two items exist
                // gives orderno 3, 4 and 5.
                if (file.exists() && !file.isDirectory() && file.canRead()) {// 文件存在并且可读
                    Map<String, Object> video = new HashMap<String, Object>();
                    video.put("type", type);
                    video.put("path", file.getAbsolutePath());
                    video.put("describe", "");
                    video.put("orderno", listData.size() + 1);
                    video.put("filename", file.getName());
                    listData.add(video);
                    refreshList();
                } else {
                    UserApp.showShortToast(SqPublishCulturalActivity.this, "获取文件失败：" + file.getName());
                }
            }
        }
    }

    private void submitLesson(final String name, final String brief, final String attSessionId) {
        final CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {

            @Override
            public void onDataLoaded(CtDataLoader loader) {
                // The new lesson's ID from the response is passed with listData as JSON under
                // updatelessonatt to the second request.
                Map<String, Object> m = new HashMap<String, Object>();
                m.put("updatelessonatt", listData);
                String lessonId = DataUtils.toStr(loader.dataMap.get("ID"));
                saveLessonItems(lessonId, DataUtils.toJson(m));
            }

            @Override
            public void onDataError(String errMsg) {
                // One exact unique-constraint message from the server is shown as "课程名已存在"; any
                // other error is shown as it is.
                if ("违反唯一约束条件 (ZHIXT.IDXU_LR_LESSON_NAME)".equals(errMsg)) {
                    UserApp.showDialogMessage(SqPublishCulturalActivity.this, "发布出错", "课程名已存在");
                } else {
                    UserApp.showDialogMessage(SqPublishCulturalActivity.this, "发布出错", errMsg);
                }
                // A failure or cancel hides the overlay and sets uploadIdle, so the user can leave
                // or publish again.
                publishLayout.setVisibility(View.GONE);
                uploadIdle = true;
            }

            @Override
            public void onDataCanceled() {
                UserApp.showShortToast("发布中止");
                publishLayout.setVisibility(View.GONE);
                uploadIdle = true;
            }

            @Override
            public void afterFetchData() {
            }
        });
        loader.custDataUrl = UserApp.getCurrentBaseUrl() + "ct/utf8cv.nx?dataType=json&ctAction=NewAndSave";
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("addparam_userId", UserApp.getInstance().getUserId());
        m.put("isWM", "1");
        // sq_instruction posts to a different cvId and also sends the chosen category.
        if (draftTable.equals("sq_instruction")){
            m.put("cvId", "11881");
            m.put("addparam_typeId",typeId);
        }else {
            m.put("cvId", "11340");
        }
        m.put("main.NAME", name);// 课程名称
        m.put("main.AUTHOR", UserApp.getInstance().getRealName()); // 上传人
        m.put("main.BRIEF", brief);
        m.put("main.DATALEVEL", "0");
        m.put("addparam_ATTSESSIONID", attSessionId);// 附件

        // Admins get QID and SQID from selectedIndex. For -1 or 3, QID is "0" and SQID is the
        // current org. For 0 and 1, QID is the second or third entry of getPIds. For 2, QID is
        // getCurSqPId. Other values set neither field. Non-admins always send QID "0" with the
        // current org, whatever range is shown.
        if (AdminRoleManager.getInstance().isAnyAdmin()){
            if (selectedIndex == -1 || selectedIndex == 3) {
                m.put("addparam_QID", "0");
                m.put("addparam_SQID", OrgStore.getCurOrgId());
            } else if (selectedIndex == 0) {
                m.put("addparam_QID", OrgStore.getPIds(this).get(1));
                m.put("addparam_SQID", "0");
            } else if (selectedIndex == 1) {
                m.put("addparam_QID", OrgStore.getPIds(this).get(2));
                m.put("addparam_SQID", "0");
            } else if (selectedIndex == 2) {
                m.put("addparam_QID", OrgStore.getCurSqPId());
                m.put("addparam_SQID", "0");
            }
        }else{
            m.put("addparam_QID", "0");
            m.put("addparam_SQID", OrgStore.getCurOrgId());
        }

        loader.postParams = m;
        loader.cacheExpireTm = 0;
        loader.init(SqPublishCulturalActivity.this, 1);
        loader.loadData();
    }

    /**
     * This second request attaches the item list to the lesson created by submitLesson, using its
     * ID.
     */
    private void saveLessonItems(final String lessonId, String jsonStr) {
        final CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader loader) {

                // Success sets the ADDLESSON flag, clears the lists, deletes the draft and
                // disables the onDestroy save. It also bumps the user's update counter and removes
                // REFRESH_MYLESSON before closing.
                UserApp.getInstance().setCityInfo("ADDLESSON", (Object) "1");
                publishLayout.setVisibility(View.GONE);
                listData.clear();
                videoData.clear();
                deleteDraft(); // 上传成功草稿被删除
                // Without this, onDestroy could save a new draft of a post that was just
                // published.
                autoSaveDraft = false;
                UserApp.showShortToast(SqPublishCulturalActivity.this, "创建成功!");
                UserApp.getInstance().incDataUpdateCounter("PLAZAWXBBS_" + UserApp.getInstance().getUserId());
                UserParams.removeParams("REFRESH_MYLESSON");
                finish();


            }

            @Override
            public void onDataError(String errMsg) {
                UserApp.showDialogMessage(SqPublishCulturalActivity.this, "发布出错", errMsg);
                publishLayout.setVisibility(View.GONE);
                uploadIdle = true;

            }

            @Override
            public void onDataCanceled() {
                UserApp.showShortToast("发布中止");
                publishLayout.setVisibility(View.GONE);
                uploadIdle = true;

            }

            @Override
            public void afterFetchData() {
            }
        });
        loader.custDataUrl = UserApp.getCurrentBaseUrl() + "ct/utf8cv.nx?dataType=json";
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("addparam_JSONSTR", jsonStr);
        m.put("addparam_LESSONID", lessonId);
        m.put("itemId", "1");
        m.put("cvId", "11341");
        loader.postParams = m;
        loader.cacheExpireTm = 0;
        loader.init(SqPublishCulturalActivity.this, 1);
        loader.loadData();
    }

    @Override
    public void onReturn() {
        // While an upload is running, leaving is refused with a toast.
        if (uploadIdle) {
            if (hasUnsavedContent()) {
                // With content, the dialog offers save, delete or cancel; cancel closes only the
                // dialog and stays on the screen.
                UserApp.createAlertBuilder((Context) SqPublishCulturalActivity.this).setTitle("提示")
                        .setMessage("您即将退出发布界面，请问是否保存草稿？").setPositiveButton("保存", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int w) {
                        saveDraft();
                        // The draft was just saved, so the onDestroy save is turned off to avoid
                        // writing it twice.
                        autoSaveDraft = false;
                        finish();
                    }
                }).setNeutralButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int w) {
                        autoSaveDraft = false; // 不需要在退出时在保存草稿
                        deleteDraft();
                        finish();
                    }
                }).setNegativeButton("取消", null).show();
            } else {
                autoSaveDraft = false; // 没有修改不需要保存草稿
                finish();
            }
        } else {
            UserApp.showShortToast("正在上传教程，请不要退出");
        }
    }


}
