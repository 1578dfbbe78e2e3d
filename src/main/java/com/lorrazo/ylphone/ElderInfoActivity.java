/*
 * Loads the record tied to a stored family number and shows it as text fields, a gender icon, a
 * map marker and a heart-rate chart drawn by LineView. The family number in UserApp's app params
 * drives the screen: onResume loads with it, or opens the QR scanner once when it is absent and
 * finishes the screen if it is still absent on a later resume. A successful scan stores the code,
 * reloads the record and offers to call. The call button and the dialog both go through startChat,
 * which waits for a server request to succeed before opening ElderChatActivity and closing this
 * screen.
 */
package com.lorrazo.ylphone;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.ba.util.CtRuntimeException;
import com.lorrazo.common.helpers.PageTrackHelper;
import com.lorrazo.maps.nmap.NmapGeoPoint;
import com.lorrazo.maps.nmap.NmapLocator;
import com.lorrazo.maps.nmap.NmapMapActivity;
import com.lorrazo.maps.nmap.NmapMarker;
import com.lorrazo.maps.objmap.ObjMapHelper;
import com.lorrazo.maps.objmap.ObjMarkerOverlay;
import com.lorrazo.qrcode_scan.ScanQRCodeActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ElderInfoActivity extends NmapMapActivity {
    private TextView nameView;
    private TextView heartRateView;
    private TextView stepView;
    private TextView systolicView;
    private TextView diastolicView;
    private TextView callButton;
    private ImageView genderImage;
    /**
     * The map helper below must be initialised before this one, because dataHelper.init receives
     * its map view.
     */
    ElderMapHelper dataHelper=new ElderMapHelper();
    ObjMapHelper mapHelper=new ObjMapHelper();
    /**
     * Marks that the scanner has already been launched once, so a second resume with no family
     * number closes the screen instead of looping back into the scanner.
     */
    private boolean scanStarted = false;
    @Override
    @RequiresApi(api = Build.VERSION_CODES.GINGERBREAD)
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_elder_info);
        // Any URL the tag UI asks to run is routed to onViewUrlExec, which currently reports it as
        // not handled.
        CtActEnvHelper.createCtTagUI(this, null, urlExecListener);
        mapHelper.init(this);
        // Depends on mapHelper.init having run on the line above, since it passes
        // mapHelper.mapView.
        dataHelper.init(this,mapHelper.mapView);
        nameView=findViewById(R.id.name);
        heartRateView=findViewById(R.id.xl);
        stepView=findViewById(R.id.step);
        diastolicView=findViewById(R.id.szy);
        systolicView=findViewById(R.id.ssy);
        genderImage=findViewById(R.id.iv_userlogo);
        callButton=findViewById(R.id.call);
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the number again at click time rather than caching it, so a number stored
                // by a later scan is used.
                startChat(UserApp.getInstance().getAppParam("familyNumber",null));
            }
        });
        // Only onLocationChanged acts; selection and cancel events are ignored.
        mapHelper.locationListener = new NmapLocator.LocationListener() {
            @Override
            public void onLocationCanceled() {

            }

            @Override
            public void onLocationSelected(NmapGeoPoint nmapGeoPoint) {

            }

            @Override
            public void onLocationChanged(NmapGeoPoint nmapGeoPoint) {
                double spot1 = nmapGeoPoint.getLongitude();//经度
                double spot2 = nmapGeoPoint.getLatitude();//纬度
                // A fix is skipped only when both coordinates are below 1, e.g. (0.0, 0.0) leaves
                // the map where it is, while (116.4, 0.5) still recenters it.
                if (!(spot1 < 1 && spot2 < 1)) {
                    mapHelper.mapView.setNmapCenter(nmapGeoPoint);
                }
            }
        };
        Intent serviceIntent=new Intent();
        serviceIntent.setAction("com.lorrazo.ylphone.MainService");
        // Setting the package turns the action into an explicit intent for this app, which Android
        // requires for starting services from API 21 on.
        serviceIntent.setPackage(getPackageName());
        startService(serviceIntent);
    }

    private CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity ctxAct, View ctView, String url) {
            return onViewUrlExec(ctView, url);
        }
    };
    /**
     * Returning false tells the tag UI the URL was not consumed here.
     */
    public boolean onViewUrlExec(View view, String url)
    {
        return false;
    }

    /**
     * Filled from the loaded record in loadElderInfo and kept for later reads; the marker itself
     * uses a local copy.
     */
    public double longitude;
    public double latitude;
    @Override
    @RequiresApi(api = Build.VERSION_CODES.GINGERBREAD)
    protected void onResume() {
        // onActivityResult runs before onResume, so after a successful scan the stored number is
        // already present here and this branch loads the record.
        if(UserApp.getInstance().getAppParam("familyNumber",null)!=null){
            loadElderInfo(UserApp.getInstance().getAppParam("familyNumber",null));
        }else if (!scanStarted) {
            // Set before launching so that returning from the scanner without a stored number
            // takes the finish branch below.
            scanStarted = true;
            Intent intent = new Intent();
            intent.setClass(ElderInfoActivity.this, ScanQRCodeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 1 is the value onActivityResult routes to handleScanResult.
            startActivityForResult(intent, 1);
        }else{
            finish();
        }
        // Page tracking is reported on every resume, including the one that ends in finish().
        PageTrackHelper.onPageResume(this);
        super.onResume();
        mapHelper.onResume();
    }

    @RequiresApi(api = Build.VERSION_CODES.GINGERBREAD)
    @Override
    protected void onPause() {
        PageTrackHelper.onPagePause(this);
        mapHelper.onPause();
        super.onPause();
    }

    @RequiresApi(api = Build.VERSION_CODES.GINGERBREAD)
    @Override
    protected void onStop() {
        mapHelper.onStop();
        super.onStop();
    }

    /**
     * Builds a server request keyed by the family number and, when it succeeds, copies the
     * returned map into the views, the map and the chart; errors and cancels only show a toast.
     */
    private void loadElderInfo(String familyNumber) {
        CtUrlDataLoader loader=new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader dataLoader) {
                // A null map leaves every view as it was.
                if (dataLoader.dataMap!=null){
                    nameView.setText(DataUtils.toStr(dataLoader.dataMap.get("姓名")));
                    stepView.setText(DataUtils.toStr(dataLoader.dataMap.get("运动步数")));
                    systolicView.setText(DataUtils.toStr(dataLoader.dataMap.get("收缩压")));
                    diastolicView.setText(DataUtils.toStr(dataLoader.dataMap.get("舒张压")));
                    heartRateView.setText(DataUtils.toStr(dataLoader.dataMap.get("心率")));
                    // The man icon is used only on an exact match with that literal; any other
                    // value, including a missing entry, picks the woman icon.
                    if ("男".equals(dataLoader.dataMap.get("性别"))) {
                        genderImage.setImageResource(R.mipmap.man);
                    } else {
                        genderImage.setImageResource(R.mipmap.woman);
                    }
                    // The point is built longitude first, matching NmapGeoPoint's constructor
                    // order used here.
                    longitude = DataUtils.toDouble(dataLoader.dataMap.get("经度"));
                    latitude = DataUtils.toDouble(dataLoader.dataMap.get("纬度"));
                    final NmapGeoPoint point;
                    point = new NmapGeoPoint(longitude, latitude);
                        // Zoom and center are applied at once, then again after 2000 ms together
                        // with the marker.
                        mapHelper.mapView.setNmapZoomLevel(18);
                        mapHelper.mapView.setNmapCenter(point);

                    // The delayed task runs on UserApp's handler and captures the final point; it
                    // still touches the map view if the screen has closed in the meantime.
                    UserApp.getInstance().getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mapHelper.mapView.setNmapCenter(point);
                            List<NmapMarker> markerStyles = new ArrayList<>();
                            // A single marker with the fixed icon is placed at the record's
                            // position each time the record loads.
                            NmapMarker markerStyle = new NmapMarker();
                            markerStyle.setPoint(point);
                            markerStyle.setIcon(getResources().getDrawable(R.drawable.icon_num02));
                            markerStyles.add(markerStyle);
                            ObjMarkerOverlay obj = new ObjMarkerOverlay(ElderInfoActivity.this, mapHelper.mapView, null, markerStyles);
                            obj.addToMap(mapHelper.mapView);
                        }
                    }, 2000);
                    // Each list entry becomes one chart point: HDATE as the x label and HEARTRATE
                    // as the value.
                    List<Map<String, Object>> hrList=DataUtils.toMapList(dataLoader.dataMap.get("CT_WEARLOG_HR"));
                    String[] hdate2=new String[hrList.size()];
                    Float[] value2=new Float[hrList.size()];
                    // Both arrays have the list's length, so LineView.setData's equal-size check
                    // always passes.
                    for (int i=0;i<hrList.size();i++){
                        hdate2[i]=DataUtils.toStr(hrList.get(i).get("HDATE"));
                        try {
                            value2[i]=Float.valueOf(DataUtils.toStr(hrList.get(i).get("HEARTRATE")));
                        } catch (NumberFormatException | NullPointerException e) {
                            value2[i]=0f;
                        }
                    }
                    LineView lineView=findViewById(R.id.lineview);
                    // An empty list still reaches the chart; LineView then skips drawing points
                    // and ticks.
                    lineView.setData(Arrays.asList(hdate2), Arrays.asList(value2));
                }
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
        // The family number is URL-encoded into the addparam_sbbz query parameter; a zero cache
        // expiry is set on every request.
        loader.custDataUrl=UserApp.getServerUrl() + "ct/utf8cv.nx?dataType=json&cvId=711238&itemId=1&addparam_sbbz="+encodeParam(familyNumber);
        loader.cacheExpireTm=0;
        loader.init(this,1);
        loader.loadData();
    }

    /**
     * The server reply is not read; a successful load is only used as the signal to open the chat
     * screen with the given number.
     */
    private void startChat(String familyNumber) {
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader dataLoader) {
                Intent intent = new Intent(ElderInfoActivity.this, ElderChatActivity.class);
                // NEW_TASK with CLEAR_TASK replaces the whole task, so back from the chat does not
                // return here; finish() closes this instance too.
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
        loader.custDataUrl=UserApp.getServerUrl() + "ct/utf8cv.nx?dataType=json&cvId=711582&itemId=1&addparam_sbbz="+encodeParam(familyNumber);
        loader.cacheExpireTm=0;
        loader.init(this,1);
        loader.loadData();
    }

    /**
     * A null value is returned as null; UTF-8 is a charset every Java platform must support, so
     * the raw-value fallback is not expected to run.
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
        // UserApp gets every result first, whatever the request code or result.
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
     * Accepts only a scan result of type 1 with a non-empty string; other cases throw
     * CtRuntimeException, which the catch below turns into a toast with the exception's message.
     */
    private void handleScanResult(int resultCode, Intent data) {
        if (data != null && resultCode == RESULT_OK) {
            try {
                // A missing result_type defaults to 2, so only an explicit 1 counts as a decoded
                // code.
                int result_type = data.getIntExtra("result_type", 2);
                if (result_type == 1) {
                    String code = data.getStringExtra("result_string");
                    if (code != null && code.length() > 0){
                        // Stored before loading so that onResume and the dialog's callback both
                        // read the new number.
                        UserApp.getInstance().setAppParam("familyNumber", code);
                        loadElderInfo(code);
                        // The record is loaded at once; the call starts only if the user confirms
                        // the dialog.
                        UserApp.showDialog(UserApp.createAlertBuilder(this).setMessage("是否立刻呼叫").setPositiveButton("是", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startChat(UserApp.getInstance().getAppParam("familyNumber", null));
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
}
