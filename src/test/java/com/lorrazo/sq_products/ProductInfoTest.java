/*
 * Opens product pages by itemId through an app URL and checks price, spec chips, the cart and buy
 * actions, group-buy states and the collect toggle. It reads cart and hit rows from the server to
 * confirm each action. The spec helper waits for the info fragment to load its price before a test
 * reads it.
 */
package com.lorrazo.sq_products;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.lorrazo.sq_pay.SqConfirmOrderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** The product page: price and specs, cart, buy, group buy, and the stock rules. */
@RunWith(RobolectricTestRunner.class)
public class ProductInfoTest extends CommerceTestBase {

	/**
	 * Returns the frg_event fragment once buyMoney is set, which marks the product's data as
	 * loaded.
	 */
	private ProductInfoFragment spec(SqProductInfoActivity p) throws Exception {
		ProductInfoFragment f = (ProductInfoFragment) p.findFragment("frg_event");
		waitFor(() -> f.buyMoney != null);
		return f;
	}

	@Test
	public void productPageAddsTheChosenSpecToTheCartAndBuysIt() throws Exception {
		logIn();
		SqProductInfoActivity p = open(host, "act://sq_productinfo/?itemId=3001");
		ProductInfoFragment f = spec(p);
		assertEquals("￥39.9", f.buyMoneyView.getText().toString());
		// Product 3001 has three spec chips.
		assertEquals(3, ((FixGridLayout) f.headerView.findViewById(R.id.fix_attribute)).getChildCount());

		tap(p, "tv_addShopcart");
		waitToast("添加成功，在购物车等您~");
		// Adding creates a fourth cart row, at index 3, for spec 3101 and user 1001.
		waitFor(() -> rows("cart").size() == 4);
		assertEquals("3101", rows("cart").get(3).get("规格编号"));
		assertEquals("1001", rows("cart").get(3).get("USERID"));

		tap(p, "tv_buy");
		Intent buy = shadowOf(p).getNextStartedActivity();
		assertEquals(SqConfirmOrderActivity.class.getName(), buy.getComponent().getClassName());
		// Buying starts the confirmation screen with type 2 and the chosen spec inside the map
		// extra.
		assertEquals(2, buy.getIntExtra("type", 0));
		assertTrue(buy.getStringExtra("map").contains("\"规格编号\":\"3101\""));
	}

	@Test
	public void aSpecInStockWithoutLimitIsBuyableAndASoldOutOneIsNot() throws Exception {
		logIn();
		SqProductInfoActivity p = open(host, "act://sq_productinfo/?itemId=3001");
		ProductInfoFragment f = spec(p);
		FixGridLayout chips = (FixGridLayout) f.headerView.findViewById(R.id.fix_attribute);
		// The default spec is in stock with no purchase limit, so buying is enabled and the
		// quantity can rise to 2.
		assertTrue(p.buyText.isClickable());
		tap(p, "btn_num_add");
		assertEquals(2, f.quantity);

		// Chip 2 is a sold-out spec: choosing it disables both buy and cart and shows the stock
		// tip.
		chips.getChildAt(2).performClick();
		assertFalse(p.buyText.isClickable());
		assertFalse(p.addShopcartText.isClickable());
		assertEquals(View.VISIBLE, f.headerView.findViewById(R.id.tv_stockTip).getVisibility());
	}

	@Test
	public void loggedOutBuyAsksForLoginAndGroupBuyShowsOnlyJoin() throws Exception {
		// Logged out, product 3002 is a group buy whose page shows only the join button.
		SqProductInfoActivity p = open(host, "act://sq_productinfo/?itemId=3002");
		waitFor(() -> p.groupBuyText.getVisibility() == View.VISIBLE);
		assertEquals("立即参团", p.groupBuyText.getText().toString());
		assertEquals(View.GONE, p.buyText.getVisibility());
		assertEquals(View.GONE, p.addShopcartText.getVisibility());

		// Joining while logged out asks for login through a 尚未登录 dialog with a confirm button.
		p.groupBuyText.performClick();
		android.app.AlertDialog ask = dialog("尚未登录");
		assertNotNull(ask);
		assertNotNull(ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE));

		// The test treats products row 1 as item 3002; editing its dates and reopening the page
		// switches the button text to 团购未开始 and then to 团购已结束.
		Map<String, Object> eggs = rows("products").get(1);
		eggs.put("团购开始日期", "2099-01-01 00:00:00");
		SqProductInfoActivity early = open(host, "act://sq_productinfo/?itemId=3002");
		waitFor(() -> "团购未开始".equals(early.groupBuyText.getText().toString()));
		eggs.put("团购开始日期", "2026-01-01 00:00:00");
		eggs.put("购买结束日期", "2026-02-01 00:00:00");
		SqProductInfoActivity late = open(host, "act://sq_productinfo/?itemId=3002");
		waitFor(() -> "团购已结束".equals(late.groupBuyText.getText().toString()));
	}

	/**
	 * Counts the hit rows for item 3006 with hitType "2", the rows the collect toggle adds and
	 * removes.
	 */
	private long collects() {
		return rows("hits").stream().filter(h -> "3006".equals(h.get("itemId")) && "2".equals(h.get("hitType"))).count();
	}

	@Test
	public void collectTogglesAProductWithoutSpecsAsksForOneAndAWebProductShowsThePage() throws Exception {
		logIn();
		SqProductInfoActivity p = open(host, "act://sq_productinfo/?itemId=3006");
		ProductInfoFragment f = (ProductInfoFragment) p.findFragment("frg_event");
		// Item 3006 has no specs, so the chip area is hidden and buying asks for an attribute.
		waitFor(() -> f.headerView != null && f.headerView.findViewById(R.id.fix_attribute).getVisibility() == View.GONE);
		tap(p, "tv_buy");
		assertEquals("请选择商品属性", ShadowToast.getTextOfLatestToast());
		tap(p, "ll_collect");
		// Each collect tap flips the label and adds or removes one hit row, taking the count from
		// 1 back to 0.
		waitToast("收藏成功");
		assertEquals("已收藏", text(p, "tv_collect"));
		assertEquals(1, collects());
		tap(p, "ll_collect");
		waitToast("取消成功");
		assertEquals("收藏", text(p, "tv_collect"));
		assertEquals(0, collects());

		SqProductInfoActivity web = open(host, "act://sq_productinfo/?itemId=3003");
		// Item 3003 is a web product, so the page shows the web fragment and hides the normal info
		// fragment.
		waitFor(() -> !web.findFragment("frg_event_web").isHidden() && web.findFragment("frg_event").isHidden());
	}
}
