/*
 * Builds the popup shown for a point on the base PoiOverlay and uses the point's address value as
 * a kind marker. "TAXI" points get a taxi layout whose buttons lead to call dialogs. Other points
 * get route, phone or nearby-search buttons and a click target. Both popup builders write the tag
 * field and the general one also writes targetUrl, so these fields hold the values of the last
 * popup built. The taxi dialogs share a "curTaxi" city-info entry: once a call is confirmed the
 * point is stored there, and from then on the info dialog shows details only.
 */
package com.lorrazo.maps.objmap;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.maps.R;
import com.lorrazo.maps.nmap.NmapMapView;
import com.lorrazo.maps.nmap.NmapPoi;
import com.lorrazo.maps.nmap.PoiPopup;

import java.util.List;

public class PoiOverlay extends com.lorrazo.maps.nmap.PoiOverlay {
    /**
     * Context used for every popup, dialog and URL launch built here.
     */
    protected Context context2;
    /**
     * Shared by all popups of this overlay. The click listener reads it when the popup is clicked,
     * not when it is built.
     */
    protected String targetUrl = null;
    public String tag = null;

    public PoiOverlay(Context context, NmapMapView mapView, Drawable marker, List<NmapPoi> pois) {
        super(context, mapView, marker, pois);
        context2 = context;
    }

    @Override
    protected PoiPopup createPopup(final NmapPoi poi) {
        String addr = poi.getAddress();
        if ("TAXI".equals(addr)) return createTaxiPopup(poi);
        return createPoiPopup(poi);
    }

    private PoiPopup createPoiPopup(final NmapPoi poi) {
        PoiPopup popup = new PoiPopup(context2);
        decoratePopup(popup, poi);
        popup.setTitle(poi.getTitle());
        String subT = poi.getSubTitle();
        // A missing or empty subtitle falls back to a fixed text.
        if (subT == null || subT.length() == 0) subT = "中国";
        // Both switches default to "1" when no city setting exists. A value other than "1", or
        // null, turns the button off.
        String v = UserApp.getInstance().getCityInfoOrDefault("APP_CONFIG.MAP.POI_OVERLAY.enableRoute", "1");
        boolean b_enableRoute = "1".equals(v);
        if(v==null) b_enableRoute = false;
        v = UserApp.getInstance().getCityInfoOrDefault("APP_CONFIG.MAP.POI_OVERLAY.enableTel", "1");
        boolean b_enableTel = "1".equals(v);
        if(v==null) b_enableTel = false;
        // Road camera and simple points get no route button.
        if(b_enableRoute && !"ROAD_CAM".equals(poi.getAddress()) && ! "SIMPLE".equals(poi.getAddress()))
            popup.setRightButton(true, 0, new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // E6 integers are turned back into degrees before navigate is called, e.g.
                    // 116400000 becomes 116.4.
                    double lat = poi.getPosition().getLongitudeE6() * 1.0;
                    lat /= 1e6;

                    double lng = poi.getPosition().getLatitudeE6() * 1.0;
                    lng /= 1e6;
                    navigate("route", lat, lng, poi.getTitle());
                }
            });
        // The phone button appears when enabled and a number exists. Otherwise the left slot holds
        // the nearby-search button, except for simple points, which get no left button.
        if (b_enableTel && poi.getPhone() != null && poi.getPhone().length() > 0)
            popup.setLeftButton(true, 0, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    UserApp.gotoUrl(context2, v, "app://tel/?tel=" + poi.getPhone());
                }
            });
        else
        {
            if(!"SIMPLE".equals(poi.getAddress()))
                popup.setLeftButton(true, R.drawable.fujin_poi_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        double lat = poi.getPosition().getLongitudeE6() * 1.0;
                        lat /= 1e6;

                        double lng = poi.getPosition().getLatitudeE6() * 1.0;
                        lng /= 1e6;
                        navigate("nearbyquery", lat,lng, poi.getTitle());
                    }
                });
        }
        tag = poi.getAddress() + ":" + poi.getPoiId();

        // Road camera points use the poi id as the click target and a fixed subtitle. All other
        // points use the marker label.
        if ("ROAD_CAM".equals(poi.getAddress())) {
            targetUrl = poi.getPoiId();
            subT = "道路视频监控";
        } else
            targetUrl = poi.label;
        popup.setSubTitle(subT);
        popup.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty target does nothing. app, act and cmd targets are opened as they are,
                // and anything else is URL-encoded into a playvideo link.
                if (targetUrl == null || "".equals(targetUrl)) return;
                if (targetUrl.startsWith("app://") || targetUrl.startsWith("act://") || targetUrl.startsWith("cmd://"))
                    AppUrlManager.gotoURL(view.getContext(), view, targetUrl);
                else {
                    String url = "app://playvideo/?vedioUrl=" + NetUtil.urlEncode(targetUrl);
                    AppUrlManager.gotoURL(view.getContext(), view, url);
                }
            }
        });
        return popup;
    }

    private PoiPopup createTaxiPopup(final NmapPoi poi) {
        // Taxi popups use their own layout, show the poi id as subtitle and open the info dialog
        // when clicked.
        PoiPopup popup = new PoiPopup(context2, R.layout.poi_popup_taxi);
        decoratePopup(popup, poi);
        tag = poi.getAddress() + ":" + poi.getPoiId();
        popup.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTaxiInfoDialog(poi);
            }
        });
        popup.setSubTitle(poi.getPoiId());
        popup.setTitle(poi.getTitle());
        // The dialog asking whether the call succeeded is shown first. The call URL is then opened
        // with the phone number and the encoded poi id.
        popup.setRightButton(true, 0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ("TAXI".equals(poi.getAddress())) {
                    showTaxiCallDialog(context2, poi);
                    UserApp.gotoUrl(context2, v, "app://calltaxitel/?tel=" + poi.getPhone() + "&taxi=" + NetUtil.urlEncode(poi.getPoiId()));
                }
            }
        });

        return popup;
    }

    /**
     * The title is shown on the distance line. With no stored "curTaxi" the dialog offers yes and
     * no buttons, and yes runs the same call-dialog-then-dial steps as the popup's right button.
     * With a stored taxi it shows details only.
     */
    public void showTaxiInfoDialog(final NmapPoi poi) {
        AlertDialog.Builder builder = UserApp.createAlertBuilder(context2);
        String carId = poi.getPoiId();
        builder.setTitle("车辆信息");
        if (UserApp.getInstance().getCityInfoObject("curTaxi") == null) {
            builder.setMessage("车牌：" + carId + "\n" + "距离：" + poi.getTitle() + "\n" + "电话：" + poi.getPhone() + "\n\n是否电话联系司机?");
            builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    UserApp.dismissDialog(dialog);
                    showTaxiCallDialog(context2, poi);
                    UserApp.gotoUrl(context2, null, "app://calltaxitel/?tel=" + poi.getPhone() + "&taxi=" + NetUtil.urlEncode(poi.getPoiId()));
                }
            });
            builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    UserApp.dismissDialog(dialog);
                }
            });
        } else
            builder.setMessage("车牌：" + carId + "\n" + "距离：" + poi.getTitle() + "\n" + "电话：" + poi.getPhone());
        UserApp.showDialog(builder.create());
    }

    public void showTaxiCallDialog(Context context, final NmapPoi poi) {
        AlertDialog.Builder builder = UserApp.createAlertBuilder(context);
        builder.setTitle("温馨提示");
        builder.setMessage("是否成功叫车?");
        builder.setPositiveButton("继续叫车", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                UserApp.dismissDialog(dialog);

            }
        });
        // Only this negative button stores the point as "curTaxi", which later stops
        // showTaxiInfoDialog from offering a call. The positive button only closes the dialog.
        builder.setNegativeButton("是", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                UserApp.dismissDialog(dialog);
                UserApp.getInstance().setCityInfo("curTaxi", poi);
            }
        });
        UserApp.showDialog(builder.create());
    }
}
