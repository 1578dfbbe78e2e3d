package com.lorrazo.sq_common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.sq_common.R;

/**
 * act://choosePoi/: picks a place (address, longitude, latitude), starting from the extras of
 * the same names, and returns it as RESULT_OK with those three string extras. The place is
 * entered in the form (the map picking itself is the map SDK's, which is not part of this
 * program); cmd://return/ leaves without a result.
 */
public class SqChoosePoiActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_choose_poi);
        CtActEnvHelper.createCtTagUI(this, null, urlExecListener);
        CtActEnvHelper.setViewValue(this, "poi_address", getIntent().getStringExtra("address"));
        CtActEnvHelper.setViewValue(this, "poi_longitude", getIntent().getStringExtra("longitude"));
        CtActEnvHelper.setViewValue(this, "poi_latitude", getIntent().getStringExtra("latitude"));
    }

    CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity activity, View view, String url) {
            if (url.startsWith("cmd://poi_ok/")) {
                Intent data = new Intent();
                data.putExtra("address", CtActEnvHelper.getCtViewValue(SqChoosePoiActivity.this, "poi_address"));
                data.putExtra("longitude", CtActEnvHelper.getCtViewValue(SqChoosePoiActivity.this, "poi_longitude"));
                data.putExtra("latitude", CtActEnvHelper.getCtViewValue(SqChoosePoiActivity.this, "poi_latitude"));
                setResult(RESULT_OK, data);
                finish();
                return true;
            }
            if (url.startsWith("cmd://return/")) {
                finish();
                return true;
            }
            return false;
        }
    };
}
