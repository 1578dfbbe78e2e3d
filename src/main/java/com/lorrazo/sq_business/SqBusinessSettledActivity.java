/*
 * Lists the current user's settled businesses in a pull-to-refresh list fragment. It adds an "add
 * shop" footer button that checks for saved drafts before opening the publish screen, and a popup
 * menu that launches coupon screens. refreshList runs on every resume but reloads only when a key
 * made from the user id and a data-update counter has changed. One urlExecListener carries URL
 * commands from the layout, the popup and the list fragment to handleCouponUrl. A successful
 * return from the publish screen forces a reload.
 */
package com.lorrazo.sq_business;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.common.helpers.PageTrackHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.fragment.list.PullListFragment;
import com.lorrazo.sq_common.draft.DraftHelper;
import com.lorrazo.sq_common.draft.SqDraftsActivity;
import com.lorrazo.sq_common.views.PopupMenuWindow;
import com.lorrazo.sq_events.R;

import java.util.List;
import java.util.Map;

/**
 * 已入住的商家
 */

public class SqBusinessSettledActivity extends CtFragmentActivity {
    /**
     * Looked up from R.id.frg_wxlist inside refreshList, so it is null until the first refresh
     * that gets past the key check.
     */
    public MyBusinessListFragment listFragment;
	private LinearLayout addButtonLayout;
    private PopupMenuWindow couponPopup;
    private ImageView chooseButton;
    /**
     * Starts empty, so the first refreshList always continues: the built key always begins with
     * "UID=".
     */
    private String currentKey = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sq_business_settled);
        // 点击后弹出优惠券菜单的按钮
        initChooseButton();
        CtActEnvHelper.createCtTagUI(this, null, urlExecListener);
    }

    private void initChooseButton() {
        chooseButton = (ImageView) findViewById(R.id.iv_choose);
        chooseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is created on the first tap and reused after that.
                if (couponPopup == null) {
                    couponPopup = new PopupMenuWindow(SqBusinessSettledActivity.this,
                            urlExecListener, R.layout.popup_myshop);
                }
                couponPopup.showAtView(chooseButton);
            }
        });

    }

    @Override
    protected void onResume() {
        PageTrackHelper.onPageResume(this);

        super.onResume();
        // Called on every resume. Whether anything reloads depends on the key check inside
        // refreshList.
        refreshList();
    }

    @Override
    protected void onPause() {
        PageTrackHelper.onPagePause(this);
        super.onPause();
    }

    /**
     * 刷新列表
     */
    public void refreshList() {
        // The key joins the user id key with the update counter stored under "PLAZAWXBBS_" plus
        // the user id. If either changes, for example after another login or a counter increase,
        // the fragment is set up and reloaded again. Otherwise the method returns here.
        String lastKey = "UID=" + UserApp.getInstance().getUserIdKey() + "&DTID=" + UserApp.getInstance().getDataUpdateCounter("PLAZAWXBBS_" + UserApp.getInstance().getUserId());
        if (currentKey.equals(lastKey)) return;
        currentKey = lastKey;
        listFragment = (MyBusinessListFragment) findFragment(R.id.frg_wxlist);
        // 添加新商家的按钮
        if (addButtonLayout == null) {
            addButtonLayout = new LinearLayout(this);
            // -1 is MATCH_PARENT. AbsListView.LayoutParams is used because the layout becomes a
            // list footer.
            addButtonLayout.setLayoutParams(new AbsListView.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT));
            addButtonLayout.setGravity(Gravity.CENTER);
            addButtonLayout.setPadding(10, 0, 10, 20);

            TextView btAdd = new TextView(this);
            btAdd.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            btAdd.setText("添加店铺");
            btAdd.setPadding(100, 40, 100, 40);
            btAdd.setTextSize(18);
            btAdd.setTextColor(getResources().getColor(R.color.lr_red));
            btAdd.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_solid_white));
            btAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When a "sq_business" draft exists, the user chooses between creating a new
                    // shop, opening the drafts screen filtered to that table, or cancelling.
                    if (DraftHelper.hasDraft(SqBusinessSettledActivity.this, "sq_business")
                    ) {
                        UserApp.showDialog(
                                UserApp.createAlertBuilder(SqBusinessSettledActivity.this)
                                        .setTitle("提示")
                                        .setMessage("您的草稿箱里有草稿，是否继续创建店铺？")
                                        .setPositiveButton("创建店铺", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface arg0, int arg1) {
                                                Intent intent = new Intent(
                                                        SqBusinessSettledActivity.this,
                                                        SqPublishBusinessActivity.class);
                                                // Request code 2 is matched in onActivityResult, so
                                                // a successful publish reloads the list.
                                                startActivityForResult(intent, 2);
                                            }
                                        })
                                        .setNeutralButton("去草稿箱", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                Intent intent = new Intent(
                                                        SqBusinessSettledActivity.this,
                                                        SqDraftsActivity.class);
                                                intent.putExtra(
                                                        "draftTableName",
                                                        "sq_business");
                                                startActivity(intent);
                                            }
                                        })
                                        .setNegativeButton("取消", null)
                                        .create()
                        );
                    } else {
                        Intent intent = new Intent(
                                SqBusinessSettledActivity.this,
                                SqPublishBusinessActivity.class);
                        // Without a draft, the publish screen opens directly with the same request
                        // code.
                        startActivityForResult(intent, 2);
                    }
                }
            });
            addButtonLayout.addView(btAdd);

            // The null check on addButtonLayout means the footer is added only once, even when
            // refreshList runs again after the key changes.
            listFragment.refreshLayout.addFooterView(addButtonLayout);
        }

        // 数据加载后，若当前用户是商家则允许创建优惠券
        listFragment.setOnDataLoadedListener(new PullListFragment.OnDataLoadedListener() {

            @Override
            public void onDataLoaded(List<Map<String, Object>> list) {
                // When the loaded data marks the user as a merchant ("是否是商家" equal to 1), the user
                // info is set to allow coupon creation and saved. This code only sets the flag and
                // never clears it.
                if (DataUtils.toInt(listFragment.listLoader.dataMap.get("是否是商家")) == 1) {
                    UserApp.getInstance().getUserInfoMap().put("可创建优惠券", 1);
                    UserApp.getInstance().saveUserInfo();
                }
            }
        });

        // type=1 is passed with the request, and true forces a full reload.
        listFragment.setExtraParams("type=1");
        listFragment.reloadData(true);
        // The fragment's URL commands go through the same listener as the activity's, so the
        // coupon commands work from list items too.
        listFragment.urlExecEvent = urlExecListener;
    }

    /**
     * Three command prefixes open coupon screens: the plain coupon screen, or the group coupon
     * screen with couponType 0 or 1. Each one closes the popup and returns true, while unknown
     * URLs return false.
     */
    protected boolean handleCouponUrl(View v, String url) {
        if (url.startsWith("cmd://coupon")) {
            UserApp.gotoUrlFromContext(this, "act://com.lorrazo.sq_coupon.BusinessCouponActivity/?checkLogin=4");
            couponPopup.dismiss();
            return true;

        } else if (url.startsWith("cmd://groupcoupon")) {
            UserApp.gotoUrlFromContext(this, "act://com.lorrazo.sq_coupon.BusinessGroupCouponActivity/?checkLogin=4&couponType=0");
            couponPopup.dismiss();
            return true;

        } else if (url.startsWith("cmd://crashcoupon")) {
            UserApp.gotoUrlFromContext(this, "act://com.lorrazo.sq_coupon.BusinessGroupCouponActivity/?checkLogin=4&couponType=1");
            couponPopup.dismiss();
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Only request codes 1 and 2 with RESULT_OK trigger a reload, and only once the
            // fragment has been looked up.
            if (requestCode == 1 || requestCode == 2) {
                if (listFragment != null) listFragment.reloadData(true);// 刷新列表
                return;
            }
        }
    }

    /**
     * The same listener is given to createCtTagUI, the popup menu and the list fragment.
     */
    private CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity activity, View v, String url) {
            return handleCouponUrl(v, url);
        }
    };
}
