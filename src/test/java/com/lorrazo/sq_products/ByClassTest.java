package com.lorrazo.sq_products;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.sq_coupon.SqCreateGroupCouponActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Screens that nothing in the code opens (job 13), started by class with the extras they read. */
@RunWith(RobolectricTestRunner.class)
public class ByClassTest extends CommerceTestBase {

	@Test
	public void specFormChecksItsFieldsAndReturnsTheSpec() throws Exception {
		SqCreateSpecActivity spec = Robolectric.buildActivity(SqCreateSpecActivity.class,
				new Intent(host, SqCreateSpecActivity.class).putExtra("dpId", "4001")).setup().get();
		CtActEnvHelper.setViewValue(spec, "et_describe", "5kg");
		CtActEnvHelper.setViewValue(spec, "et_denomination", "49.9");
		CtActEnvHelper.setViewValue(spec, "et_money", "39.9");
		CtActEnvHelper.setViewValue(spec, "et_couponstock", "0");
		tap(spec, "btn_create");
		assertEquals("库存必须大于0", ShadowToast.getTextOfLatestToast());
		CtActEnvHelper.setViewValue(spec, "et_couponstock", "10");
		tap(spec, "btn_create");
		assertTrue(spec.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(spec).getResultCode());
		Map<String, Object> made = DataUtils.jsonToMap(shadowOf(spec).getResultIntent().getStringExtra("map"));
		assertEquals("39.9", made.get("addparam_money"));
		assertEquals("4001", made.get("addparam_dpId"));

		SqCreateGroupCouponActivity group = Robolectric.buildActivity(SqCreateGroupCouponActivity.class,
				new Intent(host, SqCreateGroupCouponActivity.class).putExtra("dpId", "4001")).setup().get();
		tap(group, "btn_create");
		assertEquals("优惠券面值不能为空", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void productManagerOpensAndOffersPublishing() throws Exception {
		logIn();
		SqProductsManagerActivity m = Robolectric.buildActivity(SqProductsManagerActivity.class,
				new Intent(host, SqProductsManagerActivity.class)).setup().get();
		assertEquals("商品", text(m, "middle_title"));
		android.widget.GridView grid = (android.widget.GridView) m.findViewById(R.id.gv_products);
		grid.performItemClick(null, 0, 0);
		Intent publish = shadowOf(m).getNextStartedActivity();
		assertEquals(SqPublishGoodsActivity.class.getName(), publish.getComponent().getClassName());
		assertEquals(0, publish.getIntExtra("productType", -1));
	}
}
