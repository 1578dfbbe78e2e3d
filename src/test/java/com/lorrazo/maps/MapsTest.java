package com.lorrazo.maps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActivity;
import com.lorrazo.ba.util.helpers.LocationHelper;
import com.lorrazo.maps.nmap.NmapGeoPoint;
import com.lorrazo.maps.nmap.NmapMapView;
import com.lorrazo.maps.nmap.NmapPoi;
import com.lorrazo.maps.objmap.CommonMapActivity;
import com.lorrazo.maps.objmap.PoiMapActivity;
import com.lorrazo.maps.objmap.SelectMapPointActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.StandInServer;
import server.StandInTest;

/** The map jobs from the app's own URLs and screens, against the server stand-in and a test location. */
@RunWith(RobolectricTestRunner.class)
public class MapsTest extends StandInTest {
	/**
	 * Longitude and latitude of the fixed location. Longitude comes first, matching the array
	 * order given to setFixedLocation and NmapGeoPoint's constructor. Java prints 121.4760 as
	 * 121.476, which is the text the location test expects.
	 */
	static final double MY_LNG = 121.4760, MY_LAT = 31.2310;

	@Before
	public void setUp() throws Exception {
		// The array is longitude then latitude. It is set before the host is built, and tests that
		// need no fix or a different fix override it afterwards.
		LocationClient.setFixedLocation(new double[]{MY_LNG, MY_LAT});
		// setup() creates, starts and resumes the host, so it can open the screens under test
		// through open().
		host = Robolectric.buildActivity(CtActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		// setFixedLocation is static, so the fix is cleared here rather than left for the next
		// test, including the near-zero point that locationServiceErrors sets.
		LocationClient.setFixedLocation(null);
	}

	static NmapMapView mapOf(Activity a) {
		// The search starts at the decor view, so the map is found however deeply the layout nests
		// it. The result is null when the screen has no map.
		return findMap(a.getWindow().getDecorView());
	}

	/**
	 * Depth-first search in child order that returns the first NmapMapView found (v itself
	 * included), or null.
	 */
	private static NmapMapView findMap(View v) {
		if (v instanceof NmapMapView) return (NmapMapView) v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				NmapMapView m = findMap(((android.view.ViewGroup) v).getChildAt(i));
				if (m != null) return m;
			}
		return null;
	}

	static List<Marker> markers(NmapMapView map) {
		// The bounds run from corner 90,180 to corner -90,-180 and so span the whole globe. Every
		// marker is therefore returned, wherever the camera is.
		return map.getMap().getMarkersInBounds(new LatLngBounds(new LatLng(90, 180), new LatLng(-90, -180)));
	}

	/** A finger down and up at the pixel; a long press when held. */
	static void touch(NmapMapView map, Point p, boolean hold) {
		// Both events share the down time t. The up event is stamped 50 ms later, so the pair
		// reads as a short tap.
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		// For a hold, only the down event is sent and performLongClick fires the long-click
		// handling at once instead of waiting out a timeout. No up event follows and the looper is
		// not idled.
		if (hold) {
			map.performLongClick();
			return;
		}
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
		// Runs main-thread work posted by the touch, such as a click that Android posts after
		// ACTION_UP, so popups exist before the caller checks them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void tapMarker(NmapMapView map, Marker m) {
		// Projects the marker's geographic position to pixels with the map's current projection,
		// so the tap lands on the marker wherever the camera is.
		touch(map, map.getMap().getProjection().toScreenLocation(m.getPosition()), false);
	}

	static TextView popupTitle(NmapMapView map) {
		// Null when no popup is open; the tests use this to check that a popup was dismissed.
		return (TextView) map.findViewById(R.id.tv_poi_title);
	}

	/** The alarm's place from SqMailboxInfoActivity's URL: title, one marker at the centre, its popup toggles, position centres on me. */
	@Test
	public void showPoiMapShowsThePlaceAndItsPopup() throws Exception {
		// POI_X is the longitude and POI_Y the latitude, as the marker assertions below show
		// (121.48 and 31.24).
		PoiMapActivity a = open(host, "act://showPoiMap/?title=幸福路12号&POI_X=121.4800&POI_Y=31.2400");
		assertEquals("幸福路12号", ((TextView) a.findViewById(R.id.middle_title)).getText().toString());
		NmapMapView map = mapOf(a);
		List<Marker> ms = markers(map);
		assertEquals(1, ms.size());
		assertEquals(121.48, ms.get(0).getPosition().longitude, 1e-6);
		assertEquals(31.24, ms.get(0).getPosition().latitude, 1e-6);
		assertEquals(121.48, map.getNmapCenter().getLongitude(), 1e-6);

		// The first tap opens the popup with the place's title, and a second tap on the same
		// marker closes it.
		tapMarker(map, ms.get(0));
		assertEquals("幸福路12号", popupTitle(map).getText().toString());
		assertEquals(View.GONE, map.findViewById(R.id.imgbtn_right).getVisibility());
		tapMarker(map, ms.get(0));
		assertNull(popupTitle(map));

		// The position button recentres the map on the fixed location. The recentring arrives
		// asynchronously, so the longitude is polled before the latitude is checked.
		a.findViewById(R.id.position).performClick();
		waitFor(() -> Math.abs(map.getNmapCenter().getLongitude() - MY_LNG) < 1e-6);
		assertEquals(MY_LAT, map.getNmapCenter().getLatitude(), 1e-6);
		// left_layout acts as back and finishes the screen.
		a.findViewById(R.id.left_layout).performClick();
		assertTrue(a.isFinishing());
	}

	/** Without a usable point the screen keeps its default title and shows no marker. */
	@Test
	public void showPoiMapWithoutPointKeepsDefaults() throws Exception {
		// Empty POI_X and POI_Y give no point. No marker is added, and the title passed in is not
		// applied, so the default "查询结果" remains.
		PoiMapActivity a = open(host, "act://showPoiMap/?title=x&POI_X=&POI_Y=");
		assertEquals("查询结果", ((TextView) a.findViewById(R.id.middle_title)).getText().toString());
		assertEquals(0, markers(mapOf(a)).size());
	}

	/** A long press offers the point, a tap on the offer returns it with param; a later touch takes the offer away. */
	@Test
	public void selectMapPointReturnsThePressedPoint() throws Exception {
		// param=p7 is handed back unchanged in the result intent.
		SelectMapPointActivity a = open(host, "act://selectMapPoint/?reqCoordType=0&param=p7");
		assertEquals("在地图上选取", ((TextView) a.findViewById(R.id.middle_title)).getText().toString());
		NmapMapView map = mapOf(a);
		// A pixel a third of the way across and down. expected is converted at that pixel before
		// the press, so the returned point can be compared with the map's own conversion.
		Point p = new Point(map.getWidth() / 3, map.getHeight() / 3);
		NmapGeoPoint expected = map.screenToGeo(p.x, p.y);
		touch(map, p, true);
		assertEquals("点击即可选择此点", popupTitle(map).getText().toString());

		// A real 750 ms pause separates the long press from the next touch. That touch, at pixel
		// 5,5, removes the offer.
		Thread.sleep(750);
		touch(map, new Point(5, 5), false);
		assertNull(popupTitle(map));

		// The point is pressed again, and a click on the popup layout itself picks it.
		touch(map, p, true);
		map.findViewById(R.id.layout_poi_popup).performClick();
		assertTrue(a.isFinishing());
		// The result is RESULT_OK with longitude in the double extra "x", latitude in "y", and the
		// param string.
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		Intent r = shadowOf(a).getResultIntent();
		assertEquals(expected.getLongitude(), r.getDoubleExtra("x", 0), 1e-6);
		assertEquals(expected.getLatitude(), r.getDoubleExtra("y", 0), 1e-6);
		assertEquals("p7", r.getStringExtra("param"));
	}

	/** The plain map centres on mapX/mapY at one below the top zoom, and titles itself. */
	@Test
	public void commonMapCentresOnTheGivenPoint() throws Exception {
		CommonMapActivity a = open(host, "act://" + CommonMapActivity.class.getName() + "/?mapX=121.5&mapY=31.3&coordType=0&title=地图");
		NmapMapView map = mapOf(a);
		assertEquals(121.5, map.getNmapCenter().getLongitude(), 1e-6);
		assertEquals(31.3, map.getNmapCenter().getLatitude(), 1e-6);
		// The zoom level is one below the map's maximum.
		assertEquals(map.getNmapMaxZoomLevel() - 1, map.getNmapZoomLevel());
		assertEquals("地图", ((TextView) a.findViewById(R.id.middle_title)).getText().toString());

		// opened again with other extras, the running screen shows the new place and title
		org.robolectric.android.controller.ActivityController<CommonMapActivity> again = Robolectric.buildActivity(CommonMapActivity.class,
				com.lorrazo.ba.ctact.AppUrlManager.getActUrlIntent(host, "act://" + CommonMapActivity.class.getName() + "/?mapX=121.5&mapY=31.3&coordType=0&title=地图")).setup();
		// pause, newIntent and resume deliver the new extras to an activity that is already
		// running. The assertions then check that the centre and title follow them (120.2 and the
		// new title).
		again.pause().newIntent(com.lorrazo.ba.ctact.AppUrlManager.getActUrlIntent(host, "act://" + CommonMapActivity.class.getName() + "/?mapX=120.2&mapY=30.3&coordType=0&title=新地图")).resume();
		assertEquals(120.2, mapOf(again.get()).getNmapCenter().getLongitude(), 1e-6);
		assertEquals("新地图", ((TextView) again.get().findViewById(R.id.middle_title)).getText().toString());
	}

	/**
	 * Records what each callback received; the tests poll these fields. located is built as
	 * "lng,lat|name|address" with Java's default double text, so a null address prints as "null".
	 */
	static class Result extends LocationHelper.LocationListener {
		String located, error;
		boolean cancelled;

		public void onLocated(double lng, double lat, String name, String address) {
			located = lng + "," + lat + "|" + name + "|" + address;
		}

		public void onError(String msg) {
			error = msg;
		}

		public void onCancel() {
			cancelled = true;
		}
	}

	static Result locate(Activity a, int addrMode, int coordType) {
		// The helper is created by UserApp and configured with addrMode and coordType before
		// locating starts. The answer arrives later, so callers wait on the returned Result's
		// fields.
		LocationHelper h = UserApp.getInstance().createHelper();
		h.addrMode = addrMode;
		h.coordType = coordType;
		Result r = new Result();
		h.startLocating(a, r, true);
		return r;
	}

	/** The app's location service: one fix, its address as the label, coordinates as they are for coordType 0. */
	@Test
	public void locationServiceGivesFixAndAddress() throws Exception {
		// addrMode 1 gives the name "…附近" built from the coordinates at six decimals, and those
		// coordinates as the address. addrMode 0 gives "我的位置" and a null address.
		Result r = locate(host, 1, 0);
		waitFor(() -> r.located != null);
		assertEquals("121.476,31.231|121.476000,31.231000附近|121.476000,31.231000", r.located);

		Result plain = locate(host, 0, 0);
		waitFor(() -> plain.located != null);
		assertEquals("121.476,31.231|我的位置|null", plain.located);
	}

	/** A fix near zero is a failure; no fix before the timeout is a network error; a finishing screen gets nothing. */
	@Test
	public void locationServiceErrors() throws Exception {
		// This test expects longitude 0.05 to be reported as "定位失败" rather than as a fix.
		LocationClient.setFixedLocation(new double[]{0.05, 30.0});
		Result zero = locate(host, 0, 0);
		waitFor(() -> zero.error != null);
		assertEquals("定位失败", zero.error);

		LocationClient.setFixedLocation(null);
		// With no fixed location no fix arrives. Idling the main looper 30001 ms moves the clock
		// just past 30 seconds, at which point the network error is reported and located stays
		// null.
		Result none = locate(host, 0, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30001));
		assertEquals("获取位置失败，请检查网络连接.", none.error);
		assertNull(none.located);

		LocationClient.setFixedLocation(new double[]{MY_LNG, MY_LAT});
		// A separate activity is finished right after locating starts. Idling, a real 200 ms sleep
		// and idling again give any callback the chance to arrive, and neither callback fires.
		Activity leaving = Robolectric.buildActivity(CtActivity.class).setup().get();
		Result gone = locate(leaving, 0, 0);
		leaving.finish();
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(gone.located);
		assertNull(gone.error);
	}

	/** Groups near me: my fix loads the groups as markers; a marker shows name and 简介 without buttons; its popup opens the group. */
	@Test
	public void groupsNearMeShowAndOpen() throws Exception {
		Activity a = open(host, "act://com.lorrazo.sq_life.quntuan.SqGjGroupTeamActvity/");
		assertEquals("找群团", ((TextView) a.findViewById(R.id.middle_title)).getText().toString());
		NmapMapView map = mapOf(a);
		// Two group markers appear once the fix loads the groups, and the map recentres on the
		// fixed location.
		waitFor(() -> markers(map).size() == 2);
		waitFor(() -> Math.abs(map.getNmapCenter().getLongitude() - MY_LNG) < 1e-6);
		Marker m = null;
		// Picks the marker at longitude 121.4752, the group whose popup is checked below. m stays
		// null if no marker matches.
		for (Marker x : markers(map))
			if (Math.abs(x.getPosition().longitude - 121.4752) < 1e-6) m = x;
		tapMarker(map, m);
		assertEquals("银杏志愿服务队", popupTitle(map).getText().toString());
		assertEquals("社区助老、环境整治志愿服务", ((TextView) map.findViewById(R.id.tv_poi_subtitle)).getText().toString());
		// Group popups hide both the left and the right button.
		assertEquals(View.GONE, map.findViewById(R.id.imgbtn_left).getVisibility());
		assertEquals(View.GONE, map.findViewById(R.id.imgbtn_right).getVisibility());
		// A click on the popup body starts SqGjGroupTeamInfoActivity with the group id "9101" as
		// the string extra "id".
		map.findViewById(R.id.layout_poi_popup).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals("com.lorrazo.sq_life.quntuan.SqGjGroupTeamInfoActivity", i.getComponent().getClassName());
		assertEquals("9101", i.getStringExtra("id"));
	}

	/** Without a location the group screen says so after the wait. */
	@Test
	public void groupsNearMeWithoutLocation() throws Exception {
		LocationClient.setFixedLocation(null);
		Activity a = open(host, "act://com.lorrazo.sq_life.quntuan.SqGjGroupTeamActvity/");
		// Idles just past 30 seconds with no fix. No markers are shown, and an alert titled "定位出错"
		// appears.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30001));
		assertEquals(0, markers(mapOf(a)).size());
		assertEquals("定位出错", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
	}

	/** NmapGeoPoint takes longitude first; a point is valid only with both axes more than 0.001 from zero. */
	@Test
	public void geoPointOrderAndValidity() {
		NmapGeoPoint p = new NmapGeoPoint(121.5, 31.2);
		assertEquals(121.5, p.longitude, 0);
		assertEquals(31.2, p.latitude, 0);
		// The E6 value is degrees times 1,000,000: 121.5 gives 121500000.
		assertEquals(121500000, p.getLongitudeE6());
		// A longitude of 0.0005 lies within 0.001 of zero, so the point is invalid even though its
		// latitude is fine. Both 0.002 and -0.002 pass, so only distance from zero counts.
		assertFalse(new NmapGeoPoint(0.0005, 31.2).isValid());
		assertTrue(new NmapGeoPoint(0.002, -0.002).isValid());
	}

	static NmapPoi poi(String id, double lng, double lat, String kind, String phone) {
		// The title becomes "t" + id, and the kind is stored in the address field, where the popup
		// tests use it to select the popup type.
		NmapPoi p = new NmapPoi();
		p.setPoiId(id);
		p.setTitle("t" + id);
		p.setPosition(new NmapGeoPoint(lng, lat));
		p.setAddress(kind);
		p.setPhone(phone);
		return p;
	}

	/** Markers skip invalid points and are numbered from 1; a tap on a marker opens the popup of its own POI. */
	@Test
	public void overlayNumbersMarkersAndMapsTapsBack() {
		NmapMapView map = new NmapMapView(host);
		// POI "b" sits at 0,0 and is invalid, so only "a" and "c" get markers.
		List<NmapPoi> pois = java.util.Arrays.asList(poi("a", 121.1, 31.1, "SIMPLE", null), poi("b", 0, 0, "SIMPLE", null), poi("c", 121.3, 31.3, "SIMPLE", null));
		com.lorrazo.maps.objmap.PoiOverlay o = new com.lorrazo.maps.objmap.PoiOverlay(host, map, null, pois);
		o.attachTo(map);
		List<Marker> ms = markers(map);
		assertEquals(2, ms.size());
		// Numbering counts only the markers shown, starting at 1: "a" gets 1 and "c" gets 2, not
		// 3, its list position.
		Marker c = ms.get(0).getExtraInfo().getInt("index") == 2 ? ms.get(0) : ms.get(1);
		assertEquals("c", c.getExtraInfo().getString("NmapPoiId"));
		// onMarkerClick returns true and opens the popup for c's POI, the very object at list
		// position 2.
		assertTrue(o.onMarkerClick(c));
		assertSame(pois.get(2), o.popup.poi);
		// detachFrom removes all of the overlay's markers from the map.
		o.detachFrom(map);
		assertEquals(0, markers(map).size());
	}

	/** Popup kinds: a taxi shows its plate, a road camera its fixed subtitle without route; the city switch turns the route button off. */
	@Test
	public void popupKindsAndSwitches() {
		NmapMapView map = new NmapMapView(host);
		List<NmapPoi> pois = java.util.Arrays.asList(poi("沪A123", 121.1, 31.1, "TAXI", "1380"), poi("cam", 121.2, 31.2, "ROAD_CAM", null), poi("shop", 121.3, 31.3, "SHOP", "1390"));
		com.lorrazo.maps.objmap.PoiOverlay o = new com.lorrazo.maps.objmap.PoiOverlay(host, map, null, pois);
		// For the TAXI POI the subtitle is its id, which here is the plate.
		o.showPopup(pois.get(0));
		assertEquals("沪A123", ((TextView) map.findViewById(R.id.tv_poi_subtitle)).getText().toString());
		// The ROAD_CAM POI gets the fixed subtitle "道路视频监控" and a hidden right button.
		o.showPopup(pois.get(1));
		assertEquals("道路视频监控", ((TextView) map.findViewById(R.id.tv_poi_subtitle)).getText().toString());
		assertEquals(View.GONE, map.findViewById(R.id.imgbtn_right).getVisibility());
		o.showPopup(pois.get(2));
		assertEquals(View.VISIBLE, map.findViewById(R.id.imgbtn_right).getVisibility());
		assertEquals(View.VISIBLE, map.findViewById(R.id.imgbtn_left).getVisibility());
		// The city setting enableRoute "0" turns the route button off. popup is cleared first so
		// that showPopup builds a new popup that reads the setting. The setting is removed before
		// the assertion, which still sees GONE because the popup was built while the setting was
		// set.
		UserApp.getInstance().setCityInfo("APP_CONFIG.MAP.POI_OVERLAY.enableRoute", "0");
		o.popup = null;
		o.showPopup(pois.get(2));
		UserApp.getInstance().removeCityInfo("APP_CONFIG.MAP.POI_OVERLAY.enableRoute");
		assertEquals(View.GONE, map.findViewById(R.id.imgbtn_right).getVisibility());
	}
}
