package com.lorrazo.sq_shopcart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.common.ui.XListView;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.fragment.list.PullListFragment;
import com.lorrazo.sq_pay.SqConfirmOrderActivity;
import com.lorrazo.sq_products.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SqShopCartActivity extends CtFragmentActivity {

    /**
     * Cart key from the last reload; starting empty makes the first refresh reload, since a real
     * key always starts with "UID=".
     */
    private String lastCartKey = "";
    /**
     * Mirrors the select-all box; toggled by its clicks and resynced by onCheckChanged.
     */
    private boolean allSelected = false;
    private CheckBox selectAllBox;
    public Button editButton;
    private Button deleteButton;
    private Button payButton;
    private TextView totalView;
    public SqShopCartListFragment listFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sq_shopcart);
        // urlExecListener is a field initializer, so it already exists when passed here.
        CtActEnvHelper.createCtTagUI(SqShopCartActivity.this, null, urlExecListener);
        CtActEnvHelper.setViewValue(SqShopCartActivity.this, "middle_title", "购物车");
        // initViews must run before initFragment, since the fragment callbacks and resetSelection
        // use the views found here.
        initViews();
        initFragment();
    }

    private void initViews() {
        deleteButton = (Button) findViewById(R.id.btn_delete);
        editButton = (Button) findViewById(R.id.btn_edit);
        payButton = (Button) findViewById(R.id.btn_pay);
        totalView = (TextView) findViewById(R.id.tv_total);
        selectAllBox = (CheckBox) findViewById(R.id.cb_allselect);
        selectAllBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!allSelected) {
                    allSelected = true;
                    Map<String, Map<String, Object>> map = new HashMap<String, Map<String, Object>>();
                    List<Map<String, Object>> list = listFragment.listLoader.getDataList();
                    // The edit button's label doubles as the mode: "编辑" means normal mode, any
                    // other label means edit mode.
                    String currentState = editButton.getText().toString().trim();
                    if (list != null && list.size() > 0) {
                        for (Map<String, Object> item : list) {
                            // 非编辑状态下只选中状态为1的商品
                            if (currentState.equals("编辑")) {
                                // In normal mode only items whose adapter state is 1 are checked;
                                // in edit mode every loaded item is.
                                if (((ShopCartAdapter) listFragment.headerAdapter).getItemState(item) == 1) {
                                    map.put(DataUtils.toStr(item.get("ID")), item);
                                }
                            } else {
                                map.put(DataUtils.toStr(item.get("ID")), item);
                            }

                        }
                        ((ShopCartAdapter) listFragment.headerAdapter).setCheckedMap(map);
                        // A null or empty list leaves allSelected true without touching the
                        // checked map or totals.
                        updateTotal(map);
                    }
                } else {
                    resetSelection();
                }
            }
        });
    }

    private void initFragment() {
        listFragment = (SqShopCartListFragment) findFragment(R.id.frg_wxlist);

        ((ShopCartAdapter) listFragment.headerAdapter).setOnShopCartListener(new ShopCartAdapter.OnShopCartListener() {
            @Override
            public void onCheckChanged(Map<String, Map<String, Object>> map) {
                // The box is ticked only when every loaded row is checked; the size comparison
                // works because the map holds one entry per ID.
                if (listFragment.listLoader.getDataList().size() == map.size()) {
                    selectAllBox.setChecked(true);
                    allSelected = true;
                } else {
                    selectAllBox.setChecked(false);
                    allSelected = false;
                }
                Log.i(SqShopCartActivity.class.getSimpleName(), "initFragment_onCheck: " + map);
                updateTotal(map);
            }

            @Override
            public void onQuantityChanged(String id, int qty) {
                updateItemQuantity(id, qty);
            }
        });
        listFragment.refreshLayout.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                // Clears checks and totals before reloading so they don't carry over to the
                // reloaded rows.
                resetSelection();
                listFragment.reloadData(true);
            }

            @Override
            public void onLoadMore() {
                listFragment.loadMore();
            }
        });
        listFragment.setOnDataLoadedListener(new PullListFragment.OnDataLoadedListener() {
            @Override
            public void onDataLoaded(List<Map<String, Object>> items) {
                // Only an empty first page hides the edit button; an empty later page leaves it
                // visible.
                if (listFragment.listLoader.pageNum == 1 && (items == null || items.size() == 0)) {
                    editButton.setVisibility(View.GONE);
                } else {
                    editButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Worked example: items A (price 10, qty 2) and B (price 3, qty 1) from seller S, both with
     * 送货上门 = 1 and fares 5 and 8, give goods 23 and shipping 8, shown as "合计:￥31(含运费￥8)". Items
     * without door delivery add no fare.
     */
    private void updateTotal(Map<String, Map<String, Object>> map) {
        payButton.setText("结算(" + map.size() + ")");
        Iterator<Map.Entry<String, Map<String, Object>>> iter = map.entrySet().iterator();
        Double total = 0.0;
        Double shippingTotal = 0.0;

        // 每个商家只计一次运费，取其中最高的
        Map<String, Double> shippingTotalMap = new HashMap<String, Double>();
        String sellCode;

        while (iter.hasNext()) {
            double fareAll = 0;
            Map.Entry<String, Map<String, Object>> entry = iter.next();
            Map<String, Object> val = entry.getValue();
            Double pirce = DataUtils.toDouble(val.get("价格"), 0.0);
            // A missing or unparsable quantity counts as 1, a missing price as 0.
            int qty = DataUtils.toInt(val.get("商品数量"), 1);
            int transportType = DataUtils.toInt(val.get("送货上门"), 0);
            //是否上门
            if (transportType == 1) {
                sellCode = DataUtils.toStr(val.get("商家编号"));
                // Keeps only the highest fare per seller code; items with an empty seller code are
                // grouped under that one key.
                if (shippingTotalMap.containsKey(sellCode)) {
                    fareAll = DataUtils.toDouble(shippingTotalMap.get(sellCode), 0.0);
                    if (DataUtils.toDouble(val.get("运费"), 0.0) > fareAll) {
                        shippingTotalMap.remove(sellCode);
                        shippingTotalMap.put(sellCode, DataUtils.toDouble(val.get("运费"), 0.0));
                    }
                } else {
                    shippingTotalMap.put(sellCode, DataUtils.toDouble(val.get("运费"), 0.0));
                }
            }
            if (pirce != 0) {
                total += pirce * qty;
            }

        }
        shippingTotal = 0.0;
        if (shippingTotalMap.size() > 0) {
            for (Map.Entry<String, Double> entry : shippingTotalMap.entrySet()) {
                shippingTotal += entry.getValue();
            }
        }
        // Cached for the pay command, which passes it on as the order's fare.
        this.shippingFee = shippingTotal;
        if (shippingTotal == 0) {
            // DecimalFormat "#.##" drops trailing zeros, so 23.0 shows as "23" and 12.5 as "12.5".
            totalView.setText("合计:￥" + new DecimalFormat("#.##").format(total));
        } else {
            totalView.setText("合计:￥" + new DecimalFormat("#.##").format(total + shippingTotal) + "(含运费￥" + new DecimalFormat("#.##").format(shippingTotal) + ")");
        }
    }

    private double shippingFee = 0;

    /**
     * Posts the new quantity for one cart item and reloads the list on resultCode "0"; any other
     * code leaves the list as it is, with no message.
     */
    private void updateItemQuantity(String id, int qty) {

        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader datasource) {
                if (datasource.resultCode.equals("0")) {
                    listFragment.reloadData(true);
                }
            }

            @Override
            public void onDataError(String errMessage) {
                UserApp.showDialogMessage(SqShopCartActivity.this, "错误", errMessage);
            }

            @Override
            public void afterFetchData() {

            }

            @Override
            public void onDataCanceled() {

            }
        });
        loader.custDataUrl = UserApp.getCurrentBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=710850&ctAction=ModifyAndSave";

        Map<String, Object> query = new HashMap<String, Object>();
        query.put("main.商品数量", String.valueOf(qty));
        query.put("itemId", id);
        loader.postParams = query;
        loader.init(SqShopCartActivity.this, 1);
        loader.showProgress = false;
        loader.loadData();
    }

    CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener=new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity view, View target, String url) {
            return handleCommand(target, url);
        }
    };

    private boolean handleCommand(View target,String cmd)
    {
        // Switching to edit mode hides the total and pay button and shows delete, and the reverse
        // restores them; both directions call resetSelection, which reads the edit button's label,
        // so the adapter gets the new mode when target is that button.
        if(cmd.startsWith("cmd://edit/")){
            TextView tv = (TextView) target;
            String s = tv.getText().toString();
            if (s.equals("编辑")) {
                tv.setText("完成");
                totalView.setVisibility(View.INVISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
                payButton.setVisibility(View.GONE);
                resetSelection();
            } else {
                tv.setText("编辑");
                totalView.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.GONE);
                payButton.setVisibility(View.VISIBLE);
                resetSelection();
            }
            return true;
        }

        if(cmd.startsWith("cmd://delete/")){
            Map<String, Map<String, Object>> mapList = ((ShopCartAdapter) listFragment.headerAdapter).getCheckedMap();
            if (mapList != null && mapList.size() > 0) {
                // Sends one delete request per checked ID; onDeleteReplied waits for as many
                // replies as the checked map holds before reloading.
                for (Map.Entry<String, Map<String, Object>> entry : mapList.entrySet()) {
                    deleteItem(entry.getKey());
                }
            }else{
                UserApp.showShortToast(SqShopCartActivity.this,"请选择要删除的商品");
            }

            return true;
        }

        if(cmd.startsWith("cmd://pay/")){
            Map<String, Map<String, Object>> mapList = ((ShopCartAdapter) listFragment.headerAdapter).getCheckedMap();
            if (mapList != null && mapList.size() > 0) {
                // The checked items go to SqConfirmOrderActivity as JSON shaped {"map": [items]},
                // with the cached shippingFee as "fare" and type 2.
                List<Map<String, Object>> itemList = new ArrayList<>();
                for (Map.Entry<String, Map<String, Object>> entry : mapList.entrySet()) {
                    itemList.add(entry.getValue());
                }
                Intent intent = new Intent(SqShopCartActivity.this, SqConfirmOrderActivity.class);
                Map<String, Object> intentMap = new HashMap<String, Object>();
                intentMap.put("map", itemList);
                intent.putExtra("map", DataUtils.toJson(intentMap));
                intent.putExtra("fare", shippingFee);
                intent.putExtra("type", 2);
                startActivity(intent);
            }else{
                UserApp.showShortToast(SqShopCartActivity.this,"请选择要购买的商品");
            }
            return true;
        }
        // Any other URL returns false and is not handled here.
        return false;
    }

    private void deleteItem(String itemId) {
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {

            @Override
            public void onDataLoaded(CtDataLoader datasource) {
                onDeleteReplied(datasource.resultCode.equals("0"));
            }

            @Override
            public void onDataError(String errMsg) {
                UserApp.showDialogMessage(SqShopCartActivity.this, "错误", errMsg);
                onDeleteReplied(false);
            }

            @Override
            public void afterFetchData() {

            }

            @Override
            public void onDataCanceled() {

            }
        });
        // The item ID is appended to the URL as given.
        loader.custDataUrl = UserApp.getCurrentBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=710850&ctAction=Delete&itemId=" + itemId;
        loader.init(SqShopCartActivity.this, 1);
        loader.showProgress = true;
        loader.loadData();
    }

    int deletedCount = 0;
    int deleteReplies = 0;

    /**
     * Counts the replies of one delete batch. Once every checked item has replied, the counts are
     * reset and the list reloads; "删除成功" shows only when every reply was resultCode "0". The
     * checked map must not change while requests are pending, since its size is the target.
     */
    private void onDeleteReplied(boolean deleted) {
        // 所有选中项删除完成后再刷新
        if (deleted) deletedCount++;
        deleteReplies++;
        int target = ((ShopCartAdapter) listFragment.headerAdapter).getCheckedMap().size();
        if (deleteReplies < target) return;
        if (deletedCount == target) UserApp.showShortToast("删除成功");
        deletedCount = 0;
        deleteReplies = 0;
        ((ShopCartAdapter) listFragment.headerAdapter).clearChecked();
        listFragment.reloadData(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    public void refresh() {
        // The key changes when the user or the cart's data-update counter changes; an unchanged
        // key skips the reload, so returning to the screen keeps the list and its selection.
        String key = "UID=" + UserApp.getInstance().getUserIdKey() + "&DTID=" + UserApp.getInstance().getDataUpdateCounter("SHOPCART_" + UserApp.getInstance().getUserId());
        if (lastCartKey.equals(key)) return;
        lastCartKey = key;
        resetSelection();
        listFragment.reloadData(true);
    }

    /**
     * Reads the edit button's label to set the adapter's mode, so it must run after that label is
     * set.
     */
    private void resetSelection() {
        selectAllBox.setChecked(false);
        allSelected = false;
        ((ShopCartAdapter) listFragment.headerAdapter).setEditState(editButton.getText().toString().trim());
        ((ShopCartAdapter) listFragment.headerAdapter).clearChecked();
        shippingFee = 0;
        payButton.setText("结算(0)");
        totalView.setText("合计:￥0");
    }

}
