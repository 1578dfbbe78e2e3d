/*
 * Shows the activities for one service type inside an SqEventsListFragment, with an optional
 * tappable header and an add command. onCreate reads the typeId and title extras first;
 * setupFragment then builds the list url from title, typeId and the current organisation ids in
 * OrgStore, and installs the header. Each onResume calls refreshList, which reloads only when the
 * user id or that user's data update counter has changed since the last reload. Url commands from
 * the tag-based UI go through handleUrlExec. There, add checks login, the chosen organisation and
 * saved drafts before opening the publish screen.
 */
package com.lorrazo.sq_find.lifeservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.common.helpers.PageTrackHelper;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.sq_common.draft.DraftHelper;
import com.lorrazo.sq_common.draft.SqDraftsActivity;
import com.lorrazo.sq_common.util.AppPackageChecker;
import com.lorrazo.sq_common.util.OrgStore;
import com.lorrazo.sq_events.SqEventsListFragment;
import com.lorrazo.sq_events.publish.SqPublishEventActivity;
import com.lorrazo.sq_events.search.SqEventsSearchActivity;
import com.lorrazo.sq_find.R;

public class SqLifeServiceSubListActivity extends CtFragmentActivity {
    private SqEventsListFragment eventsFragment;
    private String typeId;
    /**
     * Holds the user and counter query string that triggered the last reload. It starts empty, so
     * the first onResume always reloads, because the built string always begins with UID=.
     */
    private String lastQuery = "";
    private String title = "";
    /**
     * Stays null until a header is inflated, which keeps setupFragment from adding a second
     * header.
     */
    private View headerView;

    CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity theActiviy, View theView, String rUrl) {
            return handleUrlExec(theView, rUrl);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sq_lifeservice_sublist);
        CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
        readIntentExtras();
        setupFragment();
    }

    private void readIntentExtras() {
        // Without a typeId extra the field stays null, and string concatenation then writes the
        // text null into the list url.
        if (getIntent().hasExtra("typeId"))
            typeId = getIntent().getStringExtra("typeId");
        if(getIntent().hasExtra("title")) {
            // Kept as a field because setupFragment branches on it, as well as showing it in the
            // header bar.
            title = getIntent().getStringExtra("title");
            CtActEnvHelper.setViewValue(this, "middle_title", title);
        }
    }

    @Override
    protected void onResume() {
        PageTrackHelper.onPageResume(this);
        super.onResume();
        // Runs after onCreate, so eventsFragment has already been set by setupFragment.
        refreshList();
    }

    @Override
    protected void onPause() {
        PageTrackHelper.onPagePause(this);
        super.onPause();
    }

    public void refreshList() {
        // For example, user 5 with counter 3 gives UID=5&DTID=3. Resuming with the same values
        // skips the reload, while a bumped counter or a different user forces reloadData(true).
        String qs = "UID=" + UserApp.getInstance().getUserId() + "&DTID=" +
                UserApp.getInstance().getDataUpdateCounter("PLAZAWXBBS_" + UserApp.getInstance().getUserId());
        if (lastQuery.equals(qs)) return;
        lastQuery = qs;
        eventsFragment.reloadData(true);
    }

    public boolean handleUrlExec(View theView, String rUrl) {
        if (rUrl.startsWith("cmd://add/")) {
            onAddClicked();
            return true;
        }
        if (rUrl.startsWith("cmd://search/")) {
            UserApp.gotoUrlWithContext(SqLifeServiceSubListActivity.this, "act://" + SqEventsSearchActivity.class.getName());
            return true;
        }
        return false;
    }

    private void onAddClicked() {
        // The checks run in order. A logged-out user is routed with checkLogin=4, and a user with
        // no current OrgStore sq id with checkChooseOrg=1. Only after both pass is a draft looked
        // for.
        if (!UserApp.getInstance().isLoggedIn())
            UserApp.gotoUrlWithContext(SqLifeServiceSubListActivity.this, "cmd://sww/?checkLogin=4");
        else if (OrgStore.getCurSqId() == null)
            UserApp.gotoUrlWithContext(SqLifeServiceSubListActivity.this, "cmd://sww/?checkChooseOrg=1");
        else {
            // The draft table name sq_event1 must match the one passed to SqDraftsActivity below,
            // so that both buttons refer to the same drafts.
            if (!DraftHelper.hasDraft(this, "sq_event1"))
                UserApp.gotoUrlWithContext(SqLifeServiceSubListActivity.this, "act://" + SqPublishEventActivity.class.getName());
            else {
                // With a saved draft, the user chooses between publishing a new event, opening the
                // drafts list, or cancelling, which only closes the dialog.
                AlertDialog alertDialog = UserApp.createAlertBuilder(this)
                        .setTitle("提示")
                        .setMessage("您的草稿箱里有草稿，是否继续发布新活动？")
                        .setPositiveButton("发布新活动", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                UserApp.gotoUrlWithContext(SqLifeServiceSubListActivity.this, "act://" + SqPublishEventActivity.class.getName());
                            }
                        })
                        .setNeutralButton("去草稿箱", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Intent intent = new Intent(SqLifeServiceSubListActivity.this, SqDraftsActivity.class);
                                intent.putExtra("draftTableName", "sq_event1");
                                startActivity(intent);
                            }
                        }).setNegativeButton("取消", null)
                        .create();
                UserApp.showDialog(alertDialog);
            }
        }
    }

    private void setupFragment() {
        // The fragment is looked up from the inflated layout, so setContentView must already have
        // run.
        eventsFragment = (SqEventsListFragment) findFragment(R.id.frg_wxlist);
        String listUrl;
        // 文体服务 uses a fixed list url with itemId=1 instead of typeId. When no current xq id is
        // set, both organisation parameters are sent as 0.
        if("文体服务".equals(title)) {
            listUrl = "/ct/utf8cv.nx?isWM=1&cvId=711065&itemId=1";
            if(OrgStore.getCurXqId() != null){
                listUrl = listUrl + "&addparam_SQID=" + OrgStore.getCurXqId() + "&addparam_QID=" + OrgStore.getCurSqPId() + "&addparam_appType=" + UserApp.getAppType();
            }else {
                listUrl = listUrl + "&addparam_SQID=0&addparam_QID=0&addparam_appType=" + UserApp.getAppType();
            }
        }else if(OrgStore.getCurXqId() != null){
            listUrl = "/sq/sqActivityOfTypeList.nx?qId="+ OrgStore.getCurSqPId()
                    + "&sqId=" + OrgStore.getCurXqId() + "&typeId=" + typeId
                    + "&addparam_appType="+ UserApp.getAppType();
        }else {
            // Without a current xq id, the type list is requested with 0 for both qId and sqId.
            listUrl = "/sq/sqActivityOfTypeList.nx?qId=0&sqId=0&typeId=" + typeId + "&addparam_appType=" + UserApp.getAppType();
        }
        eventsFragment.setDataUrl(listUrl);
        // Only these three titles get a header, and the headerView check limits it to one per
        // activity instance.
        if(("文体服务".equals(title) || "法律服务".equals(title) || "关爱服务".equals(title)) && headerView == null) {
            headerView = LayoutInflater.from(this).inflate(R.layout.act_sq_lifeservice_sublist_header, null);
            ImageView ivImage = (ImageView) headerView.findViewById(R.id.iv_image);
            TextView tvName = (TextView) headerView.findViewById(R.id.tv_name);

            if ("文体服务".equals(title)) {
                ivImage.setImageResource(R.drawable.life_function_07);
                tvName.setText("身边团体组织");
                headerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UserApp.gotoUrlWithContext(SqLifeServiceSubListActivity.this, "act://alliance/?title=身边团体组织");
                    }
                });
            } else if ("关爱服务".equals(title)) {
                ivImage.setImageResource(R.drawable.life_function_06);
                tvName.setText("微心愿");
                headerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UserApp.gotoUrlWithContext(SqLifeServiceSubListActivity.this, "act://wishList/?checkLogin=4&checkChooseOrg=1&pageType=0");
                    }
                });
            } else {
                // Reached only for 法律服务, since the outer check admits just three titles.
                ivImage.setImageResource(R.drawable.icon_news_cg);
                tvName.setText("身边的法律工作者");
                headerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The sq id is read when the header is tapped, so it follows the
                        // organisation that is current at that moment. The target address is
                        // url-encoded so it travels as a single query value.
                        UserApp.gotoUrlWithContext(SqLifeServiceSubListActivity.this, "act://sqweb/?url=" + NetUtil.urlEncode("http://events.example/2018/gov8/law.html?communityId=" + OrgStore.getCurSqId()));
                    }
                });
            }

            // The header goes into the fragment's refreshLayout after the data url has been set.
            eventsFragment.refreshLayout.addHeaderView(headerView);
        }

        // The add button is referenced through the sq_events R class and is hidden when
        // AppPackageChecker reports the guanjia package.
        if (AppPackageChecker.isGuanjiaPackage())
            findViewById(com.lorrazo.sq_events.R.id.iv_add).setVisibility(View.GONE);
    }
}
