package com.lorrazo.qrcode_scan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.isq.view.R;

/**
 * Stand-in for the camera QR-code scanner (a device): instead of decoding a camera picture, the
 * text of the code is typed into "scan_text" (or handed in as the "scan_text" extra) and
 * "btn_scan_ok" returns it the way a real scan does: RESULT_OK with result_type 1 and
 * result_string. Back returns RESULT_CANCELED.
 */
public class ScanQRCodeActivity extends Activity {

    private EditText scanText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_scan_qrcode);
        scanText = (EditText) findViewById(R.id.scan_text);
        String given = getIntent().getStringExtra("scan_text");
        if (given != null) scanText.setText(given);
        findViewById(R.id.btn_scan_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra("result_type", 1);
                data.putExtra("result_string", scanText.getText().toString());
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }
}
