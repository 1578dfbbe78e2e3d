/*
 * Tests coupon creation, checking off scanned coupons from the main screen, and the user's and
 * merchant's coupon lists. page() is the shared way into any CouponPagerActivity: it switches the
 * ViewPager to a page and waits until a fragment whose typeId argument is that page number plus
 * one exists and has loaded the expected row count. scanned() opens MainActivity's coupon dialogs,
 * and fromShopMenu() reaches coupon screens through the my-shops popup menu. Each test logs in
 * first and asserts on the coupons, coupon_uses, orders and stock_changes rows.
 */
package com.lorrazo.sq_coupon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import cn.selritro.aisq.main.MainActivity;

import com.alipay.sdk.app.PayTask;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.fragment.list.PullListFragment;
import com.lorrazo.sq_events.R;
import com.lorrazo.sq_pay.PaySuccessActivity;
import com.lorrazo.sq_products.CommerceTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Creating a coupon, checking off a scanned one and the coupon lists with their state tabs. */
@RunWith(RobolectricTestRunner.class)
public class CouponTest extends CommerceTestBase {

	/** The list fragment of the pager's page n (未使用, 已使用, 已过期: typeId n + 1), shown, once its rows have loaded. */
	private PullListFragment page(CouponPagerActivity a, int n, int rows) throws Exception {
		((ViewPager) a.findViewById(R.id.vp_coupon)).setCurrentItem(n);
		// A one-element array lets the lambda store the fragment it finds, since locals captured
		// by a lambda must be effectively final.
		PullListFragment[] f = new PullListFragment[1];
		waitFor(() -> {
			// Searches all fragments on each check, because the page's fragment may not exist yet
			// right after setCurrentItem; matching is by the typeId string n + 1, so page 0 is
			// typeId "1".
			for (android.support.v4.app.Fragment g : a.getSupportFragmentManager().getFragments())
				if (g.getArguments() != null && String.valueOf(n + 1).equals(g.getArguments().getString("typeId"))) f[0] = (PullListFragment) g;
			// A match alone is not enough: its row count must equal rows, and 0 is allowed for an
			// empty page.
			return f[0] != null && f[0].listLoader.getDataList().size() == rows;
		});
		return f[0];
	}

	@Test
	public void merchantCreatesACouponAfterItsChecks() throws Exception {
		logIn();
		SqCreateCouponActivity c = open(host, "act://create_coupon/?whereType=1");
		CtActEnvHelper.setViewValue(c, "et_denomination", "20");
		CtActEnvHelper.setViewValue(c, "et_useconditions", "100");
		// Stock is set to 0 first so the first create tap is refused with the stock message;
		// changing it to 50 lets creation go through.
		CtActEnvHelper.setViewValue(c, "et_couponstock", "0");
		CtActEnvHelper.setViewValue(c, "et_couponlimit", "1");
		CtActEnvHelper.setViewValue(c, "et_describe", "满100减20");
		CtActEnvHelper.setViewValue(c, "et_time", "2026-12-01 00:00:00");
		CtActEnvHelper.setViewValue(c, "et_endtime", "2026-12-31 00:00:00");
		tap(c, "select_range");
		// Picks the first item of the range menu that select_range opened.
		pickMenuItem(0);
		tap(c, "btn_create");
		assertEquals("库存必须大于0", ShadowToast.getTextOfLatestToast());
		CtActEnvHelper.setViewValue(c, "et_couponstock", "50");
		tap(c, "btn_create");
		waitToast("优惠券创建成功!");
		// The new coupon is the last row of the coupons table, with 20 as its face value and 1001
		// as its creator.
		Map<String, Object> made = rows("coupons").get(rows("coupons").size() - 1);
		assertEquals("20", made.get("券面值"));
		assertEquals("1001", made.get("创建人"));
		CouponPagerActivity managed = open(host, "act://com.lorrazo.sq_coupon.BusinessCouponActivity/?checkLogin=4");
		// On the managed list the new coupon is the second of the two rows on page 0.
		assertEquals("满100减20", page(managed, 0, 2).listLoader.getDataList().get(1).get("描述"));

		// Opened with dpId and dpName and no dates, the create tap finishes the form at once and
		// returns the shop id and entered values as addparam_ extras in the result intent.
		SqCreateCouponActivity form = open(host, "act://create_coupon/?dpId=4001&dpName=幸福超市");
		CtActEnvHelper.setViewValue(form, "et_denomination", "5");
		CtActEnvHelper.setViewValue(form, "et_useconditions", "30");
		CtActEnvHelper.setViewValue(form, "et_couponstock", "10");
		CtActEnvHelper.setViewValue(form, "et_couponlimit", "1");
		CtActEnvHelper.setViewValue(form, "et_describe", "满30减5");
		tap(form, "btn_create");
		assertTrue(form.isFinishing());
		assertEquals("4001", shadowOf(form).getResultIntent().getStringExtra("addparam_dpId"));
		assertEquals("5", shadowOf(form).getResultIntent().getStringExtra("addparam_denomination"));
	}

	/** The dialog the main screen shows for a scanned coupon code (tp=coupon / tp=groupCoupon). */
	private <T extends android.app.Dialog> T scanned(MainActivity main, Class<T> type, String receiveId) throws Exception {
		// Only CouponUseDialog takes the single-coupon path; any other type goes to the group
		// coupon dialog.
		if (type == CouponUseDialog.class) main.showCouponDialog(receiveId);
		else main.showGroupCouponDialog(receiveId);
		// Waits until the latest dialog is of the requested type and showing, so a dialog from an
		// earlier call is not returned.
		waitFor(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
		return type.cast(ShadowDialog.getLatestDialog());
	}

	@Test
	public void scannedCouponIsCheckedOffAndAnExpiredOneOnlyCloses() throws Exception {
		logIn();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		CouponUseDialog use = scanned(main, CouponUseDialog.class, "2501");
		assertEquals("可使用", ((android.widget.TextView) use.findViewById(R.id.tv_receive)).getText().toString());
		// Tapping the coupon info opens the shop's homepage with itemId 4001.
		use.findViewById(R.id.ll_couponInfo).performClick();
		Intent shop = shadowOf(main).getNextStartedActivity();
		assertEquals(com.lorrazo.sq_business.SqBusinessHomepageActivity.class.getName(), shop.getComponent().getClassName());
		assertEquals("4001", shop.getStringExtra("itemId"));
		use.findViewById(R.id.btn_ok).performClick();
		waitToast("优惠劵使用成功！");
		// The use record carries the scanned receiveId and 13800000002 as receiptNo.
		assertEquals("2501", rows("coupon_uses").get(0).get("receiveId"));
		assertEquals("13800000002", rows("coupon_uses").get(0).get("receiptNo"));

		CouponUseDialog expired = scanned(main, CouponUseDialog.class, "2502");
		assertEquals("已过期", ((android.widget.TextView) expired.findViewById(R.id.tv_receive)).getText().toString());
		assertEquals("优惠券无法使用！", ((android.widget.TextView) expired.findViewById(R.id.tv_tip)).getText().toString());
		// For an expired coupon btn_ok only dismisses: the dialog hides and coupon_uses still
		// holds one row.
		expired.findViewById(R.id.btn_ok).performClick();
		assertFalse(expired.isShowing());
		assertEquals(1, rows("coupon_uses").size());

		GroupCouponInfoDialog group = scanned(main, GroupCouponInfoDialog.class, "2401");
		group.findViewById(R.id.btn_ok).performClick();
		waitToast("团购券使用成功！");
	}

	@Test
	public void boughtGroupCouponsListWithPayForTheUnpaidAndAQrCode() throws Exception {
		logIn();
		MyGroupCouponActivity mine = open(host, "act://sq_mygroupCouponList/?couponType=0");
		PullListFragment page = page(mine, 0, 2);
		View unpaid = page.headerAdapter.getView(0, null, page.refreshLayout);
		Button pay = (Button) unpaid.findViewById(R.id.btn_pay);
		assertEquals("支付宝支付", pay.getText().toString());

		int bills = rows("orders").size();
		// Sets "9000" as the status the pay call reports, and with it the pay tap must lead to
		// PaySuccessActivity.
		PayTask.setResultStatus("9000");
		pay.performClick();
		waitFor(() -> {
			Intent i = shadowOf(mine).peekNextStartedActivity();
			return i != null && PaySuccessActivity.class.getName().equals(i.getComponent().getClassName());
		});
		// The bill number 8001 is stored in the city info and on the first order row, and the
		// order count is unchanged, so paying uses the existing order.
		assertEquals("8001", UserApp.getInstance().getCityInfo("BILLNUMBER"));
		assertEquals("8001", rows("orders").get(0).get("orderInfo"));
		assertEquals(bills, rows("orders").size());
		// Consumes the PaySuccessActivity intent so the later null check sees only what the second
		// tap starts.
		shadowOf(mine).getNextStartedActivity();
		// With orderInfo removed, the second tap must put 8001 back on the order; once settle()
		// has run, no activity may have been started.
		rows("orders").get(0).remove("orderInfo");
		pay.performClick();
		waitFor(() -> "8001".equals(rows("orders").get(0).get("orderInfo")));
		settle();
		assertNull(shadowOf(mine).getNextStartedActivity());

		unpaid.findViewById(R.id.iv_qrcode).performClick();
		Intent qr = shadowOf(mine).getNextStartedActivity();
		assertEquals(CouponQRCodeActivity.class.getName(), qr.getComponent().getClassName());
		assertEquals("2401", qr.getStringExtra("receiveId"));

		// Rebinding the unpaid row's view for row 1 must drop the pay listener and the pay label
		// it had, so a reused view keeps no pay action.
		Button recycled = (Button) page.headerAdapter.getView(1, unpaid, page.refreshLayout).findViewById(R.id.btn_pay);
		assertFalse(recycled.hasOnClickListeners());
		assertNotEquals("支付宝支付", recycled.getText().toString());
		// Page 1, typeId 2, lists used coupons, and its one row's button reads "已使用".
		PullListFragment used = page(mine, 1, 1);
		assertEquals("已使用", ((Button) used.headerAdapter.getView(0, null, used.refreshLayout).findViewById(R.id.btn_pay)).getText().toString());
	}

	@Test
	public void merchantCouponListsOpenTheCouponWithItsClaims() throws Exception {
		logIn();
		BusinessCouponActivity coupons = open(host, "act://com.lorrazo.sq_coupon.BusinessCouponActivity/?checkLogin=4");
		PullListFragment page = page(coupons, 0, 1);
		// Clicking the only row of page 0 opens the coupon info screen, whose claim record list
		// must load one entry.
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
		assertEquals("满50减10", page(mine, 0, 1).listLoader.getDataList().get(0).get("描述"));
		// Page 2 is typeId 3; its one row must show the "已过期" status and "8折" as the value.
		PullListFragment old = page(mine, 2, 1);
		View expired = old.headerAdapter.getView(0, null, old.refreshLayout);
		assertEquals("已过期", ((android.widget.TextView) expired.findViewById(R.id.tv_status)).getText().toString());
		assertEquals("8折", ((android.widget.TextView) expired.findViewById(R.id.tv_value)).getText().toString());
	}

	/** The coupon screen that the "my shops" menu item opens. */
	private CouponPagerActivity fromShopMenu(com.lorrazo.sq_business.SqBusinessSettledActivity shops, int item) throws Exception {
		// Opens the popup with iv_choose and clicks the item by id inside the latest popup
		// window's content view.
		tap(shops, "iv_choose");
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
		return started(shops);
	}

	/**
	 * Walks the view tree depth first and returns true at the first visible TextView whose text
	 * equals the given string; a hidden match is passed over and the search goes on through its
	 * siblings.
	 */
	private static boolean shows(View v, String text) {
		if (v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText()) && v.getVisibility() == View.VISIBLE)
			return true;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				if (shows(((android.view.ViewGroup) v).getChildAt(i), text)) return true;
		return false;
	}

	@Test
	public void shopMenuOpensTheMerchantsGroupCouponsAndItsEmptyVouchers() throws Exception {
		logIn();
		com.lorrazo.sq_business.SqBusinessSettledActivity shops = open(host, "act://sq_myshopList/");
		CouponPagerActivity group = fromShopMenu(shops, R.id.tv_groupcoupon);
		assertEquals("团购券管理", text(group, "middle_title"));
		page(group, 0, 1);
		CouponPagerActivity vouchers = fromShopMenu(shops, R.id.tv_crashcoupon);
		// Zero rows on the voucher page, then the empty-state text is looked for anywhere under
		// the refresh layout.
		PullListFragment none = page(vouchers, 0, 0);
		waitFor(() -> shows(none.refreshLayout, "没有代金券"));
	}
}
