/*
 * Adjusts each row of a coupon list built by CtListAdapter. It tints the row by its STATUS value,
 * formats the face value and price for cash vouchers, opens a QR-code screen when the image is
 * tapped, and wires a pay button. Paying first asks the server to prepare the bill, then hands the
 * returned data to the WeChat SDK or to Alipay's PayTask, chosen by the row's payment method text.
 * The Alipay result returns through the hosting MyGroupCouponActivity's handler.
 */
package com.lorrazo.sq_coupon;

import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.ba.util.Codec;
import com.lorrazo.fragment.list.CtListAdapter;
import com.lorrazo.sq_events.R;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.Map;

public class GroupCouponItemAdapter extends CtListAdapter {
	
	/**
	 * Read when rows are drawn and stored app-wide before a WeChat payment. It stays 0 unless
	 * setCouponType is called.
	 */
	private int couponType = 0;  //优惠券类型   0:团购券    1：代金券

	public void setCouponType(int couponType) {
		this.couponType = couponType;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// super.getView returns the row; this method then changes subviews it finds by their Ct
		// names.
		View ret = super.getView(position, convertView, parent);
		final Map<String, Object> item = getItemMap(position);
		FrameLayout flayout = (FrameLayout) CtActEnvHelper.findSubviewOfCtName(
				ret, "flayout");
		String status = DataUtils.toStr(item.get("STATUS"));
		TextView tvPrice = (TextView) CtActEnvHelper.findSubviewOfCtName(ret, "tv_money");
		// Statuses 0, 1 and 2 get the bg_02 background and a red price. Any other value, empty
		// included, gets bg_03 and a gray price.
		if("0".equals(status) || "1".equals(status) || "2".equals(status)) {
			flayout.setBackgroundDrawable(theAct.getResources().getDrawable(R.drawable.wisq_event_coupon_bg_02));
			tvPrice.setTextColor(theAct.getResources().getColor(R.color.lr_red));
		}else {
			flayout.setBackgroundDrawable(theAct.getResources().getDrawable(R.drawable.wisq_event_coupon_bg_03));
			tvPrice.setTextColor(theAct.getResources().getColor(R.color.coupon_gray));
		}

		
		if(couponType == 1) {
			TextView tvContent = (TextView) CtActEnvHelper.findSubviewOfCtName(
					ret, "tv_useconditions");
			tvContent.setVisibility(View.VISIBLE);
			tvContent.setText("代金券￥" + DataUtils.toStr(item.get("券面值")));
			// A purchase amount of 0 or less shows 免费; otherwise ￥ is placed before the raw amount
			// text.
			double i = DataUtils.toDouble(item.get("购买金额"), 0);
			if(i  > 0)
			  tvPrice.setText("￥" + DataUtils.toStr(item.get("购买金额")));
			else
				tvPrice.setText("免费");
			
		}

		final ImageView ivQr = (ImageView) CtActEnvHelper.findSubviewOfCtName(
				ret, "iv_qrcode");
		// Rows whose layout lacks the QR image get no listener.
		if (ivQr != null) {
			ivQr.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// The item map is captured for each row, so the tap carries that row's
					// RECEIVEID and 查询ID.
					UserApp.gotoUrlWithContext(theAct, "act://" + CouponQRCodeActivity.class.getName() + "/?receiveId=" + DataUtils.toStr(item.get("RECEIVEID")) 
							+ "&type=2&id=" + DataUtils.toStr(item.get("查询ID")));
				}
			});
		}
		
		Button btnPay = (Button)CtActEnvHelper.findSubviewOfCtName(ret, "btn_pay");
		if(btnPay != null) {
			// Only "0" gets a pay listener. Every other status clears the listener, so a recycled
			// row never pays the bill of the row it showed before.
			switch (status) {
			case "0":
				final String payType = DataUtils.toStr(item.get("支付方式"));
				btnPay.setText(payType);
				btnPay.setClickable(true);
				btnPay.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// The bill number is stored app-wide under BILLNUMBER before either
						// payment starts.
						String billNo = DataUtils.toStr(item.get("账单编号"));
						UserApp.getInstance().setCityInfo("BILLNUMBER", (Object) billNo);
						// Only the exact text 微信支付 selects WeChat. Any other method text, empty
						// included, goes to Alipay.
						if ("微信支付".equals(payType))
							payByWechat(billNo);
						else 
							payByAlipay(billNo);
					}
				});
				break;
			case "2":
				btnPay.setText("已使用");
				btnPay.setClickable(false);
				break;
			case "3":
				btnPay.setText("已过期");
				btnPay.setClickable(false);
				break;
			default:
				btnPay.setText("");
				btnPay.setOnClickListener(null);
				btnPay.setClickable(false);
				break;
			}

		}
	
		return ret;
	}
	
	/**
	 * 微信支付(订购团购券)
	 */

	private void payByWechat(String billNo) {

		// Asks the server to prepare the WeChat order for this bill, with no progress indicator.
		// Only resultCode "0" moves on: couponType is stored app-wide, and appid, partnerid,
		// prepayid and sign go through Codec.decode while package, noncestr and timestamp are used
		// as given. The app id is then registered and the request sent. Any other code does
		// nothing; an error shows a dialog and a cancel shows a toast.
		CtUrlDataLoader loader = new CtUrlDataLoader();
		loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			public void onDataError(String errMsg) {
				UserApp.showDialogMessage(theAct, "错误提示", errMsg);
			}

			@Override
			public void onDataCanceled() {
				UserApp.showShortToast(theAct, "用户点击取消");

			}

			@Override
			public void onDataLoaded(CtDataLoader loader) {
				if ("0".equals(loader.resultCode)) {
					UserApp.getInstance().setCityInfo("couponType",couponType);
					String appId = Codec.decode(DataUtils.toStr(loader.dataMap.get("appid")));
					String partnerId = Codec.decode(DataUtils.toStr(loader.dataMap.get("partnerid")));
					String prepayId = Codec.decode(DataUtils.toStr(loader.dataMap.get("prepayid")));
					String sign = Codec.decode(DataUtils.toStr(loader.dataMap.get("sign")));
					IWXAPI msgApi = WXAPIFactory.createWXAPI(
							theAct, null);
					msgApi.registerApp(appId);
					PayReq req = new PayReq();

					req.appId = appId;
					req.partnerId = partnerId;
					req.prepayId = prepayId;
					req.packageValue = DataUtils.toStr(loader.dataMap.get("package"));
					req.nonceStr = DataUtils.toStr(loader.dataMap.get("noncestr"));
					req.timeStamp = DataUtils.toStr(loader.dataMap.get("timestamp"));
					req.sign = sign;
					msgApi.sendReq(req);
				}
			}

			@Override
			public void afterFetchData() {

			}
		});
		loader.custDataUrl =UserApp.getServerUrl() + "ct/utf8cv.nx?dataType=json&cvId=13241&itemId=1";
		// tk appends the current time so each request URL differs.
		loader.custDataUrl += "&addparam_zdbh=" + billNo + "&tk=" + System.currentTimeMillis();
		loader.cacheExpireTm = 0L;
		loader.needVerifyCode = true;
		loader.showProgress = false;
		loader.init(theAct, 1);
		loader.loadData();
	}
	
	public void payByAlipay(String outTradeNo) {

		// Asks the server for an Alipay order string for this trade number. On resultCode "0" it
		// runs PayTask.payV2 on a new thread, since that call blocks until payment ends. It then
		// posts the result map as message 1 to MyGroupCouponActivity's handler, so theAct must be
		// that activity or the cast fails on the worker thread. Errors show a dialog, cancels are
		// silent, and other codes do nothing.
		CtUrlDataLoader loader = new CtUrlDataLoader();
		loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			public void onDataError(String errMsg) {
				UserApp.showDialogMessage(theAct, "错误提示", errMsg);
			}

			@Override
			public void onDataCanceled() {
			}

			@Override
			public void onDataLoaded(CtDataLoader loader) {
				if ("0".equals(DataUtils.toStr(loader.resultCode))) {
					final String orderInfo = DataUtils.toStr(loader.dataMap.get("orderInfo"));
					Runnable payRunnable = new Runnable() {
						@Override
						public void run() {
							PayTask alipay = new PayTask(theAct);
							Map<String, String> result = alipay.payV2(orderInfo, true);
							Message msg = new Message();
							msg.what = 1;
							msg.obj = result;
							((MyGroupCouponActivity)theAct).handler.sendMessage(msg);
						}
					};

					Thread payThread = new Thread(payRunnable);
					payThread.start();
				}
			}

			@Override
			public void afterFetchData() {

			}
		});
		loader.custDataUrl = UserApp.getServerUrl() + "ct/utf8cv.nx?dataType=json&cvId=710783&itemId=1";
		loader.custDataUrl += "&addparam_outtradeno=" + outTradeNo + "&tk=" + System.currentTimeMillis();
		loader.cacheExpireTm = 0L;
		loader.needVerifyCode = true;
		loader.showProgress = false;
		loader.init(theAct, 1);
		loader.loadData();
	}
}
