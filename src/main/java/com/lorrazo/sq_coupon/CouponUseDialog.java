/*
 * Shows a centred dialog with the details of one coupon and the person who claimed it, and lets
 * the user redeem it. setCouponData must be called before the dialog is first shown, because
 * onCreate reads couponData only once to fill the views. onCreate also keeps the claimer's phone
 * number in receiptNo. useCoupon then sends receiveId, the user id and that number to the server,
 * shows a toast, and closes the dialog when the call succeeds. If the coupon has expired, has been
 * used or has not started, the OK button only closes the dialog.
 */
package com.lorrazo.sq_coupon;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.sq_events.R;

import java.util.List;
import java.util.Map;

//未使用的优惠券详情
public class CouponUseDialog extends Dialog {

    /**
     * Read only inside onCreate, so changing it after the dialog has been shown does not update
     * the views.
     */
    private Map<String, Object> couponData;
    private Context context;
    /**
     * Worked out once in the constructor, so a later screen rotation does not change the dialog
     * width.
     */
    private int dialogWidth;
    /**
     * Goes into the redeem URL in useCoupon; set it before the OK button can be pressed.
     */
    private String receiveId;
    /**
     * Filled in onCreate from the first claimer record and used only when the redeem URL is built.
     */
    private String receiptNo;
    public void setReceiveId(String receiveId) {
        this.receiveId = receiveId;
    }

    public void setCouponData(Map<String, Object> couponData) {
        this.couponData = couponData;
    }

    public CouponUseDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        int dWidth = wm.getDefaultDisplay().getWidth();
        // The width is the display width minus twice DataUtils.dpToPx(context, 5). If that
        // returns 15, a 1080 px display gives 1050.
        dialogWidth = dWidth - DataUtils.dpToPx(context, 5.0F) * 2;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = LayoutInflater.from(context);
        View popupView = inflater.inflate(R.layout.dlg_coupon_use, null);
        setContentView(popupView);

        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();

        // A fixed pixel width with wrap-content height keeps the dialog near the full screen width
        // while its height follows the content.
        lp.width = dialogWidth;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setAttributes(lp);

        final TextView tv_denomination = (TextView) popupView.findViewById(R.id.tv_denomination);
        final TextView couponName = (TextView) popupView.findViewById(R.id.tv_coupon_name);
        final TextView couponPhone = (TextView) popupView.findViewById(R.id.tv_coupon_phone);
        final TextView couponTime = (TextView) popupView.findViewById(R.id.tv_coupon_time);
        TextView tv_validityDay = (TextView) popupView.findViewById(R.id.tv_validityDay);
        TextView tv_useconditions = (TextView) popupView.findViewById(R.id.tv_useconditions);
        TextView tv_shopName = (TextView) popupView.findViewById(R.id.tv_shopName);
        final TextView tv_receive = (TextView) popupView.findViewById(R.id.tv_receive);
        final TextView tv_tip = (TextView) popupView.findViewById(R.id.tv_tip);
        LinearLayout ll_couponInfo = (LinearLayout) popupView.findViewById(R.id.ll_couponInfo);
        Button btn_ok = (Button) popupView.findViewById(R.id.btn_ok);
        Button btn_cancel = (Button) popupView.findViewById(R.id.btn_cancel);

        // The default OK action redeems the coupon; the unusable-coupon branch below swaps it for
        // a plain dismiss.
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                useCoupon();
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        if (couponData != null) {
            // Only the first entry of the coupon-info list is shown; an empty or missing list
            // leaves the coupon views as they are in the layout.
            List<Map<String, Object>> couponInfos = DataUtils.getMapList(couponData, null, "优惠券信息", "优惠券信息 ");
            if (couponInfos != null && couponInfos.size() > 0) {
                final Map<String, Object> couponInfo = couponInfos.get(0);
                CtActEnvHelper.createCtTagUIEx((Activity) context, popupView, couponInfo, new CtActEnvHelper.OnCtViewUrlExecEvent() {
                    @Override
                    public boolean doExecUrl(Activity act, View v, String url) {
                        return false;
                    }
                });
                int type = DataUtils.toInt(couponInfo.get("优惠券类型"));
                // Type 2 shows the face value as a discount rate, so 8 becomes "8折"; any other
                // type shows an amount, so 50 becomes "￥50".
                if (type == 2) {
                    tv_denomination.setText(DataUtils.toStr(couponInfo.get("券面值") + "折"));
                } else {
                    tv_denomination.setText("￥" + DataUtils.toStr(couponInfo.get("券面值")));
                }
                String str = DataUtils.toStr(couponInfo.get("使用条件"));
                // An empty condition clears the text; "100" becomes "满100消费可使用".
                if (str.equals("")) {
                    tv_useconditions.setText("");
                } else {
                    tv_useconditions.setText(new StringBuffer("满").append(str).append("消费可使用"));
                }
                ll_couponInfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the coupon block opens the business homepage, passing 商家编号 as
                        // itemId.
                        UserApp.gotoUrlFromContext(context, "act://com.lorrazo.sq_business.SqBusinessHomepageActivity/?itemId=" +
                                DataUtils.toStr(couponInfo.get("商家编号")));
                    }
                });
                tv_shopName.setText(DataUtils.toStr(couponInfo.get("商家名称")));
                tv_validityDay.setText(DataUtils.toStr(couponInfo.get("开始日期")) + "~" + DataUtils.toStr(couponInfo.get("结束日期")));

                // These texts hold for a usable coupon and are overwritten below when it cannot be
                // used.
                tv_receive.setText("可使用");
                tv_tip.setText("是否使用优惠券?");
                int used = DataUtils.toInt(couponInfo.get("是否使用"));
                int isExpire = DataUtils.toInt(couponInfo.get("是否过期"));
                int isStart = DataUtils.toInt(couponInfo.get("是否开始"));
                // Each check overwrites the label, so when several flags are set the last one
                // wins: not started beats used, which beats expired.
                if (isExpire == 1 || used == 1 || isStart == 0) {
                    //如果已过期、已被使用或未开始，状态改为"已过期"、"已使用"或"未开始"
                    tv_receive.setBackgroundResource(R.drawable.wisq_event_coupon_bg_03);
                    if (isExpire == 1) {
                        tv_receive.setText("已过期");
                    }
                    if (used == 1) {
                        tv_receive.setText("已使用");
                    }
                    if (isStart == 0) {
                        tv_receive.setText("未开始");
                    }
                    tv_tip.setVisibility(View.VISIBLE);
                    tv_tip.setText("优惠券无法使用！");
                    // INVISIBLE rather than GONE keeps the button's space, so OK stays where it
                    // was.
                    btn_cancel.setVisibility(View.INVISIBLE);
                    btn_ok.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dismiss();
                        }
                    });
                }
            }
            List<Map<String, Object>> receivers = DataUtils.getMapList(couponData, null, "领券人信息", "领券人信息 ");
            if (receivers != null && receivers.size() > 0) {
                Map<String, Object> receiver = receivers.get(0);
                // Only the first claimer record is used; the raw map values are joined straight
                // into the text, not passed through DataUtils.toStr.
                couponName.setText("用户：" + receiver.get("领券人名字"));
                couponTime.setText("领券时间：" + receiver.get("领券时间"));
                receiptNo = DataUtils.toStr(receiver.get("领券手机号码"));
                couponPhone.setText("领券手机号码：" + receiptNo);
            }
        }
    }

    /**
     * Builds a new loader on each call, so pressing OK twice sends two separate requests.
     */
    public void useCoupon() {
        CtUrlDataLoader tmpLoader = new CtUrlDataLoader();
        tmpLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader sender) {
                UserApp.showShortToast("优惠劵使用成功！");
                // The dialog closes only on success; on an error or cancel it stays open after the
                // toast, so the user can press OK again.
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
        tmpLoader.showProgress = true;
        // The URL is the current base URL followed by the redeem query with receiveId, the user id
        // and receiptNo.
        tmpLoader.custDataUrl = UserApp.getCurrentBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=12781&itemId=1&receiveId=" + receiveId +
                "&addparam_userId=" + UserApp.getInstance().getUserId() + "&addparam_receiptNo=" + receiptNo;
        tmpLoader.cacheExpireTm = 0;
        tmpLoader.init(context, 1);
        tmpLoader.loadData();
    }

}
