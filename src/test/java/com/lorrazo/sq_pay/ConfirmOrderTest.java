/*
 * Checks the order confirmation screen with a one-item order built in the test. It covers the
 * total, the address rules for delivery versus self-pickup, coupon pricing, and the order row and
 * payment screen that a submit produces. Each test logs in and builds the activity directly with
 * the extras it reads. It counts the server's order rows before submitting so the new row can be
 * found. A successful submit ends with the screen finishing and the payment screen started with
 * the total and the order's ID.
 */
package com.lorrazo.sq_pay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.sq_address.MyAddressActivity;
import com.lorrazo.sq_products.CommerceTestBase;
import com.lorrazo.sq_products.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Confirming an order: address for home delivery only, submit, and the hand-over to payment. */
@RunWith(RobolectricTestRunner.class)
public class ConfirmOrderTest extends CommerceTestBase {

	/**
	 * Defaults to one line of two units at 39.9.
	 */
	private SqConfirmOrderActivity confirm(String delivery, String selfPickup) {
		return confirm(delivery, selfPickup, "39.9", "2");
	}

	/**
	 * Builds the order as JSON text: one item whose delivery and self-pickup flags are "1" or "0",
	 * wrapped in a map array, plus a fare of 5.0 and type 2. price and quantity are spliced in as
	 * raw text, so they must be plain numbers.
	 */
	private SqConfirmOrderActivity confirm(String delivery, String selfPickup, String price, String quantity) {
		String item = "{\"规格编号\":\"3101\",\"商品名称\":\"有机大米\",\"价格\":\"" + price + "\",\"商品数量\":\"" + quantity + "\",\"送货上门\":\"" + delivery
				+ "\",\"社区自提\":\"" + selfPickup + "\",\"自提社区\":\"幸福小区\"}";
		Intent i = new Intent(host, SqConfirmOrderActivity.class).putExtra("map", "{\"map\":[" + item + "]}")
				.putExtra("fare", 5.0).putExtra("type", 2);
		// setup takes the activity through create, start and resume, so it has read its extras by
		// the time it is returned.
		return Robolectric.buildActivity(SqConfirmOrderActivity.class, i).setup().get();
	}

	@Test
	public void deliveryOrderTakesTheChosenAddressAndOpensThePayment() throws Exception {
		logIn();
		SqConfirmOrderActivity c = confirm("1", "0");
		// The total is price times quantity plus fare: 39.9 × 2 + 5 = 84.8.
		assertEquals("￥84.8", text(c, "tv_total"));
		// The default address loads asynchronously into the receiver line.
		waitFor(() -> "收货人：张三".equals(text(c, "tv_username")));
		// Adds a second, non-default address copied from the first under a new ID, so the address
		// book has two rows to choose from.
		Map<String, Object> other = new java.util.HashMap<String, Object>(rows("addresses").get(0));
		other.put("ID", "6002");
		other.put("收货人", "李四");
		other.put("是否默认", "0");
		rows("addresses").add(other);
		tap(c, "ll_address");
		// The address row starts the address book for a result rather than with a plain start.
		ShadowActivity.IntentForResult pick = shadowOf(c).getNextStartedActivityForResult();
		assertEquals(MyAddressActivity.class.getName(), pick.intent.getComponent().getClassName());
		MyAddressActivity book = Robolectric.buildActivity(MyAddressActivity.class, pick.intent).setup().get();
		waitFor(() -> book.findViewById(R.id.frg_wxlist) != null
				&& ((com.lorrazo.sq_address.MyAddressListFragment) book.findFragment(R.id.frg_wxlist)).listLoader.getDataList().size() == 2);
		com.lorrazo.sq_address.MyAddressListFragment list = (com.lorrazo.sq_address.MyAddressListFragment) book.findFragment(R.id.frg_wxlist);
		// Clicks the second data row, the added address, offset by the header count; the address
		// book then finishes with its result.
		list.refreshLayout.performItemClick(null, list.refreshLayout.getHeaderViewsCount() + 1, 0);
		assertTrue(book.isFinishing());
		// Hands the address book's result intent back to the confirmation screen, which switches
		// the receiver to the chosen address.
		shadowOf(c).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(book).getResultIntent());
		assertEquals("收货人：李四", text(c, "tv_username"));

		int before = rows("orders").size();
		tap(c, "btn_submit");
		// A submit adds exactly one order row, found at the index recorded before the tap.
		waitFor(() -> rows("orders").size() == before + 1);
		Map<String, Object> order = rows("orders").get(before);
		assertEquals("6002", order.get("addressId"));
		assertEquals("1001", order.get("USERID"));
		// The item quantity reaches the server as buyNum inside the JSONSTR field.
		assertTrue(String.valueOf(order.get("JSONSTR")).contains("\"buyNum\":\"2\""));
		waitFor(c::isFinishing);
		Intent pay = shadowOf(c).getNextStartedActivity();
		assertEquals(SqPaymentOrderActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals("84.8", pay.getStringExtra("total"));
		// Payment receives the same total, and the new order's ID as zdbh.
		assertEquals(order.get("ID"), pay.getStringExtra("zdbh"));
	}

	@Test
	public void couponsPriceInTenthsOrByAmountNeverBelowTheFareAndDeliveryNeedsAnAddress() throws Exception {
		logIn("13800000002");
		// Account 13800000002 has coupons but no address; one unit at 4.5 keeps the goods far
		// below the 10 a coupon can take off.
		SqConfirmOrderActivity c = confirm("1", "0", "4.5", "1");
		waitFor(() -> "满50减10".equals(text(c, "tv_selectCoupon")));
		// With the 满50减10 coupon, 4.5 + 5 - 10 = -0.5, and the total is held at the 5 fare.
		assertEquals("￥5", text(c, "tv_total"));
		tap(c, "ll_hasCoupon");
		pickMenuItem(1);
		// Menu item 1 gives ￥8.6: the 5 fare plus 3.6, which is eight tenths of the 4.5 goods.
		assertEquals("￥8.6", text(c, "tv_total"));
		tap(c, "ll_hasCoupon");
		pickMenuItem(0);
		assertEquals("￥5", text(c, "tv_total"));

		// Delivery without an address shows the no-address prompt, and a submit is refused with a
		// toast.
		assertEquals(View.VISIBLE, c.findViewById(R.id.tv_noaddress).getVisibility());
		tap(c, "btn_submit");
		assertEquals("请选择收货地址", ShadowToast.getTextOfLatestToast());
		tap(c, "tv_noaddress");
		ShadowActivity.IntentForResult pick = shadowOf(c).getNextStartedActivityForResult();
		// Feeds back a result intent carrying the chosen address as JSON under addressInfo.
		shadowOf(c).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("addressInfo", "{\"ID\":\"6002\",\"收货人\":\"李四\"}"));
		int before = rows("orders").size();
		tap(c, "btn_submit");
		waitFor(() -> rows("orders").size() == before + 1);
		assertEquals("7001", rows("orders").get(before).get("receiveid"));
		waitFor(c::isFinishing);
		// The total handed to payment is the floored 5.
		assertEquals("5", shadowOf(c).getNextStartedActivity().getStringExtra("total"));
	}

	@Test
	public void selfPickupOrderNeedsNoAddress() throws Exception {
		logIn();
		SqConfirmOrderActivity c = confirm("0", "1");
		// Self-pickup hides both the address row and the no-address prompt, and a submit creates
		// the order without any address.
		assertEquals(View.GONE, c.findViewById(R.id.tv_noaddress).getVisibility());
		assertEquals(View.GONE, c.findViewById(R.id.ll_address).getVisibility());
		int before = rows("orders").size();
		tap(c, "btn_submit");
		waitFor(() -> rows("orders").size() == before + 1);
		waitFor(c::isFinishing);
		assertEquals(SqPaymentOrderActivity.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
	}
}
