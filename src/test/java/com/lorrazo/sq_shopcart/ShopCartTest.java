/*
 * Drives the cart screen under Robolectric against the server's cart rows. It ticks rows, reads
 * the pay button and total text, and follows checkout into order confirmation. It also changes
 * quantity and deletes rows through each row's own buttons. Both tests start from openCart and
 * rely on its three rows.
 */
package com.lorrazo.sq_shopcart;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.lorrazo.sq_pay.SqConfirmOrderActivity;
import com.lorrazo.sq_products.CommerceTestBase;
import com.lorrazo.sq_products.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The cart: ticking, totals with one fare per seller, quantity, delete and checkout. */
@RunWith(RobolectricTestRunner.class)
public class ShopCartTest extends CommerceTestBase {

	/**
	 * Logs in, opens the cart route and polls until the list loader holds exactly three rows;
	 * every row index used below assumes that count.
	 */
	private SqShopCartActivity openCart() throws Exception {
		logIn();
		SqShopCartActivity cart = open(host, "act://sq_shopcart/?checkLogin=4");
		waitFor(() -> cart.listFragment.listLoader.getDataList().size() == 3);
		return cart;
	}

	/**
	 * Builds a fresh row view from the header adapter with no recycled view, so a tick read back
	 * through it comes from the adapter's data, not from an earlier view.
	 */
	private View row(SqShopCartActivity cart, int i) {
		return cart.listFragment.headerAdapter.getView(i, null, cart.listFragment.refreshLayout);
	}

	@Test
	public void tickedRowsAreTotalledWithTheHighestFareOfEachSellerAndCheckedOut() throws Exception {
		SqShopCartActivity cart = openCart();
		tap(cart, "btn_pay");
		assertEquals("请选择要购买的商品", ShadowToast.getTextOfLatestToast());

		tap(cart, "cb_allselect");
		// With all three rows ticked: goods 79.8 + 10 + 4.5 = 94.3, fares 8 + 3 = 11, so 105.3 in
		// all.
		assertEquals("结算(3)", text(cart, "btn_pay"));
		// Goods 39.9×2 + 10 + 4.5; fares: seller 4001 max(5, 8), seller 4002 3.
		assertEquals("合计:￥105.3(含运费￥11)", text(cart, "tv_total"));

		tap(cart, "btn_pay");
		Intent confirm = shadowOf(cart).getNextStartedActivity();
		assertEquals(SqConfirmOrderActivity.class.getName(), confirm.getComponent().getClassName());
		// The fare handed to confirmation is that same 11, the sum of each seller's highest fare.
		assertEquals(11.0, confirm.getDoubleExtra("fare", 0), 0.001);
		assertEquals(2, confirm.getIntExtra("type", 0));
	}

	@Test
	public void plusPostsTheQuantityAndEditDeletesTheTickedRowsAfterAFailedBatchToo() throws Exception {
		SqShopCartActivity cart = openCart();
		row(cart, 0).findViewById(R.id.btn_plus).performClick();
		waitFor(() -> "3".equals(String.valueOf(cart.listFragment.listLoader.getDataList().get(0).get("商品数量"))));
		assertEquals("3", rows("cart").get(0).get("商品数量"));

		tap(cart, "btn_edit");
		assertEquals("完成", text(cart, "btn_edit"));
		row(cart, 1).findViewById(R.id.cb_check).performClick();
		row(cart, 2).findViewById(R.id.cb_check).performClick();
		assertTrue(((CheckBox) row(cart, 1).findViewById(R.id.cb_check)).isChecked());
		// Row 5002 is removed on the server before the delete, so the batch for rows 1 and 2 fails
		// with an error dialog; the list still ends with one row and row 5003 is gone.
		rows("cart").removeIf(r -> "5002".equals(r.get("ID")));
		tap(cart, "btn_delete");
		waitFor(() -> dialog("错误") != null);
		dialog("错误").dismiss();
		waitFor(() -> cart.listFragment.listLoader.getDataList().size() == 1);
		assertFalse(rows("cart").stream().anyMatch(r -> "5003".equals(r.get("ID"))));

		row(cart, 0).findViewById(R.id.cb_check).performClick();
		tap(cart, "btn_delete");
		waitToast("删除成功");
		waitFor(() -> cart.listFragment.listLoader.getDataList().isEmpty());
		assertTrue(rows("cart").stream().noneMatch(r -> "1001".equals(r.get("USERID"))));
	}
}
