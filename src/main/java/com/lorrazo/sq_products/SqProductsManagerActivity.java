/*
 * Shows the user's products in a grid whose first two cells are empty placeholder maps that start
 * publishing for product type 0 or 1; real products follow from index 2. On resume, products
 * reload only when the user id key or the product data-update counter has changed. They also
 * reload after a shelf status change succeeds. An edit command toggles the adapter's edit mode,
 * and the adapter reports shelf changes back to updateStatus. Publishing first checks the
 * "sq_goods" draft table and offers to continue from drafts.
 */
package com.lorrazo.sq_products;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.sq_common.draft.DraftHelper;
import com.lorrazo.sq_common.draft.SqDraftsActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SqProductsManagerActivity extends Activity {
    /**
     * Signature of the last load built by refresh; an equal signature skips the reload. It is
     * cleared on load error, so the next resume tries again.
     */
    private String lastParams = "";
    private GridView gridProducts;
    private ProductAdapter productAdapter;
    /**
     * Shared with productAdapter; after initViews, indexes 0 and 1 always hold the two empty
     * placeholder maps.
     */
    private List<Map<String, Object>> dataList = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sq_products_manager);
        CtActEnvHelper.createCtTagUI(this, null, ctUrlEvent);
        CtActEnvHelper.setViewValue(this,"middle_title", "商品");
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    public void refresh(){
        // Example: "UID=k&DTID=3" on two resumes in a row loads once; a new counter value such as
        // DTID=4 loads again.
        String params = "UID=" + UserApp.getInstance().getUserIdKey() + "&DTID="
                + UserApp.getInstance().getDataUpdateCounter("PRODUCTS_" + UserApp.getInstance().getUserId());
        if (lastParams.equals(params)) return;
        lastParams = params;
        loadProducts();
    }

    CtActEnvHelper.OnCtViewUrlExecEvent ctUrlEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(final Activity mainActivity, View v, String execUrl) {
            return handleEditCmd(v, execUrl);
        }
    };

    @SuppressLint("NewApi")
    public boolean handleEditCmd(View vcurr,String execUrl){
        if(execUrl.startsWith("cmd://edit/")){
            // The tapped view is cast to TextView, and its own label drives the toggle: "编辑"
            // switches to "完成" and turns edit mode on, and any other text switches back and turns
            // it off.
            TextView tx = (TextView) vcurr;
            String btnValue = tx.getText().toString().trim();
            if(btnValue.equals("编辑")){
                tx.setText("完成");
                if(productAdapter!=null){
                    productAdapter.setEditMode(true);
                }
            }else{
                tx.setText("编辑");
                if(productAdapter!=null){
                    productAdapter.setEditMode(false);
                }
            }
            return true;
        }
        return false;
    }

    private void initViews() {
        gridProducts = (GridView) findViewById(R.id.gv_products);
        dataList.add(new HashMap<>());
        dataList.add(new HashMap<>());
        productAdapter = new ProductAdapter(this, dataList);
        productAdapter.setShelfListener(new ProductAdapter.OnShelfListener() {
            @Override
            public void onShelfChanged(String hdId, String status) {
                updateStatus(hdId,status);
            }
        });
        gridProducts.setAdapter(productAdapter);
        gridProducts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The first two positions map directly to product type; later positions open the
                // product whose "ID" value the row holds.
                if (position == 0) {
                    startPublish(0);
                } else if (position == 1) {
                    startPublish(1);
                } else {
                    Map<String, Object> map = dataList.get(position);
                    openProductInfo(map);
                }
            }
        });
    }

    public void updateStatus(String hdId,String status){
        CtUrlDataLoader ctx = new CtUrlDataLoader();
        ctx.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void afterFetchData() {

            }

            @Override
            public void onDataLoaded(CtDataLoader loader) {
                // A successful change reloads the whole list rather than patching one item.
                // lastParams is left as it was, so the next refresh with the same signature still
                // skips loading.
                if(loader.resultCode.equals("0")){
                    UserApp.showShortToast("操作成功");
                    loadProducts();
                }
            }

            @Override
            public void onDataError(String errorInfo) {
                UserApp.showShortToast(SqProductsManagerActivity.this, "错误：" + errorInfo);
            }

            @Override
            public void onDataCanceled() {
                UserApp.showShortToast(SqProductsManagerActivity.this, "用户取消");
            }
        });
        ctx.custDataUrl = UserApp.getCurrentBaseUrl() + "ct/utf8cv.nx?dataType=json&itemId=1&cvId=710785&addparam_hdid=" + hdId + "&addparam_status=" + status;
        ctx.init(this, 1);
        ctx.cacheExpireTm = 0l;
        ctx.showProgress = false;
        ctx.loadData();

    }

    private void openProductInfo(Map<String, Object> map) {
        String id = DataUtils.toStr(map.get("ID"));
        Intent intent = new Intent(this, SqProductInfoActivity.class);
        intent.putExtra("itemId", id);
        startActivity(intent);
    }

    private void startPublish(final int productType) {
        Map<String, Object> map = new HashMap<String, Object>();

        // The draft check filters on a WhereClause that embeds the type, e.g. productType='1' for
        // the second cell.
        map.put("WhereClause","productType='"+String.valueOf(productType)+"'");
        boolean hasDraft = DraftHelper.hasDrafts(this,"sq_goods",map);

        // With drafts, a dialog offers to create anyway, open the drafts list, or cancel. Both
        // start paths pass productType and "sq_goods", under the extra names "draftTable" and
        // "draftTableName" respectively.
        if(hasDraft){
            UserApp.showDialog(UserApp.createAlertBuilder(this)
                    .setTitle("提示")
                    .setMessage("您的草稿箱里有草稿，是否继续创建商品？")
                    .setPositiveButton("创建商品", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intent = new Intent(SqProductsManagerActivity.this, SqPublishGoodsActivity.class);
                            intent.putExtra("productType", productType);
                            intent.putExtra("draftTable", "sq_goods");
                            startActivity(intent);
                        }
                    }).setNeutralButton("去草稿箱", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intent = new Intent(SqProductsManagerActivity.this, SqDraftsActivity.class);
                            intent.putExtra("productType", productType);
                            intent.putExtra("draftTableName", "sq_goods");
                            startActivity(intent);
                        }
                    }).setNegativeButton("取消", null).create());
        }else{
            Intent intent = new Intent(this, SqPublishGoodsActivity.class);
            intent.putExtra("productType", productType);
            intent.putExtra("draftTable", "sq_goods");
            startActivity(intent);
        }
    }

    private void loadProducts() {
        CtUrlDataLoader ctx = new CtUrlDataLoader();
        ctx.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void afterFetchData() {

            }

            @Override
            public void onDataLoaded(CtDataLoader loader) {
                if (loader.resultCode.equals("0")) {
                    fillProducts(loader.dataMap);
                }
            }

            @Override
            public void onDataError(String errorInfo) {
                lastParams = "";
                UserApp.showDialogMessage(SqProductsManagerActivity.this, "错误：", errorInfo);
            }

            @Override
            public void onDataCanceled() {

            }
        });
        ctx.custDataUrl = UserApp.getCurrentBaseUrl() + "ct/cvt.nx?isWM=1&cvtId=17359";
        ctx.showProgress = true;
        ctx.cacheExpireTm = 0l;
        ctx.init(this, 1);
        ctx.loadData();
    }

    private void fillProducts(Map<String, Object> map) {
        // A response without "colNameList" leaves the grid as it was.
        if (map.containsKey("colNameList")) {
            List<Map<String, Object>> newList = DataUtils.getMapList(map, null, "itemList", "colNameList");
            // An empty or missing list clears the current items from the screen.
            if (newList == null) newList = new ArrayList<>();
            dataList.clear();
            // The two placeholders are added back ahead of the products, so positions 0 and 1 keep
            // their publish role after every reload.
            dataList.add(new HashMap<>());
            dataList.add(new HashMap<>());
            dataList.addAll(newList);
            productAdapter.notifyDataSetChanged();
        }
    }
}
