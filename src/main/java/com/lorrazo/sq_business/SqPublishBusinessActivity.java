/*
 * Runs the form for registering a business: it collects up to nine photos, a licence image, the
 * communities it belongs to, a type, an address with coordinates, opening hours and other details,
 * then uploads every image and posts the form. onCreate reads an optional draft key, binds the
 * views and listeners, sets up the session and default community data, and then refills the form
 * from the saved draft. Pictures come back through onActivityResult by request code and are kept
 * in picList, which drives the banner and the visibility swap between the cover placeholder and
 * the picture views. On pressing create, validateInput gates uploadPics; each successful upload
 * bumps uploadedCount, and checkUploadDone calls submit once the pictures plus the licence have
 * all arrived. Back navigation goes through onBackRequested, which blocks while canLeave is false
 * and otherwise offers to save or delete the draft.
 */
package com.lorrazo.sq_business;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.ba.ctact.CtWebUploader;
import com.lorrazo.sq_common.activity.BottomMenuDialog;
import com.lorrazo.sq_life.ad.OnBannerItemClickListener;
import com.lorrazo.sq_life.ad.BannerViewBuilder;
import com.lorrazo.sq_life.ad.BannerViewPager;
import com.lorrazo.sq_common.draft.DraftHelper;
import com.lorrazo.sq_common.selectlist.SelectMediaActivity;
import com.lorrazo.sq_common.util.ImageLoaderHelper;
import com.lorrazo.sq_common.util.OrgStore;
import com.lorrazo.sq_events.R;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** 商家入驻发布界面 */
public class SqPublishBusinessActivity extends Activity {
    public LinearLayout picCheckLayout;
    public TextView typeView, picCountView;
    public BannerViewPager picBanner;
    protected ImageView mainView;//封面
    protected EditText titleEdit;  //商家名称
    protected EditText introEdit; //商家简介
    protected Button createButton;
    public Button addPicButton;
    protected TextView addressView;
    public EditText phoneEdit, businessEdit;
    public TextView communityView, startTimeView, endTimeView;
    public String orgIds, orgNames;
    public CheckBox wifiCheck, parkCheck;

    /**
     * Local file path of the licence image. Every licence source in onActivityResult re-encodes
     * the image through saveBitmap, so once set it names that one JPEG file; validateInput
     * requires it and uploadPics uploads it after the photos.
     */
    public String licenseData;

    /**
     * Identifies the draft to load, save and delete; it stays null when the intent carries no
     * draftKey extra, and loadDraft then leaves the form empty.
     */
    public String draftKey = null;
    /**
     * False while the final post is running or after it succeeds; handleUrl and onBackRequested
     * both refuse to leave and show a toast while it is false.
     */
    protected boolean canLeave = true;
    protected String typeId = null;
    public List<Map<String,Object>> typeList = new ArrayList<Map<String, Object>>();
    /**
     * Cleared on every path that calls finish() in this class.
     */
    protected boolean keepDraft = true;
    /**
     * One map per photo with at least path, describe, orderno and filename keys; its size is
     * capped at nine by the add buttons and handlePicsSelected, and the banner, draft and upload
     * count are all derived from it.
     */
    public List<Map<String,Object>> picList = new ArrayList<Map<String, Object>>();
    /**
     * JSON of the selected communities keyed by org id; initOrgData seeds it with the current org
     * and request code 1 replaces it with the chooser's result.
     */
    public String orgData = "", businessType, sessionId;
    public ImageView licenseView;

    /**
     * Set to true whenever a new licence image is taken from camera, gallery or the returned
     * bitmap.
     */
    public boolean picChanged = false;
    /**
     * Start at 0.0 and are filled from a draft or the POI result (request 101); validateInput
     * treats both being near zero as no address.
     */
    double longitude,latitude;

    /**
     * capturePath is set by takePhoto just before launching the camera and read back when request
     * 10002 or 10008 returns.
     */
    public String firstPicPath, tempPicPath, capturePath;
    /**
     * Reset to zero by uploadPics and compared by checkUploadDone against picList.size() + 1.
     */
    int uploadedCount;//已被上传图片的数量
    /**
     * When set, upload callbacks are forwarded here instead of being counted, so uploads alone
     * then never lead to submit.
     */
    public CtDataLoader.OnCtDataEvent dataEvent;
    /**
     * Routes URL commands from the tag UI built in onCreate to handleUrl; its boolean tells the
     * caller whether the URL was consumed.
     */
    CtActEnvHelper.OnCtViewUrlExecEvent viewUrlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity context, View clickItem, String url) {
            return handleUrl(clickItem, url);
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sq_publish_business);
        CtActEnvHelper.createCtTagUI(this, null, viewUrlExecEvent);
        readDraftKey();
        bindViews();
        bindListeners();
        initOrgData();
        loadDraft();
    }

    private void readDraftKey() {
        if (getIntent().hasExtra("draftKey")){
            draftKey = getIntent().getStringExtra("draftKey");
        }
    }

    /**
     * Does nothing without a draft key or when DraftHelper returns null; otherwise restores every
     * field, the coordinates, the checkboxes, the photo list and the licence path.
     */
    private void loadDraft(){
        if (!TextUtils.isEmpty(draftKey)){
            Map<String, Object> draft = DraftHelper.loadDraft(this, "sq_business", draftKey);
            if (draft != null) {
                titleEdit.setText(DataUtils.toStr(draft.get("title")));//商家名称
                introEdit.setText(DataUtils.toStr(draft.get("intro")));//商家简介
                phoneEdit.setText(DataUtils.toStr(draft.get("phone")));
                startTimeView.setText(DataUtils.toStr(draft.get("startTime")));
                endTimeView.setText(DataUtils.toStr(draft.get("endTime")));
                typeView.setText(DataUtils.toStr(draft.get("typeName")));
                addressView.setText(DataUtils.toStr(draft.get("address")));
                latitude = DataUtils.toDouble(draft.get("lat"));
                longitude = DataUtils.toDouble(draft.get("lng"));
                // A checkbox is ticked only when the stored flag is exactly "1", matching how
                // saveDraft writes wifi and parking.
                parkCheck.setChecked(DataUtils.toStr(draft.get("iscanPart")).equals("1"));
                wifiCheck.setChecked(DataUtils.toStr(draft.get("ishasWifi")).equals("1"));
                // Photos are stored as a JSON object whose picItems entry holds the list, so the
                // draft's listItems string is parsed and that entry pulled out.
                picList = (List<Map<String, Object>>) DataUtils.jsonToMap(DataUtils.toStr(draft.get("listItems"))).get("picItems");
                orgIds = DataUtils.toStr(draft.get("sqId"));
                orgNames = DataUtils.toStr(draft.get("sqName"));
                businessType = DataUtils.toStr(draft.get("businessType"));
                licenseData = DataUtils.toStr(draft.get("otherData"));
                if (!TextUtils.isEmpty(licenseData)){
                    ImageLoaderHelper.getInstance().displayImage(this,licenseData,licenseView);
                }
                // Replaces the typeName text set above with businessType, the value validateInput
                // and submit actually use.
                typeView.setText(businessType);
                communityView.setText(orgNames);
                // The picture views are only shown when the draft had photos; otherwise the cover
                // placeholder from bindViews stays visible.
                if (picList.size() > 0) {
                    showPicViews();
                    refreshPicBanner();
                }
            }
        }
    }

    /**
     * Rebuilds the whole banner from picList on each call and updates the count label, for example
     * "3张" for three photos; tapping any page asks whether to delete that photo.
     */
    public void refreshPicBanner() {
        picCountView.setText(picList.size() + "张");
        BannerViewBuilder bannerViewBuilder = new BannerViewBuilder() {
            @Override
            protected List<View> createViews() {
                List<View> views = new ArrayList<View>();
                for (Map<String, Object> map : picList) {
                    View view = getLayoutInflater().inflate(R.layout.act_sq_business_homepage_pic, null);
                    ImageView image = (ImageView) view.findViewById(R.id.image);
                    ImageLoaderHelper.getInstance().displayImage(SqPublishBusinessActivity.this, "" + map.get("path"), image);
                    // The photo's map is kept as the tag so the delete dialog can find and remove
                    // the exact entry from picList.
                    image.setTag(map);
                    // The image is detached from its inflated parent because a view that still has
                    // a parent cannot be added to another container.
                    ViewGroup parent = (ViewGroup) image.getParent();
                    if (parent != null) {
                        parent.removeAllViews();
                    }
                    views.add(image);
                }
                return views;
            }
        };
        bannerViewBuilder.setBuildMode(BannerViewBuilder.BuildMode.ADD_CHILD_VIEW);
        picBanner.setAutoRolling(false);
        picBanner.setBuilder(bannerViewBuilder, new OnBannerItemClickListener() {
            @Override
            public void onItemClick(final View view, final int pos) {
                UserApp.showDialog(UserApp.createAlertBuilder((Context) SqPublishBusinessActivity.this)
                        .setTitle("提示").setMessage("删除图片？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Map<String, Object> map = (Map<String, Object>) view.getTag();
                                // The contains check skips the removal when the map is no longer
                                // in the list, so nothing changes in that case.
                                if (picList.contains(map)) {
                                    picList.remove(map);
                                    refreshPicBanner();
                                    // When the last photo is deleted the layout falls back to the
                                    // cover placeholder.
                                    if (picList.size() == 0) {
                                        hidePicViews();
                                    }
                                }
                            }
                        })
                        .setNegativeButton("取消", null).create());
            }
        });
    }

    /**
     * Returns true for the four commands it handles and false for anything else, leaving other
     * URLs to the caller.
     */
    public boolean handleUrl(View clickItem, String url) {
        // The return command is blocked while an upload or post is in progress.
        if (url.startsWith("cmd://return/")) {
            if (canLeave) onBackRequested();
            else UserApp.showShortToast("正在上传，请不要退出");
            return true;
        }else if (url.startsWith("act://choosePoi/")){
            // Pre-fills the POI picker with the current address and coordinates so it can open at
            // the existing position; the result comes back as request 101.
            url = NetUtil.setUrlParam(url,"address",addressView.getText().toString());
            url = NetUtil.setUrlParam(url,"longitude", longitude + "");
            url = NetUtil.setUrlParam(url,"latitude", latitude+ "");
            UserApp.gotoUrlFromContext(SqPublishBusinessActivity.this, url);
            return true;
        }else if (url.startsWith("cmd://check_pic/")) {
            // Opens the photo viewer in local mode with picList wrapped under a data key; the
            // viewer's deletions return as request 10005.
            if (picList.size() > 0) {
                Intent intent = new Intent(this, SqBusinessPicActivity.class);
                intent.putExtra("PIC_TYPE", SqBusinessPicActivity.MODE_LOCAL);
                Map<String,Object> map = new HashMap<String, Object>();
                map.put("data",picList);
                intent.putExtra("PIC_DATA", DataUtils.toJson(map));
                startActivityForResult(intent, 10005);
            }
            return true;
        }else if (url.startsWith("cmd://select_commity/")) {
            // Passes the current selection as JSON; onActivityResult case 1 reads the returned
            // selection.
            UserApp.gotoUrlWithContext(this, "act://choose_community/" + "?actRequestCode=1&chooseType=2&myOrgData=" + DataUtils.toJson(DataUtils.jsonToMap(orgData)));
            return true;
        }
        return false;
    }

    /**
     * Wires the buttons and pickers; the add button and the cover placeholder behave the same, and
     * the licence image uses picture source 2.
     */
    public void bindListeners() {
        addPicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nine photos is the limit; at nine, a toast replaces the picker.
                if (picList.size() < 9) {
                    showPicSourceDialog(1);
                }else{
                    UserApp.showShortToast("最多只能选择9张图");
                }
            }
        });
        mainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (picList.size() < 9) {
                    showPicSourceDialog(1);
                }else{
                    UserApp.showShortToast("最多只能选择9张图");
                }
            }
        });
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uploading starts only after every field passes; submit is reached later from
                // checkUploadDone.
                if (!validateInput()) return;
                uploadPics();
            }
        });
        typeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The type list is built on first use and then reused; the chosen NAME becomes
                // businessType and the label text.
                if (typeList.size()==0) typeList = buildTypeList();
                BottomMenuDialog bottomMenuDialog = new BottomMenuDialog(SqPublishBusinessActivity.this, typeList,"NAME");
                bottomMenuDialog.setOnItemSelectedListener(new BottomMenuDialog.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(int position) {
                        Map<String,Object> map = typeList.get(position);
                        businessType = DataUtils.toStr(map.get("NAME"));
                        typeView.setText(businessType);
                    }
                });
                UserApp.showDialog(bottomMenuDialog);
            }
        });
        startTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime(startTimeView);
            }
        });
        endTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime(endTimeView);
            }
        });
        licenseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPicSourceDialog(2);
            }
        });
    }

    public void uploadPics() {
        // Each press uploads every file again, so the count starts over.
        uploadedCount = 0;
        // Each photo is uploaded from its stored path, in list order.
        if (picList.size()>0) {
            for (int i = 0; i < picList.size(); i++) {
                uploadCover(DataUtils.toStr(picList.get(i).get("path")));
            }
        }
        // The licence is uploaded as well, which is why checkUploadDone expects one more than the
        // number of photos.
        if (licenseData!=null) uploadCover(licenseData);
    }

    /**
     * Source 1 adds a photo (camera 10002, multi-select 10003); source 2 replaces the licence
     * (camera 10008, system gallery 10007).
     */
    private void showPicSourceDialog(final int source){
        UserApp.createAlertBuilder((Context) SqPublishBusinessActivity.this)
                .setTitle("请选择")
                .setItems(new String[]{"拍照", "本地图片"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (source==1){
                            if (which == 0)
                                takePhoto(10002);
                            else if (which == 1) {
                                startActivityForResult(new Intent(SqPublishBusinessActivity.this, SelectMediaActivity.class).putExtra("intent_media_type", 1), 10003);
                            }
                        }else if (source==2){
                            if (which == 0)
                                takePhoto(10008);
                            else if (which == 1)
                                startActivityForResult(new Intent(Intent.ACTION_PICK, null)
                                        .setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*"), 10007);
                        }
                    }
                })
                .show();
    }

    /**
     * Opens a 24-hour picker starting at 00:00 and writes the time zero-padded, for example hour 9
     * and minute 5 become "09:05".
     */
    private void pickTime(final TextView timeView) {
        new TimePickerDialog(SqPublishBusinessActivity.this, R.style.TimePickTransparentDialog, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                String hour = String.valueOf(hourOfDay);
                String min = String.valueOf(minute);
                if (hourOfDay < 10) {
                    hour = "0" + hour;
                }
                if (minute < 10) {
                    min = "0" + min;
                }
                timeView.setText(hour + ":" + min);
            }
        }, 0, 0, true).show();
    }

    /**
     * Refills typeList with eight maps, each holding only a NAME key, which is the key the bottom
     * menu is told to display.
     */
    private List<Map<String,Object>> buildTypeList(){
        typeList.clear();
        String[] typeNameList = new String[]{"教育","生活服务","母婴亲子","美发丽人","美食","休闲娱乐","旅游出行","其他"};
        int len = typeNameList.length;
        for (int i = 0; i < len; i++) {
            Map<String,Object> tempMap = new HashMap<String, Object>();
            tempMap.put("NAME",typeNameList[i]);
            typeList.add(tempMap);
        }
        return typeList;
    }

    /**
     * Looks up every view, starts with the picture views hidden and the cover placeholder shown,
     * and defaults the community to the current org.
     */
    public void bindViews() {
        mainView = (ImageView) findViewById(R.id.mainview);
        titleEdit = (EditText) findViewById(R.id.et_title);
        introEdit = (EditText) findViewById(R.id.et_context);
        createButton = (Button) findViewById(R.id.creat_plaza);
        addressView = (TextView) findViewById(R.id.et_address);
        phoneEdit = (EditText) findViewById(R.id.et_tell);
        businessEdit = (EditText) findViewById(R.id.et_business);
        communityView = (TextView) findViewById(R.id.select_commity);
        typeView = (TextView) findViewById(R.id.select_sort);
        wifiCheck = (CheckBox) findViewById(R.id.cb_wifi);
        parkCheck = (CheckBox) findViewById(R.id.cb_park);
        startTimeView = (TextView) findViewById(R.id.tv_startTime);
        endTimeView = (TextView) findViewById(R.id.tv_endTime);
        picBanner = (BannerViewPager)findViewById(R.id.layout_pic);
        addPicButton = (Button)findViewById(R.id.btn_addpic);
        picCheckLayout = (LinearLayout)findViewById(R.id.ll_check_pic);
        picCountView = (TextView)findViewById(R.id.tv_picCount);

        hidePicViews();

        orgIds = OrgStore.getCurOrgId();
        orgNames = OrgStore.getOrgName(this);
        communityView.setText(orgNames);

        licenseView = (ImageView) findViewById(R.id.iv_image);
    }

    /**
     * Swaps the cover placeholder for the banner, add button and picture count; hidePicViews does
     * the exact reverse.
     */
    public void showPicViews(){
        mainView.setVisibility(View.GONE);
        picBanner.setVisibility(View.VISIBLE);
        addPicButton.setVisibility(View.VISIBLE);
        picCheckLayout.setVisibility(View.VISIBLE);
    }

    public void hidePicViews(){
        mainView.setVisibility(View.VISIBLE);
        picBanner.setVisibility(View.GONE);
        addPicButton.setVisibility(View.GONE);
        picCheckLayout.setVisibility(View.GONE);
    }

    /**
     * Creates the session id shared by every upload URL and the final post, so the server can
     * attach the uploaded files to the saved record; orgData is a JSON object keyed by the current
     * org id, or empty when no org info exists.
     */
    protected void initOrgData() {
        sessionId= DataUtils.newSessionId();
        Map<String, Object> map = new HashMap<String, Object>();
        Map<String,String> orgInfo = OrgStore.getOrgInfo(this);
        if (orgInfo!=null){
            map.put(orgInfo.get("orgId"),orgInfo);
        }
        orgData = DataUtils.toJson(map);
    }

    /**
     * Stores the target path in capturePath before launching so the result handler can find the
     * file; from Android N on, the file is shared through a FileProvider content URI because
     * exposing a file URI to the camera app is rejected there.
     */
    public void takePhoto(int requestCode) {
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        capturePath = createPhotoPath();
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(
                    UserApp.getInstance().getApplicationContext(),
                    "com.lorrazo.sq_common.fileProvider", new File(capturePath)
            );
        } else {
            uri = Uri.fromFile(new File(capturePath));
        }
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(captureIntent, requestCode);
    }

    /*拍照照片存放路径*/
    private String createPhotoPath() {
        Date date = new Date(System.currentTimeMillis());
        // The quoted IMG prefix is literal text, so names combine a fixed prefix with the capture
        // second; two photos in the same second get the same name.
        SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
        return UserApp.getBaFilesDir() + "/" + dateFormat.format(date) + ".jpg";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1: {
                if (data != null) {
                    // The returned JSON maps each org key to a map of its fields; the names and
                    // ids are rebuilt from it as comma-separated strings.
                    orgData = data.getStringExtra("data");
                    Map<String, Object> orgList = DataUtils.jsonToMap(orgData);
                    if (orgList != null) {
                        orgNames = "";
                        orgIds = "";
                        try {
                            Set<Map.Entry<String, Object>> orgs = orgList.entrySet();
                            for (Map.Entry<String, Object> m : orgs) {
                                Map mc = (Map) m.getValue();
                                // The display name falls back to orgName when the first key is
                                // missing or holds the text "null"; the id falls back the same way
                                // from ID to orgId.
                                String orgName = (String) mc.get("名称简称");
                                if (orgName == null || orgName.equals("null")) orgName = (String) mc.get("orgName");
                                orgNames += DataUtils.toStr(orgName) + ",";
                                String orgId = (String) mc.get("ID");
                                if (orgId == null || orgId.equals("null")) orgId = (String) mc.get("orgId");
                                orgIds += DataUtils.toStr(orgId) + ",";
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Drops the trailing comma, for example "A,B," becomes "A,B"; an empty
                        // result stays empty.
                        if (orgNames.length() > 0)
                            orgNames = orgNames.substring(0, orgNames.length() - 1);
                        if (orgIds.length() > 0) orgIds = orgIds.substring(0, orgIds.length() - 1);
                        communityView.setText(orgNames);
                    }
                }
                break;
            }
            case 10002: {//拍照
                // addCapturedPic decides success by the file's size rather than by resultCode.
                addCapturedPic();
                break;
            }
            case 10003: {
                handlePicsSelected(requestCode, resultCode, data);
                //显示选中的图片
                break;
            }
            case 10004: { //保存图片
                // Uses the bitmap returned in the data extra if present, otherwise decodes the
                // file at tempPicPath, then copies it to the licence file.
                Bitmap bitmap = null;
                if (data != null) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        bitmap = (Bitmap) extras.getParcelable("data");
                    }
                    if (bitmap == null) {
                        bitmap = BitmapFactory.decodeFile(tempPicPath);
                    }
                    try {
                        licenseData = saveBitmap(bitmap);
                    } catch (Exception e) {
                        e.printStackTrace();
                        UserApp.getInstance().reportError(e);
                        UserApp.showShortToast("获取图片出错：" + e.getMessage());
                    }
                    picChanged = true;
                    licenseView.setImageDrawable(new BitmapDrawable(bitmap));
                }
                break;
            }
            case 10005: {
                if (data != null) {
                    // delItems holds list positions as strings; Integer.parseInt yields an int, so
                    // remove(int) removes by position rather than by value.
                    if (data.getBooleanExtra("needRefresh",false)){
                        List<String> delItems = data.getStringArrayListExtra("delItems");
                        if (delItems==null || delItems.size()==0) break;
                        for (String p:delItems){
                            picList.remove(Integer.parseInt(p));
                        }
                        refreshPicBanner();
                        if (picList.size()==0){
                            hidePicViews();
                        }
                    }
                }
                break;
            }
           case 10007: {
                if (data != null) {
                    // The gallery URI is first normalised to a media content URI, then resolved to
                    // a file path, decoded, and copied through saveBitmap to the licence file.
                    Uri uri = getUriFromIntent(data);
                    String picPath = getPathFromUri(uri);
                    if (!TextUtils.isEmpty(picPath)){
                        Bitmap bitmap = BitmapFactory.decodeFile(picPath);
                        if (bitmap!=null){
                            try {
                                licenseData = saveBitmap(bitmap);
                            } catch (Exception e) {
                                e.printStackTrace();
                                UserApp.getInstance().reportError(e);
                                UserApp.showShortToast("获取图片出错：" + e.getMessage());
                            }
                            picChanged = true;
                            licenseView.setImageDrawable(new BitmapDrawable(bitmap));
                        }
                    }
                }
                break;
            }
            case 10008:
               // Acts only when the camera reported success and a capture path exists; the photo
               // is decoded from that path and copied to the licence file.
               if (capturePath!=null && resultCode == Activity.RESULT_OK){
                   picChanged = true;
                   Bitmap bitmap = BitmapFactory.decodeFile(capturePath);
                   try {
                       licenseData = saveBitmap(bitmap);
                   } catch (Exception e) {
                       e.printStackTrace();
                       UserApp.getInstance().reportError(e);
                       UserApp.showShortToast("获取图片出错：" + e.getMessage());
                   }
                   licenseView.setImageDrawable(new BitmapDrawable(bitmap));
               }
               break;
            case 101:
                // Coordinates fall back to 0.0 when missing or unparsable, which validateInput
                // then treats as no address.
                if (data != null) {
                    addressView.setText(data.getStringExtra("address"));
                    longitude = DataUtils.toDouble(data.getStringExtra("longitude"), 0.0);
                    latitude = DataUtils.toDouble(data.getStringExtra("latitude"), 0.0);
                }
                break;
        }
    }

    /**
     * An empty or missing capture file is taken as a cancelled or failed shot and nothing is
     * added.
     */
    public void addCapturedPic() {
        File imgFile = new File(capturePath);
        if (imgFile.length() == 0) {//文件大小为0默认为拍照失败
            return;
        }
        String filename = imgFile.getName();
        Map<String,Object> map = new HashMap<String, Object>();
        // Camera photos are marked with type "1"; orderno is one-based, so with two photos already
        // present the new one gets 3.
        map.put("type","1");
        map.put("path",imgFile.getAbsolutePath());
        map.put("describe","");
        map.put("orderno",picList.size() + 1);
        map.put("filename",filename);
        picList.add(map);
        if (picList.size()> 0 ){
            showPicViews();
            refreshPicBanner();
        }
    }


    //(图片从手机本地选取)
    public void handlePicsSelected(int requestCode, int resultCode, Intent data) {
        // 选完图片后，回到本界面处理
        if (resultCode != Activity.RESULT_OK || null == data) return;

        Bundle bundle = data.getExtras();
        ArrayList<String> pathList = ( ArrayList<String>) bundle.getSerializable("intent_selected_picture");
        if (pathList == null) return;
        for (String path : pathList) {
            File imgFile = new File(path);
            // Missing, directory or unreadable paths get a toast and are skipped without counting
            // toward the limit.
            if (!imgFile.exists() || imgFile.isDirectory() || !imgFile.canRead()) {
                UserApp.showShortToast(this, "获取文件失败：" + imgFile.getName());
                continue;
            }
            // Stops at nine photos: with seven already present and four picked, two are added and
            // the rest are ignored.
            if (picList.size()==9) break;
            Map<String,Object> map = new HashMap<String, Object>();
            map.put("path",imgFile.getAbsolutePath());
            map.put("describe","");
            map.put("orderno",picList.size() + 1);
            map.put("filename",imgFile.getName());
            picList.add(map);
        }
        // Shows and refreshes the picture views when any photo exists, including ones added
        // earlier.
        if (picList.size()> 0 ){
            showPicViews();
            refreshPicBanner();
        }
    }

    /**
     * Reads the DATA column of the first row; returns null when the query gives no cursor or no
     * rows, and the caller then skips the licence update.
     */
    public String getPathFromUri(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
        if (cursor == null) return null;
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        int column_index = cursor.getColumnIndex(proj[0]);
        String result = cursor.getString(column_index);
        cursor.close();
        return result;
    }

    /**
     * For a file URI with an image MIME type, looks up the media store row whose DATA equals the
     * decoded path and builds a content URI from its _ID; the last matching row wins, and with no
     * match the original URI is returned.
     */
    public Uri getUriFromIntent(Intent intent) {
        Uri originalUri = intent.getData();
        if (originalUri.getScheme().equals("file") && intent.getType() != null && intent.getType().contains("image/")) {
            String selectedImagePath = originalUri.getEncodedPath();
            if (selectedImagePath != null) {
                selectedImagePath = Uri.decode(selectedImagePath);
                ContentResolver cr = getContentResolver();
                StringBuffer buff = new StringBuffer();
                buff.append("(")
                        .append(MediaStore.Images.ImageColumns.DATA)
                        .append("=")
                        .append("?")
                        .append(")");
                Cursor cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.ImageColumns._ID},
                        buff.toString(), new String[]{selectedImagePath}, null);
                int index = 0;
                for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
                    index = cur.getInt(cur.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                }
                cur.close();
                if (index != 0) {
                    return Uri.parse("content://media/external/images/media/" + index);
                }
            }
        }
        return originalUri;
    }

    /**
     * 将图片保存为本地文件并返回其路径
     */
    private String saveBitmap(Bitmap bitmap) throws Exception {
        String sdcard = UserApp.getBaFilesDir();
        String imgpath = DataUtils.normalizePath(sdcard + "/QT.jpg");
        File file = new File(imgpath);
        FileOutputStream fos = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
        fos.flush();
        fos.close();
        return imgpath;
    }

    /**
     * Posts all form fields together with the session id; the server is expected to link the
     * already-uploaded files through addparam_ATTSESSIONID.
     */
    public void submit() {
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.theCtx = this;
        loader.custDataUrl = UserApp.getCurrentBaseUrl() + "ct/utf8cv.nx?dataType=json&ctAction=NewAndSave&isWM=1&cvId=12921";

        Map<String, Object> postMap = new HashMap<String, Object>();
        postMap.put("main.商家名称", titleEdit.getText().toString());
        postMap.put("sqids", orgIds);
        postMap.put("main.商家简介", introEdit.getText().toString());
        postMap.put("main.商家电话", phoneEdit.getText().toString());
        postMap.put("main.地址", addressView.getText().toString());
        postMap.put("main.主营业务", businessEdit.getText().toString());
        // Opening hours are sent as start and end joined by a tilde, for example "09:00~18:00".
        postMap.put("main.营业时间", new StringBuffer(startTimeView.getText().toString()).append("~").append(endTimeView.getText().toString()));
        postMap.put("main.可停车", parkCheck.isChecked() ? "1" : "0");
        postMap.put("main.有WIFI", wifiCheck.isChecked() ? "1" : "0");
        // Coordinates are sent as double values, not strings.
        postMap.put("main.纬度", latitude);
        postMap.put("main.经度", longitude);
        postMap.put("main.商家类型",businessType);
        postMap.put("addparam_ATTSESSIONID", sessionId);

        loader.postParams = postMap;
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void afterFetchData() {
            }

            @Override
            public void onDataLoaded(CtDataLoader loader) {
                // After success, leaving stays blocked while finishing, the draft is removed and
                // RESULT_OK is returned to the caller.
                canLeave = false;
                keepDraft = false;
                deleteDraft();
                UserApp.showShortToast("商家入驻成功");
                setResult(Activity.RESULT_OK);
                finish();
            }

            @Override
            public void onDataError(String msg) {
                UserApp.showDialogMessage(SqPublishBusinessActivity.this, "发布出错", msg);
                // Errors and cancellation re-enable leaving so the user can retry or exit.
                canLeave = true;
            }

            @Override
            public void onDataCanceled() {
                canLeave = true;
            }
        });
        loader.cacheExpireTm = 0;
        loader.showProgress = true;
        loader.loadData();
        // Set after loadData so back and return stay blocked until one of the callbacks resets it.
        canLeave = false;
    }
    /**
     * 上传图片
     */
    protected void uploadCover(final Object imgUri) {
        CtWebUploader theUploader = new CtWebUploader();
        CtDataLoader.OnCtDataEvent uploadDataEvent = new CtDataLoader.OnCtDataEvent() {
            public void afterFetchData() {
                if (dataEvent != null) dataEvent.afterFetchData();
            }

            public void onDataLoaded(CtDataLoader loader) {
                // Without an external listener, each success bumps uploadedCount and checks for
                // completion, while errors and cancellation only show a toast and leave the count
                // unchanged.
                if (dataEvent != null) {
                    dataEvent.onDataLoaded(loader);
                } else {
                    uploadedCount++;
                    checkUploadDone();
                }
            }

            public void onDataError(String errMsg) {
                if (dataEvent != null) {
                    dataEvent.onDataError(errMsg);
                } else {
                    UserApp.showShortToast("上传封面出错：" + errMsg);
                }
            }

            public void onDataCanceled() {
                if (dataEvent != null) {
                    dataEvent.onDataCanceled();
                } else {
                    UserApp.showShortToast("上传封面操作中止");
                }
            }
        };

        String uploadUrl = UserApp.getCurrentBaseUrl() + "attachManager.nx?action=upload&command=init_upload&sessionId=" + sessionId + "&useInAjax=1";
        if (imgUri instanceof String)
            theUploader.init(this, uploadDataEvent, uploadUrl, null, (String) imgUri);
        else if (imgUri instanceof Uri)
            theUploader.initUri(this, uploadDataEvent, uploadUrl, null, (Uri) imgUri);
    }

    public void checkUploadDone() { //判断图片是否上传完毕
        // Example: 3 pictures plus the licence need uploadedCount == 4. A failed upload does not
        // advance the count, so submit waits for the next press, which uploads all of them again.
        if (uploadedCount == (picList.size() + 1))  //图片上传完毕后才提交数据
            submit();
    }

    /* 检查输入合法性 */
    public boolean validateInput() {
        if (picList.size() == 0){
            UserApp.showShortToast("商家封面不能为空");
            return false;
        }
        if (TextUtils.isEmpty(licenseData)){
            UserApp.showShortToast("商家营业执照不能为空");
            return false;
        }
        if (orgIds == null || "".equals(orgIds)){
            UserApp.showShortToast(this, "所属社区不能为空");
            return false;
        }
        if (businessType == null || "".equals(businessType)){
            UserApp.showShortToast(this, "所属商家类型不可以为空");
            return false;
        }
        if (TextUtils.isEmpty(titleEdit.getText().toString())) {
            UserApp.showShortToast(this, "商家名称不可以为空");
            return false;
        }
        // The address also fails when both coordinates are within about 0.316 of zero: latitude
        // 0.2 and longitude 0.1 give 0.04 and 0.01, both under 0.1, so it is rejected.
        if (TextUtils.isEmpty(addressView.getText().toString())||(latitude*latitude<0.1 && longitude*longitude<0.1)) {
            UserApp.showShortToast(this, "商家详细地址不可以为空");
            return false;
        }
        if (TextUtils.isEmpty(introEdit.getText().toString())) {
            UserApp.showShortToast(this, "商家简介不可以为空");
            return false;
        }
        if (TextUtils.isEmpty(startTimeView.getText().toString())){
            UserApp.showShortToast(this, "营业开始时间不可以为空");
            return false;
        }
        if (TextUtils.isEmpty(endTimeView.getText().toString())){
            UserApp.showShortToast(this, "营业结束时间不可以为空");
            return false;
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and routed through onBackRequested so it obeys the same upload
        // lock and draft prompt as the return command.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            onBackRequested();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * While leaving is allowed, a form with content offers to save the draft, delete it, or stay;
     * an empty form closes at once.
     */
    protected void onBackRequested() {
        if (canLeave) {
            if (hasUnsavedData()) {
                UserApp.createAlertBuilder((Context) SqPublishBusinessActivity.this)
                        .setTitle("提示")
                        .setMessage("您即将退出创建界面，请问是否保存草稿？")
                        .setPositiveButton("保存", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                saveDraft();
                                keepDraft = false;
                                finish();
                            }
                        })
                        .setNeutralButton("删除", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                keepDraft = false;
                                deleteDraft();
                                finish();
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();

            } else {
                keepDraft = false;
                finish();
            }
        } else {
            UserApp.showShortToast("正在上传，请不要退出");
        }
    }

    public boolean hasUnsavedData() {
        // True when any photo, text field, time, type label or licence path holds a value; this
        // decides whether the save-draft prompt appears.
        return picList.size() != 0
                || !titleEdit.getText().toString().equals("")
                || !introEdit.getText().toString().equals("")
                || !titleEdit.getText().toString().equals("")
                || !addressView.getText().toString().equals("")
                || !phoneEdit.getText().toString().equals("")
                || !introEdit.getText().toString().equals("")
                || !startTimeView.getText().toString().equals("")
                || !endTimeView.getText().toString().equals("")
                || !typeView.getText().toString().equals("")
                || !TextUtils.isEmpty(licenseData);
    }

    private void deleteDraft() {
        // Deletes by draftKey under the sq_business store, the same store loadDraft reads from.
        DraftHelper.deleteDraft(SqPublishBusinessActivity.this, "sq_business", "keyId", draftKey);
    }

    private void saveDraft() {
        // firstPicPath is refreshed only when photos exist, so with none it keeps any earlier
        // value or stays null.
        if (picList.size()>0) firstPicPath = DataUtils.toStr(picList.get(0).get("path"));
        // Saves under draftKey, with the photo list and licence path alongside the form fields so
        // loadDraft can restore them.
        DraftHelper.saveBusinessDraft(SqPublishBusinessActivity.this,
                draftKey, //草稿id
                firstPicPath, //第1张照片的路径
                orgIds, //所属社区id
                orgNames, //所属社区名称
                businessType, //商家类型
                titleEdit.getText().toString().trim(), //商家名称
                addressView.getText().toString().trim(), //详细地址
                String.valueOf(latitude), //纬度
                String.valueOf(longitude), //经度
                startTimeView.getText().toString().trim(), //营业开始时间
                endTimeView.getText().toString().trim(), //营业结束时间
                phoneEdit.getText().toString().trim(), //商家电话
                wifiCheck.isChecked()?"1":"0", //有wifi
                parkCheck.isChecked()?"1":"0", //有停车位
                introEdit.getText().toString().trim(), //商家简介
                picList, //图片数据
                licenseData //营业执照
        );
    }
}
