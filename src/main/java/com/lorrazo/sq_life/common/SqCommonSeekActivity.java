package com.lorrazo.sq_life.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.ba.ctact.CtWebUploader;
import com.lorrazo.ba.util.helpers.LocationHelper;
import com.lorrazo.chatvoice.VoiceInfo;
import com.lorrazo.chatvoice.VoicePopupHelper;
import com.lorrazo.chatvoice.VoiceRecorder;
import com.lorrazo.common.helpers.PageTrackHelper;
import com.lorrazo.sq_common.selectlist.LocalPicAdapter;
import com.lorrazo.sq_common.selectlist.SelectMediaActivity;
import com.lorrazo.sq_common.selectlist.sq.SelectListHelper;
import com.lorrazo.sq_common.util.OrgStore;
import com.lorrazo.sq_common.util.UserParams;
import com.lorrazo.sq_life.R;
import com.lorrazo.sq_life.alarm.VoicePlayer;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Subclasses change the form by overriding getLayoutId, initExtra, getCustomDataUrl,
 * buildPostParams, onSubmitResult and onSubmitSuccess, or by setting dataEventListener.
 */
public class SqCommonSeekActivity extends Activity {

    public EditText contentInput;
    public EditText addressInput;
    public EditText nameInput;
    public EditText phoneInput;
    /**
     * Created once in onCreate. Every upload URL and the posted addparam_ATTSESSIONID carry it,
     * which ties the uploaded attachments to the record that submitData posts.
     */
    public String sessionId;
    /**
     * Starts as the store's current community id. A choice in the choosexq dialog replaces it, and
     * it is posted as addparam_SQID.
     */
    protected String communityId;
    protected TextView communityText;
    public LinearLayout addressLayout;

    /**
     * Both stay 0 until a location fix arrives with each coordinate at least 1. They are posted as
     * they stand, so a form sent without a fix carries 0 and 0.
     */
    public double longitude, latitude;

    /**
     * Subclasses may set this. If it is still empty when the community list opens, a default title
     * is filled in.
     */
    protected String communityDialogTitle;

    private GridView photoGrid;
    private LocalPicAdapter photoAdapter;
    /**
     * The file the camera app writes to. It is kept in the saved instance state so the 10002
     * result can still find it if the activity is recreated while the camera is in front.
     */
    private String currentPhotoPath;

    private PopupWindow noticePopup, failPopup;

    private TextView voiceTimeText;
    private long recordStartTime;             // 录音开始时间
    private long recordEndTime;               // 录音结束时间
    private ProgressBar voiceProgress;        // 播放录音滚动条
    private int recordSeconds;                // 录音持续时间 单位秒
    private VoiceInfo voiceInfo;

    private LinearLayout recordLayout;
    private View voiceContentLayout;
    private ImageView voiceIcon;
    private View voiceDeleteIcon;

    /**
     * Real photo entries always come before one trailing placeholder map, so the number of photos
     * is size() - 1. For example, two photos give size 3. Every add path removes the placeholder,
     * appends the photos and appends a new placeholder.
     */
    private List<Map<String, Object>> photoList = new ArrayList<>();
    /**
     * An empty string means no usable recording. It is set on press, and it is cleared when
     * starting fails, when the recording is too short, when stopping fails, or when the recording
     * is deleted. Validation and the exit checks read it.
     */
    private String voiceFileName = "";
    /**
     * Either 0 or 1. It is added to the number of uploads the counting callback waits for before
     * it submits.
     */
    private int hasVoice = 0;

    /**
     * Returns whatever handleCmdUrl returns: true for a URL this class handled, false for one it
     * did not recognise.
     */
    CtActEnvHelper.OnCtViewUrlExecEvent tagExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent(){

        @Override
        public boolean doExecUrl(Activity act, View cntView, String url) {
            return handleCmdUrl(cntView, url);
        }

    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored before the layout is built so that a camera result delivered after recreation
        // still has its target path.
        if (savedInstanceState != null)
            currentPhotoPath = savedInstanceState.getString("currentPhotoPath");
        setContentView(getLayoutId());
        CtActEnvHelper.createCtTagUI(this, null, tagExecListener);
        sessionId = DataUtils.newSessionId();
        communityId = OrgStore.getCurXqId();
        initViews();
        // initExtra runs after the views exist, so an override can use them and can hide the
        // address row before the visibility check below decides whether to start locating.
        initExtra();
        if (addressLayout.getVisibility() == View.VISIBLE)
            startLocation();
    }

    /**
     * A replacement layout must contain the view ids that initViews and the touch handling use
     * without a null check; only the community text is checked for null.
     */
    public int getLayoutId(){
        return R.layout.act_sq_common_seek;
    }

    /**
     * Each call creates a new helper. The listener fills the coordinates and the address field, or
     * reports an error or a cancel.
     */
    public void startLocation() {
        LocationHelper loc = UserApp.getInstance().createHelper();
        loc.addrMode = 1;
        loc.coordType = 3;
        loc.startLocating(this,
                new LocationHelper.LocationListener() {
                    @Override
                    public void onLocated(double lon,
                                                      double lat, String addr, String cityId) {
                        // A fix with either coordinate below 1 is ignored, so 0,0 or negative
                        // values keep the earlier position and address. For example, lon 0.5 is
                        // dropped.
                        if (lon < 1 || lat < 1)
                            return;
                        SqCommonSeekActivity.this.longitude = lon;
                        SqCommonSeekActivity.this.latitude = lat;
                        addressInput.setText(addr);
                    }

                    @Override
                    public void onError(String errMsg) {
                        UserApp.showDialogMessage(SqCommonSeekActivity.this, "定位出错",
                                errMsg);
                    }

                    @Override
                    public void onCancel() {
                        UserApp.showShortToast("定位操作取消");
                    }
                }, true);
    }

    public void initViews() {
        voiceTimeText = findViewById(R.id.tv_voicetime);
        voiceProgress = findViewById(R.id.voice_play_progress);
        voiceContentLayout = findViewById(R.id.layout_voice_content);
        voiceIcon = findViewById(R.id.icon_voice_record);
        voiceDeleteIcon = findViewById(R.id.icon_voice_delete);

        contentInput = findViewById(R.id.et_content);
        addressInput = findViewById(R.id.et_address);
        phoneInput = findViewById(R.id.et_phonenum);
        nameInput = findViewById(R.id.et_name);
        communityText = findViewById(R.id.tv_xiaoqu);
        if (communityText != null)
            communityText.setText(OrgStore.getAnyOrgName(this));
        addressLayout = findViewById(R.id.ll_address);

        photoGrid = findViewById(R.id.gv_photo);
        // The map is added before its key is set. That is harmless because the list holds the same
        // reference, and this entry becomes the initial add-button placeholder.
        HashMap<String, Object> m = new HashMap<>();
        photoList.add(m);
        m.put("filename", "nofile");
        photoAdapter = new LocalPicAdapter(this, photoList);
        photoAdapter.setShowAddButton(true);
        photoGrid.setAdapter(photoAdapter);
        photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> v, View srcView, final int pos,
                                    long id) {
                // The last cell is the placeholder, so tapping it opens the source picker. Any
                // other position indexes photoList directly, because the adapter shows that same
                // list.
                if (pos == v.getCount() - 1) {
                    showPhotoPicker();
                    return;
                }

                UserApp.showDialog(UserApp.createAlertBuilder(SqCommonSeekActivity.this)
                        .setTitle("删除")
                        .setMessage("确定要删除这张照片？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Removes by the captured position. The orderno values already
                                // stored in the other entries are left as they were.
                                photoList.remove(pos);
                                photoAdapter.notifyDataSetChanged();
                            }
                        }).setNegativeButton("取消", null).create());
            }
        });

        recordLayout = findViewById(R.id.record);
        setupVoiceRecord();

        // noticePopup is shown while the record area is held. failPopup reports a failed or
        // too-short recording and is hidden again by dismissNoticeDelayed.
        noticePopup = VoicePopupHelper.createPopup(this,
                R.drawable.voice_noticebg_big, R.drawable.voice_smoll_talk,
                R.string.notice_please_talk, true);

        failPopup = VoicePopupHelper.createPopup(this,
                R.drawable.voice_noticebg_big,
                R.drawable.voice_smoll_talk_fail,
                R.string.notice_please_talk_again, false);
    }

    /**
     * Choice 0 launches the camera (request 10002). Choice 1 opens the media chooser with media
     * type 1 (request 10003), and its result reaches handleSelectedPictures.
     */
    private void showPhotoPicker() {
        UserApp.createAlertBuilder(SqCommonSeekActivity.this).setTitle("请选择")
                .setItems(new String[]{"拍照", "本地图片"}, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            takePhoto();
                        } else if (which == 1) {
                            startActivityForResult(new Intent(
                                    SqCommonSeekActivity.this,
                                    SelectMediaActivity.class).putExtra(
                                    "intent_media_type",
                                    1), 10003);
                        }
                    }
                }).show();
    }

    private void takePhoto() {
        Intent photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        currentPhotoPath = createPhotoFilePath();
        Uri imageUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            imageUri = FileProvider.getUriForFile(UserApp.getInstance()
                    .getApplicationContext(), "com.lorrazo.sq_common.fileProvider",
                    new File(currentPhotoPath));
        else
            imageUri = Uri.fromFile(new File(currentPhotoPath));
        photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(photoIntent, 10002);
    }

    private String createPhotoFilePath() {
        Date date = new Date(System.currentTimeMillis());
        // The quoted 'IMG' is literal, giving names like IMG_yyyyMMdd_HHmmss.jpg in the app files
        // directory, to the second.
        SimpleDateFormat format = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
        String filename = UserApp.getBaFilesDir() + "/" + format.format(date) + ".jpg";
        return filename;
    }

    /**
     * Dispatches on the URL prefix. Every known prefix returns true even when it does nothing, for
     * example play with no recording. Unknown URLs return false so the caller can handle them.
     */
    protected boolean handleCmdUrl(View cntView, String url) {
        if (url.startsWith("cmd://return/")) {
            confirmExit();
            return true;
        } else if (url.startsWith("cmd://send/")) {
            if (validateInput()) {
                // Uploads come first when there is at least one photo (size above 1 because of the
                // placeholder) or a named recording. Otherwise the form is posted straight away.
                if (photoList.size() > 1 || (voiceInfo != null
                        && voiceInfo.getNewName() != null && voiceInfo.getNewName().length() > 0)) {
                    // Each send counts its own uploads from zero, so a retry after a failure posts again.
                    uploadedCount = 0;
                    uploadedVoiceCount = 0;
                    hasVoice = 0;
                    if (voiceInfo != null && voiceInfo.getNewName() != null && voiceInfo.getNewName().length() > 0) {
                        // Upload and playback both build the voice path as the files dir plus
                        // "/.record/" plus the new name.
                        // hasVoice makes the upload callbacks expect a voice upload besides the
                        // photos.
                        hasVoice = 1;
                        uploadFile(UserApp.getBaFilesDir() + "/.record/" + voiceInfo.getNewName(), 1);
                    }
                    // Stops before the last index so the placeholder is not uploaded. Photos are
                    // uploaded by their stored path as type 2, and the voice as type 1.
                    for (int i = 0; i < photoList.size() - 1; i++) {
                        uploadFile(DataUtils.toStr(photoList.get(i).get("path")), 2);
                    }
                } else {
                    submitData();
                }
            }
            return true;
        } else if (url.startsWith("cmd://get_location/")) {
            // Re-locates only while the address row is shown, matching the check in onCreate.
            if (addressLayout.getVisibility() == View.VISIBLE)
                startLocation();
            return true;
        } else if (url.startsWith("cmd://play_voice/")) {
            if (voiceInfo == null) {
                return true;
            }
            // A VoiceInfo with no new name has no file to play.
            if (voiceInfo.getNewName() == null
                    || voiceInfo.getNewName().length() <= 0)
                return true;
            if (voiceInfo.isPlay()) {
                // 软件正在播放这个录音，得到的操作应该是停止
                VoicePlayer.stop();
                return true;
            }
            // Stops whatever is playing before the chosen recording starts.
            VoicePlayer.stop();
            try {
                // The same path as the upload uses. A missing file gives a toast instead of a
                // playback attempt.
                File file = new File(UserApp.getBaFilesDir() + "/.record/" + voiceInfo.getNewName());
                if (file.exists())
                    VoicePlayer.play(voiceInfo, UserApp.getBaFilesDir() + "/.record/"
                            + voiceInfo.getNewName(), voiceContentLayout, voiceProgress);
                else
                    UserApp.showShortToast("文件不存在");
            } catch (Exception e) {
                e.printStackTrace();
                UserApp.showShortToast(this, "播放失败");
            }
            return true;
        } else if (url.startsWith("cmd://delete_voice/")) {
            // Delete asks only when a recording exists. Clearing voiceInfo makes the touch
            // listener start consuming presses again, so a new recording can be made.
            if (voiceInfo == null) {
                return true;
            }
            UserApp.createAlertBuilder(this)
                    .setMessage("确定删除录音？")
                    .setTitle("提示")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            voiceInfo = null;
                            voiceFileName = "";
                            voiceTimeText.setText("按住录音");
                            voiceDeleteIcon.setVisibility(View.GONE);
                            voiceIcon.setImageResource(R.drawable.property_voice);
                        }
                    }).create().show();

            return true;
        } else if (url.startsWith("cmd://choosexq/")) {
            // After the org list loads, the entries become dialog items. If the list is null or
            // empty, one item with the current org name is offered, and picking it resets
            // communityId to the current community.
            SelectListHelper.selectOrgList(this, OrgStore.getCurOrgId(), false, new SelectListHelper.OnSelectListener() {
                @Override
                public void onSelected(final List<Map<String, Object>> lstSel) {
                    if (TextUtils.isEmpty(communityDialogTitle))
                        communityDialogTitle = "选择所在小区";
                    String[] items = null;
                    if (lstSel != null && lstSel.size() > 0) {
                        items = new String[lstSel.size()];
                        for (int i = 0; i < lstSel.size(); i++) {
                            // Each item uses the first name field and falls back to the second
                            // when the first is empty; the chosen entry's label below uses the
                            // same rule.
                            String name = DataUtils.toStr(lstSel.get(i).get("名称简称"));
                            if (name.length() == 0)
                                name = DataUtils.toStr(lstSel.get(i)
                                        .get("名称"));
                            items[i] = name;
                        }
                    } else
                        items = new String[]{OrgStore.getAnyOrgName(SqCommonSeekActivity.this)};
                    UserApp.createAlertBuilder(SqCommonSeekActivity.this)
                            .setItems(items,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            if (lstSel != null && lstSel.size() > 0) {
                                                Map<String, Object> m = lstSel
                                                        .get(which);
                                                // Concatenating with an empty string turns the ID
                                                // value into text, whatever type the map holds.
                                                communityId = "" + m.get("ID");
                                                if (communityText != null) {
                                                    String name = DataUtils.toStr(m.get("名称简称"));
                                                    if (name.length() == 0)
                                                        name = DataUtils
                                                                .toStr(m.get("名称"));
                                                    communityText.setText(name);
                                                }
                                            } else {
                                                communityId = OrgStore.getCurXqId();
                                                if (communityText != null) {
                                                    communityText.setText(OrgStore.getAnyOrgName(SqCommonSeekActivity.this));
                                                }
                                            }
                                        }
                                    }).setTitle(communityDialogTitle)
                            .setNegativeButton("取消", null).create().show();
                }
            });
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Leaves at once only when there is no recording, the content is blank and photoList holds
        // just the placeholder. Text in the name, phone or address fields does not count, so it is
        // dropped without asking.
        if ("".equals(voiceFileName) && TextUtils.isEmpty(contentInput.getText().toString().trim())
                && photoList.size() <= 1) {
            super.onBackPressed();
        } else
            UserApp.showDialog(UserApp.createAlertBuilder(SqCommonSeekActivity.this).setTitle("提示")
                    .setMessage("是否放弃编辑？")
                    .setPositiveButton("是", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            finish();
                        }
                    }).setNegativeButton("否", null).create());
    }

    /**
     * The same test as onBackPressed, used by the return command, which finishes directly instead
     * of calling the superclass.
     */
    private void confirmExit() {
        if ("".equals(voiceFileName) && TextUtils.isEmpty(contentInput.getText().toString().trim())
                && photoList.size() <= 1) {
            finish();
        } else
            UserApp.showDialog(UserApp.createAlertBuilder(SqCommonSeekActivity.this).setTitle("提示")
                    .setMessage("是否放弃编辑？")
                    .setPositiveButton("是", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            finish();
                        }
                    }).setNegativeButton("否", null).create());
    }

    /**
     * Pressing starts a recording with a new file name, and releasing or cancelling stops it. The
     * result is kept only if it lasted at least two whole seconds.
     */
    private void setupVoiceRecord() {
        recordLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While a recording exists, returning false leaves the touch unconsumed, so no
                // second recording can start until the first is deleted.
                if (voiceInfo != null)
                    return false;
                int xy[] = new int[2];
                v.getLocationOnScreen(xy);

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // 按下操作要做的事情
                    {
                        if (failPopup != null) {
                            failPopup.dismiss();
                        }
                        if (noticePopup != null) {
                            // The popup's top sits 300 dp above the view's top edge, converted to
                            // pixels. For example, with the view top at 1200 px and density 2, y =
                            // 1200 - 600 = 600.
                            noticePopup.showAtLocation(v, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, xy[1] - (int) (300 * getResources()
                                    .getDisplayMetrics().density));
                        }

                        // The name is the user id followed by the current milliseconds, with an
                        // .amr extension; the same name is later used for playback and upload.
                        voiceFileName = UserApp.getInstance().getUserId() + String.valueOf(System.currentTimeMillis()) + ".amr";
                        try {
                            // The returned start time is later subtracted from stopRecord's end
                            // time to get the duration.
                            recordStartTime = VoiceRecorder.startRecord(voiceFileName);
                        } catch (IllegalStateException e) {
                            // Clearing the name here makes validation and the exit checks treat
                            // the form as having no recording.
                            voiceFileName = "";
                            if (failPopup != null) {
                                failPopup.showAtLocation(v, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0,
                                        xy[1] - (int) (300 * getResources().getDisplayMetrics().density));
                                dismissNoticeDelayed();
                            }
                            if (noticePopup != null)
                                noticePopup.dismiss();
                            e.printStackTrace();
                        } catch (IOException e) {
                            // Handled the same way as the IllegalStateException above.
                            voiceFileName = "";
                            if (failPopup != null) {
                                failPopup.showAtLocation(v, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0,
                                        xy[1] - (int) (300 * getResources().getDisplayMetrics().density));
                                dismissNoticeDelayed();
                            }
                            if (noticePopup != null)
                                noticePopup.dismiss();
                            e.printStackTrace();
                        }

                    }
                    return true;
                    case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture is treated like a release, so recording stops even if
                    // the touch stream is taken away.
                    case MotionEvent.ACTION_UP:
                        // 松开操作要做的事情
                    {
                        try {
                            recordEndTime = VoiceRecorder.stopRecord();
                            if (noticePopup != null)
                                noticePopup.dismiss();
                            if (failPopup != null)
                                failPopup.dismiss();

                            // Integer division truncates: 1999 ms gives 1 and is rejected, while
                            // 2000 ms gives 2 and is kept.
                            recordSeconds = (int) ((recordEndTime - recordStartTime) / 1000);
                            if (recordSeconds < 2) {
                                if (failPopup != null) {
                                    failPopup.showAtLocation(v, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0,
                                            xy[1] - (int) (300 * getResources().getDisplayMetrics().density));
                                    dismissNoticeDelayed();
                                }
                                recordSeconds = 0;
                                voiceFileName = "";
                                return true;
                            }
                            // The double-prime mark follows the seconds, for example "5 ″".
                            voiceTimeText.setText(recordSeconds + " \u2033");
                            voiceIcon.setImageResource(R.drawable.btn_bg_voice_icon);

                            // Created from an empty map. The new and old names are both the
                            // recorded file name, and the new name is what playback and upload
                            // read.
                            voiceInfo = new VoiceInfo(new HashMap());
                            voiceDeleteIcon.setVisibility(View.VISIBLE);

                            voiceInfo.setNewName(voiceFileName);
                            voiceInfo.setOldName(voiceFileName);
                            voiceInfo.setTime(recordSeconds);
                        } catch (Exception e) {
                            // Any exception while stopping or building the result clears the name
                            // and shows the failure popup; voiceInfo is left as it was.
                            voiceFileName = "";
                            if (failPopup != null) {
                                failPopup.showAtLocation(v, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0,
                                        xy[1] - (int) (300 * getResources().getDisplayMetrics().density));
                                dismissNoticeDelayed();
                            }
                            e.printStackTrace();
                        }
                    }
                    return true;
                }
                return true;
            }

            @SuppressLint("HandlerLeak")
            private synchronized void dismissNoticeDelayed() {

                Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (msg.what == 1) {
                            if (failPopup != null) {
                                try {
                                    failPopup.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        }
                    }
                };

                // Timer runs on its own thread and must not touch views. It posts message 1
                // to the Handler after 1100 ms and then cancels itself.
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        handler.sendEmptyMessage(1);
                        timer.cancel();
                    }
                }, 1100);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
            case 10002:
                // File.length() returns 0 both for an empty file and for a missing one, so a
                // cancelled or failed capture adds nothing.
                File f = new File(currentPhotoPath);
                if (f.length() == 0)
                    break;

                // The placeholder is taken off, the photo is appended and a new placeholder is
                // appended, keeping it last. With two photos, size 3 drops to 2, so the new
                // orderno is 3.
                if (photoList.size() >= 1) {
                    photoList.remove(photoList
                            .size() - 1);
                }

                String filename = f.getName();
                Map<String, Object> m = new HashMap<String, Object>();
                m.put("type", "1");
                m.put("path", f.getAbsolutePath());
                m.put("describe", "");
                m.put("orderno", photoList.size() + 1);
                m.put("filename", filename);
                photoList.add(m);

                photoList.add(new HashMap<String, Object>());
                photoAdapter.notifyDataSetChanged();
                break;
            case 10003:
                // The 10003 case continues into default, which only breaks.
                handleSelectedPictures(requestCode, resultCode, intent);
            default:
                break;
        }
    }

    /**
     * Checked in order: name, phone, then content, which a recording alone satisfies, then address;
     * name, phone and address only when shown (the reply form hides them). The first failure shows a toast and stops.
     */
    protected boolean validateInput() {
        if (nameInput.getVisibility() == View.VISIBLE && TextUtils.isEmpty(nameInput.getText().toString().trim())) {
            UserApp.showShortToast(this, "姓名不能为空");
            return false;
        }
        if (phoneInput.getVisibility() == View.VISIBLE && TextUtils.isEmpty(phoneInput.getText().toString().trim())) {
            UserApp.showShortToast(this, "手机号码不能为空");
            return false;
        }
        // A recording alone is enough content, because the check passes whenever voiceFileName is
        // not empty.
        if ("".equals(voiceFileName) && TextUtils.isEmpty(contentInput.getText().toString().trim())) {
            UserApp.showShortToast(this, "内容不能为空");
            return false;
        }
        if (addressLayout.getVisibility() == View.VISIBLE && "".equals(addressInput.getText().toString().trim())) {
            UserApp.showShortToast(this, "地址信息不能为空，请点击图标重新定位，或自行输入地址信息");
            return false;
        }
        return true;
    }

    /**
     * Accepts a String path or a Uri and posts it to the attachment upload URL under sessionId.
     * When dataEventListener is set, every callback goes only to it, and this method neither
     * counts uploads nor submits.
     */
    private void uploadFile(Object filePath, final int type) {
        CtWebUploader cwu = new CtWebUploader();
        CtDataLoader.OnCtDataEvent uLis = new CtDataLoader.OnCtDataEvent() {

            @Override
            public void afterFetchData() {
                if (dataEventListener != null) {
                    dataEventListener.afterFetchData();
                }
            }

            @Override
            public void onDataCanceled() {
                if (dataEventListener != null) {
                    dataEventListener.onDataCanceled();
                } else
                    UserApp.showShortToast("上传封面操作中止");
            }

            @Override
            public void onDataError(String errMsg) {
                if (dataEventListener != null) {
                    dataEventListener.onDataError(errMsg);
                } else
                    UserApp.showShortToast("上传封面出错：" + errMsg);
            }

            @Override
            public void onDataLoaded(CtDataLoader dataLoader) {
                if (dataEventListener != null) {
                    dataEventListener.onDataLoaded(dataLoader);
                } else {
                    // Counting happens only when no dataEventListener is set. Each finished upload
                    // adds one, and a voice upload also adds one to uploadedVoiceCount. With
                    // voice, submitData fires once uploadedCount equals the photo count plus the
                    // one voice, whichever finishes last. For example, two photos plus a voice,
                    // all done, gives 3 == 2 + 1.
                    uploadedCount++;
                    if (type == 1)
                        uploadedVoiceCount++;
                    if (hasVoice == 1) {
                        // With no voice, one photo gives size 2, so the expected count is 1. With
                        // voice the same photo needs 2.
                        if (uploadedCount == photoList.size() - 1 + hasVoice)
                            submitData();
                    } else {
                        if (uploadedCount == photoList.size() - 1)
                            submitData();
                    }

                }
            }
        };
        String url = UserApp.getCurrentBaseUrl() + "attachManager.nx?action=upload&command=init_upload&sessionId=" + sessionId + "&useInAjax=1";
        if (filePath instanceof String)
            cwu.init(this, uLis, url, null, (String) filePath);
        else if (filePath instanceof Uri)
            cwu.initUri(this, uLis, url, null, (Uri) filePath);
    }

    /**
     * Empty hook for subclasses. It runs after initViews and before the location check in
     * onCreate.
     */
    public void initExtra() {

    }

    /**
     * Empty by default. submitData passes it as the loader's data URL, so subclasses supply the
     * endpoint here.
     */
    public String getCustomDataUrl() {
        return "";
    }

    /**
     * Reset to zero at each send before any upload starts, and increased in the upload callback.
     */
    int uploadedCount = 0;
    int uploadedVoiceCount = 0;
    /**
     * When set, it takes over all upload callbacks, and submitting after the uploads becomes its
     * job.
     */
    public CtDataLoader.OnCtDataEvent dataEventListener;

    @SuppressLint("SimpleDateFormat")
    private void submitData() {
        CtUrlDataLoader cudl = new CtUrlDataLoader();
        cudl.theCtx = this;
        cudl.custDataUrl = getCustomDataUrl();
        cudl.postParams = buildPostParams();
        cudl.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader dataLoader) {
                onSubmitResult(dataLoader);
            }

            @Override
            public void onDataError(String errMsg) {
                UserApp.showLongToast(SqCommonSeekActivity.this, errMsg);
            }

            @Override
            public void onDataCanceled() {
                UserApp.showShortToast("用户取消");
            }

            @Override
            public void afterFetchData() {

            }
        });
        cudl.cacheExpireTm = 0;
        cudl.showProgress = true;
        cudl.loadData();
    }

    /**
     * 提交信息后的处理，可以重载修改
     */

    public void onSubmitResult(CtDataLoader dataLoader) {
        // Result code "0" means success: a toast, the onSubmitSuccess hook, removal of the
        // REFRESH_ORG_LIST parameter and finish, in that order. Any other code only shows a toast
        // and keeps the form, so the user can send again.
        if (dataLoader.resultCode.equals("0")) {
            UserApp.showShortToast(this, "发送成功!");
            onSubmitSuccess();
            UserParams.removeParams("REFRESH_ORG_LIST");
            finish();
        } else
            UserApp.showShortToast(this, "发送失败!");
    }

    /**
     * The address is sent only while its row is shown, and the phone number goes under the
     * extension-attribute key. Coordinates are sent as numbers and are 0 without a fix, the
     * community is communityId, and PID is always "0".
     */
    public Map<String, Object> buildPostParams() {
        Map<String, Object> prm = new HashMap();
        prm.put("main.作者名称", nameInput.getText().toString());
        if (addressLayout.getVisibility() == View.VISIBLE)
            prm.put("main.地址", addressInput.getText().toString());
        prm.put("main.内容", contentInput.getText().toString());
        prm.put("main.纬度", latitude);
        prm.put("main.经度", longitude);
        prm.put("main.扩展属性", phoneInput.getText().toString());
        // The time is formatted with Chinese year, month and day markers, to the second, in the
        // device's default time zone.
        prm.put("main.活动时间", new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss").format(new Date(System.currentTimeMillis())));
        prm.put("main.用户编号", UserApp.getInstance().getUserId());
        prm.put("main.CREATOR", UserApp.getInstance().getUserId());
        prm.put("addparam_ATTSESSIONID", sessionId);
        prm.put("addparam_userId", UserApp.getInstance().getUserId());
        prm.put("addparam_QID", OrgStore.getCurSqPId());
        prm.put("addparam_SQID", communityId);
        prm.put("main.PID", "0");
        return prm;
    }

    /**
     * Empty hook. It runs after a successful send and before the activity finishes.
     */
    public void onSubmitSuccess() {

    }

    private void handleSelectedPictures(int requestCode, int resultCode, Intent intent) {
        // A cancelled selection or a missing intent leaves photoList unchanged.
        if (resultCode != RESULT_OK || intent == null)
            return;
        ArrayList<String> lstRes = (ArrayList<String>) intent.getExtras().getSerializable("intent_selected_picture");
        if (lstRes == null)
            return;

        // The placeholder is swapped out and back in, so even an empty selection list leaves the
        // list as it was.
        if (photoList.size() >= 1) {
            photoList.remove(photoList.size() - 1);
        }
        for (String op : lstRes) {
            File resultFile = new File(op);
            // Paths that are missing, are directories or cannot be read are skipped with a toast,
            // and the remaining paths are still added.
            if (!resultFile.exists() || resultFile.isDirectory()
                    || !resultFile.canRead()) {
                UserApp.showShortToast(this, "获取文件失败：" + resultFile.getName());
                continue;
            }
            Map<String, Object> m = new HashMap<String, Object>();
            m.put("path", resultFile.getAbsolutePath());
            m.put("describe", "");
            // Numbered after the entries already in the list, for example 1 and 2 for two files
            // added to an empty list.
            m.put("orderno", photoList.size() + 1);
            m.put("filename", resultFile.getName());
            photoList.add(m);
        }
        photoList.add(new HashMap<String, Object>());
        photoAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the camera target for the restore step in onCreate.
        outState.putString("currentPhotoPath", currentPhotoPath);
    }

    @Override
    protected void onResume() {
        // Page tracking is notified before the superclass call on resume, and likewise on pause.
        PageTrackHelper.onPageResume(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        PageTrackHelper.onPagePause(this);
        super.onPause();
    }

}
