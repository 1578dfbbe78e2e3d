/*
 * Shows the detail of one mailbox item. It loads the record from the server by itemId, binds its
 * fields, attachments, replies and ratings into the layout, and then shows or hides the action
 * buttons by the item's status, its mailbox type and the user's roles. Command links clicked
 * inside the layout reach handleUrl through urlExecEvent, which opens the reply, assign or comment
 * screens or starts a report-up. A screen returning RESULT_OK reloads the detail. Fields such as
 * mailboxType, handlerId, alarmStatusCode, isAuthor and pid are set by bindDetail or handleUrl and
 * read later by click handlers, so those handlers act on the most recently loaded detail.
 */
package com.lorrazo.sq_life.mailbox;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.common.helpers.PageTrackHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.img.ImageActivity;
import com.lorrazo.sq_common.push.PushMsgHandler;
import com.lorrazo.sq_common.selectlist.RemotePicAdapter;
import com.lorrazo.sq_common.util.AdminRoleManager;
import com.lorrazo.sq_common.views.NoScrollListView;
import com.lorrazo.sq_life.R;
import com.lorrazo.sq_life.alarm.AudioDownloadThread;
import com.lorrazo.sq_life.alarm.VoicePlayer;
import com.lorrazo.sq_life.grid.ReportDialog;
import com.lorrazo.weixun.msgview.bbs.NoScrollGridView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements PushMsgHandler so a push can switch this page to another item, and
 * ReportDialog.OnReportListener so the report dialog's submit lands in onSubmit.
 */
public class SqMailboxInfoActivity extends CtFragmentActivity implements PushMsgHandler,ReportDialog.OnReportListener {

    private NoScrollListView replyList, commentList, assignList;
    private Button replyButton,commentButton,assignButton,reportButton,changeStatusButton;
    private MailboxReplyAdapter replyAdapter;
    private MailboxRatingAdapter commentAdapter;
    private TextView  alarmStatus;
    /**
     * Id of the item shown; it comes from the intent and is replaced when a push is accepted in
     * showPushDialog, so every request built afterwards uses the new id.
     */
    private String itemId;
    private LinearLayout recordLayout,replyLayout,commentLayout,assignLayout;
    private NoScrollGridView picGrid;
    /**
     * Backing lists handed to the adapters; they are cleared and refilled in place, so an adapter
     * created once keeps the same list reference across reloads.
     */
    private List<Map<String,Object>> replyData = new ArrayList<Map<String,Object>>();
    private List<Map<String,Object>> commentData = new ArrayList<Map<String,Object>>();
    /**
     * Taken from the intent extra first, then overwritten by bindDetail from the message category;
     * loadDetail picks its data view by it, and it is passed on to the reply, assign and comment
     * screens.
     */
    private String mailboxType;
    /**
     * Handler id from the last loaded detail; an empty value blocks the comment command in
     * handleUrl.
     */
    private String handlerId;
    /**
     * PID captured by the report command in handleUrl and read later by onSubmit once the report
     * dialog is submitted.
     */
    private String pid;
    /**
     * Status from the last detail, labelled in bindDetail as 0 pending, 1 in progress, 2 handled,
     * 5 assigned; it drives button visibility and which report path handleUrl takes.
     */
    private int alarmStatusCode;
    /**
     * True once a loaded reply was written by the current user; only then does the change-status
     * button offer its confirm dialog.
     */
    private boolean isAuthor = false;

    public EditText contentEdit;    //评论内容

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.act_sq_mailbox_info);
        // Builds the tag UI with an empty map first so the tagged views exist before initViews
        // looks them up; bindDetail rebuilds it with real data later.
        CtActEnvHelper.createCtTagUI(this,new HashMap<String, Object>(),urlExecEvent);
        CtActEnvHelper.setViewValue(this,"middle_title","信箱详情");
        itemId = getIntent().getStringExtra("itemId");
        if(getIntent().hasExtra("mailboxType"))
            mailboxType = getIntent().getStringExtra("mailboxType");
        initViews();
        loadDetail();
        // Drops any stored push alarm for this item before onResume runs, so refreshAlarm finds
        // nothing and the first resume does not load a second time.
        clearAlarm(this, itemId);
        // Bumps the per-user unread-alarm counter so data keyed by that counter is marked as
        // changed.
        UserApp.getInstance().incDataUpdateCounter("UnreadAlarm_" + UserApp.getInstance().getUserId());
    }

    /**
     * Routes command URLs from tagged views and from the reply, rating and assign adapters into
     * handleUrl; true means the URL was consumed.
     */
    CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent(){
        @Override
        public boolean doExecUrl(Activity activity, View sender, String url) {

            return handleUrl(sender, url);
        }
    };

    private void initViews() {
        // et_content is found through its tag name rather than an R id, since it is created by the
        // tag UI.
        this.contentEdit = (EditText) CtActEnvHelper.findViewOfCtName(this,"et_content");
        this.replyList = (NoScrollListView)findViewById(R.id.lv_reply);
        this.alarmStatus = (TextView) findViewById(R.id.alarm_status);
        this.recordLayout = (LinearLayout)findViewById(R.id.record);
        this.picGrid = (NoScrollGridView)findViewById(R.id.gv_pic);
        this.replyLayout = (LinearLayout)findViewById(R.id.ll_reply);
        this.assignButton = (Button) findViewById(R.id.btn_assign);
        this.reportButton = (Button)findViewById(R.id.btn_shangbao);
        this.replyButton = (Button)findViewById(R.id.btn_reply);
        this.commentButton = (Button)findViewById(R.id.btn_comment);
        commentLayout = (LinearLayout) findViewById(R.id.ll_comment);
        commentList = (NoScrollListView)findViewById(R.id.lv_comment);
        assignList = (NoScrollListView)findViewById(R.id.lv_assign);
        assignLayout = (LinearLayout)findViewById(R.id.ll_assign);
        changeStatusButton= (Button)findViewById(R.id.btn_changeStatus);
        // Marking as handled requires that the user has replied: isAuthor, set from the reply list
        // in bindDetail, gates the confirm dialog, and otherwise only a message asking for a reply
        // is shown.
        changeStatusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isAuthor) {
                    UserApp.showDialog(UserApp.createAlertBuilder((Context) SqMailboxInfoActivity.this)
                            .setTitle("修改状态")
                            .setMessage("确定标记为已处理状态？")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    updateStatus("已处理");

                                }
                            })
                            .setNegativeButton("取消", null)
                            .create());
                } else {
                    UserApp.showDialogMessage(SqMailboxInfoActivity.this, "修改状态", "请回复意见后再修改状态");
                }
            }
        });
    }

    /**
     * Maps the two status labels to codes, 处理中 to 1 and 已处理 to 2, and sends the code with the item
     * id; for example the confirm dialog's 已处理 sends addparam_status=2.
     */
    private void updateStatus(final String status) {
        String statusCode = null;
        if(status.equals("处理中")) statusCode = "1";
        else if(status.equals("已处理")) statusCode = "2";
        CtUrlDataLoader dl = new CtUrlDataLoader();
        dl.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader dldr) {
                // On result code 0 the label is changed locally without a reload, and the reply,
                // assign and status buttons hide as they would for a handled item; the mailbox
                // counter is bumped so data keyed by it is marked as changed.
                if (dldr.resultCode.equals("0")) {
                    alarmStatus.setText(status);
                    replyButton.setVisibility(View.GONE);
                    assignButton.setVisibility(View.GONE);
                    changeStatusButton.setVisibility(View.GONE);
                    UserApp.showShortToast("状态修改成功");
                    UserApp.getInstance().incDataUpdateCounter("MAILBOXMSG_" + UserApp.getInstance().getUserId());
                }
            }
            @Override
            public void onDataError(String errorReason) {
                UserApp.showDialogMessage(SqMailboxInfoActivity.this, "出错", errorReason);
            }
            @Override
            public void onDataCanceled() {
            }
            @Override
            public void afterFetchData() {
            }
        });
        dl.showProgress = true;
        dl.custDataUrl = UserApp.getCurrentBaseUrl() + "ct/utf8cv.nx?dataType=json&itemId=1&cvId=13442&addparam_id=" +
        itemId + "&addparam_status="+statusCode;
        dl.init(this, 1);
        dl.loadData();
    }

    /**
     * Matches the command by prefix, reads PID from the URL query and opens the target screen with
     * a request code; any other URL returns false.
     */
    protected boolean handleUrl(View sender, String url) {
        boolean ret = false;
        // Each target screen gets its own actRequestCode (2 reply, 3 assign, 4 comment);
        // onActivityResult treats all of them alike.
        if(url.startsWith("cmd://wx_reply/")){     //回复
            String pid = NetUtil.getUrlParam(url, "PID");
            UserApp.gotoUrlFromContext(this, "act://" + SqReplyMailboxActivity.class.getName()
                    + "/?PID=" + pid + "&mailboxType=" + mailboxType + "&actRequestCode=2");
            ret = true;
        }
        else if(url.startsWith("cmd://wx_assign")){    //指派
            String pid = NetUtil.getUrlParam(url, "PID");
            UserApp.gotoUrlFromContext(this,"act://" + SqGjAssignListActivity.class.getName()
                    + "/?PID=" + pid + "&mailboxType=" + mailboxType +"&actRequestCode=3");
            ret = true;
        }
        else if(url.startsWith("cmd://comment")){     //评论
            String pid = NetUtil.getUrlParam(url, "PID");
            // The comment screen needs the handler's id as replyId; with no handler in the detail
            // the user only gets a toast.
            if(!TextUtils.isEmpty(handlerId)){
                UserApp.gotoUrlFromContext(this,"act://"+ SqCommentActivity.class.getName()
                        + "/?PID="+pid +"&mailboxType=" + mailboxType +"&replyId="+handlerId + "&actRequestCode=4");
            }else{
                UserApp.showShortToast("当前无处理人信息，暂时无法评论");
            }
            ret = true;
        }
        else if(url.startsWith("cmd://wx_shangbao/")){     // 上报
           // Stored in the field rather than a local because the dialog path finishes later in
           // onSubmit, which reads this field.
           pid = NetUtil.getUrlParam(url,"PID");
           // Pending or in-progress items (codes 0 and 1) go through ReportDialog to collect a
           // case type and ID card, which onSubmit sends; any other status reports up at once with
           // only the PID.
           if(alarmStatusCode == 0 || alarmStatusCode == 1){        //待处理 或 处理中
               ReportDialog reportDialog = new ReportDialog(SqMailboxInfoActivity.this,R.style.Comm_Dialog_Theme);
               reportDialog.setListener(this);
               UserApp.showDialog(reportDialog);
           } else {
               reportUp(pid);
           }
            ret = true;
        }
        return ret;
    }

    /**
     * Sends a report-up request carrying only the item PID; on result 0 it hides the report
     * button, and a later reload shows it again only when the server's report flag is not 1.
     */
    private void reportUp(String tmpPid) {
        CtUrlDataLoader dl = new CtUrlDataLoader();

        dl.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader dldr) {
                if(dldr.resultCode.equals("0")){
                    UserApp.showShortToast("上报上级成功");
                    reportButton.setVisibility(View.GONE);
                }
            }
            @Override
            public void onDataError(String errorReason) {
                UserApp.showDialogMessage(SqMailboxInfoActivity.this, "出错", errorReason);
            }
            @Override
            public void onDataCanceled() {
            }
            @Override
            public void afterFetchData() {
            }
        });
        dl.init(this, 1);
        dl.custDataUrl = UserApp.getCurrentBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=13521&itemId="
                + tmpPid ;
        dl.showProgress = true;
        dl.loadData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        PageTrackHelper.onPageResume(this);
        refreshAlarm();
    }

    /**
     * Alarms are kept per user in preferences keyed by item id; the entry is removed and
     * committed, then a broadcast is sent for receivers of that action.
     */
    private void clearAlarm(Context ctx, String itemId) {
        SharedPreferences prf = ctx.getSharedPreferences("netted_jupsh_alarm" + UserApp.getInstance().getUserId(), 0);
        SharedPreferences.Editor editor = prf.edit();
        editor.remove(itemId);
        editor.commit();
        sendBroadcast(new Intent("com.lorrazo.sq_life. "));
    }

    /**
     * Returns the stored alarm body for the item, or null when none is stored.
     */
    private String readAlarm(Context ctx, String itemId) {
        SharedPreferences prf = ctx.getSharedPreferences("netted_jupsh_alarm" + UserApp.getInstance().getUserId(), 0);
        return prf.getString(itemId, null);
    }

    public void refreshAlarm() {
        String body = readAlarm(this, itemId);
        if (body != null) {
            loadDetail();
        }
    }

    /**
     * Fetches the detail for itemId; cacheExpireTm 0 together with refreshData asks for fresh
     * data, and a cancelled load finishes the page since nothing would be shown.
     */
    private void loadDetail(){
        CtUrlDataLoader dl = new CtUrlDataLoader();
        dl.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader dldr) {
                if(dldr.dataMap != null) {
                    bindDetail(dldr.dataMap);
                }
            }
            @Override
            public void onDataError(String errorReason) {
                UserApp.showDialogMessage(SqMailboxInfoActivity.this, "错误", errorReason);
            }
            @Override
            public void onDataCanceled() {
                UserApp.showShortToast("获取数据操作中止");
                if(!isFinishing())
                    finish();
            }

            @Override
            public void afterFetchData() {

            }
        });
        dl.showProgress = true;
        // Type 3 uses a different data view; the type used here is the one known before the
        // response, taken from the intent or from the previous load.
        if("3".equals(this.mailboxType)){
            dl.custDataUrl = UserApp.getCurrentBaseUrl() + "ct/utf8cv.nx?&isWM=1&dataType=json&cvId=711082&itemId=" + itemId;
        }else {
            dl.custDataUrl = UserApp.getCurrentBaseUrl() + "ct/utf8cv.nx?&isWM=1&dataType=json&cvId=13382&itemId=" + itemId;
        }
        dl.cacheExpireTm = 0;
        dl.init(this, 1);
        dl.refreshData();
    }

    /**
     * Rebuilds the tagged views with real data, derives type, handler and status, fills
     * attachments, replies and ratings, then hides every action control before showing the ones
     * that role and status allow.
     */
    private void bindDetail(final Map<String,Object> dataMap) {
        CtActEnvHelper.createCtTagUI(this,dataMap,urlExecEvent);

        String morxigAlarmType = DataUtils.toStr(dataMap.get("消息类别"));
        // Categories 16, 17 and 18 map to mailbox types 1, 2 and 3; any other category keeps the
        // previous type.
        if(morxigAlarmType.equals("16"))
            this.mailboxType = "1";
        else if(morxigAlarmType.equals("17"))
            this.mailboxType = "2";
        else if(morxigAlarmType.equals("18"))
            this.mailboxType = "3";

        handlerId = DataUtils.toStr(dataMap.get("处理人编号"));
        // toInt is used because the status is compared as a number below; a code outside 0, 1, 2
        // and 5 hides the label in the switch.
        alarmStatusCode = DataUtils.toInt(dataMap.get("警情状态"));
        alarmStatus.setVisibility(View.VISIBLE);
        switch (alarmStatusCode) {
            case 0:
                alarmStatus.setText("待处理");
                break;
            case 1:
                alarmStatus.setText("处理中");
                break;
            case 2:
                alarmStatus.setText("已处理");
                break;
            case 5:
                alarmStatus.setText("已指派");
                break;
            default:
                alarmStatus.setVisibility(View.GONE);
                break;
        }

        // The raw value is compared with "[]" to skip an empty list before parsing, and the parsed
        // size is still checked.
        if (!"[]".equals(DataUtils.toStr(dataMap.get("附件信息")))) {  // 设置附件
            List<Map<String,Object>> picList = DataUtils.getMapList(dataMap,null,"附件信息","附件信息");
            if(picList.size() > 0){
                Map<String,Object> soundMap = null;     // 录音
                final List<Map<String,Object>> data = new ArrayList<Map<String,Object>>();
                // Files containing .amr are split out as the voice recording, with the last such
                // file kept if there are several; every other attachment goes to the picture grid.
                for(int i = 0; i < picList.size(); i++){
                    if(DataUtils.toStr(picList.get(i).get("FILENAME")).contains(".amr")){
                        soundMap = picList.get(i);
                    }else{
                        data.add(picList.get(i));
                    }
                }

                // 图片资源
                if(data.size()>0) {
                    picGrid.setVisibility(View.VISIBLE);
                    RemotePicAdapter adapter = new RemotePicAdapter(this,data);
                    picGrid.setAdapter(adapter);
                    picGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Builds one URL per picture for size types 1, 2 and 3 by attachment
                            // ID; the viewer gets size 2 as images, size 3 as images2, and the
                            // clicked position plus one as pos.
                            ArrayList<String> imageList = new ArrayList<String>();
                            ArrayList<String> imageList2 = new ArrayList<String>();
                            ArrayList<String> imageList3 = new ArrayList<String>();
                            for(int i = 0;i<data.size();i++){
                                String imageAddr = UserApp.getCurrentBaseUrl() + "ctweixun.nx?action=getPic&picId="+data.get(i).get("ID")+"&sizeType=1&loadingImgRes=pic_ico";
                                String imageAddr2 = UserApp.getCurrentBaseUrl() + "ctweixun.nx?action=getPic&picId="+data.get(i).get("ID")+"&sizeType=2&loadingImgRes=pic_ico";
                                String imageAddr3 = UserApp.getCurrentBaseUrl() + "ctweixun.nx?action=getPic&picId="+data.get(i).get("ID")+"&sizeType=3&loadingImgRes=pic_ico";
                                imageList.add(imageAddr);
                                imageList2.add(imageAddr2);
                                imageList3.add(imageAddr3);
                            }
                            Intent intent = new Intent(SqMailboxInfoActivity.this, ImageActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putStringArrayList("images", imageList2);
                            bundle.putStringArrayList("images2", imageList3);
                            bundle.putString("type", "net");
                            bundle.putInt("pos", position + 1);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    });
                } else
                    picGrid.setVisibility(View.GONE);

                // 录音
                if(soundMap != null){
                    recordLayout.setVisibility(View.VISIBLE);
                    // The sound map rides on the view's tag, so the click handler reads it back
                    // from the clicked view.
                    recordLayout.setTag(soundMap);
                    final TextView playText = (TextView)findViewById(R.id.tv_playvideo);// 播放按钮
                    final ProgressBar progressBar = (ProgressBar)findViewById(R.id.voice_leftplay_pb);
                    recordLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Map<String,Object> soundMap = (Map<String,Object>)v.getTag();
                            String soundFileName = DataUtils.toStr(soundMap.get("FILENAME"));
                            String soundId = DataUtils.toStr(soundMap.get("ID"));

                            // Plays from the local record folder when the file was already
                            // downloaded; otherwise it downloads by attachment id on a new thread,
                            // passing the same text and progress views.
                            String path = UserApp.getBaFilesDir() + "/.record/";
                            File tmpFile = new File(path, soundFileName);
                            if (tmpFile.exists()) {
                                try {
                                    // Stops any current playback before starting this recording.
                                    VoicePlayer.stop();
                                    VoicePlayer.play(null, path  + soundFileName, playText,progressBar);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                AudioDownloadThread thread = new AudioDownloadThread(soundFileName, UserApp.getCurrentBaseUrl() + "ct/utf8cv.nx?cvId=12146&itemId=" + soundId, playText,progressBar);
                                thread.start();
                            }
                        }
                    });
                } else
                    recordLayout.setVisibility(View.GONE);
            }
        }

        if (!DataUtils.toStr(dataMap.get("回复列表")).equals("[]")) {
            List<Map<String,Object>> replyList = DataUtils.getMapList(dataMap,null,"回复列表","回复列表");
            if(replyList.size() > 0){
                replyLayout.setVisibility(View.VISIBLE);
                // Replies replace the earlier contents of replyData, and the adapter is created
                // only on the first load and notified on later ones.
                replyData.clear();
                replyData.addAll(replyList);
                if(replyAdapter == null){
                    replyAdapter = new MailboxReplyAdapter(this,replyData,urlExecEvent);
                    this.replyList.setAdapter(replyAdapter);
                } else
                    replyAdapter.notifyDataSetChanged();
                // isAuthor becomes true at the first reply whose author id equals the current
                // user; if replies exist but none is the user's, it keeps its earlier value, while
                // an empty list resets it to false.
                for(Map<String, Object> m: replyData){
                    if(DataUtils.toInt(m.get("作者编号")) == UserApp.getInstance().getUserId()){
                        isAuthor = true;
                        break;
                    }
                }
            } else{
                replyLayout.setVisibility(View.GONE);
                isAuthor = false;
            }
        } else {
            replyLayout.setVisibility(View.GONE);
            isAuthor = false;
        }

        if (!DataUtils.toStr(dataMap.get("评价列表")).equals("[]")) {
            List<Map<String,Object>> commentList = DataUtils.getMapList(dataMap,null,"评价列表","评价列表");
            if(commentList.size() > 0){
                commentLayout.setVisibility(View.VISIBLE);
                // Ratings fill commentData the same way; when the list is empty commentData keeps
                // its last contents, which the rating-button checks below read.
                commentData.clear();
                commentData.addAll(commentList);
                if(commentAdapter == null){
                    commentAdapter = new MailboxRatingAdapter(this,commentData,urlExecEvent);
                    this.commentList.setAdapter(commentAdapter);
                } else
                    commentAdapter.notifyDataSetChanged();
            }else
                commentLayout.setVisibility(View.GONE);
        } else
            commentLayout.setVisibility(View.GONE);

        // All action controls are hidden first so a reload after a status change shows no stale
        // buttons; the branches below only turn them on.
        replyButton.setVisibility(View.GONE);
        assignButton.setVisibility(View.GONE);
        reportButton.setVisibility(View.GONE);
        changeStatusButton.setVisibility(View.GONE);
        commentButton.setVisibility(View.GONE);
        assignLayout.setVisibility(View.GONE);
        
        // A handler is a user whose role matches the type: secretary for type 1, property for type
        // 2, grid for type 3.
        if( (this.mailboxType.equals("1") && AdminRoleManager.getInstance().isSecretary() ||
                this.mailboxType.equals("2") && AdminRoleManager.getInstance().isProperty() ||
                this.mailboxType.equals("3") && AdminRoleManager.getInstance().isGrid() )
              ){     // 有处理权限的用户
            // 显示指派人列表
            String assignPerson = DataUtils.toStr(dataMap.get("指派人"));
            String assignTime = DataUtils.toStr(dataMap.get("指派时间"));
            // The assignment block shows only when both the assignee and the assignment time are
            // present; a new adapter is set on every load.
            if(!TextUtils.isEmpty(assignPerson) && !TextUtils.isEmpty(assignTime)){
                assignLayout.setVisibility(View.VISIBLE);
                if (!DataUtils.toStr(dataMap.get("指派人列表")).equals("[]")) {
                    List<Map<String,Object>> assignList = DataUtils.getMapList(dataMap,null,"指派人列表","指派人列表");
                    if(assignList.size() > 0){
                        MailboxAssignAdapter adapter = new MailboxAssignAdapter(this,assignList,urlExecEvent);
                        this.assignList.setAdapter(adapter);
                    }
                }
            }

            // Handled items (code 2) offer no status change, reply or assign; every other code
            // shows all three.
            if(alarmStatusCode != 2) {
                changeStatusButton.setVisibility(View.VISIBLE);
                replyButton.setVisibility(View.VISIBLE);
                assignButton.setVisibility(View.VISIBLE);
            }

            // The report button stays hidden only when the report flag is 1.
            if(!"1".equals(DataUtils.toStr(dataMap.get("上报状态")))){
                reportButton.setVisibility(View.VISIBLE);
            }

            // Opening a pending item as its handler bumps the mailbox counter.
            if(alarmStatusCode == 0 ) {
                UserApp.getInstance().incDataUpdateCounter("MAILBOXMSG_" + UserApp.getInstance().getUserId());
            }
        } else if( AdminRoleManager.getInstance().isStaffRole() || AdminRoleManager.getInstance().hasCommitteeRole() ){
            if(DataUtils.toInt( dataMap.get("报警人编号") ) != UserApp.getInstance().getUserId()){
                if(alarmStatusCode != 2){
                    replyButton.setVisibility(View.VISIBLE);
                }
            } else {        //如果是发布者，发表评论
                if(alarmStatusCode == 2 && commentData.size() == 0){    //已处理且详情中不存发布者的评论
                    commentButton.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // Users with none of these roles only get the rating button, and only on handled items
            // with no ratings loaded.
            if(alarmStatusCode == 2 &&  commentData.size() == 0){
                commentButton.setVisibility(View.VISIBLE);
            }
        }

        // For type 3 the assignment block is shown to every viewer, not just handlers, under the
        // same assignee-and-time condition.
        if(mailboxType.equals("3")){
            // 显示指派人列表
            String assignPerson = DataUtils.toStr(dataMap.get("指派人"));
            String assignTime = DataUtils.toStr(dataMap.get("指派时间"));
            if(!TextUtils.isEmpty(assignPerson) && !TextUtils.isEmpty(assignTime)){
                assignLayout.setVisibility(View.VISIBLE);
                if (!DataUtils.toStr(dataMap.get("指派人列表")).equals("[]")) {
                    List<Map<String,Object>> assignList = DataUtils.getMapList(dataMap,null,"指派人列表","指派人列表");
                    if(assignList.size() > 0){
                        MailboxAssignAdapter adapter = new MailboxAssignAdapter(this,assignList,urlExecEvent);
                        this.assignList.setAdapter(adapter);
                    }
                }
            }
        }

        // The map link is set only when longitude parses to a nonzero number; for example "0"
        // parses to 0.0 and no listener is set. It passes the address as the title and longitude
        // and latitude as POI_X and POI_Y.
        if(dataMap.get("经度") != null && DataUtils.toDouble(dataMap.get("经度"),0.0d) !=0){
            findViewById(R.id.location).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = "act://showPoiMap/?title=" + NetUtil.urlEncode(DataUtils.toStr(dataMap.get("报警地址"))) + "&POI_X="
                            + dataMap.get("经度") + "&POI_Y=" + dataMap.get("纬度");
                    UserApp.gotoUrlWithContext(SqMailboxInfoActivity.this,url);
                }
            });
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        PageTrackHelper.onPagePause(this);
        VoicePlayer.stop();
    }

    @Override
    public void showPushDialog(final Map<String, Object> info) {
        UserApp.showDialog(UserApp.createAlertBuilder(this)
                .setTitle(DataUtils.toStr(info.get("title")))
                .setMessage(DataUtils.toStr(info.get("msg")))
                .setPositiveButton("查看", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        itemId = DataUtils.toStr(info.get("msgId"));
                        clearAlarm(SqMailboxInfoActivity.this, itemId);
                        loadDetail();
                    }
                })
                .setNegativeButton("取消", null)
                .create());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK) {
            loadDetail();
            UserApp.getInstance().incDataUpdateCounter("MAILBOXMSG_" + UserApp.getInstance().getUserId());
        }
    }

    @Override
    public void onSubmit(String idCard, String casetype) {
        CtUrlDataLoader dl = new CtUrlDataLoader();

        dl.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader dldr) {
                if(dldr.resultCode.equals("0")){
                    UserApp.showShortToast("上报上级成功");
                    reportButton.setVisibility(View.GONE);
                }
            }
            @Override
            public void onDataError(String errorReason) {
                UserApp.showDialogMessage(SqMailboxInfoActivity.this, "出错", errorReason);
            }
            @Override
            public void onDataCanceled() {
            }
            @Override
            public void afterFetchData() {
            }
        });
        dl.init(this, 1);
        dl.custDataUrl = UserApp.getCurrentBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=711079&itemId="
                + pid +"&addparam_CASETYPE="+casetype + "&addparam_PERSONIDCARD="+idCard;
        dl.showProgress = true;
        dl.loadData();
    }
}
