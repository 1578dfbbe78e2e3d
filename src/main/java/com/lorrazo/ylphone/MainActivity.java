/*
 * Start screen that, when the city info holds a phone number, opens ElderChatActivity at once,
 * starts the app's MainService and asks for a location fix. The fix is written into MainService's
 * static longitude and latitude, which is how this screen hands the position to the service. A tap
 * on the family view requests the location again; a long press opens the QR scanner, whose result
 * is stored as the family number and can start a chat after a server request succeeds.
 */
package com.lorrazo.ylphone;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.ba.util.CtRuntimeException;
import com.lorrazo.ba.util.helpers.LocationHelper;
import com.lorrazo.qrcode_scan.ScanQRCodeActivity;


import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class MainActivity extends AppCompatActivity {
    /**
     * Initialised to 10 and not changed by the code below.
     */
    int countdownSeconds = 10;
    TextView countdownView = null;
    TextView statusView = null;
    TextView infoView = null;
    TextView familyView=null;
    @Override
    @TargetApi(9)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // A null or empty phone entry skips the jump to chat; the rest of onCreate runs either
        // way.
        if(UserApp.getInstance().getCityInfo("phone")!=null&&!"".equals(UserApp.getInstance().getCityInfo("phone"))){
            Intent intent=new Intent(MainActivity.this, ElderChatActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("ecHANEL",UserApp.getInstance().getCityInfo("phone"));
            startActivity(intent);
            // Cleared once the chat screen has been started with the city info number.
            MainService.callNumber="";
        }
        countdownView = findViewById(R.id.djs);
        familyView=findViewById(R.id.family);
        familyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestLocation();
            }
        });
        familyView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, ScanQRCodeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, 1);
                // Returning false reports the long press as not consumed.
                return false;
            }
        });
        IntentFilter timeChangIF = new IntentFilter();
        timeChangIF.addAction("qizi.intent.action.HALL_OFF");
        Intent serviceIntent=new Intent();
        serviceIntent.setAction("com.lorrazo.ylphone.MainService");
        serviceIntent.setPackage(getPackageName());
        // Setting the package makes the service intent explicit, which Android requires from API
        // 21 on.
        startService(serviceIntent);
        requestLocation();
    }
    /**
     * The server reply is not read; a successful load only triggers opening the chat with this
     * number, replacing the task and closing this screen.
     */
    private void openChat(String familyNumber) {
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader dataLoader) {
                Intent intent = new Intent(MainActivity.this, ElderChatActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("ecHANEL", familyNumber);
                startActivity(intent);
                finish();
            }

            @Override
            public void onDataError(String errMsg) {
                UserApp.showShortToast("获取数据操作错误");
            }

            @Override
            public void onDataCanceled() {
                UserApp.showShortToast("获取数据操作中止");
            }

            @Override
            public void afterFetchData() {

            }
        });
        loader.showProgress=false;
        // The family number goes URL-encoded into addparam_sbbz, with caching disabled by a zero
        // expiry.
        loader.custDataUrl=UserApp.getServerUrl() + "ct/utf8cv.nx?dataType=json&cvId=711585&itemId=1&addparam_sbbz="+encodeParam(familyNumber);
        loader.cacheExpireTm=0;
        loader.init(this,1);
        loader.loadData();
    }

    /**
     * A null value is returned unchanged; UTF-8 is always supported, so the fallback to the raw
     * value is not expected to run.
     */
    private static String encodeParam(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
    @Override
    @RequiresApi(api = Build.VERSION_CODES.GINGERBREAD)
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // UserApp sees every result before the request-code check.
        UserApp.getInstance().onActivityResultDispatch(this, requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    handleScanResult(resultCode, data);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only a type-1 result with a non-empty string is stored; the other cases throw
     * CtRuntimeException so the catch can show its message. Unlike the detail screen, no data is
     * loaded here, and the call waits for the dialog.
     */
    private void handleScanResult(int resultCode, Intent data) {
        if (data != null && resultCode == RESULT_OK) {
            try {
                // A missing result_type defaults to 2, which is treated as no result.
                int result_type = data.getIntExtra("result_type", 2);
                if (result_type == 1) {
                    String code = data.getStringExtra("result_string");
                    if (code != null && code.length() > 0){
                        UserApp.getInstance().setAppParam("familyNumber", code);
                        UserApp.showDialog(UserApp.createAlertBuilder(this).setMessage("是否立刻呼叫").setPositiveButton("是", new DialogInterface.OnClickListener() {
                            @Override
                            @RequiresApi(api = Build.VERSION_CODES.GINGERBREAD)
                            public void onClick(DialogInterface dialog, int which) {
                                // Reads the number back from the app params, which were set just
                                // above.
                                openChat(UserApp.getInstance().getAppParam("familyNumber", null));
                            }
                        }).setNegativeButton("否", null).create());
                    }else{
                        throw new CtRuntimeException("无法识别的二维码");
                    }
                } else {
                    throw new CtRuntimeException("扫描结果不存在");
                }
            } catch (Exception e) {
                UserApp.showShortToast(e.getMessage());
            }
        } else {
            UserApp.showShortToast(this, "扫描结果不存在");
        }
    }
    /**
     * Each call creates a new helper with addrMode 1 and remainingFixes 3; every reported fix
     * overwrites MainService's static coordinates and is shown in a toast.
     */
    public void requestLocation() {
        UserApp.showShortToast("cs");
        LocationHelper locHelper = UserApp.getInstance().createHelper();
        locHelper.addrMode = 1;
        locHelper.remainingFixes=3;
        locHelper.startLocating(this, new LocationHelper.LocationListener() {
            @Override
            public void onLocated(double log, double lat, String provider, String desc) {
                MainService.longitude = log;
                MainService.latitude = lat;
                UserApp.showShortToast("lon1:" + log + ":lat1:" + lat);
            }

            @Override
            public void onError(String errMsg) {
                // Errors are shown in a dialog, while cancels only show a toast.
                UserApp.showDialogMessage(MainActivity.this,"定位出错", errMsg);
            }

            @Override
            public void onCancel() {
                UserApp.showShortToast("定位操作取消");
            }
        }, false);
    }
}
