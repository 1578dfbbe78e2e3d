/*
 * Shows one video full screen and lets the viewer praise, collect, vote on, share or delete it.
 * onCreate reads itemId from the intent, binds the views, builds the AliVcMediaPlayer and requests
 * the video detail. A successful detail response fills videoInfo, rebuilds the tag UI, builds the
 * share content, then fetches the play URL and queries the praise and collect state. Player and
 * network callbacks go through static listener classes that hold only a WeakReference to the
 * activity and forward to its private methods. Playback progress comes from a Handler message that
 * re-posts itself every second, starts on frame info and is cancelled on completion and in
 * onDestroy.
 */
package com.lorrazo.video;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alivc.player.AliVcMediaPlayer;
import com.alivc.player.MediaPlayer;
import com.alivc.player.VcPlayerLog;
import com.aliyun.vodplayer.demo.utils.Formatter;
import com.aliyun.vodplayer.demo.utils.OnClickListener;
import com.aliyun.vodplayerview.utils.NetWatchdog;
import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.common.helpers.ShareHelper;
import com.lorrazo.share.model.CustomSharePlatform;
import com.lorrazo.share.model.ShareConstants;
import com.lorrazo.share.model.ShareContent;
import com.lorrazo.share.widget.SharePanel;
import com.lorrazo.sq_daren.DarenUserPageActivity;
import com.lorrazo.sq_events.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class AliyunPlayerActivity extends Activity {

    private static final String TAG = "AliyunPlayerActivity";
    /**
     * Item id taken from the "itemId" intent extra; if the extra is absent it stays null and
     * string concatenation puts "null" into the detail request URL.
     */
    private String itemId;
    /**
     * Detail record for the video, keyed by the server's field names; null until loadVideoDetail
     * succeeds, so the handlers that read it return early or are only reached after that point.
     */
    private Map<String, Object> videoInfo;
    private SurfaceView surfaceView;
    private ImageView playButton;
    private ImageView pauseButton;
    private TextView currentPositionView;
    private TextView totalDurationView;
    private SeekBar progressBar;
    private AliVcMediaPlayer player;
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SS");
    /**
     * Passed to setPlaySpeed each time a play URL loads; 1.0f leaves the speed unchanged.
     */
    private float playSpeed = 1.0f;
    /**
     * setMuteMode is called only when this is true, so false never overrides the player's own
     * default.
     */
    private boolean muteMode = false;
    /**
     * While true, updateProgress leaves the time labels and the seek bar untouched so a drag is
     * not pulled back to the old position; onSeekDone and onFrameInfo clear it.
     */
    private boolean inSeek = false;
    /**
     * Only set to true, in onPlayCompleted; once set, a finished drag no longer marks a seek as
     * pending.
     */
    private boolean playCompleted = false;
    /**
     * Watches connectivity and reports changes to NetStateListener; started at the end of onCreate
     * and stopped in onDestroy.
     */
    private NetWatchdog netStateMonitor;
    /**
     * Play URL returned by loadPlayUrl; start() hands it to prepareToPlay, and showFourGDialog
     * treats it as a file path to detect local playback.
     */
    private String videoUrl = null;
    /**
     * Set by NetStateListener on Wi-Fi to 4G and cleared on 4G to Wi-Fi; when true, loadPlayUrl
     * asks for confirmation instead of starting.
     */
    private boolean on4G = false;
    /**
     * Passed to createCtTagUI in onCreate and again after the detail loads; returning true tells
     * the helper the url was handled here.
     */
    CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity pCtx, View pView, String pUrl) {
            return handleUrlCommand(pView, pUrl);
        }
    };

    private boolean handleUrlCommand(View pView, String pUrl) {
        if (pUrl.startsWith("cmd://wx_praise")) {
            if (!UserApp.getInstance().isLoggedIn()) {
                UserApp.gotoUrlWithContext(this, "cmd://sww/?checkLogin=4");
            } else
                postHitAction(1, "点赞");
            return true;
        } else if (pUrl.startsWith("cmd://wx_unpraise")) {
            if (!UserApp.getInstance().isLoggedIn()) {
                UserApp.gotoUrlWithContext(this, "cmd://sww/?checkLogin=4");
            } else
                postHitAction(-1, "取消赞");
            return true;
        } else if (pUrl.startsWith("cmd://wx_hit_fav/")) {
            if (!UserApp.getInstance().isLoggedIn()) {
                UserApp.gotoUrlWithContext(this, "cmd://sww/?checkLogin=4");
            } else
                postHitAction(2, "收藏");
            return true;
        } else if (pUrl.startsWith("cmd://wx_hit_unfav/")) {
            if (!UserApp.getInstance().isLoggedIn()) {
                UserApp.gotoUrlWithContext(this, "cmd://sww/?checkLogin=4");
            } else
                postHitAction(-2, "取消收藏");
            return true;
        } else if (pUrl.startsWith("cmd://attention/")) {
            if (!UserApp.getInstance().isLoggedIn()) {
                UserApp.gotoUrlWithContext(this, "cmd://sww/?checkLogin=4");
            } else {
                UserApp.handleAttention(this, "关注");
            }
            return true;
        } else if (pUrl.startsWith("cmd://share/")) {
            // Share does nothing until initShareContent has run after the detail load; state 2 is
            // paused first and the big play button shown, so the player is not left running behind
            // the share panel.
            if (shareContent == null) return true;
            if (player.getPlayerState() == 2) {
                pausePlay();
                playButton.setVisibility(View.VISIBLE);
            }
            // The share text is the video description, or the video name when the description
            // field is absent.
            ShareHelper.share(this, "share", "分享",
                    videoInfo.get("视频内容介绍") != null ? DataUtils.toStr(videoInfo.get("视频内容介绍")) : DataUtils.toStr(videoInfo.get("视频名称")),
                    shareContent);
            return true;
        } else if (pUrl.startsWith("cmd://vote/")) {
            if (!UserApp.getInstance().isLoggedIn()) {
                UserApp.gotoUrlWithContext(this, "cmd://sww/?checkLogin=4");
            } else
                vote();
            return true;
        } else if (pUrl.startsWith("cmd://daren_pager/")) {
            // Opens the creator's page with the creator id from the detail; before the detail
            // loads the command is swallowed.
            if (videoInfo == null) return true;
            UserApp.gotoUrlWithContext(this, "act://"
                    + DarenUserPageActivity.class.getName()
                    + "/?darenId=" + videoInfo.get("创建人编号") + "&checkLogin=4");
            return true;
        } else if (pUrl.startsWith("cmd://deleteVideo/")) {
            // Deletion runs only from the confirm button; the cancel button has no listener and
            // just closes the dialog.
            UserApp.showDialog(UserApp.createAlertBuilder(this)
                    .setTitle("提示")
                    .setMessage("确认删除？")
                    .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteVideo();
                        }
                    })
                    .setNegativeButton("取消", null)
                    .create());
            return true;
        }
        return false;
    }

    private LinearLayout llCollect;
    private LinearLayout functionLayout;
    private ImageView ivCollect;
    private ImageView ivPraise;
    private TextView collectText;
    private TextView praiseCountView;
    private TextView tvVote;
    private ImageView ivVote;
    private int praiseCount = 0; // 点赞数
    private int voteCount = 0; // 票数
    private LinearLayout llPraise;
    private LinearLayout llVote;
    /**
     * Built once per successful detail load by initShareContent; stays null before that, which the
     * share command checks.
     */
    private ShareContent shareContent;

    /**
     * Fills shareContent from videoInfo: the cover url or the bundled logo as image, a share link
     * made from the current host and the Aliyun video id, title and description, the default
     * platforms plus a copy-link entry. It returns without building anything while videoInfo is
     * null.
     */
    public void initShareContent() {
        if (videoInfo == null) return;
        shareContent = new ShareContent();
        String shareIconUrl = DataUtils.toStr(videoInfo.get("视频封面链接"));
        // An empty cover url falls back to the bundled square logo bitmap; the "imgurl" share
        // param below still gets the empty string in that case.
        if (!"".equals(shareIconUrl)) shareContent.setImage(shareIconUrl);
        else
            shareContent.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.logo_square_corner));

        // The same shareUrl goes into the params map, setUrl and the copy-link action, so all
        // platforms share one link.
        final String shareUrl = UserApp.getInstance().getCurrentHostUrl() + "/aManVideo.nx?videoId=" + DataUtils.toStr(videoInfo.get("阿里云视频编号"));
        Log.i(TAG, "initExContent: " + shareUrl);
        Map<String, String> paraMap = new HashMap<String, String>();
        paraMap.put("clicklink", shareUrl);
        paraMap.put("imgurl", shareIconUrl);
        paraMap.put("title", videoInfo.get("视频名称") + "");
        paraMap.put("content", videoInfo.get("视频内容介绍") + "");
        shareContent.setShareParams(paraMap);
        shareContent.setShareType(2);
        shareContent.setUrl(shareUrl);
        shareContent.setTitle(videoInfo.get("视频名称") + "");
        shareContent.setItemId(DataUtils.toStr(videoInfo.get("WXID")));
        shareContent.setPlatforms(ShareConstants.DEFAULT_PLATFORMS);
        // Extra panel entry that copies shareUrl to the clipboard; an empty url copies nothing and
        // shows no toast.
        shareContent.addCustomPlatform(new CustomSharePlatform("复制链接", "复制链接", com.lorrazo.sq_daren.R.drawable.share_link) {
            @Override
            public void onShare(Activity activity, ShareContent shareContent, SharePanel sharePanel) {
                if (!TextUtils.isEmpty(shareUrl)) {
                    ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    // 将文本内容放到系统剪贴板里。
                    cm.setPrimaryClip(ClipData.newPlainText("链接", shareUrl));
                    UserApp.showShortToast("复制链接成功");
                }
            }
        });
    }

    /**
     * Views must be bound before initPlayer, because the player is built on surfaceView and the
     * listeners reference it; the detail load comes after the player exists because its callback
     * chain ends in start() and setPlaySpeed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Starts full screen; onConfigurationChanged later clears or restores this flag by
        // orientation.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(com.lorrazo.sq_daren.R.layout.act_daren_aliyunplayer);
        // Built first with an empty map so the command views answer before the detail arrives;
        // loadVideoDetail rebuilds it with videoInfo.
        CtActEnvHelper.createCtTagUI(this, new HashMap<String, Object>(), urlExecEvent);
        readIntentExtras();
        bindViews();
        setupListeners();
        initPlayer();
        loadVideoDetail();
        // The watchdog is created last because its callbacks call showFourGDialog, which reads the
        // player.
        netStateMonitor = new NetWatchdog(this);
        netStateMonitor.setNetChangeListener(new NetStateListener(this));
        netStateMonitor.startWatch();
    }

    /**
     * 删除视频
     */
    private void deleteVideo() {
        // Sends the delete request for videoInfo's "ID" with the current user id. On resultCode
        // "0" it bumps the data update counter keyed by "DARENLIST_" plus the user id, shows a
        // toast and finishes the activity; other codes do nothing and a load error is shown in a
        // dialog.
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader result) {
                if (result.resultCode.equals("0")) {
                    UserApp.getInstance().incDataUpdateCounter("DARENLIST_" + UserApp.getInstance().getUserId());
                    UserApp.showShortToast("删除成功！");
                    finish();
                }
            }

            @Override
            public void onDataError(String msg) {
                UserApp.showDialogMessage(AliyunPlayerActivity.this, "提示", msg);
            }

            @Override
            public void afterFetchData() {

            }

            @Override
            public void onDataCanceled() {

            }
        });
        // The request carries the video id and user id as query parameters; cacheExpireTm 0 is set
        // here as well as on the state query, the same value used for every request in this
        // activity that sets it.
        loader.custDataUrl = UserApp.getBaseUrl() + "ct/utf8cv.nx?" + "dataType=json&cvId=" + 711187 + "&itemId=1" + "&addparam_videoId=" + DataUtils.toStr(videoInfo.get("ID")) + "&userId=" + DataUtils.toStr(UserApp.getInstance().getUserId());
        loader.cacheExpireTm = 0;
        loader.needVerifyCode = true;
        loader.showProgress = true;
        loader.init(AliyunPlayerActivity.this, 1);
        loader.loadData();
    }

    private ImageView ivDelete;

    /**
     * Looks up every view by id and shows the initial counts, which are 0 until the detail load
     * replaces praiseCount and voteCount. The delete icon starts hidden and is only revealed for
     * the video's creator.
     */
    private void bindViews() {
        surfaceView = (SurfaceView) findViewById(com.lorrazo.sq_daren.R.id.surfaceView);
        playButton = (ImageView) findViewById(com.lorrazo.sq_daren.R.id.play);
        pauseButton = (ImageView) findViewById(com.lorrazo.sq_daren.R.id.pause);
        currentPositionView = (TextView) findViewById(com.lorrazo.sq_daren.R.id.currentPosition);
        totalDurationView = (TextView) findViewById(com.lorrazo.sq_daren.R.id.totalDuration);
        progressBar = (SeekBar) findViewById(com.lorrazo.sq_daren.R.id.progress);
        ivCollect = (ImageView) findViewById(com.lorrazo.sq_daren.R.id.iv_collect);
        ivPraise = (ImageView) findViewById(com.lorrazo.sq_daren.R.id.iv_praise);
        collectText = (TextView) findViewById(com.lorrazo.sq_daren.R.id.tv_collect);
        praiseCountView = (TextView) findViewById(com.lorrazo.sq_daren.R.id.tv_praise);
        tvVote = (TextView) findViewById(com.lorrazo.sq_daren.R.id.tv_vote);
        praiseCountView.setText(praiseCount + "");
        tvVote.setText(voteCount + "");
        llCollect = (LinearLayout) findViewById(com.lorrazo.sq_daren.R.id.ll_collect);
        functionLayout = (LinearLayout) findViewById(com.lorrazo.sq_daren.R.id.layout_function);
        llPraise = (LinearLayout) findViewById(com.lorrazo.sq_daren.R.id.ll_praise);
        llVote = (LinearLayout) findViewById(com.lorrazo.sq_daren.R.id.ll_vote);
        ivVote = (ImageView) findViewById(com.lorrazo.sq_daren.R.id.iv_vote);
        ivDelete = (ImageView) findViewById(com.lorrazo.sq_daren.R.id.deleteVideo);
        ivDelete.setVisibility(View.GONE);
        // 增加滚动效果
        TextView tvVideoContent = (TextView) findViewById(com.lorrazo.sq_daren.R.id.tv_video_content);
        tvVideoContent.setMovementMethod(ScrollingMovementMethod.getInstance());
    }

    /**
     * Fetches the detail record for itemId. On resultCode "0" with a non-null map it stores
     * videoInfo, rebuilds the tag UI, reads the counts, sets the visibility of the function bar
     * and the delete icon, then runs initShareContent, loadPlayUrl and both state queries. Those
     * steps read videoInfo, so they run only from here.
     */
    private void loadVideoDetail() {
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataError(String msg) {
                UserApp.showDialogMessage(AliyunPlayerActivity.this, "提示", msg.toString());
            }

            @Override
            public void onDataLoaded(CtDataLoader result) {
                if (result.resultCode.equals("0")) {
                    videoInfo = result.dataMap;
                    if (videoInfo == null) return;
                    CtActEnvHelper.createCtTagUI(AliyunPlayerActivity.this, videoInfo, urlExecEvent);
                    // Missing or unparsable counts default to 0 through toInt's second argument.
                    praiseCount = DataUtils.toInt(videoInfo.get("点赞数"), 0);
                    voteCount = DataUtils.toInt(videoInfo.get("票数"), 0);
                    // The praise, collect and vote bar is shown only when the status field equals
                    // "1"; any other value or a missing field hides it.
                    if (DataUtils.toStr(videoInfo.get("审核状态")).equals("1")) {
                        functionLayout.setVisibility(View.VISIBLE);
                    } else {
                        functionLayout.setVisibility(View.GONE);
                    }
                    // The delete icon is shown when the current user id equals the creator id,
                    // with a missing creator id read as 0; it is never hidden again here.
                    if (UserApp.getInstance().getUserId() == DataUtils.toInt(result.dataMap.get("创建人编号"), 0)) {
                        ivDelete.setVisibility(View.VISIBLE);
                    }
                    initShareContent();
                    loadPlayUrl(DataUtils.toStr(videoInfo.get("阿里云视频编号")));
                    // Type 1 queries the praise state and type 2 the collect state, so both icons
                    // and their tags come from the server.
                    queryHitState(1);
                    queryHitState(2);
                }

            }

            @Override
            public void afterFetchData() {

            }

            @Override
            public void onDataCanceled() {

            }
        });
        loader.custDataUrl = UserApp.getBaseUrl() + "ct/utf8cv.nx?" + "dataType=json&cvId=" + 711174 + "&itemId=" + itemId;
        loader.init(AliyunPlayerActivity.this, 1);
        loader.showProgress = true;
        loader.cacheExpireTm = 0;
        loader.loadData();
    }


    /**
     * Wires the surface, the play and pause buttons, the seek bar and the avatar, and attaches the
     * surface callback that gives the player its drawing surface. The surface and pause taps
     * return early when isDoubleClick() reports true.
     */
    private void setupListeners() {
        surfaceView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isDoubleClick()) return;
                // Only player states 2 and 4 change anything on a surface tap: 2 pauses and shows
                // the play button, 4 resumes and hides it; any other state is ignored.
                if (player.getPlayerState() == 2) {
                    pausePlay();
                    playButton.setVisibility(View.VISIBLE);
                } else if (player.getPlayerState() == 4) {
                    resumePlay();
                    playButton.setVisibility(View.GONE);
                }
            }
        });
        // The big play button resumes unconditionally and does not check isDoubleClick.
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                resumePlay();
                playButton.setVisibility(View.GONE);
            }
        });
        pauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isDoubleClick()) return;
                // Same state test as the surface tap; this path also swaps the pause button icon
                // to match.
                if (player.getPlayerState() == 2) {
                    pausePlay();
                    pauseButton.setImageResource(com.lorrazo.sq_daren.R.drawable.icon_play);
                    playButton.setVisibility(View.VISIBLE);
                } else if (player.getPlayerState() == 4) {
                    resumePlay();
                    pauseButton.setImageResource(com.lorrazo.sq_daren.R.drawable.icon_pause);
                    playButton.setVisibility(View.GONE);
                }
            }
        });
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (player == null) {
                    return;
                }
                pausePlay();
                player.seekTo(seekBar.getProgress());
                playButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (player == null) {
                    return;
                }
                player.seekTo(seekBar.getProgress());
                if (playCompleted) {
                    inSeek = false;
                } else {
                    inSeek = true;
                }
                Log.d("vod0929", "onStopTrackingTouch , inSeek= " + inSeek);
            }
        });
        Log.e("vod0930", "VodmodeAtivity onCreate()");
        // The player is given the surface in surfaceCreated, since the surface does not exist
        // until then; surfaceChanged forwards resizes, and surfaceDestroyed only logs.
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                holder.setKeepScreenOn(true);
                Log.e("vod0930", "surfaceCreated ");
                if (player != null) {
                    player.setVideoSurface(holder.getSurface());
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Log.e("vod0930", "surfaceChanged ");
                if (player != null) {
                    player.setSurfaceChanged();
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                Log.e("vod0930", "surfaceDestroyed ");
            }
        });
        // The avatar opens the creator's page; taps before the detail loads do nothing.
        findViewById(com.lorrazo.sq_daren.R.id.iv_pic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoInfo != null) {
                    UserApp.gotoUrlWithContext(AliyunPlayerActivity.this, "act://"
                            + DarenUserPageActivity.class.getName()
                            + "/?darenId=" + videoInfo.get("创建人编号")
                            + "&checkLogin=4");
                }
            }
        });
    }

    /**
     * Reads only the "itemId" extra; any other extra is ignored.
     */
    private void readIntentExtras() {
        if (getIntent().hasExtra("itemId")) {
            itemId = getIntent().getStringExtra("itemId");
        }
    }

    /**
     * 根据videoId获取视频url
     */
    private void loadPlayUrl(String videoId) {
        // Requests the play URL for the Aliyun video id and stores it in videoUrl. Off 4G it calls
        // start(), whose prepare leads through PreparedListener to startPlayback and play(). On 4G
        // it shows the confirm dialog instead, unless one is already showing.
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataError(String msg) {
                UserApp.showDialogMessage(AliyunPlayerActivity.this, "错误", msg);
            }

            @Override
            public void onDataLoaded(CtDataLoader result) {
                if (result.resultCode.equals("0")) {
                    videoUrl = DataUtils.toStr(result.dataMap.get("videoUrl"));
                    if (!on4G) {
                        start();
                    } else {
                        // The shared dialog field keeps this prompt and the one from
                        // showFourGDialog from stacking.
                        if (dialog == null || !dialog.isShowing()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(AliyunPlayerActivity.this);
                            builder.setTitle(getString(com.lorrazo.sq_daren.R.string.net_change_to_4g));
                            builder.setMessage(getString(com.lorrazo.sq_daren.R.string.net_change_to_continue));
                            builder.setPositiveButton(getString(com.lorrazo.sq_daren.R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Confirm resumes if the player is in state 4; in any other
                                    // state it stops, seeks to the seek bar position and prepares
                                    // the URL again through start().
                                    if (player.getPlayerState() == 4) {
                                        resumePlay();
                                    } else {
                                        stopPlay();
                                        player.seekTo(progressBar.getProgress());
                                        start();
                                    }
                                }
                            });
                            builder.setNegativeButton(getString(com.lorrazo.sq_daren.R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Declining stops the player and seeks to the seek bar
                                    // position without preparing again.
                                    stopPlay();
                                    player.seekTo(progressBar.getProgress());
                                }
                            });
                            dialog = builder.create();
                            dialog.show();
                        }
                    }
                    // Mute and speed are applied whether the video started or the dialog was
                    // shown.
                    if (muteMode) {
                        player.setMuteMode(muteMode);
                    }
                    player.setPlaySpeed(playSpeed);
                }
            }

            @Override
            public void afterFetchData() {

            }

            @Override
            public void onDataCanceled() {

            }
        });
        loader.custDataUrl = UserApp.getBaseUrl() + "getvideourlbyid.nx?videoId=" + videoId;
        loader.init(AliyunPlayerActivity.this, 1);
        loader.showProgress = true;
        loader.loadData();
    }

    /**
     * Holds the most recent 4G confirmation dialog from either loadPlayUrl or showFourGDialog; it
     * is tested with isShowing so at most one is open at a time.
     */
    private AlertDialog dialog = null;

    /**
     * Returns without prompting when videoUrl names an existing file, as no mobile data is used
     * then. It also does nothing in player state 3; otherwise it pauses a playing video, opens the
     * dialog if none is showing and always shows the 4G toast.
     */
    private void showFourGDialog() {
        if (videoUrl != null) {
            File file = new File(videoUrl);
            if (file.exists()) return;
        }
        if (player.getPlayerState() != 3) {
            if (player.isPlaying()) {
                pausePlay();
            }
            if (dialog == null || !dialog.isShowing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(com.lorrazo.sq_daren.R.string.net_change_to_4g));
                builder.setMessage(getString(com.lorrazo.sq_daren.R.string.net_change_to_continue));
                builder.setPositiveButton(getString(com.lorrazo.sq_daren.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (player.getPlayerState() == 4) {
                            resumePlay();
                        } else {
                            stopPlay();
                            player.seekTo(progressBar.getProgress());
                            start();
                        }
                    }
                });
                builder.setNegativeButton(getString(com.lorrazo.sq_daren.R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        stopPlay();
                        player.seekTo(progressBar.getProgress());
                    }
                });
                dialog = builder.create();
                dialog.show();
            }
            // The toast also appears when a dialog was already open and no new one was built.
            Toast.makeText(getApplicationContext(), com.lorrazo.sq_daren.R.string.net_change_to_4g,
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void handle4GToWifi() {
    }

    private void showNetDisconnected() {
        Toast.makeText(getApplicationContext(), com.lorrazo.sq_daren.R.string.net_disconnect,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds the player on surfaceView, enables its playing cache in a folder on external storage,
     * turns on circle play and registers one weak-reference listener per callback. It must run
     * before setupListeners' callbacks fire, since they read player.
     */
    private void initPlayer() {
        player = new AliVcMediaPlayer(this, surfaceView);
        String savePath = Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/test_save_cache";
        // The cache folder is a fixed path under the external storage root, shared by every run of
        // this activity.
        player.setPlayingCache(true, savePath, 60 * 60, 300L);

        player.setCirclePlay(true);
        player.setPreparedListener(new PreparedListener(this));
        player.setPcmDataListener(new PcmDataListener(this));
        player.setCircleStartListener(new CircleStartListener(this));
        player.setFrameInfoListener(new FrameInfoListener(this));
        player.setErrorListener(new ErrorListener(this));
        player.setCompletedListener(new CompletedListener(this));
        player.setSeekCompleteListener(new SeekCompleteListener(this));
        player.setStoppedListener(new StoppedListener(this));

        player.setRefer("http://aliyun.com");
        player.enableNativeLog();
    }

    /**
     * Forwards onPrepared to startPlayback, so a prepared video starts at once; the activity is
     * reached through a WeakReference, and the event is dropped if it has been collected.
     */
    private static class PreparedListener implements MediaPlayer.MediaPlayerPreparedListener {

        private WeakReference<AliyunPlayerActivity> activityRef;

        public PreparedListener(AliyunPlayerActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onPrepared() {
            AliyunPlayerActivity activity = (AliyunPlayerActivity) activityRef.get();
            if (activity != null) {
                activity.startPlayback();
            }
        }
    }

    /**
     * Forwards PCM audio buffers to handlePcmData.
     */
    private static class PcmDataListener implements MediaPlayer.MediaPlayerPcmDataListener {

        private WeakReference<AliyunPlayerActivity> activityRef;

        public PcmDataListener(AliyunPlayerActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onPcmData(byte[] bytes, int i) {
            AliyunPlayerActivity activity = (AliyunPlayerActivity) activityRef.get();
            if (activity != null) {
                activity.handlePcmData(bytes, i);
            }
        }
    }

    /**
     * Forwards the restart of a circular play to logCircleStart.
     */
    private static class CircleStartListener implements MediaPlayer.MediaPlayerCircleStartListener {

        private WeakReference<AliyunPlayerActivity> activityRef;

        public CircleStartListener(AliyunPlayerActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onCircleStart() {
            AliyunPlayerActivity activity = (AliyunPlayerActivity) activityRef.get();
            if (activity != null) {
                activity.logCircleStart();
            }
        }
    }

    /**
     * Forwards player errors to showError, which pauses and shows the message.
     */
    private static class ErrorListener implements MediaPlayer.MediaPlayerErrorListener {

        private WeakReference<AliyunPlayerActivity> activityRef;

        public ErrorListener(AliyunPlayerActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onError(int i, String s) {
            AliyunPlayerActivity activity = (AliyunPlayerActivity) activityRef.get();
            if (activity != null) {
                activity.showError(i, s);
            }
        }
    }

    /**
     * Forwards completion to onPlayCompleted, which stops the progress loop.
     */
    private static class CompletedListener implements MediaPlayer.MediaPlayerCompletedListener {

        private WeakReference<AliyunPlayerActivity> activityRef;

        public CompletedListener(AliyunPlayerActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onCompleted() {
            AliyunPlayerActivity activity = (AliyunPlayerActivity) activityRef.get();
            if (activity != null) {
                activity.onPlayCompleted();
            }
        }
    }

    /**
     * Forwards seek completion so inSeek can be cleared.
     */
    private static class SeekCompleteListener implements MediaPlayer.MediaPlayerSeekCompleteListener {

        private WeakReference<AliyunPlayerActivity> activityRef;

        public SeekCompleteListener(AliyunPlayerActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onSeekCompleted() {
            AliyunPlayerActivity activity = (AliyunPlayerActivity) activityRef.get();
            if (activity != null) {
                activity.onSeekDone();
            }
        }
    }

    private static class StoppedListener implements MediaPlayer.MediaPlayerStoppedListener {

        private WeakReference<AliyunPlayerActivity> activityRef;

        public StoppedListener(AliyunPlayerActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onStopped() {
            AliyunPlayerActivity activity = (AliyunPlayerActivity) activityRef.get();
            if (activity != null) {
                activity.onPlayerStopped();
            }
        }
    }

    /**
     * Forwards frame info to onFrameInfo, which is what first starts the progress loop.
     */
    private static class FrameInfoListener implements MediaPlayer.MediaPlayerFrameInfoListener {

        private WeakReference<AliyunPlayerActivity> activityRef;

        public FrameInfoListener(AliyunPlayerActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onFrameInfoListener() {
            AliyunPlayerActivity activity = (AliyunPlayerActivity) activityRef.get();
            if (activity != null) {
                activity.onFrameInfo();
            }
        }
    }

    /**
     * Maps the watchdog's network events onto the activity and keeps on4G in sync with the current
     * network type.
     */
    private static class NetStateListener implements NetWatchdog.NetChangeListener {

        private WeakReference<AliyunPlayerActivity> activityRef;

        public NetStateListener(AliyunPlayerActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onWifiTo4G() {
            AliyunPlayerActivity activity = (AliyunPlayerActivity) activityRef.get();
            if (activity != null) {
                // The dialog is shown before on4G is set; a play URL that loads later sees on4G
                // true and asks on its own.
                activity.showFourGDialog();
                activity.on4G = true;
            }
        }

        @Override
        public void on4GToWifi() {
            AliyunPlayerActivity activity = (AliyunPlayerActivity) activityRef.get();
            if (activity != null) {
                activity.handle4GToWifi();
                activity.on4G = false;
            }
        }

        @Override
        public void onNetDisconnected() {
            AliyunPlayerActivity activity = (AliyunPlayerActivity) activityRef.get();
            if (activity != null) {
                activity.showNetDisconnected();
            }
        }
    }

    /**
     * Runs once prepare completes; it starts playback and shows the pause icon to match.
     */
    private void startPlayback() {
        player.play();
        pauseButton.setImageResource(com.lorrazo.sq_daren.R.drawable.icon_pause);
    }

    private void handlePcmData(byte[] data, int length) {
    }

    private void logCircleStart() {
        Log.d("vod0929", "MediaPlayerCircleStartListener onCircleStart  ");
    }

    /**
     * Pauses and shows a toast with the player's message; the error code is not used.
     */
    private void showError(int code, String msg) {
        pausePlay();
        Toast.makeText(getApplicationContext(), getString(com.lorrazo.sq_daren.R.string.toast_fail_msg) + msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Does one last refresh so the bar reaches the final position. The cancel must come after that
     * refresh, because updateProgress schedules the next tick itself.
     */
    private void onPlayCompleted() {
        Log.i(TAG, "onCompleted: ");
        playCompleted = true;
        updateProgress();
        cancelProgressUpdate();
    }

    /**
     * The seek finished, so updateProgress may draw the player's position again.
     */
    private void onSeekDone() {
        inSeek = false;
        Log.d("vod0929", "MediaPlayerSeekCompleteListener inSeek = " + inSeek);
    }

    private void onPlayerStopped() {
    }

    /**
     * A frame after a seek also ends inSeek; calling updateProgress here starts the one-second
     * refresh loop.
     */
    private void onFrameInfo() {
        inSeek = false;
        updateProgress();
        onFrameRendered();
    }

    private void onFrameRendered() {
    }

    /**
     * Created during construction on the main thread, so its messages run there and may touch
     * views; every message, whatever its content, triggers a refresh.
     */
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            updateProgress();
        }
    };

    /**
     * Reads position, duration and buffer position from the player and, outside a seek, copies
     * them into the labels and the seek bar. For example, a duration of 120000 with position 30000
     * sets max 120000 and progress 30000, so the thumb sits a quarter of the way. It always
     * schedules the next tick, even with no player or during a seek.
     */
    private void updateProgress() {
        if (player != null) {
            int curPosition = player.getCurrentPosition();
            int duration = player.getDuration();
            int bufferPosition = player.getBufferPosition();
            Log.d("vod0929", "curPosition = " + curPosition + " , duration = " + duration + " ， inSeek = " + inSeek);
            if (!inSeek) {
                currentPositionView.setText(Formatter
                        .formatTime(curPosition));
                totalDurationView.setText(Formatter.formatTime(duration));
                progressBar.setMax(duration);
                progressBar.setSecondaryProgress(bufferPosition);
                progressBar.setProgress(curPosition);
            }
        }
        scheduleProgressUpdate();
    }

    /**
     * Removing pending what-0 messages first keeps only one tick queued, so repeated calls from
     * frame info do not multiply the refresh rate; the next tick comes after 1000 ms.
     */
    private void scheduleProgressUpdate() {
        progressHandler.removeMessages(0);

        progressHandler.sendEmptyMessageDelayed(0, 1000);
    }

    private void cancelProgressUpdate() {
        progressHandler.removeMessages(0);

    }

    /**
     * Only prepares the current videoUrl; playback itself begins when PreparedListener calls
     * startPlayback.
     */
    private void start() {
        Log.e("vod0929", "VodmodeAtivity start() mPlayer  =  " + player);
        if (player != null) {
            player.prepareToPlay(videoUrl);
        }
    }

    /**
     * Pauses and switches the pause button to the play icon so the button reflects the new state.
     */
    private void pausePlay() {
        if (player != null) {
            VcPlayerLog.d("vod0927", "mPlayer.pause start");
            player.pause();
            pauseButton.setImageResource(com.lorrazo.sq_daren.R.drawable.icon_play);
            VcPlayerLog.d("vod0927", "mPlayer.pause end");
        }
    }

    private void stopPlay() {
        if (player != null) {
            player.stop();
        }
    }

    /**
     * Calls play() and shows the pause icon; it is used both to resume after a pause and from
     * onResume.
     */
    private void resumePlay() {
        if (player != null) {
            VcPlayerLog.d("vod0927", "mPlayer.play start");
            player.play();
            pauseButton.setImageResource(com.lorrazo.sq_daren.R.drawable.icon_pause);
            VcPlayerLog.d("vod0927", "mPlayer.play end");
        }
    }

    /**
     * stop() is called before destroy(); onDestroy also calls stopPlay just before this, so the
     * player receives stop twice.
     */
    private void releasePlayer() {
        if (player != null) {
            player.stop();
            player.destroy();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("vod0930", "VodmodeAtivity onResume()");
        resumePlay();
    }

    @Override
    protected void onStop() {
        super.onStop();
        pauseIfPlaying();
        Log.e("vod0930", "VodmodeAtivity onStop()");
    }

    /**
     * Reads player without a null check, so it depends on initPlayer having run in onCreate.
     */
    private void pauseIfPlaying() {
        if (player.isPlaying()) {
            pausePlay();
        }
    }

    @Override
    protected void onDestroy() {
        stopPlay();
        releasePlayer();
        cancelProgressUpdate();
        progressHandler = null;
        netStateMonitor.stopWatch();
        Log.e("vod0930", "VodmodeAtivity onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            surfaceView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            surfaceView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
            ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
    }

    private void postHitAction(final int pHitType, final String pType) {
        if (videoInfo == null) return;
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader result) {
                if (pHitType == 2) {
                    UserApp.showShortToast("收藏成功");
                    showCollected();
                } else if (pHitType == -2) {
                    UserApp.showShortToast("取消成功");
                    showUncollected();
                } else if (pHitType == 1) {
                    praiseCount++;
                    praiseCountView.setText(praiseCount + "");
                    // Praise and unpraise both bump the "ZANCOUNT" update counter, the same key
                    // vote uses.
                    UserApp.getInstance().incDataUpdateCounter("ZANCOUNT");
                    showPraised();
                } else if (pHitType == -1) {
                    praiseCount--;
                    praiseCountView.setText(praiseCount + "");
                    UserApp.getInstance().incDataUpdateCounter("ZANCOUNT");
                    showUnpraised();
                }
            }

            @Override
            public void onDataError(String msg) {
                UserApp.showDialogMessage(AliyunPlayerActivity.this, pType, msg);
            }

            @Override
            public void onDataCanceled() {
                UserApp.showShortToast(pType + "操作中止");
            }

            @Override
            public void afterFetchData() {

            }
        });
        loader.custDataUrl = UserApp.getBaseUrl() + "ctweixun.nx?action=hit";
        Map<String, Object> custParams = new HashMap<String, Object>();
        // The hit is posted as form params; device and app info are each joined with "::".
        custParams.put("userId", DataUtils.toStr(UserApp.getInstance().getUserId()));
        custParams.put("devInfo", UserApp.getInstance().getDeviceBrand() + "::" + UserApp.getInstance().getDeviceModel() + "::" + UserApp.getInstance().getDeviceId2());
        custParams.put("appInfo", UserApp.getAppName() + "::" + UserApp.getAppVersion() + "::" + UserApp.getAppVersionCode());
        custParams.put("itemId", DataUtils.toStr(videoInfo.get("WXID")));
        custParams.put("hitType", pHitType);
        custParams.put("hitTypeName", pType);
        // tk is the current time in milliseconds, so each request carries a different value.
        custParams.put("tk", Long.toString(System.currentTimeMillis()));
        loader.postParams = custParams;
        loader.showProgress = true;
        loader.init(AliyunPlayerActivity.this, 1);
        loader.loadData();
    }

    /**
     * 查询点赞和收藏状态
     *
     * @param type 1 查询点赞，其他值查询收藏
     */
    private void queryHitState(final int type) {
        // Asks the server whether the current user has the hit of this type on the video and sets
        // the icon and tag from the answer. A "hitCount" of exactly "1" means praised or
        // collected; anything else, including a missing key, means not. Errors are ignored and no
        // progress is shown, since this runs in the background after the detail loads.
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader result) {
                if (type == 1) {
                    if ("1".equals(result.dataMap.get("hitCount"))) {
                        showPraised();
                    } else {
                        showUnpraised();
                    }
                } else {
                    if ("1".equals(result.dataMap.get("hitCount"))) {
                        showCollected();
                    } else {
                        showUncollected();
                    }
                }
            }

            @Override
            public void onDataError(String msg) {
            }

            @Override
            public void onDataCanceled() {

            }

            @Override
            public void afterFetchData() {

            }
        });
        loader.custDataUrl = UserApp.getBaseUrl() + "ctweixun.nx?action=getHit&userId=" + UserApp.getInstance().getUserId() + "&itemId=" +
                DataUtils.toStr(videoInfo.get("WXID")) + "&hitType=" + type;
        loader.cacheExpireTm = 0;
        loader.needVerifyCode = true;
        loader.showProgress = false;
        loader.init(AliyunPlayerActivity.this, 1);
        loader.loadData();
    }

    /**
     * 投票
     */
    private void vote() {
        // Posts a vote for the video's WXID. Only a "RES" value of "OK" raises voteCount by one,
        // updates the label, shows a toast and bumps "ZANCOUNT"; other responses change nothing,
        // and a load error opens a dialog.
        if (videoInfo == null) return;
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader result) {
                if ("OK".equals(result.dataMap.get("RES"))) {
                    voteCount++;
                    tvVote.setText(voteCount + "");
                    UserApp.showShortToast("投票成功！");
                    UserApp.getInstance().incDataUpdateCounter("ZANCOUNT");
                }
            }

            @Override
            public void onDataError(String msg) {
                UserApp.showDialogMessage(AliyunPlayerActivity.this, "提示", msg);
            }

            @Override
            public void afterFetchData() {

            }

            @Override
            public void onDataCanceled() {

            }
        });
        loader.custDataUrl = UserApp.getBaseUrl() + "ct/utf8cv.nx?" + "dataType=json&cvId=" + 711172 + "&itemId=1";
        Map<String, Object> custParams = new HashMap<String, Object>();
        // The vote fields use the "addparam_" prefix, as the delete request does for its video id,
        // while userId and tk are sent without it.
        custParams.put("addparam_devInfo", UserApp.getInstance().getDeviceBrand() + "::" + UserApp.getInstance().getDeviceModel() + "::" + UserApp.getInstance().getDeviceId2());
        custParams.put("addparam_appInfo", UserApp.getAppName() + "::" + UserApp.getAppVersion() + "::" + UserApp.getAppVersionCode());
        custParams.put("addparam_wxId", DataUtils.toStr(videoInfo.get("WXID")));
        custParams.put("tk", Long.toString(System.currentTimeMillis()));
        custParams.put("userId", DataUtils.toStr(UserApp.getInstance().getUserId()));
        loader.postParams = custParams;
        loader.cacheExpireTm = 0;
        loader.needVerifyCode = true;
        loader.showProgress = true;
        loader.init(AliyunPlayerActivity.this, 1);
        loader.loadData();
    }

    /**
     * show the collected state
     */
    public void showCollected() {
        // The tag becomes the un-collect command that handleUrlCommand matches, so the next tap on
        // the collect area removes the favorite.
        llCollect.setTag("cmd://wx_hit_unfav/");
        ivCollect.setImageDrawable(getResources().getDrawable(com.lorrazo.sq_daren.R.drawable.icon_daren_collected));
        collectText.setText("已收藏");
    }

    /**
     * show the praised state
     */
    public void showPraised() {
        // The tag becomes the unpraise command, so the next tap on the praise area withdraws the
        // praise.
        llPraise.setTag("cmd://wx_unpraise");
        ivPraise.setImageDrawable(getResources().getDrawable(com.lorrazo.sq_daren.R.drawable.icon_daren_zan));
    }

    /**
     * show the unpraised state
     */
    public void showUnpraised() {
        // The tag becomes the praise command, so the next tap on the praise area adds a praise.
        llPraise.setTag("cmd://wx_praise");
        ivPraise.setImageDrawable(getResources().getDrawable(com.lorrazo.sq_daren.R.drawable.icon_daren_unzan));
    }

    /**
     * show the state of uncollection
     */
    public void showUncollected() {
        // The tag becomes the collect command, so the next tap on the collect area adds the
        // favorite.
        llCollect.setTag("cmd://wx_hit_fav/");
        ivCollect.setImageDrawable(getResources().getDrawable(com.lorrazo.sq_daren.R.drawable.icon_daren_uncollect));
        collectText.setText("收藏");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded to UserApp's dispatcher after the superclass call, so the app-wide
        // handling sees every result this activity receives.
        UserApp.getInstance().onActivityResultDispatch(this, requestCode, resultCode, data);
    }
}
