package com.lorrazo.sq_order;

import android.os.Bundle;

import com.lorrazo.ba.ctact.CtUrlDataActivity;

/**
 * An order's detail for the merchant who scanned its code (extra itemId = the order's ID).
 * The record comes from the stand-in order URL (cvId 710857).
 */
public class SweepOrderDetailActivity extends CtUrlDataActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("layout", "act_sweep_order_detail");
        getIntent().putExtra("dataUrl", "${WEBURL}/ct/utf8cv.nx?dataType=json&cvId=710857&itemId=${INTENT[itemId]}");
        super.onCreate(savedInstanceState);
    }
}
