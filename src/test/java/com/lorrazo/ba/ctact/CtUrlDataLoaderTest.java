/*
 * Runs CtUrlDataLoader against a JDK HttpServer on a free loopback port. The handler answers a
 * table reply only for cvId exactly 1 and an error reply for anything else. The callbacks record
 * the result code or error message into fields, and each test reads them right after a synchronous
 * load.
 */
package com.lorrazo.ba.ctact;

import static org.junit.Assert.*;

import android.app.Activity;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CtUrlDataLoaderTest {
	private HttpServer server;
	private String error, loaded;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which is read back when the app's server
		// address is built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ct/cv.nx", ex -> {
			String q = ex.getRequestURI().getRawQuery();
			// Matching "cvId=1&" or a trailing "cvId=1" keeps queries such as cvId=12 from
			// counting as a match.
			String body = q.contains("cvId=1&") || q.endsWith("cvId=1")
					? "{\"resultCode\":\"0\",\"标题\":\"通知\",\"colNameList\":[\"ID\",\"名称\"],\"itemList\":[[\"7\",\"甲\"],[\"8\",\"乙\"]]}"
					: "{\"resultCode\":\"-1\",\"errorMsg\":\"没有权限\"}";
			// The length sent must be in UTF-8 bytes rather than characters, because each Chinese
			// character here takes three bytes.
			byte[] b = body.getBytes("UTF-8");
			ex.sendResponseHeaders(200, b.length);
			try (OutputStream o = ex.getResponseBody()) { o.write(b); }
		});
		server.start();
		UserApp.setServerAddr("http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	@After
	public void tearDown() {
		// Stopping with no delay frees the port before the next test starts its own server.
		server.stop(0);
	}

	private CtUrlDataLoader load(String query) {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		CtUrlDataLoader l = new CtUrlDataLoader();
		l.init(act, 1);
		l.custDataUrl = UserApp.getServerUrl() + "ct/cv.nx?" + query;
		l.showProgress = false;
		l.dontUseAsyncTask = true;
		l.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			public void afterFetchData() {}
			public void onDataCanceled() {}
			public void onDataError(String msg) { error = msg; }
			public void onDataLoaded(CtDataLoader loader) { loaded = loader.resultCode; }
		});
		l.loadData();
		return l;
	}

	@Test
	public void successReachesOnDataLoadedAndTablesBecomeRows() {
		CtUrlDataLoader l = load("cvId=1");
		assertNull(error);
		assertEquals("0", loaded);
		assertEquals("通知", l.dataMap.get("标题"));
		// Pairs each itemList row with colNameList, so the row ["8","乙"] becomes {ID=8, 名称=乙}.
		List<Map<String, Object>> rows = DataUtils.getMapList(l.dataMap, null, "itemList", "colNameList");
		assertEquals(2, rows.size());
		assertEquals("8", rows.get(1).get("ID"));
		assertEquals("乙", rows.get(1).get("名称"));
	}

	@Test
	public void errorReplyReachesOnDataErrorWithItsMessage() {
		load("cvId=2");
		// JUnit creates a fresh instance for each test, so loaded is still null here unless this
		// load called onDataLoaded.
		assertNull(loaded);
		assertEquals("没有权限", error);
	}
}
