/*
 * Shows the signed-in user's address list in a pull-to-refresh fragment and handles add, edit,
 * delete and pick commands raised by its tagged views. Adding and editing both open
 * AddAddressActivity under addRequestCode and differ only in the "type" extra, so a single result
 * path reloads the list when needRefresh comes back. When started with "whiceType" set to "1",
 * tapping a row or an all_item command returns that address as JSON in "addressInfo" and closes
 * the page. On resume the list reloads only when the user or the address update counter has
 * changed.
 */
package com.lorrazo.sq_address;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.sq_products.R;

import java.util.Map;

/// <summary>
/// 修改地址、添加地址、删除地址
/// </summary>
public class MyAddressActivity extends CtFragmentActivity {

    private MyAddressListFragment listFragment;
    /**
     * AddAddressActivity compares its "type" extra against these codes, so both classes must agree
     * on their values.
     */
    public static int addRequestCode = 10001;
    public static int modifyRequestCode = 10002;
    private String lastQuery = "";
    private int choiceType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_my_address);
        CtActEnvHelper.createCtTagUI(this, null, urlExecListener);
        CtActEnvHelper.setViewValue(this, "middle_title", "地址管理");
        if (getIntent().hasExtra("whiceType")) {
            // Integer.valueOf throws NumberFormatException for a non-numeric extra; only the value
            // 1 turns on picking mode.
            choiceType = Integer.valueOf(getIntent().getStringExtra("whiceType"));
        }
        initList();
    }

    private void initList() {
        listFragment = (MyAddressListFragment) findFragment(R.id.frg_wxlist);
        listFragment.refreshLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //地址管理界面点击列表，返回选中条目信息
                if (choiceType == 1) {
                    // The click position counts the list's header rows, so they are taken off
                    // to index the loader's data list.
                    Map<String, Object> ditem = listFragment.listLoader.getDataList()
                            .get(position - listFragment.refreshLayout.getHeaderViewsCount());
                    Intent intent = new Intent();
                    intent.putExtra("addressInfo", DataUtils.toJson(ditem));
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
        listFragment.setExtraParams("type=1");
        listFragment.urlExecEvent = urlExecListener;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // 每次显示本页面时，如果状态变化了，则重新更新列
        refreshIfChanged();
    }

    /// <summary>
    /// 如果参数有变化，则刷新列表
    /// </summary>
    public void refreshIfChanged() {
        // Key built from the user ID and this user's address update counter, e.g. user 7 with
        // counter 3 gives "UID=7&DTID=3"; since it always starts with "UID=", the first resume
        // never matches the empty lastQuery and always loads.
        String s = "UID="
                + UserApp.getInstance().getUserId() + "&DTID=" + UserApp.getInstance().getDataUpdateCounter("ADDRESS_" + UserApp.getInstance().getUserIdKey());
        if (lastQuery.equals(s)) {
            return;
        }
        lastQuery = s;
        listFragment.reloadData(true);
    }

    CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity activity, View view, String url) {
            return handleCommand(view, url);
        }
    };

    public boolean handleCommand(View view, final String url) {
        //增加一个地址
        if (url.startsWith("cmd://add_address")) {
            Intent intent = new Intent(this, AddAddressActivity.class);
            intent.putExtra("type", addRequestCode);
            startActivityForResult(intent, addRequestCode);
            return true;
        }
        //删除一个地址
        else if (url.startsWith("cmd://del_address/")) {
            // The ID is read from the command URL only after the user confirms, and it goes
            // straight into the delete request.
            UserApp.createAlertBuilder(MyAddressActivity.this).setTitle("提示").setMessage("确定要删除该地址？")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            String itemId = NetUtil.getUrlParam(url, "ID");
                            deleteAddress(itemId);
                        }
                    }).setNegativeButton("取消", null).show();
            return true;
        }
        //修改地址
        else if (url.startsWith("cmd://modify_address/")) {
            // The row's data map is passed as JSON so the edit page can prefill it; rows without a
            // map do nothing, but the command still counts as handled.
            Map<String, Object> ditem = CtActEnvHelper.getDataMapOfView(view);
            if (ditem != null) {
                Intent intent = new Intent(this, AddAddressActivity.class);
                intent.putExtra("type", modifyRequestCode);
                intent.putExtra("map", DataUtils.toJson(ditem));
                // Edit also uses addRequestCode so that onActivityResult's single check covers
                // both add and edit results.
                startActivityForResult(intent, addRequestCode);
            }
            return true;
        } else if (url.startsWith("cmd://all_item/")) {
            Map<String, Object> ditem = CtActEnvHelper.getDataMapOfView(view);
            if (ditem != null && choiceType == 1) {
                Intent intent = new Intent();
                intent.putExtra("addressInfo", DataUtils.toJson(ditem));
                setResult(RESULT_OK, intent);
                finish();
            }
            return true;
        }
        return false;
    }

    /// <summary>
    /// 删除地址
    /// </summary>
    private void deleteAddress(String itemId) {
        //网络访问
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader loader) {
                // Only result code "0" reloads the list; any other code leaves the list unchanged
                // and shows no message.
                if (loader.resultCode.equals("0")) {
                    listFragment.reloadData(true);
                }
            }

            @Override
            public void onDataError(String errMsg) {
                // 如果出错，则显示对话框
                if (getParent() != null && !getParent().isFinishing())
                    UserApp.showDialogMessage(getParent(), "错误", errMsg);
                else if (!isFinishing())
                    UserApp.showDialogMessage(MyAddressActivity.this, "错误", errMsg);
            }

            @Override
            public void onDataCanceled() {
                // 如果数据获取被中止，则显示小Toast
                UserApp.showShortToast("获取数据操作中止");
            }

            @Override
            public void afterFetchData() {
                // NOP
            }
        });
        loader.showProgress = true;
        // A zero expiry keeps this request from being answered from a cached reply.
        loader.cacheExpireTm = 0L;
        loader.custDataUrl = UserApp.getCurrentBaseUrl()
                + "ct/utf8cv.nx?dataType=json&cvId=710856&ctAction=Delete&itemId=" + itemId;
        loader.init(this, 1);
        loader.loadData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == addRequestCode) {
                // Reloads only when the edit page reports success with needRefresh; backing out
                // returns no OK result and keeps the list as it is.
                if (data.getBooleanExtra("needRefresh", false)) {
                    listFragment.reloadData(true);
                }
            }
        }
    }
}
