/*
 * Shows the details of one convenience business, filled entirely from Intent extras rather than
 * from a network load. Each extra is optional, and a missing one leaves its view as the layout
 * defines it. Name, address and contact person are set through the tag UI by view name. Fee scale
 * and service items are URL-decoded and rendered as HTML into TextViews found by id.
 */
package com.lorrazo.sq_life.convenience;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.common.helpers.PageTrackHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.sq_life.R;

/**
 * 便民服务详情
 */
public class SqConvenienceDetailActivity extends CtFragmentActivity {

    CtActEnvHelper.OnCtViewUrlExecEvent execUrlEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity act, View ctv, String url) {
            return handleViewUrl(ctv, url);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sq_convenience_detial);
        // The tag UI is created with the URL hook before showDetails writes any values into the
        // named views.
        CtActEnvHelper.createCtTagUI(this, null, execUrlEvent);
        CtActEnvHelper.setViewValue(this, "middle_title", "详情页");
        showDetails();
    }

    private void showDetails() {
        Intent intent = getIntent();
        if (intent.hasExtra("bizname")) {
            CtActEnvHelper.setViewValue(this, "name", intent.getStringExtra("bizname"));
        }
        if (intent.hasExtra("address")) {
            CtActEnvHelper.setViewValue(this, "address", intent.getStringExtra("address"));
        }
        if (intent.hasExtra("linker")) {
            CtActEnvHelper.setViewValue(this, "linker", intent.getStringExtra("linker"));
        }
        if (intent.hasExtra("fee_scale")) {
            TextView tv = (TextView) findViewById(R.id.fee_scale);
            // The extra arrives URL-encoded, so it is decoded first and then parsed as HTML, which
            // renders markup instead of showing it as text. For example, "%3Cb%3EFree%3C%2Fb%3E"
            // decodes to "<b>Free</b>" and displays a bold "Free".
            tv.setText(Html.fromHtml(NetUtil.urlDecode(intent.getStringExtra("fee_scale"))));
        }
        if (intent.hasExtra("service_items")) {
            TextView tv = (TextView) findViewById(R.id.services);
            tv.setText(Html.fromHtml(NetUtil.urlDecode(intent.getStringExtra("service_items"))));
        }
    }

    /**
     * Returns false for every URL handed over by the tag UI hook.
     */
    public boolean handleViewUrl(View ctv, String viewUrl) {
        return false;
    }

    @Override
    protected void onResume() {
        // Page tracking wraps the lifecycle calls, the same way as on the category screen.
        PageTrackHelper.onPageResume(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        PageTrackHelper.onPagePause(this);
        super.onPause();
    }
}
