/*
 * Starts the spec form and the group-coupon form directly with a dpId extra and checks their
 * validation and the spec form's result. It then walks a business account from the me tab through
 * the product manager to publish a product with one spec. The publishing test feeds the spec
 * form's result back into the publish form by hand. It keeps the me screen's controller so the
 * same screen can be paused and resumed after another account logs in.
 */
package com.lorrazo.sq_products;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.sq_account.LrMeActivity;
import com.lorrazo.sq_coupon.SqCreateGroupCouponActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Screens that nothing in the code opens, started by class with the extras they read; the product manager that the me tab opens. */
@RunWith(RobolectricTestRunner.class)
public class ByClassTest extends CommerceTestBase {

	@Test
	public void specFormChecksItsFieldsAndReturnsTheSpec() throws Exception {
		// The form reads the shop ID from dpId and puts it back into its result.
		SqCreateSpecActivity spec = Robolectric.buildActivity(SqCreateSpecActivity.class,
				new Intent(host, SqCreateSpecActivity.class).putExtra("dpId", "4001")).setup().get();
		CtActEnvHelper.setViewValue(spec, "et_describe", "5kg");
		CtActEnvHelper.setViewValue(spec, "et_denomination", "49.9");
		// A lone dot is refused as a price.
		CtActEnvHelper.setViewValue(spec, "et_money", ".");
		tap(spec, "btn_create");
		assertEquals("请输入正确的价格", ShadowToast.getTextOfLatestToast());
		CtActEnvHelper.setViewValue(spec, "et_money", "39.9");
		// Stock must be above zero, so 0 is refused.
		CtActEnvHelper.setViewValue(spec, "et_couponstock", "0");
		tap(spec, "btn_create");
		assertEquals("库存必须大于0", ShadowToast.getTextOfLatestToast());
		CtActEnvHelper.setViewValue(spec, "et_couponstock", "10");
		tap(spec, "btn_create");
		assertTrue(spec.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(spec).getResultCode());
		// The result carries the spec as JSON under map, with addparam_-prefixed fields: the price
		// from et_money and the shop ID from the extra.
		Map<String, Object> made = DataUtils.jsonToMap(shadowOf(spec).getResultIntent().getStringExtra("map"));
		assertEquals("39.9", made.get("addparam_money"));
		assertEquals("4001", made.get("addparam_dpId"));

		SqCreateGroupCouponActivity group = Robolectric.buildActivity(SqCreateGroupCouponActivity.class,
				new Intent(host, SqCreateGroupCouponActivity.class).putExtra("dpId", "4001")).setup().get();
		// Submitting the empty group-coupon form fails on the coupon value.
		tap(group, "btn_create");
		assertEquals("优惠券面值不能为空", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void businessStaffPublishesAProductForAChosenShopFromTheMeTabThatHidesTheEntryForOthers() throws Exception {
		logIn("13800000005");
		// The controller is kept so this same me screen can be paused and resumed at the end.
		org.robolectric.android.controller.ActivityController<LrMeActivity> meScreen = Robolectric.buildActivity(LrMeActivity.class, new Intent(host, LrMeActivity.class)).setup();
		LrMeActivity me = meScreen.get();
		// The product manager entry is visible and works for business account 13800000005.
		tap(me, "ll_productManager");
		SqProductsManagerActivity m = started(me);
		android.widget.GridView grid = (android.widget.GridView) m.findViewById(R.id.gv_products);
		// Grid position 0 opens the publish form.
		grid.performItemClick(null, 0, 0);
		SqPublishGoodsActivity form = started(m);
		CtActEnvHelper.setViewValue(form, "et_title", "鲜牛奶");
		// The shop is chosen through a 所属店铺 dialog, and its first row fills the shop field.
		tap(form, "tv_shop");
		waitFor(() -> dialog("所属店铺") != null);
		dialog("所属店铺").getListView().performItemClick(null, 0, 0);
		assertEquals("周九便利店", text(form, "tv_shop"));
		((android.widget.GridView) form.findViewById(R.id.gv_spec)).performItemClick(null, 0, 0);
		ShadowActivity.IntentForResult add = shadowOf(form).getNextStartedActivityForResult();
		// start builds the spec form from that exact intent, so it reads the extras the publish
		// form set.
		SqCreateSpecActivity spec = (SqCreateSpecActivity) start(add.intent);
		CtActEnvHelper.setViewValue(spec, "et_describe", "1L");
		CtActEnvHelper.setViewValue(spec, "et_denomination", "10");
		CtActEnvHelper.setViewValue(spec, "et_money", "8");
		CtActEnvHelper.setViewValue(spec, "et_couponstock", "20");
		tap(spec, "btn_create");
		// Hands the spec form's result back to the publish form, which adds the spec.
		shadowOf(form).receiveResult(add.intent, Activity.RESULT_OK, shadowOf(spec).getResultIntent());
		tap(form, "btn_publish");
		waitFor(form::isFinishing);
		assertEquals("商品发布成功", ShadowToast.getTextOfLatestToast());
		// refresh reloads the manager's grid, which then holds three products with the new one
		// last.
		m.refresh();
		waitFor(() -> grid.getAdapter().getCount() == 3);
		assertEquals("鲜牛奶", ((Map<?, ?>) grid.getAdapter().getItem(2)).get("商品名称"));
		// The listed 购买金额 is the spec's et_money of 8, not its denomination of 10.
		assertEquals("8", ((Map<?, ?>) grid.getAdapter().getItem(2)).get("购买金额"));

		// another user, not a business, comes back to the Me tab: the entries are gone
		logIn("13800000001");
		// Resuming the kept me screen makes it read the current account, which is not a business,
		// so both business entries are hidden.
		meScreen.pause().resume();
		assertEquals(android.view.View.GONE, me.findViewById(com.lorrazo.wisq_account.R.id.ll_productManager).getVisibility());
		assertEquals(android.view.View.GONE, me.findViewById(com.lorrazo.wisq_account.R.id.ll_createCoucon).getVisibility());
	}
}
