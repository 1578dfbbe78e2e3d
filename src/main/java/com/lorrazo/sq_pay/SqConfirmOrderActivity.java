/*
 * Builds an order confirmation screen from a cart passed as JSON in the intent and sorts it into
 * home-delivery and self-pickup items. It totals the prices, fetches coupons and, when anything
 * ships, the default address. The shown total is payAmount plus fare, where payAmount is the
 * product total after the chosen coupon. Tag-view links reach handleUrlCommand through
 * urlExecEvent, which opens the address picker or the coupon dialog, or submits the order. A
 * successful submission passes the bill number and the total on to the payment screen.
 */
package com.lorrazo.sq_pay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.sq_common.activity.BottomMenuDialog;
import com.lorrazo.sq_common.views.NoScrollListView;
import com.lorrazo.sq_order.OrderItemAdapter;
import com.lorrazo.sq_products.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SqConfirmOrderActivity extends Activity {
	/**
	 * Cart rows keyed by field names. readIntentExtras may replace this list, and refreshOrder
	 * rebuilds it with delivery items first.
	 */
	private List<Map<String, Object>> cartItems = new ArrayList<Map<String, Object>>();
	private OrderItemAdapter adapter;
	private String addressId;
	private double productTotal;
	private double fare;
	private int orderType;
	private TextView totalView;
	/**
	 * Product total after the coupon. It can go negative, so the display and the submission clamp
	 * it to zero before adding fare.
	 */
	private double payAmount;
	private DecimalFormat priceFormat ;
	private TextView couponText;

	/**
	 * "0" means no coupon, the same ID that the "no coupon" dialog entry carries.
	 */
	private String receiveId = "0";
	private List<Map<String, Object>> couponList = new ArrayList<>();
	private LinearLayout couponLayout;
	private RelativeLayout addressLayout;
	private TextView noAddressView;
	private NoScrollListView productListView;
	/**
	 * Cleared when no item ships, so submission then skips the address check.
	 */
	private boolean needAddress = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sq_confirm_order);
		CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
		CtActEnvHelper.setViewValue(this, "middle_title", "确认订单");
		priceFormat = new DecimalFormat("#.##");
		// Order matters: the extras must fill cartItems and fare, and bindViews must find the
		// views, before refreshOrder uses both.
		readIntentExtras();
		bindViews();
		refreshOrder();
	}

	private void loadDefaultAddress() {
		CtUrlDataLoader ctDataLoader = new CtUrlDataLoader();
		ctDataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {

			@Override
			public void afterFetchData() {

			}

			@Override
			public void onDataCanceled() {

			}

			@Override
			public void onDataLoaded(CtDataLoader data) {
				// Only the first returned row becomes the default address. An empty result leaves
				// the placeholder showing.
				if(data.resultCode.equals("0") && data.dataMap.containsKey("colNameList")) {
					List<Map<String, Object>> dataList = DataUtils.getMapList(data.dataMap, null, "itemList", "colNameList");
					if(dataList != null && dataList.size()>0) {
						Map<String, Object> m = dataList.get(0);
						showAddress(m);
					}
				}
			}

			@Override
			public void onDataError(String arg0) {

			}

		});
		ctDataLoader.custDataUrl = UserApp.getCurrentBaseUrl() + "ct/cvt.nx?dataType=json&cvtId=17379";
		ctDataLoader.showProgress = true;
		ctDataLoader.init(this, 1);
		ctDataLoader.loadData();
	}

	private void showAddress(Map<String, Object> m) {
		// submitOrder sends this ID, and it also satisfies the address check before submission.
		this.addressId = DataUtils.toStr(m.get("ID"));
		addressLayout.setVisibility(View.VISIBLE);
		noAddressView.setVisibility(View.GONE);
		((TextView)findViewById(R.id.tv_username)).setText("收货人："+DataUtils.toStr(m.get("收货人")));
		((TextView)findViewById(R.id.tv_phone)).setText(DataUtils.toStr(m.get("电话")));
		((TextView)findViewById(R.id.tv_address)).setText(DataUtils.toStr(m.get("地区"))+" "+DataUtils.toStr(m.get("地址")));
	}

	private void refreshOrder() {
		List<Map<String, Object>> sendItemList = new ArrayList<>();
		List<Map<String, Object>> CommItemList = new ArrayList<>();
        // Delivery items go first, then self-pickup items. An item with neither flag set to "1" is
        // left out of the rebuilt cart.
        for(Map<String,Object> map:cartItems){
            if("1".equals(DataUtils.toStr(map.get("送货上门")))){
                sendItemList.add(map);
            }else if("1".equals(DataUtils.toStr(map.get("社区自提")))){
                CommItemList.add(map);
            }
        }
		findViewById(R.id.ll_hasFare).setVisibility(View.GONE);
		if(this.fare > 0 || this.fare > 0){
			findViewById(R.id.ll_hasFare).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.tv_fare)).setText("￥"+this.fare);
		}
		// With no delivery items, both the address block and its placeholder are hidden and no
		// address is fetched.
		if(sendItemList.size() == 0){
			this.needAddress = false;
			addressLayout.setVisibility(View.GONE);
			noAddressView.setVisibility(View.GONE);
		}else{
			loadDefaultAddress();
		}
		cartItems.clear();
		cartItems.addAll(sendItemList);
		cartItems.addAll(CommItemList);

		adapter = new OrderItemAdapter(this,cartItems, urlExecEvent);
		productListView.setAdapter(adapter);
		StringBuffer sb = new StringBuffer();
		// Items of 2 × 10.5 and 1 × 3 give a total of 24. Spec numbers 11 and 12 become "11,12"
		// once the trailing comma is removed.
		for (Map<String, Object> m : cartItems) {
			productTotal += DataUtils.toInt(m.get("商品数量")) * DataUtils.toDouble(m.get("价格"));
			sb.append(DataUtils.toStr(m.get("规格编号")));
			sb.append(",");
		}
		if(sb.length()>0){
			sb.deleteCharAt(sb.length()-1);
		}
		this.payAmount = productTotal;
		// "#.##" keeps at most two decimals and drops trailing zeros, so a total of 24 plus a fare
		// of 5 shows as ￥29.
		totalView.setText("￥" + priceFormat.format(this.payAmount + this.fare));
		loadCoupons(productTotal, sb.toString());
	}
	private void loadCoupons(double productTotal,String sb) {
		CtUrlDataLoader ctDataLoader = new CtUrlDataLoader();
		ctDataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {

			@Override
			public void afterFetchData() {

			}

			@Override
			public void onDataCanceled() {

			}

			@Override
			public void onDataLoaded(CtDataLoader data) {
				if(data.resultCode.equals("0") && data.dataMap.containsKey("colNameList")) {
					List<Map<String, Object>> dataList = DataUtils.getMapList(data.dataMap, null, "itemList", "colNameList");
					if(dataList != null && dataList.size()>0) {
						// The first coupon the server returns is applied at once.
						couponLayout.setVisibility(View.VISIBLE);
						Map<String, Object> coupon = dataList.get(0);
						couponText.setText(DataUtils.toStr(coupon.get("描述")));

						receiveId = DataUtils.toStr(coupon.get("RECEIVEID"));
						double couponValue = DataUtils.toDouble(dataList.get(0).get("金额") , 0.0);
						// Type "2" is a rate in tenths, so a value of 8 on a total of 100 gives
						// 80. Any other type subtracts its amount: 30 off 100 gives 70, while 120
						// off 100 gives −20 and only the fare is shown.
						if("2".equals(DataUtils.toStr(coupon.get("优惠券类型")))){//打折券
							payAmount = productTotal * (couponValue /10);
							if(payAmount >0){
								totalView.setText("￥"+priceFormat.format(payAmount+fare));
							}else {
								totalView.setText("￥"+priceFormat.format(0+fare));
							}
						}else{//代金券
							payAmount = productTotal - couponValue;
							if(payAmount >0){
								totalView.setText("￥"+priceFormat.format(payAmount+fare));
							}else {
								totalView.setText("￥"+priceFormat.format(0+fare));
							}
						}


						// The dialog list holds the server coupons plus a final entry with amount
						// "0" and ID "0". Picking that entry takes the voucher branch and restores
						// the full product total.
						couponList.clear();
						couponList.addAll(dataList);
						Map<String, Object> map = new HashMap<>();
						map.put("描述", "不使用优惠券");
						map.put("金额", "0");
						map.put("优惠券类型", "");
						map.put("RECEIVEID", "0");
						couponList.add(map);
					}else{
						couponLayout.setVisibility(View.GONE);
					}
				}
			}

			@Override
			public void onDataError(String arg0) {

			}

		});
		ctDataLoader.showProgress = true;
		ctDataLoader.cacheExpireTm = 0;
		// Sends the product total, the comma-joined spec numbers and the order type read from the
		// intent.
		ctDataLoader.custDataUrl = UserApp.getCurrentBaseUrl() + "ct/cvt.nx?isWM=1&cvtId=17382&addparam_useNum="+productTotal+"&addparam_useAnge=0&addparam_useActivity="+sb+"&addparam_type="+orderType;
		ctDataLoader.init(this, 1);
		ctDataLoader.loadData();
	}

	private void bindViews() {
		productListView = (NoScrollListView) findViewById(R.id.lv_product);
		addressLayout = (RelativeLayout) findViewById(R.id.ll_address);
		noAddressView = (TextView) findViewById(R.id.tv_noaddress);
		couponLayout = (LinearLayout) findViewById(R.id.ll_hasCoupon);
		couponText = (TextView) findViewById(R.id.tv_selectCoupon);
		totalView = (TextView) findViewById(R.id.tv_total);
		noAddressView.setVisibility(View.VISIBLE);
		addressLayout.setVisibility(View.GONE);
	}

	private void readIntentExtras() {
		Map<String, Object> data = DataUtils.jsonToMap(getIntent().getStringExtra("map"));
		if (data != null && data.size() > 0) {
			// The JSON under the "map" extra must itself hold a "map" entry with the cart list.
			// When the map is null or empty, the cart stays empty.
			cartItems = (List<Map<String, Object>>) data.get("map");
		}
		if(getIntent().hasExtra("fare")){
			this.fare = getIntent().getDoubleExtra("fare", 0);
		}
		if(getIntent().hasExtra("type")){
			this.orderType = getIntent().getIntExtra("type", 0);
		}
	}

	private boolean handleUrlCommand(View urlview, String url) {
		if (url.startsWith("cmd://choose_address/")) {
			// actRequestCode=1 matches the requestCode check in onActivityResult, which reads the
			// chosen address back.
			UserApp.gotoUrlFromContext(this, "act://myAddress/?whiceType=1&actRequestCode=1");
			return true;
		} else if (url.startsWith("cmd://submit_order/")) {
			// Only orders with delivery items need an address. Pickup-only orders are submitted
			// with no address ID set.
			if(needAddress && TextUtils.isEmpty(addressId)){
				UserApp.showShortToast("请选择收货地址");
			}else{
				submitOrder();
			}
			return true;
		} else if (url.startsWith("cmd://select_coupon")) {
			// The list is filled only when loadCoupons found coupons, so before that the tap is
			// consumed without opening a dialog.
			if(couponList.size()>0) {
				BottomMenuDialog couponDialog = new BottomMenuDialog(this, couponList, "描述");
				couponDialog.setOnItemSelectedListener(new BottomMenuDialog.OnItemSelectedListener() {
					@Override
					public void onItemSelected(int position) {
						// The picked coupon is applied by the same rules loadCoupons uses for the
						// first coupon.
						receiveId = DataUtils.toStr(couponList.get(position).get("RECEIVEID"));
						couponText.setText(DataUtils.toStr(couponList.get(position).get("描述")));
						double couponValue = DataUtils.toDouble(couponList.get(position).get("金额") , 0.0);
						if("2".equals(DataUtils.toStr(couponList.get(position).get("优惠券类型")))){//打折券
							payAmount = productTotal * (couponValue /10);
							if(payAmount >0){
								totalView.setText("￥"+priceFormat.format(payAmount+fare));
							}else {
								totalView.setText("￥"+priceFormat.format(0+fare));
							}
						}else{//代金券
							payAmount = productTotal - couponValue;
							if(payAmount >0){
								totalView.setText("￥"+priceFormat.format(payAmount+fare));
							}else {
								totalView.setText("￥"+priceFormat.format(0+fare));
							}
						}
					}
				});
				UserApp.showDialog(couponDialog);
			}
			return true;
		}
		// Any other URL returns false, marking it as not handled here.
		return false;
	}

	private void submitOrder() {
		CtUrlDataLoader ctDataLoader = new CtUrlDataLoader();
		ctDataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void afterFetchData() {

			}

			@Override
			public void onDataCanceled() {

			}

			@Override
			public void onDataLoaded(CtDataLoader data) {
				if (data.resultCode.equals("0")) {
					String zdbh = DataUtils.toStr(data.dataMap.get("zdbh"));
					// The payment screen receives the bill number and the total shown here: payAmount
					// (never below 0) plus fare. The cart counter is bumped and this screen is finished.
					UserApp.gotoUrlFromContext(SqConfirmOrderActivity.this, "act://sq_payment_order/?zdbh="+zdbh+"&total="+priceFormat.format((payAmount > 0 ? payAmount : 0)+fare));
					UserApp.getInstance().incDataUpdateCounter("SHOPCART_" + UserApp.getInstance().getUserId());
					finish();
				}
			}

			@Override
			public void onDataError(String errMsg) {
				UserApp.showDialogMessage(SqConfirmOrderActivity.this, "错误：", errMsg);
			}
		});
		ctDataLoader.custDataUrl = UserApp.getCurrentBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=710851&itemId=1";

		// Each cart item is sent as productId and buyNum strings inside a JSON "list". The chosen
		// coupon is sent as receiveid and the current time as tk.
		Map<String, Object> params = new HashMap<>();
		params.put("addparam_addressId", addressId);
		params.put("addparam_psType", "1");
		params.put("addparam_receiveid", receiveId);
		params.put("addparam_userId", UserApp.getInstance().getUserId());
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		for(Map<String,Object> m :cartItems){
			Map<String,Object> map = new HashMap<>();
			map.put("productId", DataUtils.toStr(m.get("规格编号")));
			map.put("buyNum", DataUtils.toStr(m.get("商品数量")));
			list.add(map);
		}
		Map<String, Object> jsonMap = new HashMap<>();
		jsonMap.put("list", list);
		params.put("addparam_JSONSTR", DataUtils.toJson(jsonMap));
		params.put("tk", System.currentTimeMillis());
		ctDataLoader.postParams = params;
		ctDataLoader.needVerifyCode = true;
		ctDataLoader.init(this, 1);
		ctDataLoader.loadData();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == 1) {
				if(data!=null){
					// The picker's result is expected as JSON with the same keys that showAddress
					// reads.
					Map<String,Object> map = DataUtils.jsonToMap(data.getStringExtra("addressInfo"));
					showAddress(map);
				}
			}
		}
	}

	CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {

		@Override
		public boolean doExecUrl(Activity activity, View urlview, String url) {
			return handleUrlCommand(urlview, url);
		}
	};

}
