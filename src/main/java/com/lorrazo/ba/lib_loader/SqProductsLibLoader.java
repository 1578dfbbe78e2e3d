/*
 * At app start-up, registers the Activity class name of each shop screen with AppUrlManager under
 * a short route name: product details, cart, payment order, payment detail and success, addresses
 * and goods publishing.
 */
package com.lorrazo.ba.lib_loader;

import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.sq_address.MyAddressActivity;
import com.lorrazo.sq_pay.PayDetailActivity;
import com.lorrazo.sq_pay.PaySuccessActivity;
import com.lorrazo.sq_pay.SqPaymentOrderActivity;
import com.lorrazo.sq_products.SqProductInfoActivity;
import com.lorrazo.sq_products.SqPublishGoodsActivity;
import com.lorrazo.sq_shopcart.SqShopCartActivity;

/** Routes of the shop screens: products, cart, payment and addresses. */
public class SqProductsLibLoader extends AppLibLoader {

    @Override
    public void onAppInit() {
        AppUrlManager.registerActParser("sq_productinfo", SqProductInfoActivity.class.getName());
        AppUrlManager.registerUrlReplacer("app://sq_productinfo/", "act://sq_productinfo/");
        AppUrlManager.registerActParser("sq_shopcart", SqShopCartActivity.class.getName());
        AppUrlManager.registerActParser("sq_payment_order", SqPaymentOrderActivity.class.getName());
        AppUrlManager.registerActParser("pay_detail", PayDetailActivity.class.getName());
        AppUrlManager.registerActParser("pay_success", PaySuccessActivity.class.getName());
        AppUrlManager.registerActParser("myAddress", MyAddressActivity.class.getName());
        AppUrlManager.registerActParser("sq_publish_goods", SqPublishGoodsActivity.class.getName());
    }
}
