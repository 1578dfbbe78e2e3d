/*
 * Lets the user compose and publish a post made of a cover image, a title, a brief and an ordered
 * list of photo and video entries, and keeps unfinished work as a draft. onCreate reads the intent
 * extras, builds the list header and either restores a draft or starts empty. Publishing runs as a
 * chain of callbacks: publish validates the form, checkTextThenPublish sends all the text to a
 * server check, startUpload uploads the files, onUploadComplete waits for every upload,
 * createLesson creates the record, and submitLesson posts the media list under the returned ID.
 * mediaList, videoList, uploadIdle and saveDraftOnExit are shared by these steps, by the exit
 * dialog and by onDestroy's draft saving.
 */
package com.lorrazo.sq_find.multi;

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

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.sq_common.draft.DraftHelper;
import com.lorrazo.sq_common.selectlist.SelectMediaActivity;
import com.lorrazo.sq_common.util.BitmapUtils;
import com.lorrazo.sq_common.util.UserParams;
import com.lorrazo.sq_events.publish.BPublishActivity;
import com.lorrazo.sq_find.R;
import com.lorrazo.sq_find.culture.publish.ActivityHolder;
import com.lorrazo.sq_find.culture.publish.PublishPreviewAdapter;
import com.lorrazo.sq_find.culture.publish.VideoRecoderActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SqPublishMultiActivity extends BPublishActivity {

    /**
     * Request codes that onActivityResult uses to route each result; a code not listed here goes
     * to the superclass.
     */
    private static final int REQUEST_TAKE_PHOTO = 10002;
    private static final int REQUEST_PICK_MEDIA_MULTI = 10003;
    private static final int REQUEST_PUBLISH_VIDEO = 10006;
    private static final int REQUEST_PICK_VIDEO = 10008;

    private PublishPreviewAdapter mediaAdapter;
    /**
     * Each entry maps type ("1" photo, "2" video), path, describe, orderno and filename. The
     * adapter is built on this same list object, so a change shows after notifyDataSetChanged. If
     * the list is replaced, the adapter must be rebuilt.
     */
    private List<Map<String, Object>> mediaList = new ArrayList<>();
    /**
     * Filled in this class only from a restored draft's videodata. When it is non-empty,
     * startUpload uploads the cover alone.
     */
    private List<Map<String, Object>> videoList = new ArrayList<>();

    private LinearLayout uploadLayout;
    private ListView contentList;
    private View headerView;
    private EditText titleEdit;
    private EditText briefEdit;
    private ImageView coverImage;

    /**
     * Draft table and key come from the intent. A new key is made on the first save when none was
     * given.
     */
    private String draftTable = null;
    /**
     * Cleared once publishing succeeds or the user picks Save or Delete on exit, so onDestroy does
     * not write a draft again.
     */
    private boolean saveDraftOnExit = true;
    private String draftKey = null;
    private String typeId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on for the whole life of this window, including while uploads run.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.act_sq_cultural_publish);
        // A fresh session ID for each screen, sent later as addparam_ATTSESSIONID when the lesson
        // is created.
        sessionId = DataUtils.newSessionId();

        CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);

        // Order matters: initContent reads draftKey and draftTable from the extras and uses the
        // header views, so both must be set up first.
        readIntentExtras();
        initViews();
        setCoverClickListener();
        initContent();
    }

    private void readIntentExtras() {
        if (getIntent().hasExtra("draftTable"))
            draftTable = getIntent().getStringExtra("draftTable");
        if (getIntent().hasExtra("addparam_typeId"))
            typeId = getIntent().getStringExtra("addparam_typeId");

        if (getIntent().hasExtra("draftKey"))
            draftKey = getIntent().getStringExtra("draftKey");
    }

    private void initViews() {
        uploadLayout = (LinearLayout) findViewById(R.id.pubz);

        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated without a parent. initContent adds it as a list header before setAdapter, the
        // order older ListView versions require.
        headerView = inflater.inflate(R.layout.act_sq_multi_public_listviewhead, null);

        titleEdit = (EditText) headerView.findViewById(R.id.et_name);
        briefEdit = (EditText) headerView.findViewById(R.id.et_brief);
        coverImage = (ImageView) headerView.findViewById(R.id.mainview);
    }

    private void setCoverClickListener() {
        coverImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickImageFromGallery();
            }
        });
    }

    private void initContent() {
        // There are three paths. A key with a stored draft restores it. A key with no stored draft
        // starts an empty list and does not call the picker. No key clears the list and calls
        // pickImageFromGallery.
        if (!TextUtils.isEmpty(draftKey)) {
            Map<String, Object> draftMap =
                    DraftHelper.loadDraft(this, draftTable, draftKey);
            if (draftMap != null) {
                photoPath = DataUtils.toStr(draftMap.get("cover"));

                titleEdit.setText(DataUtils.toStr(draftMap.get("title")));
                briefEdit.setText(DataUtils.toStr(draftMap.get("content")));

                Map<String, Object> dataMap =
                        DataUtils.jsonToMap(DataUtils.toStr(draftMap.get("data")));
                // The lists are replaced before the adapter is built, so the adapter wraps the
                // restored entries and not the empty starting list.
                mediaList = (List<Map<String, Object>>) dataMap.get("listdata");
                videoList = (List<Map<String, Object>>) dataMap.get("videodata");

                contentList = (ListView) findViewById(R.id.contentlist);
                contentList.addHeaderView(headerView);
                mediaAdapter = new PublishPreviewAdapter(this, mediaList);
                contentList.setAdapter(mediaAdapter);

                // The draft's typeId overrides any value from the intent extra.
                typeId = DataUtils.toStr(draftMap.get("addparam_typeId"));

                // The cover is restored only when a path was saved. Setting imagePicked and
                // coverPath lets publish pass its cover check and lets startUpload upload that
                // file.
                if (!photoPath.equals("")) {
                    Bitmap b = BitmapUtils.decodeSampledFile(photoPath);
                    coverImage.setImageDrawable(new BitmapDrawable(b));
                    imagePicked = true;
                    coverPath = photoPath;
                }
            } else {
                contentList = (ListView) findViewById(R.id.contentlist);
                contentList.addHeaderView(headerView);
                mediaAdapter = new PublishPreviewAdapter(this, mediaList);
                contentList.setAdapter(mediaAdapter);
            }
        } else {
            contentList = (ListView) findViewById(R.id.contentlist);
            contentList.addHeaderView(headerView);
            mediaList.clear();

            mediaAdapter = new PublishPreviewAdapter(this, mediaList);
            contentList.setAdapter(mediaAdapter);
            pickImageFromGallery();
        }
    }

    @Override
    public boolean handleUrlCommand(View view, String urlCmd) {
        // Commands are matched by prefix. Any other command falls through to the superclass.
        if (urlCmd.startsWith("cmd://photo/")) {
            selectMedia();
            return true;
        } else if (urlCmd.startsWith("cmd://camera/")) {
            takePhoto();
            return true;
        } else if (urlCmd.startsWith("cmd://video/")) {
            showVideoSourceDialog();
            return true;
        }
        return super.handleUrlCommand(view, urlCmd);
    }

    private void showVideoSourceDialog() {
        final String[] items = {"本地视频", "录制视频"};
        UserApp.createAlertBuilder(this)
                .setTitle("请选择来源")
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (i == 0) {
                            // The "local video" choice first sends a media-scan broadcast for the
                            // external storage root, then opens SelectMediaActivity with
                            // intent_media_type 2. Its result comes back as REQUEST_PICK_VIDEO and
                            // is stored with type "2".
                            Intent mediaScanIntent = new Intent(
                                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                    Uri.parse("file://" + Environment
                                            .getExternalStorageDirectory()));
                            sendBroadcast(mediaScanIntent);
                            startActivityForResult(
                                    new Intent(SqPublishMultiActivity.this,
                                            SelectMediaActivity.class).putExtra(
                                            "intent_media_type", 2),
                                    REQUEST_PICK_VIDEO);

                        } else if (i == 1) {
                            // The "record video" choice returns through REQUEST_PUBLISH_VIDEO,
                            // which reads the recorded file from the result Uri.
                            Intent intent = new Intent(SqPublishMultiActivity.this, VideoRecoderActivity.class);
                            startActivityForResult(intent, REQUEST_PUBLISH_VIDEO);
                        }
                    }
                })
                .show();

    }

    @Override
    public void publish() {
        // Checks run cover first, then title. The brief may be empty.
        if (!imagePicked) {
            UserApp.showShortToast("请设置封面");
            return;
        }
        if ("".equals(titleEdit.getText().toString())) {
            UserApp.showShortToast("标题不可以为空");
            return;
        }

        checkTextThenPublish();
    }

    @Override
    public void onUploadComplete() {

        // The lesson is created only when the completed-upload count equals the cover plus one per
        // list entry. For example, with three entries the fourth completion triggers createLesson.
        if (uploadCount == mediaList.size() + 1) {
            createLesson(titleEdit.getText().toString(),
                    briefEdit.getText().toString(),
                    sessionId);
        }
    }

    private void startUpload() {
        // While this is false, onReturn refuses to leave. Every failure or cancel callback further
        // on sets it back to true.
        uploadIdle = false;
        uploadCount = 0; // a try after a failed submit counts its uploads afresh
        uploadLayout.setVisibility(View.VISIBLE);

        uploadFile(coverPath);
        // With no videos, the cover and every list entry's path are uploaded here. Otherwise only
        // the cover is uploaded and an ActivityHolder is built for this activity.
        if (videoList.size() == 0) {
            for (int i = 0; i < mediaList.size(); i++) {
                uploadFile(DataUtils.toStr(
                        mediaList.get(i).get("path")));
            }
        } else {
            new ActivityHolder(this);
        }
    }

    private void checkTextThenPublish() {
        // Title, brief and every entry's describe are joined with no separator. An entry without
        // describe adds the text "null", as StringBuffer.append does for a null object.
        StringBuffer strBuffer = new StringBuffer(titleEdit.getText().toString());
        strBuffer.append(briefEdit.getText().toString());
        for (int i = 0; i < mediaList.size(); i++)
            strBuffer.append(mediaList.get(i).get("describe"));
        CtUrlDataLoader ul = new CtUrlDataLoader();

        ul.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void afterFetchData() {
            }

            @Override
            public void onDataLoaded(CtDataLoader dataLoader) {
                // Any successful load starts the upload, and the response is not read here. Only
                // onDataError stops the flow, showing the message in a dialog.
                startUpload();
            }

            @Override
            public void onDataError(String msg) {
                UserApp.showDialogMessage(SqPublishMultiActivity.this, "错误", msg);
            }

            @Override
            public void onDataCanceled() {
            }
        });
        ul.showProgress = false;
        // The joined text goes URL-encoded as the str query parameter.
        ul.custDataUrl = UserApp.getCurrentBaseUrl()
                + "inspectIllegalThesauruse.nx?str=" + com.lorrazo.ba.app.NetUtil.urlEncode(strBuffer.toString());
        ul.cacheExpireTm = 0;
        ul.init(this, 1);
        ul.loadData();
    }

    /**
     * Position 0 is the header, so selecting mediaList.size() scrolls to the last entry. With
     * three entries they sit at positions 1 to 3, and selection 3 is the newest.
     */
    private void refreshList() {
        mediaAdapter.notifyDataSetChanged();
        contentList.setSelection(mediaList.size());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A draft is written on destroy only when saving was not turned off and something has been
        // entered.
        if (saveDraftOnExit) {
            if (hasUnsavedContent())
                saveDraft();
        }
    }

    /**
     * True if any one of cover, title, brief, media list or video list is non-empty.
     */
    public boolean hasUnsavedContent() {
        return !TextUtils.isEmpty(coverPath)
                || !titleEdit.getText().toString().equals("")
                || !briefEdit.getText().toString().equals("")
                || mediaList.size() != 0
                || videoList.size() != 0;
    }

    private void saveDraft() {
        // A new key is the table name plus the current milliseconds. It is kept in draftKey, so
        // later saves in this screen reuse it. A null table gives the prefix "null".
        if (TextUtils.isEmpty(draftKey))
            draftKey = draftTable + System.currentTimeMillis();
        Map<String, Object> draft = new HashMap<String, Object>();
        draft.put("cover", coverPath);
        draft.put("title", titleEdit.getText().toString());
        draft.put("content", briefEdit.getText().toString());
        draft.put("addparam_typeId", typeId);
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("listdata", mediaList);
        data.put("videodata", videoList);
        // Both lists are stored as one JSON string under "data". initContent parses it back and
        // reads listdata and videodata.
        draft.put("data", DataUtils.toJson(data));
        DraftHelper.saveDraft(this, draftTable, draftKey, draft);
    }

    private void deleteDraft() {
        // Removes the row whose keyId column matches this screen's draft key.
        DraftHelper.deleteDraft(this, draftTable, "keyId", draftKey);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_PICK_VIDEO:
            case REQUEST_PICK_MEDIA_MULTI: {
                handlePickedMedia(requestCode, resultCode, data);
                break;
            }
            case REQUEST_TAKE_PHOTO: {
                // resultCode is not checked here. File.length is 0 for a missing or empty file, so
                // a cancelled or failed capture adds nothing.
                File photo = new File(photoPath);
                if (photo.length() != 0) {
                    String fileName = photo.getName();
                    Map<String, Object> map = new HashMap<>();

                    map.put("type", "1");
                    map.put("path", photo.getAbsolutePath());
                    map.put("describe", "");
                    // Numbering starts at 1 and follows the list size, so each new entry takes the
                    // next number after the current last one.
                    map.put("orderno", mediaList.size() + 1);
                    map.put("filename", fileName);

                    mediaList.add(map);
                    refreshList();
                }
                break;
            }
            case REQUEST_PUBLISH_VIDEO: {
                if (resultCode == RESULT_OK && data != null) {
                    Uri uri = data.getData();
                    // The returned Uri is turned into a file path so the entry stores a path like
                    // the other entries.
                    String videoPath = com.lorrazo.weixun.wxpub.WxPublishActivity.getRealPath(this, uri);
                    File videofile = new File(videoPath);

                    Map<String, Object> map = new HashMap<>();
                    map.put("type", "2");
                    map.put("path", videoPath);
                    map.put("describe", "");
                    map.put("orderno", mediaList.size() + 1);
                    map.put("filename", videofile.getName());

                    mediaList.add(map);
                    refreshList();
                } else {
                    UserApp.showShortToast("视频获取失败");
                }
                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @SuppressWarnings({"unchecked"})
    private void handlePickedMedia(int requestCode, int resultCode, Intent data) {
        // The request code fixes the entry type: videos from the picker get "2", multi-picked
        // media get "1".
        String type = null;
        if (requestCode == REQUEST_PICK_VIDEO)
            type = "2";
        else if (requestCode == REQUEST_PICK_MEDIA_MULTI)
            type = "1";

        if (resultCode == RESULT_OK && data != null) {
            Bundle b = data.getExtras();
            ArrayList<String> picSet = (ArrayList<String>) b
                    .getSerializable("intent_selected_picture");
            // A result without a selection list returns quietly and adds nothing.
            if (picSet == null) return;
            for (String photoPath : picSet) {
                File photo = new File(photoPath);
                // A missing, directory or unreadable file is skipped with a toast while the rest
                // are still added. Skips leave no gaps in orderno: with two entries present and
                // files a, b, c picked where b is missing, a gets 3 and c gets 4.
                if (!photo.exists() || photo.isDirectory() || !photo.canRead()) {
                    UserApp.showShortToast(this, "获取文件失败：" + photo.getName());
                    continue;
                }

                Map<String, Object> map = new HashMap<>();
                map.put("type", type);
                map.put("path", photo.getAbsolutePath());
                map.put("describe", "");
                map.put("orderno", mediaList.size() + 1);
                map.put("filename", photo.getName());

                mediaList.add(map);
                // The list is refreshed after each added file, so it scrolls to the newest entry
                // as it goes.
                refreshList();

            }
        }
    }

    /**
     * First server step: posts a NewAndSave request with the title, brief, author, user, session
     * and type. On success, submitLesson receives the new ID and the media list as JSON.
     */
    private void createLesson(String lessonName, String lessonBrief, String sessionId) {

        CtUrlDataLoader ul = new CtUrlDataLoader();
        ul.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void afterFetchData() {
            }

            @Override
            public void onDataLoaded(CtDataLoader dataLoader) {
                Map<String, Object> m = new HashMap();
                m.put("updatelessonatt", mediaList);
                String res = DataUtils.toJson(m);
                // The new lesson's ID is read from the response's dataMap under "ID".
                final String lessonId = DataUtils.toStr(dataLoader.dataMap.get("ID"));
                submitLesson(lessonId, res);
            }

            @Override
            public void onDataError(String msg) {
                // One exact unique-constraint message on the lesson name is shown as "course name
                // already exists". Any other message is shown as is.
                if ("违反唯一约束条件 (ZHIXT.IDXU_LR_LESSON_NAME)".equals(msg))
                    UserApp.showDialogMessage(SqPublishMultiActivity.this, "发布出错", "课程名已存在");
                else UserApp.showDialogMessage(SqPublishMultiActivity.this, "发布出错", msg);
                // Hiding the progress view and marking the upload idle lets the user publish again
                // or leave the screen.
                uploadLayout.setVisibility(View.GONE);
                uploadIdle = true;
            }

            @Override
            public void onDataCanceled() {
                UserApp.showShortToast("发布中止");
                uploadLayout.setVisibility(View.GONE);
                uploadIdle = true;
            }
        });
        ul.custDataUrl = UserApp.getCurrentBaseUrl()
                + "ct/utf8cv.nx?dataType=json"
                + "&ctAction=NewAndSave";
        Map<String, Object> m = new HashMap();
        m.put("addparam_userId",UserApp.getInstance().getUserId());
        m.put("isWM", "1");
        m.put("cvId", "12093");
        m.put("main.NAME", lessonName);
        m.put("main.AUTHOR", UserApp.getInstance().getRealName());
        m.put("main.BRIEF", lessonBrief);
        m.put("main.DATALEVEL", "0");
        m.put("addparam_ATTSESSIONID", sessionId);
        m.put("addparam_typeId", typeId);
        ul.postParams = m;
        ul.cacheExpireTm = 0;
        ul.init(this, 1);
        ul.loadData();
    }

    /**
     * Second server step: posts the media list JSON together with the lesson ID. Only its success
     * finishes the screen.
     */
    private void submitLesson(String lessonid, String ruzhuClaStr) {
        CtUrlDataLoader ul = new CtUrlDataLoader();
        ul.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void afterFetchData() {
            }

            @Override
            public void onDataLoaded(CtDataLoader dataLoader) {

                UserApp.getInstance().setCityInfo("ADDLESSON", (Object) "1");
                uploadLayout.setVisibility(View.GONE);
                // The lists are cleared and saveDraftOnExit is turned off before finish, so
                // onDestroy writes no draft. Title and brief still hold text, so the flag alone
                // decides this.
                mediaList.clear();
                videoList.clear();
                deleteDraft();
                saveDraftOnExit = false;
                UserApp.showShortToast(SqPublishMultiActivity.this, "创建成功!");
                UserApp.getInstance().incDataUpdateCounter("PLAZAWXBBS_" +
                        UserApp.getInstance().getUserId());
                UserParams.removeParams("REFRESH_MYLESSON");

                // The temporary photo file, if one was recorded and still exists, is removed after
                // a successful publish.
                if (null != tempPhotoPath) {
                    File f = new File(tempPhotoPath);
                    if (f.exists()) {
                        f.delete();
                    }
                }

                finish();
            }

            @Override
            public void onDataError(String msg) {
                UserApp.showDialogMessage(SqPublishMultiActivity.this, "发布出错", msg);
                uploadLayout.setVisibility(View.GONE);
                uploadIdle = true;
            }

            @Override
            public void onDataCanceled() {
                UserApp.showShortToast("发布中止");
                uploadLayout.setVisibility(View.GONE);
                uploadIdle = true;
            }
        });

        ul.custDataUrl = UserApp.getCurrentBaseUrl() + "ct/utf8cv.nx?dataType=json";
        Map<String, Object> m = new HashMap();
        m.put("addparam_JSONSTR", ruzhuClaStr);
        m.put("addparam_LESSONID", lessonid);
        m.put("itemId", "1");
        m.put("cvId", "11341");

        ul.postParams = m;
        ul.cacheExpireTm = 0;
        ul.init(this, 1);
        ul.loadData();
    }

    @Override
    public void onReturn() {
        // During an upload, leaving is refused with a toast. Otherwise, if there is content, the
        // dialog offers Save, Delete and Cancel, and Cancel keeps the screen open. With no content
        // the screen just finishes.
        if (uploadIdle) {
            if (hasUnsavedContent()) {
                UserApp.createAlertBuilder(this).setTitle("提示")
                        .setMessage("您即将退出发布界面，请问是否保存草稿？")
                        .setPositiveButton("保存", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                saveDraft();
                                // Turned off after the explicit save so onDestroy does not save
                                // the same draft a second time.
                                saveDraftOnExit = false;
                                finish();
                            }
                        }).setNeutralButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Delete removes any stored draft under this key, and with saving off
                        // nothing is written on destroy.
                        saveDraftOnExit = false;
                        deleteDraft();
                        finish();
                    }
                }).setNegativeButton("取消", null).show();
            } else {
                saveDraftOnExit = false;
                finish();

            }
        } else {
            UserApp.showShortToast("正在上传教程，请不要退出");
        }
    }

}
