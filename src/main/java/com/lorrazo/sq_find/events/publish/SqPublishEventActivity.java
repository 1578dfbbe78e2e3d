/*
 * Runs the screen for composing and publishing an event: cover image, title, content, type, start
 * and stop time, fee, address, remark, publish range and a grid of extra pictures. onCreate
 * restores a saved draft when one exists under draftKey, and onDestroy writes the draft back
 * unless saveDraftOnDestroy is cleared. Click and command handlers are built with the activity and
 * work on its public fields. Image results come back through onActivityResult by request code, and
 * submit posts the form through CtUrlDataLoader. pictureItems always keeps a trailing placeholder
 * entry: each add removes it, appends the pictures, then puts a new one back.
 */
package com.lorrazo.sq_find.events.publish;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.ba.ctact.CtWebUploader;
import com.lorrazo.weixun.wxpub.SelectListDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * onTypeSelected is the SelectListDialog callback that fills the type field from typeItems.
 */
public class SqPublishEventActivity extends Activity implements SelectListDialog.OnSelectListener {
    protected ImageView coverImage;
    protected EditText titleInput;
    protected EditText contentInput;
    protected Button submitButton;
    /**
     * Set only when a cover was actually decoded from the draft or written to COVER.jpg after
     * cropping; coverPath can be set without it.
     */
    protected String savedCoverPath = null;
    /**
     * Starts true; within this class only submit sets it to false, after which handleCommand and
     * confirmExit refuse to leave.
     */
    protected boolean canLeave = true;
    /**
     * Either passed in the intent or generated in onCreate; it is the key the draft is loaded from
     * and saved under.
     */
    public String draftKey = null;
    protected boolean saveDraftOnDestroy = true;
    public List<Map<String, Object>> typeItems = new ArrayList<Map<String, Object>>();
    public AreaPickerDialog typeDialog;
    public String attachSessionId;
    public String coverPath;
    public TextView typeView;
    public TextView rangeView;
    public EditText fareInput;
    public EditText addressInput;
    public EditText remarkInput;
    public TextView startTimeView;
    public TextView stopTimeView;
    public String typeId;
    public String amount = "";
    /**
     * -1 means no range chosen; 0 to 3 index rangeNames and match the LEVEL values built in
     * getRangeItems.
     */
    public int rangeLevel = -1;
    public String[] rangeNames = {"全省", "全市", "全区", "本社区"};
    /**
     * Fixed output file for the gallery crop, so every crop overwrites the previous one.
     */
    public String tempCropPath;
    public String draftTable;
    /**
     * Its last element is a placeholder, not a picture: the "nofile" map from onCreate or an empty
     * map after an add.
     */
    public List<Map<String, Object>> pictureItems = new ArrayList<Map<String, Object>>();
    public CtDataLoader.OnCtDataEvent dataListener;
    private GridView pictureGrid;
    com.lorrazo.sq_common.selectlist.PictureGridAdapter imageAdapter;
    /**
     * Kept in the instance state so the camera result can still find the file if the activity is
     * recreated while the camera is open.
     */
    private String capturePath;
    int pictureCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the camera output path written by onSaveInstanceState.
        if (savedInstanceState != null)
            capturePath = savedInstanceState.getString("capturePath");
        if (getIntent().hasExtra("draftTableName"))
            this.draftTable = getIntent().getStringExtra("draftTableName");
        setContentView(com.lorrazo.sq_find.R.layout.act_sq_publish_event);
        coverImage = (ImageView) findViewById(com.lorrazo.sq_find.R.id.iv_cover);
        typeView = (TextView) findViewById(com.lorrazo.sq_find.R.id.tv_type);
        rangeView = (TextView) findViewById(com.lorrazo.sq_find.R.id.tv_range);
        titleInput = (EditText) findViewById(com.lorrazo.sq_find.R.id.et_title);
        contentInput = (EditText) findViewById(com.lorrazo.sq_find.R.id.et_content);
        submitButton = (Button) findViewById(com.lorrazo.sq_find.R.id.btn_submit);
        fareInput = (EditText) findViewById(com.lorrazo.sq_find.R.id.et_fare);
        startTimeView = (TextView) findViewById(com.lorrazo.sq_find.R.id.tv_start_time);
        stopTimeView = (TextView) findViewById(com.lorrazo.sq_find.R.id.tv_stop_time);
        addressInput = (EditText) findViewById(com.lorrazo.sq_find.R.id.et_address);
        remarkInput = (EditText) findViewById(com.lorrazo.sq_find.R.id.et_remark);
        com.lorrazo.sq_common.util.AdminHelper.getInstance();
        // The range picker is visible only to managers or users whose ROLETYPE is "150"; submit
        // applies the same test when it decides whether rangeLevel is used.
        if (!com.lorrazo.sq_common.util.AdminHelper.isManager()
        	&& !"150".equals(DataUtils.toStr(UserApp.getInstance().getUserInfoMap().get("ROLETYPE")))) {
            rangeView.setVisibility(View.GONE);
        } else {
            rangeView.setVisibility(View.VISIBLE);
        }
        pictureGrid = (GridView) findViewById(com.lorrazo.sq_find.R.id.gv_pictures);
        pictureGrid.setVisibility(View.VISIBLE);
        CtActEnvHelper.createCtTagUI(this, null, new PublishCommandHandler(this));
        coverImage.setOnClickListener(new CoverClickListener(this));
        submitButton.setOnClickListener(new SubmitClickListener(this));
        typeView.setOnClickListener(new TypeClickListener(this));
        startTimeView.setOnClickListener(new StartTimeClickListener(this));
        stopTimeView.setOnClickListener(new StopTimeClickListener(this));
        rangeView.setOnClickListener(new RangeClickListener(this));

        // A fresh attachment session per screen instance; submit and uploadAttachment both send
        // it, which links the uploads to the post.
        attachSessionId = DataUtils.newSessionId();
        draftKey = getIntent().getStringExtra("draftKey");
        // With no key passed in, a new one is draftTable plus the current millis, e.g. "t" and
        // 12345 give "t12345", and a matching folder is created under the app files dir.
        if (draftKey == null || draftKey.length() == 0) {
            draftKey = draftTable + (System.currentTimeMillis());
            File dir = new File(UserApp.getBaFilesDir() + "/" + draftKey);
            if (!dir.exists()) dir.mkdirs();
        }
        Map<String, Object> draft = com.lorrazo.sq_find.DraftHelper.loadDraft(this, draftKey);
        if (draft != null) {
            coverPath = (String) draft.get("fmpic");
            titleInput.setText((CharSequence) draft.get("title"));
            contentInput.setText((CharSequence) draft.get("content"));
            fareInput.setText((CharSequence) draft.get("fare"));
            startTimeView.setText((CharSequence) draft.get("time"));
            typeView.setText((CharSequence) draft.get("typeName"));
            typeId = (String) draft.get("typeId");
            addressInput.setText((CharSequence) draft.get("address"));
            rangeLevel = DataUtils.toInt(draft.get("rangeLevel"), -1);
            Map<String, Object> mapData;
            String data = (String) draft.get("data");
            mapData = DataUtils.jsonToMap(data);
            // Replaces the empty list with the pictures stored in the draft's "data" JSON; the
            // placeholder is appended to this list below.
            pictureItems = (List<Map<String, Object>>) mapData.get("picItems");
            if (rangeLevel >= 0)
                rangeView.setText(rangeNames[rangeLevel]);
            else
                rangeView.setText("");
            String filePath = coverPath;
            if (!filePath.equals("")) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first decode reads only the image size, without allocating pixels, so the
                // sample size can be picked before the real decode.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filePath, options);
                int w = options.outWidth;
                int h = options.outHeight;
                int ww = w / 800;
                int hh = h / 800;
                // downsample large covers to roughly 800px
                int sampleSize = 1;
                // Downsampling happens only when one ratio is strictly larger and the other is
                // above 1. For 4000x2400, ww=5 and hh=3, so the sample size is 5 (about 800x480).
                // For 1600x1200, ww=2 and hh=1, so it stays 1. Equal ratios also keep 1.
                if (hh > ww && ww > 1) sampleSize = hh;
                else if (ww > hh && hh > 1) sampleSize = ww;
                options.inSampleSize = sampleSize;
                options.inJustDecodeBounds = false;
                Bitmap bmp = BitmapFactory.decodeFile(filePath, options);
                coverImage.setImageDrawable(new BitmapDrawable(bmp));
                savedCoverPath = filePath;
            }
        }
        // Appends the trailing placeholder; the picture-add paths and saveDraft remove the last
        // element on the assumption that it is this entry.
        HashMap<String, Object> temp = new HashMap<String, Object>();
        temp.put("filename", "nofile");
        pictureItems.add(temp);
        imageAdapter = new com.lorrazo.sq_common.selectlist.PictureGridAdapter(this, pictureItems);
        imageAdapter.setup();
        pictureGrid.setAdapter(imageAdapter);
        pictureGrid.setOnItemClickListener(new PictureItemClickListener(this));
    }

    public final boolean handleCommand(String cmd) {
        boolean handled;
        if (cmd.startsWith("cmd://return/")) {
            if (canLeave)
                confirmExit();
            else {
                UserApp.showShortToast("正在上传活动，请不要退出");
            }
            handled = true;
        } else {
            handled = false;
        }
        return handled;
    }

    // range options the current user is allowed to publish to
    static List<Map<String, Object>> getRangeItems() {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        Map<String, Object> province = new HashMap<String, Object>();
        province.put("NAME", "全省");
        province.put("LEVEL", 0);
        Map<String, Object> city = new HashMap<String, Object>();
        city.put("NAME", "全市");
        city.put("LEVEL", 1);
        Map<String, Object> district = new HashMap<String, Object>();
        district.put("NAME", "全区");
        district.put("LEVEL", 2);
        Map<String, Object> community = new HashMap<String, Object>();
        community.put("NAME", "本社区");
        community.put("LEVEL", 3);
        com.lorrazo.sq_common.util.AdminHelper.getInstance();
        if (!com.lorrazo.sq_common.util.AdminHelper.isProvinceManager()
                && !"150".equals(DataUtils.toStr(UserApp.getInstance().getUserInfoMap().get("ROLETYPE")))) {
            com.lorrazo.sq_common.util.AdminHelper.getInstance();
            if (com.lorrazo.sq_common.util.AdminHelper.isCityManager()) {
                list.add(city);
                list.add(district);
                list.add(community);
            } else {
                com.lorrazo.sq_common.util.AdminHelper.getInstance();
                if (com.lorrazo.sq_common.util.AdminHelper.isDistrictManager()) {
                    list.add(district);
                    list.add(community);
                } else {
                    com.lorrazo.sq_common.util.AdminHelper.getInstance();
                    if (com.lorrazo.sq_common.util.AdminHelper.isCommunityManager()) {
                        list.add(community);
                    }
                }
            }
        } else {
            list.add(province);
            list.add(city);
            list.add(district);
            list.add(community);
        }
        return list;
    }

    /**
     * Loads the event types from the server, with a progress indicator, and hands the result to
     * TypeDataListener.
     */
    static void loadTypes(SqPublishEventActivity activity) {
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new TypeDataListener(activity));
        loader.showProgress = true;
        loader.custDataUrl = UserApp.getServerUrl() + "/ct/cvt.nx?isWM=1&cvtId=11161";
        loader.cacheExpireTm = 0L;
        loader.init(activity, 1);
        loader.loadData();
    }

    static void showCoverSourceDialog(SqPublishEventActivity activity) {
        // The dialog passes the index of the chosen item (camera or local image) to
        // CoverSourceListener.
        UserApp.createAlertBuilder((Context) activity).setTitle("请选择")
                .setItems(new String[]{"拍照", "本地图片"}, new CoverSourceListener(activity)).show();
    }

    public final void openCamera() {
        Intent it = new Intent("android.media.action.IMAGE_CAPTURE");
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
        // The name comes from the current time with a quoted literal "IMG" prefix. The path is
        // stored in a field because the camera result under 10002 reads the file back from
        // capturePath.
        capturePath = UserApp.getBaFilesDir() + "/" + dateFormat.format(date) + ".jpg";
        it.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(capturePath)));
        startActivityForResult(it, 10002);
    }

    static void pickFromGallery(SqPublishEventActivity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        // The picked image returns under request code 10000, which then starts the crop.
        activity.startActivityForResult(intent, 10000);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 10000:
                //选取图片返回
                if (data != null) {
                    Uri uriTemp = data.getData();
                    tempCropPath = DataUtils.normalizePath(UserApp.getBaFilesDir() + "/tempcope.jpg");
                    //对图片进行裁剪
                    Intent intent = new Intent("com.android.camera.action.CROP");
                    intent.setDataAndType(uriTemp, "image/*");
                    intent.putExtra("crop", "true");//可裁剪
                    intent.putExtra("scale", true);//支持缩放
                    intent.putExtra("scaleUpIfNeeded", true);//自动放大图像
                    // A 2:1 aspect ratio, matching the 480x240 output size below.
                    intent.putExtra("aspectX", 2);//x坐标的比例
                    intent.putExtra("aspectY", 1);//y坐标的比例
                    intent.putExtra("outputX", 480);
                    intent.putExtra("outputY", 240);
                    intent.putExtra("scale", true);
                    intent.putExtra("output", Uri.fromFile(new File(tempCropPath)));
                    intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                    intent.putExtra("noFaceDetection", true);
                    // With return-data false the crop writes to tempCropPath, which is why 10004
                    // falls back to decoding that file when the extras hold no bitmap.
                    intent.putExtra("return-data", false);
                    startActivityForResult(intent, 10004);
                }
                break;
            case 10002: //拍照的返回
            {
                File f = new File(capturePath);
                // File.length() is 0 for a missing or empty file, so a cancelled capture adds
                // nothing.
                if (f.length() != 0) {
                    // Removes the placeholder so the new photo goes before it; an empty map is
                    // added back afterwards.
                    if (pictureItems.size() > 0)
                        pictureItems.remove(pictureItems.size() - 1);
                    String filename = f.getName();
                    Map<String, Object> temp = new HashMap<String, Object>();
                    temp.put("type", "1");
                    temp.put("path", f.getAbsolutePath());
                    temp.put("describe", "");
                    // 1-based position after the placeholder is removed: with two pictures already
                    // in the list, the new one gets orderno 3.
                    temp.put("orderno", pictureItems.size() + 1);
                    temp.put("filename", filename);
                    pictureItems.add(temp);
                    pictureItems.add(new HashMap<String, Object>());
                    imageAdapter.notifyDataSetChanged();
                }
            }
            break;
            case 10003:  //多图选择返回
                addSelectedPictures(resultCode, data);
                break;
            case 10004:   //封面图片裁剪后返回
                if (data != null) {
                    Bitmap photoBitmap = null;
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        photoBitmap = extras.getParcelable("data");
                    }
                    if (photoBitmap == null) {
                        photoBitmap = BitmapFactory.decodeFile(tempCropPath);
                    }
                    try {
                        // The cover is always written to the same COVER.jpg, replacing any
                        // previous cover.
                        coverPath = DataUtils.normalizePath(UserApp.getBaFilesDir() + "/COVER.jpg");
                        File file = new File(coverPath);
                        FileOutputStream fos = new FileOutputStream(file);
                        try {
                            photoBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                            fos.flush();
                        } finally {
                            fos.close();
                        }
                        savedCoverPath = coverPath;
                    } catch (Exception e) {
                        e.printStackTrace();
                        UserApp.getInstance().reportError(e);
                        UserApp.showShortToast("获取图片出错：" + e.getMessage());
                    }
                    // Runs even if saving failed, so the preview can show a bitmap that was not
                    // written to disk.
                    coverImage.setImageDrawable(new BitmapDrawable(photoBitmap));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Files that are missing, are directories or cannot be read are skipped with a toast. orderno
     * stays consecutive because skipped files take no slot.
     */
    private void addSelectedPictures(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (null != data) {
                Bundle bundle = data.getExtras();
                ArrayList<String> list = (ArrayList<String>) bundle.getSerializable("intent_selected_picture");
                if (null != list) {
                    if (pictureItems.size() > 0) pictureItems.remove(pictureItems.size() - 1);
                    for (String str : list) {
                        File file = new File(str);
                        if (!file.exists() || file.isDirectory() || !file.canRead()) {
                            UserApp.showShortToast(this, "获取文件失败：" + file.getName());
                            continue;
                        }
                        Map<String, Object> temp = new HashMap<String, Object>();
                        temp.put("path", file.getAbsolutePath());
                        temp.put("describe", "");
                        temp.put("orderno", pictureItems.size() + 1);
                        temp.put("filename", file.getName());
                        pictureItems.add(temp);
                    }
                    // The placeholder is put back even when every selected file was skipped.
                    pictureItems.add(new HashMap<String, Object>());
                    imageAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    static void submit(SqPublishEventActivity theCtx) {
        theCtx.amount = theCtx.fareInput.getText().toString();
        // Only an empty field or exactly "0" becomes "免费"; values such as "0.0" are sent
        // unchanged.
        if ("".equals(theCtx.amount) || theCtx.amount.equals("0")) {
            theCtx.amount = "免费";
        }
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.theCtx = theCtx;
        loader.custDataUrl = UserApp.getServerUrl()
                + "ct/utf8cv.nx?dataType=json&ctAction=NewAndSave&isWM=1&cvId=11316";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("main.标题", theCtx.titleInput.getText().toString());
        params.put("main.内容", theCtx.contentInput.getText().toString());
        // Sent as "start~stop"; with no stop time the value ends in "~".
        params.put("main.活动时间", new StringBuffer(theCtx.startTimeView.getText().toString()).append("~")
                .append(theCtx.stopTimeView.getText().toString()));
        params.put("addparam_starttime", theCtx.startTimeView.getText().toString());
        if ("".equals(theCtx.stopTimeView.getText().toString())) {
            params.put("addparam_stoptime", "");
        } else {
            params.put("addparam_stoptime", theCtx.stopTimeView.getText().toString());
        }
        params.put("main.活动地点", theCtx.addressInput.getText().toString());
        params.put("main.活动金额", theCtx.amount);
        params.put("main.备注", theCtx.remarkInput.getText().toString());
        params.put("main.作者编号", UserApp.getInstance().getUserId());
        params.put("main.作者名称", UserApp.getInstance().getUserName());
        com.lorrazo.sq_common.util.AdminHelper.getInstance();
        // Only managers and ROLETYPE "150" users get category "11" and a chosen range. Everyone
        // else posts category "10", scoped to their own community, whatever rangeLevel holds.
        if (com.lorrazo.sq_common.util.AdminHelper.isManager()
                || "150".equals(DataUtils.toStr(UserApp.getInstance().getUserInfoMap().get("ROLETYPE")))) {
            params.put("main.消息类别", "11");
            // A range of -1 or 3 posts to the user's own community (QID "0"). Levels 0 and 1 take
            // entries 1 and 2 of the area id list, and level 2 takes the district id, each with
            // SQID "0".
            if (theCtx.rangeLevel != -1 && theCtx.rangeLevel != 3) {
                if (theCtx.rangeLevel == 0) {
                    params.put("addparam_QID", com.lorrazo.sq_common.util.AreaHelper.getAreaIdList(theCtx).get(1));
                    params.put("addparam_SQID", "0");
                } else if (theCtx.rangeLevel == 1) {
                    params.put("addparam_QID", com.lorrazo.sq_common.util.AreaHelper.getAreaIdList(theCtx).get(2));
                    params.put("addparam_SQID", "0");
                } else if (theCtx.rangeLevel == 2) {
                    params.put("addparam_QID", com.lorrazo.sq_common.util.AreaHelper.getDistrictId());
                    params.put("addparam_SQID", "0");
                }
            } else {
                params.put("addparam_QID", "0");
                params.put("addparam_SQID", com.lorrazo.sq_common.util.AreaHelper.getCommunityId());
            }
        } else {
            params.put("main.消息类别", "10");
            params.put("addparam_QID", "0");
            params.put("addparam_SQID", com.lorrazo.sq_common.util.AreaHelper.getCommunityId());
        }
        params.put("addparam_typeId", theCtx.typeId);
        params.put("addparam_userId", UserApp.getInstance().getUserId());
        params.put("addparam_TITLE", theCtx.titleInput.getText().toString());
        params.put("addparam_ATTSESSIONID", theCtx.attachSessionId);
        loader.postParams = params;
        loader.setCtDataEvt(new SubmitDataListener(theCtx));
        loader.cacheExpireTm = 0L;
        loader.showProgress = true;
        loader.loadData();
        // Set only after loadData is called, so the exit guards apply from then on.
        theCtx.canLeave = false;
    }

    /**
     * Accepts a file path String or a Uri; any other argument starts no upload. The upload URL
     * carries attachSessionId so the server ties the file to this post.
     */
    protected final void uploadAttachment(Object url) {
        CtWebUploader uploader = new CtWebUploader();
        UploadListener listener = new UploadListener(this);
        String uploadUrl = (UserApp.getServerUrl()
                + "attachManager.nx?action=upload&command=init_upload&sessionId="
                + (attachSessionId) + "&useInAjax=1");
        if (url instanceof String) {
            uploader.init(this, listener,
                    uploadUrl, null, (String) url);
        }
        else if (url instanceof Uri) {
            uploader.initUri(this, listener,
                    uploadUrl, null, (Uri) url);
        }
    }

    /**
     * Checks run in a fixed order and only the first failure is toasted. The stop time is
     * optional, but if given it must not be earlier than the start; equal times pass because only
     * a negative difference fails.
     */
    protected final boolean validateInput() {
        boolean ret = false;
        if (TextUtils.isEmpty(typeView.getText().toString())) {
            UserApp.showShortToast(this, "活动分类不可以为空");
        }
        else if (TextUtils.isEmpty(titleInput.getText().toString())) {
            UserApp.showShortToast(this, "活动名称不可以为空");
        }
        else if (TextUtils.isEmpty(contentInput.getText().toString())) {
            UserApp.showShortToast(this, "活动内容不可以为空");
        }
        else if (TextUtils.isEmpty(startTimeView.getText().toString())) {
            UserApp.showShortToast(this, "活动开始时间不可以为空");
        }
        else if (!TextUtils.isEmpty(stopTimeView.getText().toString())
                && Long.valueOf(com.lorrazo.sq_common.util.DateHelper.parseTime(stopTimeView.getText().toString()))
                - Long.valueOf(com.lorrazo.sq_common.util.DateHelper.parseTime(startTimeView.getText().toString())) < 0) {
            UserApp.showShortToast(this, "活动结束时间必须大于活动开始时间");
        }
        else if (TextUtils.isEmpty(addressInput.getText().toString())) {
            UserApp.showShortToast(this, "活动地点不可以为空");
        }
        else {
            ret = true;
        }
        return ret;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key never closes the screen directly; it always goes through confirmExit.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            confirmExit();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("capturePath", capturePath);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The draft is written on every destroy unless the flag has been cleared.
        if (saveDraftOnDestroy) {
            saveDraft();
        }
        super.onDestroy();
    }

    /**
     * Drops the trailing placeholder so it is not stored. rangeLevel is saved as text, e.g. -1
     * becomes "-1", which onCreate reads back with toInt and a default of -1.
     */
    public final void saveDraft() {
        if (pictureItems.size() > 0)
            pictureItems.remove(pictureItems.size() - 1);
        com.lorrazo.sq_find.DraftHelper.saveDraft(this, draftKey,
                coverPath, titleInput.getText().toString(), contentInput.getText().toString(),
                addressInput.getText().toString(), fareInput.getText().toString(), startTimeView.getText().toString(),
                typeView.getText().toString(), typeId, draftTable, rangeLevel + "", pictureItems);
    }

    private void confirmExit() {
        // Offers save, delete or cancel; cancel just closes the dialog and stays on the screen.
        if (canLeave)
            UserApp.createAlertBuilder(this).setTitle("提示")
                    .setMessage("您即将退出发布界面，请问是否保存草稿？")
                    .setPositiveButton("保存", new SaveDraftListener(this))
                    .setNeutralButton("删除", new DeleteDraftListener(this))
                    .setNegativeButton("取消", null).show();
        else {
            UserApp.showShortToast("正在上传，请不要退出");
        }
    }

    @Override
    public final void onTypeSelected(int which) {
        typeView.setText("" +
                typeItems.get(which).get("NAME"));
        typeId = DataUtils.toStr(typeItems.get(which).get("ID"));
        typeDialog.dismiss();
    }
}
