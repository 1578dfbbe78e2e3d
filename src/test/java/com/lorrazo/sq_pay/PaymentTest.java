/*
 * Checks the bill payment screen, the payment result screen and the group-buy coupon purchase. The
 * Alipay outcome is set beforehand through PayTask.setResultStatus. Paying stores the bill number
 * in UserApp's city info under BILLNUMBER. The result screen reads that number and orderType back
 * to decide what it shows and where its button leads. The activity started after paying tells
 * whether the payment counted: status 9000 leads to PaySuccessActivity, while no status or 8000
 * leads to the order or coupon lists.
 */
package com.lorrazo.sq_pay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.alipay.sdk.app.PayTask;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.sq_order.MyOrderActivity;
import com.lorrazo.sq_products.CommerceTestBase;
import com.lorrazo.sq_products.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Paying a bill, buying a group-buy coupon and the payment result. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest extends CommerceTestBase {

	/**
	 * Logs in, opens bill 8001 for 49.9, switches to Alipay and pays with the given status,
	 * leaving it unset when status is null. It returns the intent of the screen started once the
	 * payment screen finishes.
	 */
	private Intent payBill(String status) throws Exception {
		logIn();
		SqPaymentOrderActivity p = open(host, "act://sq_payment_order/?zdbh=8001&total=49.9");
		assertEquals("￥49.9", text(p, "tv_total"));
		// Choosing Alipay relabels the pay button with the method and amount.
		tap(p, "rb_alipay");
		assertEquals("支付宝支付￥49.9", text(p, "btn_pay"));
		if (status != null) PayTask.setResultStatus(status);
		tap(p, "btn_pay");
		waitFor(p::isFinishing);
		// The bill number is kept in city info for the result screen to read.
		assertEquals("8001", UserApp.getInstance().getCityInfo("BILLNUMBER"));
		return shadowOf(p).getNextStartedActivity();
	}

	@Test
	public void unpaidAlipayBillOpensTheOrdersAndOnlyStatus9000IsPaid() throws Exception {
		// No status and 8000 both leave the bill unpaid and open the order list, while 9000 opens
		// the success screen.
		assertEquals(MyOrderActivity.class.getName(), payBill(null).getComponent().getClassName());
		assertEquals(MyOrderActivity.class.getName(), payBill("8000").getComponent().getClassName());
		assertEquals(PaySuccessActivity.class.getName(), payBill("9000").getComponent().getClassName());
	}

	@Test
	public void weChatPaymentHandsOverAndCloses() throws Exception {
		logIn();
		SqPaymentOrderActivity p = open(host, "act://sq_payment_order/?zdbh=8001&total=49.9");
		// Without any choice the button names WeChat, so WeChat is preselected here.
		assertEquals("微信支付￥49.9", text(p, "btn_pay"));
		tap(p, "btn_pay");
		waitFor(p::isFinishing);
		// The WeChat path closes the screen without starting an activity of its own.
		assertNull(shadowOf(p).getNextStartedActivity());
	}

	@Test
	public void paidBillShowsPointsAndLeadsToTheOrders() throws Exception {
		logIn();
		// Marks the first order row as paid (res "1") with 5 points and one gift coupon, before
		// setting the city info the result screen reads.
		Map<String, Object> bill = rows("orders").get(0);
		bill.put("res", "1");
		bill.put("getscore", "5");
		Map<String, Object> gift = new HashMap<String, Object>();
		gift.put("描述", "满100减20");
		gift.put("活动链接", "act://sq_myCouponList/");
		bill.put("DataBand_ct_礼包券", Collections.singletonList(gift));
		UserApp.getInstance().setCityInfo("BILLNUMBER", "8001");
		UserApp.getInstance().setCityInfo("orderType", "0");
		PaySuccessActivity s = open(host, "act://pay_success/");
		// The finish icon appears once the paid status has loaded.
		waitFor(() -> s.findViewById(R.id.iv_finish).getVisibility() == View.VISIBLE);
		assertEquals("恭喜您获得5积分", text(s, "tv_score"));
		assertEquals(View.GONE, s.findViewById(R.id.progress).getVisibility());
		// Each gift coupon becomes one child of the gift layout.
		assertEquals(1, ((android.widget.LinearLayout) s.findViewById(R.id.ll_giftcoupon)).getChildCount());
		// With orderType "0", the button leads to the order list.
		assertEquals("查看我的订单", text(s, "btn_check"));
		tap(s, "btn_check");
		assertEquals(MyOrderActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void unpaidBillKeepsTheSpinner() throws Exception {
		logIn();
		// Bill 8001 is left unpaid here, so the result screen keeps its spinner and hides the
		// points.
		UserApp.getInstance().setCityInfo("BILLNUMBER", "8001");
		PaySuccessActivity s = open(host, "act://pay_success/");
		// settle lets the status request complete, so the spinner is not checked before loading
		// ends.
		settle();
		assertEquals(View.VISIBLE, s.findViewById(R.id.progress).getVisibility());
		assertEquals(View.GONE, s.findViewById(R.id.tv_score).getVisibility());
	}

	/**
	 * Logs in the given account and opens the purchase of group-buy coupon 2101 at 10 each,
	 * limited to 3 per purchase.
	 */
	private PayDetailActivity payDetail(String phone) throws Exception {
		logIn(phone);
		return open(host, "act://pay_detail/?orderInfo={\"ID\":\"2101\",\"购买金额\":\"10\",\"最大限购数量\":\"3\"}&activityName=团购券&picId=1&couponType=0");
	}

	@Test
	public void groupBuyCouponIsLimitedPricedWithItsCouponAndAWeChatOrderStaysUnpaid() throws Exception {
		PayDetailActivity d = payDetail("13800000002");
		// Account 13800000002 has the 满50减10 coupon, which is chosen on load.
		waitFor(() -> "满50减10".equals(text(d, "tv_selectCoupon")));
		tap(d, "btn_num_add");
		// One increment makes the quantity 2: 2 × 10 = 20, less the 10 coupon, leaves ￥10 to pay.
		waitFor(() -> "确认支付 ￥10".equals(text(d, "btn_pay")));
		CtActEnvHelper.setViewValue(d, "et_num", "0");
		// A typed quantity of 0 is priced as one unit, ￥10.
		assertEquals("￥10", text(d, "tv_orderMoney"));
		CtActEnvHelper.setViewValue(d, "et_num", "3");
		assertEquals("￥30", text(d, "tv_orderMoney"));
		// 3 × 10 = 30, less 10, leaves ￥20 to pay.
		waitFor(() -> "确认支付 ￥20".equals(text(d, "btn_pay")));
		tap(d, "btn_num_add");
		// A fourth unit is refused with a toast naming the limit.
		assertEquals("最大限购数量为3", ShadowToast.getTextOfLatestToast());
		int before = rows("orders").size();
		tap(d, "btn_pay");
		// The order row is created before the WeChat check fails, so the screen stays open with no
		// next activity while the row exists.
		waitToast("没有安装微信，请先安装微信");
		assertFalse(d.isFinishing());
		assertNull(shadowOf(d).getNextStartedActivity());
		Map<String, Object> order = rows("orders").get(before);
		assertEquals("2101", order.get("tgqId"));
		assertEquals("3", order.get("sum"));
		assertEquals("7001", order.get("receiveid"));
		// BILLNUMBER holds the new order's ID, even though payment never ran.
		assertEquals(order.get("ID"), UserApp.getInstance().getCityInfo("BILLNUMBER"));
	}

	@Test
	public void groupBuyCouponByAlipayOpensTheCouponsUnpaidAndTheResultPaid() throws Exception {
		// Account 13800000001 pays by Alipay with no status set: the screen closes and opens the
		// group coupon list, passing couponType on.
		PayDetailActivity u = payDetail("13800000001");
		tap(u, "rb_alipay");
		tap(u, "btn_pay");
		waitFor(u::isFinishing);
		Intent coupons = shadowOf(u).getNextStartedActivity();
		assertEquals(com.lorrazo.sq_coupon.MyGroupCouponActivity.class.getName(), coupons.getComponent().getClassName());
		assertEquals("0", coupons.getStringExtra("couponType"));

		// This second purchase carries no limit field in its orderInfo.
		PayDetailActivity d = open(host, "act://pay_detail/?orderInfo={\"ID\":\"2101\",\"购买金额\":\"10\"}&activityName=团购券&picId=1&couponType=0");
		tap(d, "rb_alipay");
		PayTask.setResultStatus("9000");
		tap(d, "btn_pay");
		waitFor(d::isFinishing);
		assertEquals(PaySuccessActivity.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
		// A paid group-buy purchase leaves orderType at "1" for the result screen.
		assertEquals("1", UserApp.getInstance().getCityInfo("orderType"));
	}
}
