/*
 * Lets the user write a message to a secretary. On create it binds the tag UI and loads the
 * committees of the current community, preselecting the first one. If no committee comes back, it
 * closes the screen. The submit command checks the four text fields and then posts them with the
 * chosen committee id. The select command opens a picker over the same loaded list.
 */
package com.lorrazo.sq_life.secretary;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.common.helpers.PageTrackHelper;
import com.lorrazo.sq_common.util.OrgStore;
import com.lorrazo.sq_life.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 找书记 > 写信
 */
public class SqSendSecretaryMsgActivity extends Activity {
    /**
     * Rows from the committee request. Each map is read for "partyname", "committeename" and
     * "committeeid". The picker and the preselection both index into this list, so a dialog
     * position equals a list index.
     */
    private List<Map<String, Object>> communityList = new ArrayList<>();
    /**
     * Passes command URLs from the tag-built UI to handleCmdUrl. The returned flag tells the
     * helper whether the URL was consumed.
     */
    CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity uiActivity, View view, String cmdUrl) {
            return handleCmdUrl(view,cmdUrl);
        }
    };
    /**
     * Committee id sent with the message. It is set to the first row's id on load and replaced
     * when the user picks from the dialog. It stays null when the load yields no rows, and the
     * screen then finishes.
     */
    private String communityId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sq_send_secretary_msg);
        CtActEnvHelper.createCtTagUI(this, null, urlExecListener);
        loadCommunityList();
    }

    /**
     * Returns true for the two commands it consumes and false for any other URL. For submit,
     * fields are checked in the order name, contact, title, content, and only the first blank one
     * is reported. Trimming means whitespace-only input counts as blank. For example, a filled
     * name with an empty contact shows only the contact toast.
     */
    public boolean handleCmdUrl(View view, String cmdUrl) {
        if (cmdUrl.startsWith("cmd://submit/")) { // 提交
            // valid input
            if (CtActEnvHelper.getCtViewValue(this, "et_name").trim().length() == 0) {
                UserApp.showShortToast("请填写您的名字");
                return true;
            } else if (CtActEnvHelper.getCtViewValue(this, "et_contact").trim().length() == 0) {
                UserApp.showShortToast("请正确填写您的联系方式");
                return true;
            } else if (CtActEnvHelper.getCtViewValue(this, "et_msg_title").trim().length() == 0) {
                UserApp.showShortToast("请填写求助主题");
                return true;
            } else if (CtActEnvHelper.getCtViewValue(this, "et_msg_content").trim().length() == 0) {
                UserApp.showShortToast("请填写求助详细内容后发送");
                return true;
            }
            // Reached only when all four trimmed fields are non-empty.
            submitMessage();
            return true;
        } else if (cmdUrl.startsWith("cmd://select_community/")) { // 选择小区
            // With an empty communityList the array has length zero, the loop never runs and the
            // dialog opens with no entries.
            final String[] items = new String[communityList.size()];
            // 按第一项是否有 partyname 决定显示哪个字段
            for (int i = 0; i < communityList.size(); i++) {
                if (DataUtils.toStr(communityList.get(0).get("partyname")).length()>0)
                    items[i] = communityList.get(i).get("partyname") + "";
                else
                    items[i] = communityList.get(i).get("committeename") + "";
            }
            UserApp.createAlertBuilder(this)
                    .setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CtActEnvHelper.setViewValue(SqSendSecretaryMsgActivity.this
                                    , "tv_select_community", items[which]);
                            // which is the tapped index, and items was built in list order, so the
                            // label and the id come from the same map. A missing "committeeid"
                            // becomes the text "null" through the string concatenation.
                            communityId = communityList.get(which).get("committeeid") + "";
                        }
                    }).create().show();
            return true;
        }

        return false;
    }

    /**
     * Fetches the committees for the community id from OrgStore. If rows come back, the first is
     * shown and selected. If itemList is empty or absent, a toast says the feature is not opened
     * for this community and the screen closes.
     */
    private void loadCommunityList() {
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader dataTask) {
                // itemList must be present and a List. Anything else takes the same closing path
                // as an empty list.
                if (dataTask.dataMap != null
                        && dataTask.dataMap.get("itemList") != null
                        && dataTask.dataMap.get("itemList") instanceof List) {
                    List<Map<String, Object>> itemList = DataUtils.toMapList(dataTask.dataMap.get("itemList"));
                    // Clearing before addAll replaces earlier rows instead of appending to them,
                    // so a repeated callback does not duplicate entries.
                    communityList.clear();
                    communityList.addAll(itemList);
                    if (communityList.size()>0) {
                        if (DataUtils.toStr(communityList.get(0).get("partyname")).length()>0) {
                            CtActEnvHelper.setViewValue(SqSendSecretaryMsgActivity.this
                                    , "tv_select_community"
                                    , communityList.get(0).get("partyname") + "");
                        }
                        else
                            CtActEnvHelper.setViewValue(SqSendSecretaryMsgActivity.this
                                    , "tv_select_community"
                                    , communityList.get(0).get("committeename") + "");
                        communityId = communityList.get(0).get("committeeid")+"";
                    } else {
                        UserApp.showShortToast("该社区尚未开通网上找书记功能");
                        // The isFinishing check keeps finish from being called on a screen that is
                        // already closing.
                        if (!isFinishing()) finish();
                    }
                } else {
                    UserApp.showShortToast("该社区尚未开通网上找书记功能");
                    if (!isFinishing()) finish();
                }
            }

            @Override
            public void onDataError(String message) {
                // A load error only shows a dialog; unlike the empty and cancel cases, the screen
                // stays open.
                UserApp.showDialogMessage(SqSendSecretaryMsgActivity.this, "错误", message);
            }

            @Override
            public void onDataCanceled() {
                UserApp.showShortToast("获取数据操作中止");
                if (!isFinishing()) finish();
            }

            @Override
            public void afterFetchData() {

            }
        });
        loader.showProgress = true;
        loader.custDataUrl = UserApp.getCurrentBaseUrl()
                + "wisq_apidata.nx?api_act=region/committee&community_id="
                + OrgStore.getCurSqId();
        loader.init(this, 1);
        loader.loadData();
    }

    /**
     * Posts the form fields, the user id and communityId. On status "success" it toasts and
     * closes. On a status starting with "请重新登录" it offers a dialog that leads to the login page.
     * Any other status toasts a failure and leaves the form filled for another try.
     */
    private void submitMessage() {
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader dataTask) {
                // A null dataMap becomes "", and a missing status key becomes "null"; both fall
                // through to the generic failure toast.
                String status = dataTask.dataMap == null ? "" : dataTask.dataMap.get("status")+"";
                if ("success".equals(status)) {
                    UserApp.showShortToast("发送成功");
                    finish();
                } else if (status.startsWith("请重新登录")) {
                    UserApp.showDialog(
                            UserApp.createAlertBuilder((Context) SqSendSecretaryMsgActivity.this)
                                    .setTitle("错误")
                                    .setMessage("登录信息已失效， 请重新登录")
                                    .setPositiveButton("登录", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            UserApp.gotoUrlFromContext(SqSendSecretaryMsgActivity.this, "app://login/");
                                        }
                                    }).setNegativeButton("取消", null)
                                    .create()
                    );
                } else {
                    UserApp.showShortToast("发送失败，请稍后重试");
                }
            }

            @Override
            public void onDataError(String message) {
                UserApp.showDialogMessage(SqSendSecretaryMsgActivity.this, "错误", message);
            }

            @Override
            public void onDataCanceled() {
                UserApp.showShortToast("操作中止");
            }

            @Override
            public void afterFetchData() {

            }
        });
        loader.showProgress = true;
        loader.custDataUrl = UserApp.getCurrentBaseUrl()
                + "wisq_apidata.nx?api_act=mail/send";
        Map<String, Object> p = new HashMap<>();
        // Values are read again here rather than reused from validation, so the posted text keeps
        // any surrounding whitespace.
        String name = CtActEnvHelper.getCtViewValue(this, "et_name");
        String contact = CtActEnvHelper.getCtViewValue(this, "et_contact");
        String title = CtActEnvHelper.getCtViewValue(this, "et_msg_title");
        String content = CtActEnvHelper.getCtViewValue(this, "et_msg_content");
        p.put("userId", UserApp.getInstance().getUserId());
        p.put("committee_id", communityId);
        p.put("post_title", title);
        p.put("post_text", content);
        p.put("post_phone", contact);
        p.put("post_name", name);
        loader.postParams = p;
        loader.init(this, 1);
        loader.refreshData();
    }

    @Override
    protected void onResume() {
        PageTrackHelper.onPageResume(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        PageTrackHelper.onPagePause(this);
        super.onPause();
    }
}
