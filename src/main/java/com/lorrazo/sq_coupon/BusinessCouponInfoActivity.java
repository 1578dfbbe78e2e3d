/*
 * Configures a data screen by putting a layout name and a data URL into its own intent before the
 * base activity starts. Once data arrives, it fills the coupon's state, the record list and the
 * stock button. Subclasses change the record kind by overriding recordCvId() for the URL and
 * recordAdapter() for the list. When the stock dialog closes after a change, the loader fetches
 * again so the details show the new stock.
 */
package com.lorrazo.sq_coupon;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataActivity;
import com.lorrazo.sq_events.R;

/**
 * A merchant's coupon (extras itemId, STATUS = 是否过期): its details, claim records (领券记录) and,
 * while it has not expired, a stock change (ModifyStockDialog). The record is the stand-in cvId 12744.
 */
public class BusinessCouponInfoActivity extends CtUrlDataActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extras go in before super.onCreate so they are already in the intent when the base
        // activity's onCreate runs.
        getIntent().putExtra("layout", "act_coupon_info");
        // The ${WEBURL} and ${INTENT[itemId]} markers are kept as written. With recordCvId 12744
        // the string ends in cvId=12744&itemId=${INTENT[itemId]}.
        getIntent().putExtra("dataUrl", "${WEBURL}/ct/utf8cv.nx?dataType=json&cvId=" + recordCvId() + "&itemId=${INTENT[itemId]}");
        super.onCreate(savedInstanceState);
        setViewValue("middle_title", "券详情");
    }

    protected int recordCvId() {
        return 12744;
    }

    protected android.widget.BaseAdapter recordAdapter(CtDataLoader loader, String status) {
        CouponRecordAdapter adapter = new CouponRecordAdapter(this, DataUtils.getMapList(loader.dataMap, null, "领券记录", "领券记录"));
        adapter.setStatus(status);
        return adapter;
    }

    @Override
    protected void showData(CtDataLoader loader) {
        super.showData(loader);
        // A STATUS of "1" means expired: the state reads 已过期 and the stock button is hidden. Any
        // other value leaves the state blank and the button visible.
        String status = DataUtils.toStr(getIntent().getStringExtra("STATUS"));
        ((TextView) findViewById(R.id.tv_state)).setText("1".equals(status) ? "已过期" : "");
        ((ListView) findViewById(R.id.lv_record)).setAdapter(recordAdapter(loader, status));
        View stock = findViewById(R.id.btn_stock);
        stock.setVisibility("1".equals(status) ? View.GONE : View.VISIBLE);
        stock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ModifyStockDialog dlg = new ModifyStockDialog(BusinessCouponInfoActivity.this, R.style.TimePickTransparentDialog);
                dlg.setReceiveId(getIntent().getStringExtra("itemId"));
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Data is reloaded only when the dialog reports stockUpdated. Closing it
                        // without a change keeps the shown data.
                        if (dlg.stockUpdated) ctDataLoader.refreshData();
                    }
                });
                dlg.show();
            }
        });
    }
}
