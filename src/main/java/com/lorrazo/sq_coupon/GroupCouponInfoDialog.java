/*
 * Shows one coupon's details in a centered dialog and lets the user send a use request for it. The
 * caller sets the receive id and the coupon data before the dialog is first shown, because
 * onCreate reads couponData only once. That read fills the views, decides between group coupon and
 * cash voucher, and turns OK into a plain close when the coupon can't be used. useCoupon then
 * sends the receive id, user id and the buyer phone to the server, and closes the dialog on
 * success.
 */
package com.lorrazo.sq_coupon;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.sq_events.R;

import java.util.List;
import java.util.Map;

public class GroupCouponInfoDialog extends Dialog {

	private Context context;
	private String receiveId;
	private Map<String, Object> couponData;
	private int width;
	private int couponType = 0;         //优惠券类型   0:团购券   1:代金券
	/**
	 * Filled from the buyer info in onCreate and sent later by useCoupon. It stays null when the
	 * data has no buyer entry.
	 */
	private String phone;

	public GroupCouponInfoDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		// The dialog is the screen width less a 20dp margin on each side. For example, a 1080px
		// screen where 20dp is 60px gives 1080 - 120 = 960px.
		width = wm.getDefaultDisplay().getWidth()
				- (DataUtils.dpToPx(context, 20) * 2);
	}

	/**
	 * 设置对话框数据
	 */
	public void setReceiveId(String receiveId) {
		this.receiveId = receiveId;
	}

	public void setCouponData(Map<String, Object> couponData) {
		this.couponData = couponData;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.dlg_groupcoupon_info, null);
		setContentView(view);
		Window window = this.getWindow();
		WindowManager.LayoutParams attributes = window.getAttributes();
		attributes.width = width;
		attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setGravity(Gravity.CENTER); // 居中显示
		window.setAttributes(attributes);
		TextView tvName = (TextView) view.findViewById(R.id.tv_coupon_name);
		TextView tvPhone = (TextView) view.findViewById(R.id.tv_coupon_phone);
		TextView tvTime = (TextView) view.findViewById(R.id.tv_coupon_time);
		TextView tvTip = (TextView) view.findViewById(R.id.tv_tip);
		TextView tvStatus = (TextView) view.findViewById(R.id.tv_status);
		Button btnOk = (Button) view.findViewById(R.id.btn_ok);
		Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);

		// OK first triggers useCoupon. An unusable coupon later gets a new listener that replaces
		// this one, since a view holds a single click listener.
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				useCoupon();
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GroupCouponInfoDialog.this.dismiss();
			}
		});

		if (couponData != null) {
			// 团购卷信息
			List<Map<String, Object>> couponInfos = DataUtils.getMapList(couponData,
					null, "团购券信息", "团购券信息 ");
			if (couponInfos != null && couponInfos.size() > 0) {
				Map<String, Object> couponInfo = couponInfos.get(0);
				// couponType changes only when this key is present; otherwise it keeps its
				// previous value, which is 0 on a new dialog.
				if (couponInfo.containsKey("券类型")) {
					if (DataUtils.toStr(couponInfo.get("券类型")).equals("代金券"))
						couponType = 1;
					else
						couponType = 0;
				}
				CtActEnvHelper.createCtTagUIEx((Activity) context, view,
						couponInfo,
						new CtActEnvHelper.OnCtViewUrlExecEvent() {

							@Override
							public boolean doExecUrl(Activity act, View uiObj,
									String url) {
								return false;
							}
						});
				if (couponType == 1) {
					TextView tvPrice = (TextView) view
							.findViewById(R.id.tv_money);
					TextView tvConditions = (TextView) view
							.findViewById(R.id.tv_useconditions);
					tvConditions.setVisibility(View.VISIBLE);
					tvConditions.setText("代金券￥"
							+ DataUtils.toStr(couponInfo.get("券面值")));
					// An amount of 0 or less shows 免费. Otherwise ￥ is placed before the raw amount
					// text, so 9.9 shows as ￥9.9.
					double i = DataUtils.toDouble(couponInfo.get("购买金额"), 0);
					if (i > 0)
						tvPrice.setText("￥"
								+ DataUtils.toStr(couponInfo.get("购买金额")));
					else
						tvPrice.setText("免费");

				}
				// The tip stays hidden unless the coupon turns out unusable below.
				tvTip.setVisibility(View.GONE);
				int isUsed = DataUtils.toInt(couponInfo.get("是否使用"));
				int isExpired = DataUtils.toInt(couponInfo.get("是否过期"));
				int isStarted = DataUtils.toInt(couponInfo.get("是否开始"));
				// Later checks overwrite earlier ones, so not-started wins over used, and used
				// wins over expired. For example, 是否使用 1 with 是否开始 0 shows 没开始.
				if (isExpired == 1 || isUsed == 1 || isStarted == 0) {
					String status = "";
					if (isExpired == 1)
						status = "已过期";
					if (isUsed == 1)
						status = "已使用";
					if (isStarted == 0)
						status = "没开始";
					tvStatus.setText(status);
					tvStatus.setBackgroundDrawable(context.getResources()
							.getDrawable(R.drawable.wisq_event_coupon_bg_03));
					tvTip.setVisibility(View.VISIBLE);
					if (couponType == 1)
						tvTip.setText("代金券" + status + "！");
					else
						tvTip.setText("团购券" + status + "！");
					// Cancel is made invisible but keeps its space, leaving OK as the only action.
					btnCancel.setVisibility(View.INVISIBLE);
					btnOk.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							GroupCouponInfoDialog.this.dismiss();
						}
					});
				}
			}

			// 购券人信息
			List<Map<String, Object>> buyerInfos = DataUtils.getMapList(couponData,
					null, "购券人信息", "购券人信息 ");
			if (buyerInfos != null && buyerInfos.size() > 0) {
				Map<String, Object> buyerInfo = buyerInfos.get(0);
				// These values are joined as raw objects, so a missing key shows as the text null.
				tvName.setText("用户：" + buyerInfo.get("购券人名字"));
				tvTime.setText("领券时间：" + buyerInfo.get("购券时间"));
				phone = DataUtils.toStr(buyerInfo.get("购券手机号码"));
				tvPhone.setText("领券手机号码：" + phone);
			}
		}
	}

	/**
	 * Sends the use request with a progress indicator and the verify-code flag; the tk timestamp
	 * makes each URL differ. On success it shows a toast by coupon type and dismisses. An error
	 * toasts the server message and a cancel toasts a notice; in both cases the dialog stays open.
	 */
	public void useCoupon() {
		CtUrlDataLoader loader = new CtUrlDataLoader();
		loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader loader) {
				if (couponType == 1)
					UserApp.showShortToast("代金券使用成功！");
				else
					UserApp.showShortToast("团购券使用成功！");
				dismiss();
			}

			@Override
			public void onDataError(String errMsg) {
				UserApp.showShortToast(errMsg);
			}

			@Override
			public void onDataCanceled() {
				UserApp.showShortToast("取消操作");
			}

			@Override
			public void afterFetchData() {

			}
		});
		loader.showProgress = true;
		loader.custDataUrl = UserApp.getServerUrl() + "ct/utf8cv.nx?dataType=json&cvId=13268&itemId=1";
		loader.custDataUrl += "&receiveId=" + receiveId + "";
		loader.custDataUrl += "&addparam_userId="
				+ UserApp.getInstance().getUserId() + "&addparam_receiptNo=" + phone + "&tk="
				+ System.currentTimeMillis();
		loader.cacheExpireTm = 0L;
		loader.needVerifyCode = true;
		loader.init(context, 1);
		loader.loadData();
	}
}
