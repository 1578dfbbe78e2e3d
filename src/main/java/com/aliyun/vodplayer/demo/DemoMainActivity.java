/*
 * Main menu of the player demo. Each button opens a demo screen behind the same double-click
 * guard. All entries except live answer and advance-free paths first require
 * WRITE_EXTERNAL_STORAGE, asking for it through an explanation dialog when it is missing. onCreate
 * also shows the player SDK version and makes sure a coverage file exists. onDestroy looks up the
 * JaCoCo runtime agent by reflection and writes its execution data into that file. When the agent
 * is absent or writing fails, nothing is reported.
 */
package com.aliyun.vodplayer.demo;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.alivc.player.VcPlayerLog;
import com.aliyun.vodplayer.demo.activity.CopyRightActivity;
import com.aliyun.vodplayer.demo.activity.DemoDiagnosisiActivity;
import com.aliyun.vodplayer.demo.activity.advance.DemeLiveAnswerUrlActivity;
import com.aliyun.vodplayer.demo.activity.advance.DemoUiPlayerActivity;
import com.aliyun.vodplayer.demo.utils.BaseAppCompatActivity;
import com.aliyun.vodplayer.demo.utils.OnClickListener;
import com.aliyun.vodplayer.media.AliyunVodPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 *  播放器的主页面
 */
public class DemoMainActivity extends BaseAppCompatActivity {

    private int STORAGE_REQUEST_CODE = 100;

    /**
     * Fixed external-storage path that onCreate creates if missing and onDestroy overwrites with
     * coverage data.
     */
    public static String DEFAULT_COVERAGE_FILE_PATH = "/sdcard/coverage.ec";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demo_main);

        // 点击跳转到基本播放页面
        findViewById(R.id.basic).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isDoubleClick()) {
                    return;
                }
                // Basic playback needs storage write access; without it the request flow starts
                // and this tap opens nothing.
                if(ContextCompat.checkSelfPermission(DemoMainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // 没有写sd卡权限, 申请权限
                    requestPermission();
                    return;
                }
                Intent intent = new Intent();
                intent.setClass(DemoMainActivity.this, DemoBasePlayerActivity.class);
                startActivity(intent);

            }
        });

        // Live answer opens without any permission check.
        findViewById(R.id.live_answer).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isDoubleClick()) {
                    return;
                }
                Intent intent = new Intent();
                intent.setClass(DemoMainActivity.this, DemeLiveAnswerUrlActivity.class);
                startActivity(intent);
            }
        });
        // 点击跳转到高级播放页面
        findViewById(R.id.advance).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isDoubleClick()) {
                    return;
                }
                // The advanced menu is itself guarded here, and some of its entries check the
                // permission again.
                if(ContextCompat.checkSelfPermission(DemoMainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // 没有写sd卡权限, 申请权限
                    requestPermission();
                    return;
                }
                Intent intent = new Intent();
                intent.setClass(DemoMainActivity.this, DemoAdvancePlayerActivity.class);
                startActivity(intent);
            }
        });

        // 带界面播放
        findViewById(R.id.ui_player).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isDoubleClick()) {
                    return;
                }
                if(ContextCompat.checkSelfPermission(DemoMainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // 没有写sd卡权限, 申请权限
                    requestPermission();
                    return;
                }
                Intent intent = new Intent();
                intent.setClass(DemoMainActivity.this, DemoUiPlayerActivity.class);
                // "skin" tells the UI player screen which variant to show, in contrast to "noskin"
                // on the advanced screen.
                intent.putExtra("type", "skin");
                startActivity(intent);
            }
        });

        // 网络诊断界面
        findViewById(R.id.web_diagnosis).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isDoubleClick()) {
                    return;
                }
                if(ContextCompat.checkSelfPermission(DemoMainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // 没有写sd卡权限, 申请权限
                    requestPermission();
                    return;
                }
                Intent intent = new Intent();
                intent.setClass(DemoMainActivity.this, DemoDiagnosisiActivity.class);
                startActivity(intent);
            }
        });
        // 点击跳转到版权信息页面
        findViewById(R.id.copy_right).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isDoubleClick()) {
                    return;
                }
                if(ContextCompat.checkSelfPermission(DemoMainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // 没有写sd卡权限, 申请权限
                    requestPermission();
                    return;
                }
                Intent intent = new Intent();
                intent.setClass(DemoMainActivity.this, CopyRightActivity.class);
                startActivity(intent);
            }
        });


        // Shows the SDK version prefixed with "v".
        TextView textView = (TextView) findViewById(R.id.version);
        textView.setText("v" + AliyunVodPlayer.getSDKVersion());

        // Creates an empty coverage file on first launch; an IOException, for example without
        // storage access, is only logged.
        File file = new File(DEFAULT_COVERAGE_FILE_PATH);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                VcPlayerLog.e(TAG, "e : " + e.getMessage());
            }
        }
    }

    /**
     * Static, so it is already set when onCreate uses it, even though it is declared below.
     */
    private static final String TAG = DemoMainActivity.class.getSimpleName();

    private String mCoverageFilePath;

    private void requestPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // 当权限没有被授予时，向用户显示一些解释，解释这个权限为什么需要，然后再请求该权限
            new AlertDialog.Builder(this)
                    .setMessage(R.string.require_permision_msg)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            ActivityCompat.requestPermissions(DemoMainActivity.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    STORAGE_REQUEST_CODE);
                        }
                    })
                    .show();

        }
    }

    private String getCoverageFilePath() {
        // Falls back to the default path when no other path has been set.
        if (mCoverageFilePath == null) {
            return DEFAULT_COVERAGE_FILE_PATH;
        }
        return mCoverageFilePath;
    }

    private void generateCoverageReport() {
        FileOutputStream out = null;
        try {
            // The false append flag truncates the file, so each report replaces the previous data.
            out = new FileOutputStream(getCoverageFilePath(), false);
            // Reflection avoids a compile-time dependency on JaCoCo. Without the agent on the
            // classpath, Class.forName throws and the catch below skips the report.
            Object agent = Class.forName("org.jacoco.agent.rt.RT").getMethod("getAgent").invoke(null);
            // The false argument asks the agent for its data without resetting its counters.
            byte[] rt = (byte[]) agent.getClass().getMethod("getExecutionData", boolean.class).invoke(agent, false);
            out.write(rt);
        } catch (Exception e) {
            // coverage agent missing or write failed: nothing is reported
        } finally {
            // The stream is closed whether or not the write succeeded; a close failure is only
            // logged.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    VcPlayerLog.e(TAG, "e : " + e.getMessage());
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The report is written before the base class tears the activity down.
        generateCoverageReport();
        super.onDestroy();
    }
}
