package com.lorrazo.sq_coupon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.alipay.sdk.app.PayTask;
import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.fragment.list.PullListFragment;
import com.lorrazo.sq_events.R;
import com.lorrazo.sq_pay.PaySuccessActivity;
import com.lorrazo.sq_products.CommerceTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Creating a coupon (job 10), checking off a scanned one (job 11) and the coupon lists (job 12). */
@RunWith(RobolectricTestRunner.class)
public class CouponTest extends CommerceTestBase {

	/** The list fragment of the pager's first page, once its rows have loaded. */
	private PullListFragment firstPage(CouponPagerActivity a, int rows) throws Exception {
		ViewPager pager = (ViewPager) a.findViewById(R.id.vp_coupon);
		waitFor(() -> pager.getChildCount() > 0 || a.getSupportFragmentManager().getFragments().size() > 0);
		PullListFragment f = (PullListFragment) a.getSupportFragmentManager().getFragments().get(0);
		waitFor(() -> f.listLoader.getDataList().size() == rows);
		return f;
	}

	@Test
	public void merchantCreatesACouponAfterItsChecks() throws Exception {
		logIn();
		SqCreateCouponActivity c = open(host, "act://create_coupon/?whereType=1");
		CtActEnvHelper.setViewValue(c, "et_denomination", "20");
		CtActEnvHelper.setViewValue(c, "et_useconditions", "100");
		CtActEnvHelper.setViewValue(c, "et_couponstock", "0");
		CtActEnvHelper.setViewValue(c, "et_couponlimit", "1");
		CtActEnvHelper.setViewValue(c, "et_describe", "满100减20");
		CtActEnvHelper.setViewValue(c, "et_time", "2026-12-01 00:00:00");
		CtActEnvHelper.setViewValue(c, "et_endtime", "2026-12-31 00:00:00");
		tap(c, "select_range");
		pickMenuItem(0);
		tap(c, "btn_create");
		assertEquals("库存必须大于0", ShadowToast.getTextOfLatestToast());
		CtActEnvHelper.setViewValue(c, "et_couponstock", "50");
		tap(c, "btn_create");
		waitToast("优惠券创建成功!");
		Map<String, Object> made = rows("coupons").get(rows("coupons").size() - 1);
		assertEquals("20", made.get("denomination"));
		assertEquals("1001", made.get("创建人"));
	}

	private Map<String, Object> scan(String cvId, String receiveId) {
		CtUrlDataLoader l = new CtUrlDataLoader();
		l.init(host, 1);
		l.custDataUrl = UserApp.getCurrentBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=" + cvId + "&itemId=1&receiveId=" + receiveId;
		l.dontUseAsyncTask = true;
		l.showProgress = false;
		l.loadData();
		return l.dataMap;
	}

	@Test
	public void scannedCouponIsCheckedOffAndAnExpiredOneOnlyCloses() throws Exception {
		logIn();
		CouponUseDialog use = new CouponUseDialog(host, com.isq.view.R.style.Comm_Dialog_Theme);
		use.setReceiveId("2501");
		use.setCouponData(scan("13021", "2501"));
		use.show();
		assertEquals("可使用", ((android.widget.TextView) use.findViewById(R.id.tv_receive)).getText().toString());
		use.findViewById(R.id.btn_ok).performClick();
		waitToast("优惠劵使用成功！");
		assertEquals("2501", rows("coupon_uses").get(0).get("receiveId"));
		assertEquals("13800000002", rows("coupon_uses").get(0).get("receiptNo"));

		CouponUseDialog expired = new CouponUseDialog(host, com.isq.view.R.style.Comm_Dialog_Theme);
		expired.setCouponData(scan("13021", "2502"));
		expired.show();
		assertEquals("已过期", ((android.widget.TextView) expired.findViewById(R.id.tv_receive)).getText().toString());
		assertEquals("优惠券无法使用！", ((android.widget.TextView) expired.findViewById(R.id.tv_tip)).getText().toString());
		expired.findViewById(R.id.btn_ok).performClick();
		assertFalse(expired.isShowing());
		assertEquals(1, rows("coupon_uses").size());

		GroupCouponInfoDialog group = new GroupCouponInfoDialog(host, com.isq.view.R.style.Comm_Dialog_Theme);
		group.setReceiveId("2401");
		group.setCouponData(scan("13263", "2401"));
		group.show();
		group.findViewById(R.id.btn_ok).performClick();
		waitToast("团购券使用成功！");
	}

	@Test
	public void boughtGroupCouponsListWithPayForTheUnpaidAndAQrCode() throws Exception {
		logIn();
		MyGroupCouponActivity mine = open(host, "act://sq_mygroupCouponList/?couponType=0");
		PullListFragment page = firstPage(mine, 2);
		View unpaid = page.headerAdapter.getView(0, null, page.refreshLayout);
		View used = page.headerAdapter.getView(1, null, page.refreshLayout);
		assertEquals("已使用", ((Button) used.findViewById(R.id.btn_pay)).getText().toString());
		Button pay = (Button) unpaid.findViewById(R.id.btn_pay);
		assertEquals("支付宝支付", pay.getText().toString());

		pay.performClick();
		waitFor(() -> rows("orders").stream().anyMatch(r -> "8001".equals(r.get("outtradeno"))));
		Thread.sleep(200);
		waitFor(() -> true);
		assertNull(shadowOf(mine).getNextStartedActivity());
		PayTask.setResultStatus("9000");
		pay.performClick();
		waitFor(() -> {
			Intent i = shadowOf(mine).peekNextStartedActivity();
			return i != null && PaySuccessActivity.class.getName().equals(i.getComponent().getClassName());
		});

		shadowOf(mine).getNextStartedActivity();
		unpaid.findViewById(R.id.iv_qrcode).performClick();
		Intent qr = shadowOf(mine).getNextStartedActivity();
		assertEquals(CouponQRCodeActivity.class.getName(), qr.getComponent().getClassName());
		assertEquals("2401", qr.getStringExtra("receiveId"));
	}

	@Test
	public void merchantCouponListsOpenTheCouponWithItsClaims() throws Exception {
		logIn();
		BusinessCouponActivity coupons = open(host, "act://com.lorrazo.sq_coupon.BusinessCouponActivity/?checkLogin=4");
		PullListFragment page = firstPage(coupons, 1);
		page.headerAdapter.getView(0, null, page.refreshLayout).performClick();
		BusinessCouponInfoActivity info = started(coupons);
		waitFor(() -> ((ListView) info.findViewById(R.id.lv_record)).getAdapter() != null);
		assertEquals(1, ((ListView) info.findViewById(R.id.lv_record)).getAdapter().getCount());
		tap(info, "btn_stock");
		android.app.Dialog stock = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		((android.widget.EditText) stock.findViewById(R.id.et_stock)).setText("80");
		stock.findViewById(R.id.btn_ok).performClick();
		waitToast("库存修改成功");
		assertEquals("80", rows("stock_changes").get(0).get("receivenum"));

		MyCouponActivity mine = open(host, "act://sq_myCouponList/");
		PullListFragment own = firstPage(mine, 2);
		View expired = own.headerAdapter.getView(1, null, own.refreshLayout);
		assertEquals("已过期", ((android.widget.TextView) expired.findViewById(R.id.tv_status)).getText().toString());
		assertEquals("8折", ((android.widget.TextView) expired.findViewById(R.id.tv_value)).getText().toString());
	}
}
