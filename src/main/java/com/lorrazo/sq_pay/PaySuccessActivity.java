/*
 * Shows the outcome of a payment by asking the server whether the stored bill was paid. Only a
 * confirmed result swaps the spinner for the finished icon, shows the earned points and offers a
 * follow-up button. Gift coupons sent by the server are inflated into rows, and each row's button
 * opens that coupon's own link. The follow-up button's label and its target both depend on the
 * stored order type.
 */
package com.lorrazo.sq_pay;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.sq_order.MyOrderActivity;
import com.lorrazo.sq_products.R;

import java.util.List;
import java.util.Map;

public class PaySuccessActivity extends Activity {

	private Button viewOrderButton;
	private String billNumber;//账单编号

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_pay_success);
		CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
		viewOrderButton = (Button)findViewById(R.id.btn_check);
		CtActEnvHelper.setViewValue(this, "middle_title", "支付订单");

		// The bill number does not come from the intent, so it must already be stored under this
		// key before this screen opens.
		billNumber = UserApp.getInstance().getCityInfo("BILLNUMBER");
		// The spinner stays visible until the server confirms payment, because the error and
		// cancel callbacks are empty.
		findViewById(R.id.progress).setVisibility(View.VISIBLE);
		findViewById(R.id.iv_finish).setVisibility(View.GONE);
		// Posting to the app handler runs the request after onCreate returns.
		UserApp.getInstance().getHandler().post(new Runnable() {
			@Override
			public void run() {
				loadPaySuccessData(billNumber);
			}
		});
	}

	public void loadPaySuccessData(String BILLNUMBER){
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
				// Only a result code of "0" together with res equal to 1 counts as paid.
				if("0".equals(DataUtils.toStr(data.resultCode))) {
					int isOK = DataUtils.toInt(data.dataMap.get("res"));
					if (isOK == 1){
						findViewById(R.id.progress).setVisibility(View.GONE);
						findViewById(R.id.iv_finish).setVisibility(View.VISIBLE);
						findViewById(R.id.tv_tip).setVisibility(View.VISIBLE);
						TextView score = (TextView)findViewById(R.id.tv_score);
						score.setVisibility(View.VISIBLE);
						score.setText("恭喜您获得" + data.dataMap.get("getscore") + "积分");
						// Type "0" leads to the order list and "1" to the voucher list. Any other
						// value hides the button, so the voucher branch in the click handler is
						// reached only for "1".
						final String orderType = UserApp.getInstance().getCityInfo("orderType");
						if("0".equals(orderType)){
							viewOrderButton.setVisibility(View.VISIBLE);
							viewOrderButton.setText("查看我的订单");
						}else if("1".equals(orderType)){
							viewOrderButton.setVisibility(View.VISIBLE);
							viewOrderButton.setText("查看我的代金券");
						}else{
							viewOrderButton.setVisibility(View.GONE);
						}
						viewOrderButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if("0".equals(orderType)){
									UserApp.gotoUrlWithContext(PaySuccessActivity.this, "act://" + MyOrderActivity.class.getName() + "/");
								}else{
									UserApp.gotoUrlWithContext(PaySuccessActivity.this, "act://sq_mygroupCouponList/?couponType=1");
								}

							}
						});
						// Each map becomes one row whose tagged views are filled from its fields.
						// A missing or empty list adds no rows.
						if (data.dataMap.containsKey("DataBand_ct_礼包券")) {
							List<Map<String, Object>> ss = DataUtils.toMapList(data.dataMap.get("DataBand_ct_礼包券"));
							if(ss != null && ss.size()>0){
								LinearLayout ll_giftcoupon = (LinearLayout) findViewById(R.id.ll_giftcoupon);
								for(final Map<String, Object> map:ss) {
									View view = LayoutInflater.from(PaySuccessActivity.this).inflate(R.layout.act_sq_giftcoupon_item, null);
									Button btuse = (Button)view.findViewById(R.id.btn_use);
									btuse.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											Log.i("onClick",DataUtils.toStr(map.get("活动链接")));
											UserApp.gotoUrlFromContext(PaySuccessActivity.this,DataUtils.toStr(map.get("活动链接")));
										}
									});
									CtActEnvHelper.createCtTagUIEx(PaySuccessActivity.this, view, map, urlExecEvent);
									ll_giftcoupon.addView(view);
								}
							}
						}
					}

				}
			}

			@Override
			public void onDataError(String arg0) {

			}

		});
		ctDataLoader.custDataUrl = UserApp.getCurrentBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=13102&itemId=1&addparam_zdbh="+BILLNUMBER;
		ctDataLoader.needVerifyCode = true;
		ctDataLoader.showProgress = true;
		ctDataLoader.init(this, 1);
		ctDataLoader.loadData();
	}

	/**
	 * Returns false for every URL, so this screen acts on none of the tag-view links itself.
	 */
	CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent(){

		@Override
		public boolean doExecUrl(Activity activity, View urlView, String url) {
			return false;
		}
	};
}
