package com.lorrazo.sq_pay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.ba.util.Codec;
import com.lorrazo.sq_order.MyOrderActivity;
import com.lorrazo.sq_products.R;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.Map;

public class SqPaymentOrderActivity extends Activity
{
    private TextView totalView;
    private RadioButton weixinRadio;
    private RadioButton alipayRadio;
    private Button payButton;
    /**
     * Set from the "zdbh" extra only when present, otherwise null; both payment requests carry it
     * as addparam_zdbh.
     */
    private String billNo;
    private String totalAmount;
    /**
     * Not reassigned in this class, so it stays 0: that is the value stored under "orderType", and
     * the payment handler takes its non-group-coupon route.
     */
    private int orderType = 0;
    /**
     * Fixed at "0" here and appended as the couponType query parameter when a payment does not
     * succeed.
     */
    private String couponType = "0";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sq_payment_order);
        // Routes command URLs from tagged views to handleUrlCmd; ctUrlEvent is a field
        // initializer, so it is already set when onCreate runs.
        CtActEnvHelper.createCtTagUI(this, null, ctUrlEvent);
        CtActEnvHelper.setViewValue(this,"middle_title","支付订单");
        // Order matters: totalAmount must be read before showAmount uses it, and bindViews must
        // fill the view fields before showAmount and bindClickListeners touch them.
        initIntentData();
        bindViews();
        showAmount();
        bindClickListeners();
    }

    private void initIntentData() {
        if(getIntent().hasExtra("zdbh")){
            billNo = getIntent().getStringExtra("zdbh");
        }
        if(getIntent().hasExtra("total")){
            totalAmount = getIntent().getStringExtra("total");
        }
        UserApp.getInstance().setCityInfo("BILLNUMBER",billNo);
        UserApp.getInstance().setCityInfo("orderType",orderType);
    }

    private void showAmount() {
        totalView.setText("￥" + totalAmount);
        // The label starts on WeChat because bindViews checks the WeChat radio by default.
        payButton.setText("微信支付￥" + totalAmount);
    }

    private void bindViews() {
        totalView = (TextView) findViewById(R.id.tv_total);
        weixinRadio = (RadioButton) findViewById(R.id.rb_weixin);
        alipayRadio = (RadioButton) findViewById(R.id.rb_alipay);
        payButton = (Button) findViewById(R.id.btn_pay);
        // WeChat is the default; handleUrlCmd decides the payment path from this radio alone.
        weixinRadio.setChecked(true);
        alipayRadio.setChecked(false);
    }

    private void bindClickListeners() {
        // Each click sets both radios by hand so only one stays checked, and rewrites the button
        // label with the matching method and the same total.
        weixinRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                weixinRadio.setChecked(true);
                alipayRadio.setChecked(false);
                payButton.setText("微信支付￥" + totalAmount);
            }
        });
        alipayRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                weixinRadio.setChecked(false);
                alipayRadio.setChecked(true);
                payButton.setText("支付宝支付￥" + totalAmount);
            }
        });
    }

    CtActEnvHelper.OnCtViewUrlExecEvent ctUrlEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(final Activity mainActivity, View v, String execUrl) {
            return handleUrlCmd(v, execUrl);
        }
    };

    private boolean handleUrlCmd(View v, String execUrl){
        if (execUrl.startsWith("cmd://pay/")) {
            if(weixinRadio.isChecked()){
                payWechat(billNo);
            }else{
                payAlipay(billNo);
            }
            return true;
        }
        return false;
    }

    /**
     * Fetches WeChat payment fields for the bill and hands them to the WeChat SDK. On result code
     * "0", appid, partnerid, prepayid and sign pass through Codec.decode, while package, noncestr
     * and timestamp are used as returned. The API is registered with the decoded app id before the
     * request is sent. Any other code does nothing.
     */
    private void payWechat(final String zdbh) {
        CtUrlDataLoader ctx = new CtUrlDataLoader();
        ctx.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void afterFetchData() {
            }
            @Override
            public void onDataLoaded(CtDataLoader loader) {
                if ("0".equals(loader.resultCode)) {
                    UserApp.getInstance().setCityInfo("BILLNUMBER",zdbh);
                    String appId = Codec.decode(DataUtils.toStr(loader.dataMap.get("appid")));
                    String partnerId = Codec.decode(DataUtils.toStr(loader.dataMap.get("partnerid")));
                    String prepayId = Codec.decode(DataUtils.toStr(loader.dataMap.get("prepayid")));
                    String sign = Codec.decode(DataUtils.toStr(loader.dataMap.get("sign")));
                    IWXAPI wxPay = WXAPIFactory.createWXAPI(SqPaymentOrderActivity.this, appId,false);
                    wxPay.registerApp(appId);
                    PayReq pl = new PayReq();
                    pl.appId = appId;
                    pl.partnerId = partnerId;
                    pl.prepayId = prepayId;
                    pl.packageValue = DataUtils.toStr(loader.dataMap.get("package"));
                    pl.nonceStr = DataUtils.toStr(loader.dataMap.get("noncestr"));
                    pl.timeStamp = DataUtils.toStr(loader.dataMap.get("timestamp"));
                    pl.sign = sign;
                    wxPay.sendReq(pl);
                    // The activity closes as soon as the request is handed to the SDK; payHandler
                    // plays no part on this path.
                    finish();
                }
            }

            @Override
            public void onDataError(String errorInfo) {
                UserApp.showDialogMessage(SqPaymentOrderActivity.this,"错误提示",errorInfo);
            }
            @Override
            public void onDataCanceled() {
                UserApp.showShortToast(SqPaymentOrderActivity.this,"用户点击取消");
            }
        });
        String custUrl = UserApp.getCurrentBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=710853&itemId=1&addparam_zdbh=" + zdbh;
        // The millisecond "tk" suffix gives each request a distinct URL.
        ctx.custDataUrl = custUrl + "&tk=" + System.currentTimeMillis();
        ctx.cacheExpireTm = 0l;
        ctx.needVerifyCode = true;
        ctx.showProgress = false;
        ctx.init(this, 1);
        ctx.loadData();
    }

    /**
     * Fetches an "orderInfo" string for the bill and passes it to Alipay's PayTask. payV2 blocks
     * until the payment flow ends, so it runs on a new thread. Its result map comes back to the
     * main thread through payHandler as message what 1. A result code other than "0" starts no
     * payment.
     */
    public void payAlipay(final String zdbh) {
        CtUrlDataLoader ctx = new CtUrlDataLoader();
        ctx.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void afterFetchData() {
            }
            @Override
            public void onDataLoaded(CtDataLoader loader) {
                if ("0".equals(DataUtils.toStr(loader.resultCode))) {
                    final String orderInfo = DataUtils.toStr(loader.dataMap.get("orderInfo"));
                    UserApp.getInstance().setCityInfo("BILLNUMBER",zdbh);
                    Log.i("SqPaymentOrderActivity","onDataLoaded: " + UserApp.getInstance().getCityInfo("BILLNUMBER"));
                    final Runnable payRunnable = new Runnable() {

                        @Override
                        public void run() {
                            PayTask alipay = new PayTask(SqPaymentOrderActivity.this);
                            Map<String, String> result = alipay.payV2(orderInfo,true);

                            Message msg = new Message();
                            msg.what = 1;
                            msg.obj = result;
                            payHandler.sendMessage(msg);
                        }
                    };
                    Thread payThread = new Thread(payRunnable);
                    payThread.start();
                }
            }
            @Override
            public void onDataError(String errorInfo) {
                UserApp.showDialogMessage(SqPaymentOrderActivity.this,"错误提示",errorInfo);
            }
            @Override
            public void onDataCanceled() {
                UserApp.showShortToast(SqPaymentOrderActivity.this,"用户点击取消");
            }
        });
        String custUrl = UserApp.getCurrentBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=710855&itemId=1&addparam_zdbh=" + zdbh;
        ctx.custDataUrl = custUrl + "&tk=" + System.currentTimeMillis();
        ctx.cacheExpireTm = 0l;
        ctx.needVerifyCode = true;
        ctx.showProgress = false;
        ctx.init(this, 1);
        ctx.loadData();
    }

    /**
     * Created with the no-argument constructor while the activity is being built on the main
     * thread, so handleMessage runs there, where navigation and finish can be called.
     */
    @SuppressLint("HandlerLeak")
    private Handler payHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    payResult.getResultInfo();
                    String resultStatus = payResult.getResultStatus();

                    // Only status "9000" counts as success and opens PaySuccessActivity. Every
                    // other status goes to an order list chosen by orderType, and both branches
                    // finish this activity.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        UserApp.gotoUrlWithContext(SqPaymentOrderActivity.this,"act://"+ PaySuccessActivity.class.getName());
                        finish();
                    } else {
                        // 其他状态值则为支付失败
                        if(orderType == 1){
                            UserApp.gotoUrlWithContext(SqPaymentOrderActivity.this,"act://sq_mygroupCouponList/?couponType="+couponType);
                        }else{
                            UserApp.gotoUrlWithContext(SqPaymentOrderActivity.this,"act://" + MyOrderActivity.class.getName() + "/?couponType="+couponType);
                        }
                        finish();
                    }
                }
                break;
                default:
                    break;
            }
        };
    };

}
