/*
 * Menu screen for the advanced player demos, where each button opens one demo activity. Every
 * handler first drops the tap when isDoubleClick() is true. The vid+sts and download entries also
 * need WRITE_EXTERNAL_STORAGE. When it is missing they show an explanation dialog that requests
 * the permission, and that tap opens no screen. The other entries open their activity directly.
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

import com.aliyun.vodplayer.demo.activity.advance.DemoChangeUrlActivity;
import com.aliyun.vodplayer.demo.activity.advance.DemoDownloadActivity;
import com.aliyun.vodplayer.demo.activity.advance.DemoMultiPlayerActivity;
import com.aliyun.vodplayer.demo.activity.advance.DemoSwitchActivity;
import com.aliyun.vodplayer.demo.activity.advance.DemoTimeShiftLiveActivity;
import com.aliyun.vodplayer.demo.activity.advance.DemoVidstsActivity;
import com.aliyun.vodplayer.demo.utils.BaseAppCompatActivity;
import com.aliyun.vodplayer.demo.utils.OnClickListener;

/**
 * 高级功能的主页面
 */
public class DemoAdvancePlayerActivity extends BaseAppCompatActivity {

    /**
     * Request code passed with the storage permission request, so the result can be matched to it;
     * the main screen uses the same value.
     */
    private int STORAGE_REQUEST_CODE = 100;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demo_advance_player);

        // 点击跳转到高级vid+sts播放页面
        findViewById(R.id.vidsts).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns early whenever isDoubleClick() is true, so a repeated tap does not start
                // a second copy of the screen.
                if (isDoubleClick()) {
                    return;
                }
                // The vid+sts demo is opened only once storage write access is granted; otherwise
                // the request flow starts and this tap ends.
                if(ContextCompat.checkSelfPermission(DemoAdvancePlayerActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // 没有写sd卡权限, 申请权限
                    requestPermission();
                    return;
                }
                Intent intent = new Intent();
                // The target reads the "type" extra; this entry passes "noskin", while the main
                // screen's ui_player entry passes "skin".
                intent.putExtra("type", "noskin");
                intent.setClass(DemoAdvancePlayerActivity.this, DemoVidstsActivity.class);
                startActivity(intent);
            }
        });

        // 点击跳转到时移直播播放页面
        findViewById(R.id.time_shift).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isDoubleClick()) {
                    return;
                }
                // Time-shift live needs no storage permission here, so it opens straight away.
                Intent intent = new Intent();
                intent.setClass(DemoAdvancePlayerActivity.this, DemoTimeShiftLiveActivity.class);
                startActivity(intent);
            }
        });

        // 点击跳转到多端播放器
        findViewById(R.id.player_list).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isDoubleClick()) {
                    return;
                }
                // Multi-player, url switching and url change entries follow the same pattern:
                // double-click guard, then an explicit intent with no extras.
                Intent intent = new Intent();
                intent.setClass(DemoAdvancePlayerActivity.this, DemoMultiPlayerActivity.class);
                startActivity(intent);
            }
        });

        // 文件秒切
        findViewById(R.id.switch_url).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isDoubleClick()) {
                    return;
                }
                Intent intent = new Intent();
                intent.setClass(DemoAdvancePlayerActivity.this, DemoSwitchActivity.class);
                startActivity(intent);
            }
        });

        // 点击跳转到切换播放地址播放页面
        findViewById(R.id.change_url).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isDoubleClick()) {
                    return;
                }
                Intent intent = new Intent();
                intent.setClass(DemoAdvancePlayerActivity.this, DemoChangeUrlActivity.class);
                startActivity(intent);
            }
        });
        // 跳转到点播下载页面
        findViewById(R.id.download_vid).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isDoubleClick()) {
                    return;
                }
                // Downloading also needs storage write access, so the same check guards it.
                if(ContextCompat.checkSelfPermission(DemoAdvancePlayerActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // 没有写sd卡权限, 申请权限
                    requestPermission();
                    return;
                }
                Intent intent = new Intent();
                intent.setClass(DemoAdvancePlayerActivity.this, DemoDownloadActivity.class);
                startActivity(intent);
            }
        });
    }
    /**
     * Re-checks the permission so that no dialog appears once it is already granted. The system
     * request is made only from the dialog's OK button, so dismissing the dialog by other means
     * requests nothing.
     */
    private void requestPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // 当权限没有被授予时，向用户显示一些解释，解释这个权限为什么需要，然后再请求该权限
            new AlertDialog.Builder(this)
                    .setMessage(R.string.require_permision_msg)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The outcome arrives asynchronously in the activity's permission
                            // result callback, tagged with STORAGE_REQUEST_CODE.
                            ActivityCompat.requestPermissions(DemoAdvancePlayerActivity.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    STORAGE_REQUEST_CODE);
                        }
                    })
                    .show();

        }
    }
}
