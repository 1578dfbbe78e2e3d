package com.lorrazo.sq_pay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.ba.util.Codec;
import com.lorrazo.sq_common.activity.BottomMenuDialog;
import com.lorrazo.sq_products.R;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 支付详情页
 */
public class PayDetailActivity extends Activity
{
    /**
     * 价格格式化
     */
    DecimalFormat priceFormat;

    /**
     * 商品名称
     */
    private TextView activityNameView;

    /**
     * 图片的图片id
     */
    private String picId;

    /**
     * 显示图片
     */
    private ImageView pictureView;

    /**
     * 商品名称
     */
    private String activityName;

    /**
     * 商品ID
     */
    private String activityId;

    /**
     * 总计
     */
    private TextView orderMoneyView;

    /**
     * 单价
     */
    private double price;

    /**
     * 数量
     */
    private int num = 1;

    /**
     * 可最大限购数量
     */
    private int maxBuyNum = -1;

    /**
     * 优惠券类型
     */
    private int couponType = 0;

    /**
     * 微信单选
     */
    private RadioButton weixinRadio;

    /**
     * 支付宝单选
     */
    private RadioButton alipayRadio;

    /**
     * 支付按钮
     */
    private Button payButton;

    /**
     * Quantity field. refreshPrice writes num into it, and the watcher set up in bindListeners
     * reads typed values back into num.
     */
    private EditText numberInput;

    /**
     * 优惠卷布局
     */
    private LinearLayout couponLayout;

    /**
     * 优惠卷选择
     */
    private TextView couponView;

    /**
     * 优惠券的RECEIVEID
     */
    private String receiveId = "0";

    /**
     * Parsed from the "orderInfo" extra. It supplies the purchase limit, the unit price and the
     * "ID" sent when paying, and it also feeds createCtTagUI.
     */
    private Map<String, Object> orderInfo;

    /**
     * 优惠券列表
     */
    private List<Map<String, Object>> couponList = new ArrayList<Map<String, Object>>();

    /**
     * Receives URLs fired by views built by createCtTagUI and forwards them to handleCommand. The
     * returned boolean reports whether the URL was consumed.
     */
    CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent()
    {
        @Override
        public boolean doExecUrl(Activity act, View view, String url)
        {
            return handleCommand(view, url);
        }
    };

    /**
     * The steps run in a fixed order. Intent fields must be read before initViews, which reads
     * orderInfo's price and activityName. initViews must run before loadPicture, which needs
     * pictureView. bindListeners comes last, so refreshPrice inside initViews sets the quantity
     * text before the watcher exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.act_sq_pay_paydetail);
        CtActEnvHelper.setViewValue(this, "middle_title", "支付订单");

        orderInfo = DataUtils.toMap(getIntent().getStringExtra("orderInfo"));
        activityName = getIntent().getStringExtra("activityName");
        activityId = getIntent().getStringExtra("activityId");
        picId = getIntent().getStringExtra("picId");

        // When the key is absent or its value cannot be parsed as an int, maxBuyNum stays -1,
        // which every check in this class treats as no limit.
        if (orderInfo.containsKey("最大限购数量"))
        {
            maxBuyNum = DataUtils.toInt(orderInfo.get("最大限购数量"), -1);
        }

        if (getIntent().hasExtra("couponType"))
        {
            // couponType defaults to 0. It is stored for WeChat payment and is passed to the
            // coupon list page after Alipay payment.
            couponType = DataUtils.toInt(getIntent().getStringExtra("couponType"), 0);
        }

        CtActEnvHelper.createCtTagUI(this, orderInfo, urlExecListener);

        // "#.##" keeps at most two decimals and drops trailing zeros. For example, 19.9 × 3 =
        // 59.699999999999996 is shown as "59.7", and 3.0 is shown as "3".
        priceFormat = new DecimalFormat("#.##");

        initViews();

        loadPicture();

        bindListeners();
    }

    private void loadPicture()
    {
        // The cacheKey timestamp makes each picture URL distinct, so an earlier cached response is
        // not reused.
        String url = UserApp.getCurrentBaseUrl()
                + "ctweixun.nx?action=getPic&picId=" + picId + "&sizeType=3"
                + "&cacheKey=" + System.currentTimeMillis();
        CtWebImageLoader.loadImageUrlToView(this, pictureView, url);
    }

    private void initViews()
    {
        pictureView = (ImageView) findViewById(R.id.iv_img);
        orderMoneyView = (TextView) findViewById(R.id.tv_orderMoney);
        // Only styled with a strike-through here; the view is not kept in a field.
        TextView oldMoneyView = (TextView) findViewById(R.id.tv_oldmoney);
        //中划线
        oldMoneyView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        activityNameView = (TextView) findViewById(R.id.tv_actvityName);
        numberInput = (EditText) findViewById(R.id.et_num);

        activityNameView.setText(activityName);

        price = DataUtils.toDouble(orderInfo.get("购买金额"));
        weixinRadio = (RadioButton) findViewById(R.id.rb_weixin);

        alipayRadio = (RadioButton) findViewById(R.id.rb_alipay);

        payButton = (Button) findViewById(R.id.btn_pay);

        couponLayout = (LinearLayout) findViewById(R.id.ll_hasCoupon);
        couponView = (TextView) findViewById(R.id.tv_selectCoupon);
        //初始默认隐藏
        couponLayout.setVisibility(View.GONE);
        // Sets the quantity text to "1", writes the first totals and starts the first coupon
        // query. The text watcher is not attached yet, so this path runs only once.
        refreshPrice();
    }

    private void bindListeners()
    {
        // The two radio buttons are toggled by hand in their click listeners, leaving exactly one
        // checked after either click. handleCommand reads only weixinRadio, so when it is
        // unchecked, payment goes through Alipay.
        weixinRadio.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                weixinRadio.setChecked(true);
                alipayRadio.setChecked(false);
            }
        });

        alipayRadio.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                weixinRadio.setChecked(false);
                alipayRadio.setChecked(true);
            }
        });

        numberInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                Log.i("onTextChanged: ", s.toString());
                String content = s.toString().trim();
                // An empty field is reset to "1". That setText re-enters this watcher with "1",
                // which then takes the else branch.
                if (content == null || content.equals(""))
                {
                    numberInput.setText("1");
                } else
                {
                    // num follows the typed value directly; a typed total is shown formatted and
                    // the coupons are re-queried for it, which reselects the first one.
                    try
                    {
                        num = Integer.valueOf(content);
                    } catch (NumberFormatException e)
                    {
                        // Non-numeric input, or input too large for an int, becomes 0 and is then
                        // raised to 1 below. For example, "abc" gives 0, which gives 1.
                        num = 0;
                    }
                    if (num < 1)
                    {
                        num = 1;
                        numberInput.setText("1");
                    }
                    // Clamps the quantity to the limit. With a limit of 5 and input 8, a toast is
                    // shown, num becomes 5, and setText("5") re-enters the watcher, which accepts
                    // 5 unchanged.
                    if (maxBuyNum != -1 && num > maxBuyNum)
                    {
                        UserApp.showShortToast("最大限购数量为" + maxBuyNum);
                        num = maxBuyNum;
                        numberInput.setText("" + num);
                    }
                    // The total is unit price × quantity. For example, 19.9 × 3 is shown as
                    // "￥59.7". The coupon query below may later overwrite the button text with a
                    // discounted amount.
                    orderMoneyView.setText("￥" + priceFormat.format(price * num));
                    payButton.setText("确认支付 ￥" + priceFormat.format(price * num));
                    loadCoupons(price * num);
                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });

        // The dialog opens only when couponList has entries. loadCoupons fills it with the
        // server's coupons plus an appended "no coupon" row.
        couponLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (couponList.size() > 0)
                {
                    BottomMenuDialog dialog = new BottomMenuDialog(PayDetailActivity.this, couponList, "描述");
                    dialog.setOnItemSelectedListener(new BottomMenuDialog.OnItemSelectedListener()
                    {
                        @Override
                        public void onItemSelected(int position)
                        {
                            // The chosen RECEIVEID is sent as addparam_receiveid by both payment
                            // requests. The appended row carries "0", the same value used when no
                            // coupon applies.
                            receiveId = DataUtils.toStr(couponList.get(position).get("RECEIVEID"));

                            couponView.setText(DataUtils.toStr(couponList.get(position).get("描述")));
                            double couponMoney = DataUtils.toDouble(couponList.get(position).get("金额"), 0.0);
                            //判断优惠券类型
                            String type = DataUtils.toStr(couponList.get(position).get("优惠券类型"));
                            // Type "2" treats the amount as tenths of the price: amount 8 on a
                            // total of 50 gives 50 × 0.8 = 40. Any other type, including the "no
                            // coupon" row's empty type, subtracts the amount: 50 − 10 = 40. A
                            // result of 0 or below is shown as 0. Only the button text changes;
                            // orderMoneyView keeps the undiscounted total.
                            if ("2".equals(type))//折扣券
                            {
                                //打折金额
                                if (price * num * (couponMoney / 10) > 0)
                                {
                                    payButton.setText("确认支付 ￥" + priceFormat.format(price * num * (couponMoney / 10)));
                                } else
                                {
                                    payButton.setText("确认支付 ￥" + priceFormat.format(0));
                                }
                            } else//抵用券
                            {
                                if (price * num - couponMoney > 0)
                                {
                                    payButton.setText("确认支付 ￥" + priceFormat.format(price * num - couponMoney));
                                } else
                                {
                                    payButton.setText("确认支付 ￥" + priceFormat.format(0));
                                }
                            }
                        }
                    });
                    UserApp.showDialog(dialog);
                }
            }
        });
    }

    /**
     * 更新total
     */
    public void refreshPrice()
    {
        // Once bindListeners has attached the watcher, this setText also goes through it; the two
        // formatted lines after it must stay below it so they hold the final text.
        numberInput.setText("" + num);
        // Runs after setText, so these lines hold the final text even though the watcher has
        // already run for the same quantity.
        orderMoneyView.setText("￥" + priceFormat.format(price * num));
        payButton.setText("确认支付 ￥" + priceFormat.format(price * num));
        // Asks for coupons valid for the new total, which may replace the button text and reset
        // the selected coupon.
        loadCoupons(price * num);
    }

    /**
     * 加载有没有优惠券，默认选中第一个优惠券
     *
     * @param money 订单金额
     */
    private void loadCoupons(double money)
    {
        // Each call uses a new loader. The result is handled only in onDataLoaded; errors and
        // cancels leave the current coupon state unchanged.
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent()
        {
            @Override
            public void onDataError(String message)
            {

            }

            @Override
            public void onDataLoaded(CtDataLoader loader)
            {
                // A response changes anything only when the result code is "0" and it has column
                // names. Otherwise the previous coupon row, receiveId and list stay as they were.
                if (loader.resultCode.equals("0") && loader.dataMap.containsKey("colNameList"))
                {
                    // Rows are built from itemList using the names in colNameList, so keys such as
                    // "描述" and "金额" come from the server's columns.
                    List<Map<String, Object>> coupons = DataUtils.getMapList(loader.dataMap, null, "itemList", "colNameList");
                    if (coupons != null && coupons.size() > 0)
                    {
                        couponLayout.setVisibility(View.VISIBLE);

                        //默认选中第一张优惠卷
                        Map<String, Object> firstCoupon = coupons.get(0);
                        couponView.setText(DataUtils.toStr(firstCoupon.get("描述")));

                        receiveId = DataUtils.toStr(firstCoupon.get("RECEIVEID"));

                        // Uses the same discount-or-subtract rule as the dialog, now for the first
                        // coupon.
                        double couponMoney = DataUtils.toDouble(coupons.get(0).get("金额"), 0.0);
                        //判断优惠券类型
                        String type = DataUtils.toStr(firstCoupon.get("优惠券类型"));
                        if ("2".equals(type))//折扣券
                        {
                            //打折金额
                            if (price * num * (couponMoney / 10) > 0)
                            {
                                payButton.setText("确认支付 ￥" + priceFormat.format(price * num * (couponMoney / 10)));
                            } else
                            {
                                payButton.setText("确认支付 ￥" + priceFormat.format(0));
                            }
                        } else//抵用券
                        {
                            if (price * num - couponMoney > 0)
                            {
                                payButton.setText("确认支付 ￥" + priceFormat.format(price * num - couponMoney));
                            } else
                            {
                                payButton.setText("确认支付 ￥" + priceFormat.format(0));
                            }
                        }

                        // The dialog's list is replaced only after a non-empty result, so it
                        // always matches the coupons returned for the current total.
                        couponList.clear();
                        couponList.addAll(coupons);

                        // This extra last row lets the user drop the coupon. Its amount "0" and
                        // empty type make the subtract branch show the full total.
                        Map<String, Object> dojuan = new HashMap<>();
                        dojuan.put("描述", "不使用优惠券");
                        dojuan.put("金额", "0");
                        dojuan.put("优惠券类型", "");
                        dojuan.put("RECEIVEID", "0");
                        couponList.add(dojuan);
                    } else
                    {
                        // An empty result hides the coupon row and resets receiveId to "0", so a
                        // coupon chosen for an earlier total is not sent with payment.
                        couponLayout.setVisibility(View.GONE);
                        receiveId = "0";
                        couponList.clear();
                    }
                }
            }

            @Override
            public void onDataCanceled()
            {

            }

            @Override
            public void afterFetchData()
            {

            }
        });
        loader.showProgress = true;
        loader.cacheExpireTm = 0;
        // money is appended as a Java double. For example, 59.7 gives "59.7", and 3.0 gives "3.0",
        // not "3".
        loader.custDataUrl = UserApp.getCurrentBaseUrl()
                + "ct/cvt.nx?isWM=1&cvtId=17382&addparam_useNum=" + money + "&addparam_useAnge=0" + "&addparam_useActivity=" + activityId;
        loader.init(this, 1);
        loader.loadData();
    }

    /**
     * Commands are matched by prefix, so any text after the prefix is ignored. It returns true
     * when a command was handled and false for any other URL.
     */
    private boolean handleCommand(View view, String url)
    {
        if (url.startsWith("cmd://num_degree/"))
        {//-1
            // Decrementing stops at 1; at 1 the command is consumed without any change.
            if (num > 1)
            {
                --num;
                refreshPrice();
            }
            return true;
        } else if (url.startsWith("cmd://num_add/"))
        {//+1
            // At the limit the command is consumed with only a toast; num and the texts stay
            // unchanged.
            if (maxBuyNum != -1 && num >= maxBuyNum)
            {
                UserApp.showShortToast("最大限购数量为" + maxBuyNum);
                return true;
            }
            ++num;
            refreshPrice();
            return true;
        } else if (url.startsWith("cmd://pay/"))
        {
            // "orderType" is set to "1" before either payment path starts.
            UserApp.getInstance().setCityInfo("orderType", (Object) "1");
            //结算
            if (weixinRadio.isChecked())
            {
                //微信
                submitWeixinOrder(DataUtils.toStr(orderInfo.get("ID")), String.valueOf(num));
            } else
            {
                //支付宝
                submitAlipayOrder(DataUtils.toStr(orderInfo.get("ID")), String.valueOf(num));
            }
            return true;
        }
        return false;
    }

    /**
     * 提交微信订单
     */
    public void submitWeixinOrder(String activityId, String sum)
    {
        // Sends the order id, quantity, phone, user id and receiveId. On result code "0", it bumps
        // the user's order update counter, stores zdbh as BILLNUMBER, and starts launchWeixinPay
        // only if WeChat is installed and supports the API.
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent()
        {
            @Override
            public void onDataError(String message)
            {//错误提示
                UserApp.showDialogMessage(PayDetailActivity.this, "错误提示", message);
            }

            @Override
            public void onDataLoaded(CtDataLoader loader)
            {
                //0代表成功
                if ("0".equals(DataUtils.toStr(loader.resultCode)))
                {
                    UserApp.getInstance().incDataUpdateCounter("WISQ_EVENTINFO" + UserApp.getInstance().getUserId());//刷新订单数据

                    //zdbh账单编号
                    String zdbh = DataUtils.toStr(loader.dataMap.get("zdbh"));
                    //需要一个订单id，真正意义上的订单id
                    UserApp.getInstance().setCityInfo("BILLNUMBER", (Object) zdbh);

                    //初始化微信api
                    final IWXAPI msgApi = WXAPIFactory.createWXAPI(PayDetailActivity.this, null);
                    // msgApi.isWXAppInstalled()判断微信是否安装
                    if (msgApi.isWXAppInstalled() && msgApi.isWXAppSupportAPI())
                    {
                        //有可以支持的api的时候启动微信支付，传入账单编号
                        launchWeixinPay(zdbh);
                    } else
                    {
                        //没有可以支持的api的时候，则提示没有安装微信，请先安装微信
                        UserApp.showShortToast("没有安装微信，请先安装微信");
                    }
                }
            }

            @Override
            public void onDataCanceled()
            {//用户点击取消
                UserApp.showShortToast(PayDetailActivity.this, "用户点击取消");
            }

            @Override
            public void afterFetchData()
            {

            }
        });

        String dataUrl = UserApp.getCurrentBaseUrl()
                + "ct/utf8cv.nx?dataType=json&cvId=13081&itemId=1" + "&addparam_tgqId=" + activityId + "&addparam_sum=" + sum + "&addparam_phone=" + UserApp.getInstance().getPhoneNum() + "&addparam_userId=" + UserApp.getInstance().getUserId() + "&addparam_receiveid=" + receiveId;
        // The timestamp makes every request URL distinct.
        dataUrl += "&tk=" + System.currentTimeMillis();
        //版本缓存刷新
        loader.custDataUrl = dataUrl;
        loader.cacheExpireTm = 0;
        loader.needVerifyCode = true;
        loader.showProgress = false;
        loader.init(this, 1);
        loader.loadData();
    }

    /**
     * 启动微信支付
     */
    private void launchWeixinPay(String zdbh)
    {
        // Uses zdbh from the order request to fetch the fields of a WeChat PayReq. The screen
        // closes once the request has been sent to WeChat.
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent()
        {
            @Override
            public void onDataError(String message)
            {//错误提示
                UserApp.showDialogMessage(PayDetailActivity.this, "错误提示", message);
            }

            @Override
            public void onDataLoaded(CtDataLoader loader)
            {
                //0代表成功
                if ("0".equals(loader.resultCode))
                {
                    // Stores couponType in UserApp before leaving this screen.
                    UserApp.getInstance().setCityInfo("couponType", couponType);

                    // appid, partnerid, prepayid and sign pass through Codec.decode; package,
                    // noncestr and timestamp are used as received.
                    String appId = Codec.decode(DataUtils.toStr(loader.dataMap.get("appid")));
                    String partnerId = Codec.decode(DataUtils.toStr(loader.dataMap.get("partnerid")));
                    String prepayId = Codec.decode(DataUtils.toStr(loader.dataMap.get("prepayid")));
                    String sign = Codec.decode(DataUtils.toStr(loader.dataMap.get("sign")));

                    IWXAPI api = WXAPIFactory.createWXAPI(PayDetailActivity.this, appId,
                            false);

                    // The app id is registered with the WeChat API before sendReq is called on it.
                    api.registerApp(appId);

                    PayReq req = new PayReq();
                    req.appId = appId;
                    req.partnerId = partnerId;
                    req.prepayId = prepayId;
                    req.packageValue = DataUtils.toStr(loader.dataMap.get("package"));
                    req.nonceStr = DataUtils.toStr(loader.dataMap.get("noncestr"));
                    req.timeStamp = DataUtils.toStr(loader.dataMap.get("timestamp"));
                    req.sign = sign;
                    api.sendReq(req);
                    //调起微信支付后关闭本页
                    PayDetailActivity.this.finish();
                }
            }

            @Override
            public void onDataCanceled()
            {//用户点击取消
                UserApp.showShortToast(PayDetailActivity.this, "用户点击取消");
            }

            @Override
            public void afterFetchData()
            {

            }
        });

        String dataUrl = UserApp.getCurrentBaseUrl()
                + "ct/utf8cv.nx?dataType=json&cvId=13241&itemId=1" + "&addparam_zdbh=" + zdbh;
        dataUrl += "&tk=" + System.currentTimeMillis();
        //版本缓存刷新
        loader.custDataUrl = dataUrl;
        loader.cacheExpireTm = 0;
        loader.needVerifyCode = true;
        loader.showProgress = false;
        loader.init(this, 1);
        loader.loadData();
    }

    /**
     * 提交支付宝订单
     */
    public void submitAlipayOrder(String activityId, String sum)
    {
        // Sends the same parameters as the WeChat order to a different cvId. On result code "0",
        // it bumps the order counter, stores BILLNUMBER and starts Alipay with the returned
        // orderInfo string.
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent()
        {
            @Override
            public void onDataError(String message)
            {//错误提示
                UserApp.showDialogMessage(PayDetailActivity.this, "错误提示", message);
            }

            @Override
            public void onDataLoaded(CtDataLoader loader)
            {
                //0代表成功
                if ("0".equals(DataUtils.toStr(loader.resultCode)))
                {
                    UserApp.getInstance().incDataUpdateCounter("WISQ_EVENTINFO" + UserApp.getInstance().getUserId());//刷新订单数据

                    // This local orderInfo hides the field of the same name. It is final so the
                    // Runnable below can capture it.
                    final String orderInfo = DataUtils.toStr(loader.dataMap.get("orderInfo"));
                    Log.i("PayDetailActivity", "onDataLoaded: " + orderInfo);

                    //zdbh账单编号
                    String zdbh = DataUtils.toStr(loader.dataMap.get("zdbh"));
                    //需要一个订单id，真正意义上的订单id
                    UserApp.getInstance().setCityInfo("BILLNUMBER", (Object) zdbh);

                    // PayTask.payV2 blocks until Alipay returns, so it runs on a new thread. The
                    // result map goes back through payHandler.
                    Runnable payRunnable = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            PayTask alipay = new PayTask(PayDetailActivity.this);
                            Map<String, String> result = alipay.payV2(orderInfo, true);
                            Message msg = new Message();
                            // what = 1 matches the only case payHandler acts on.
                            msg.what = 1;//支付结果消息
                            msg.obj = result;
                            payHandler.sendMessage(msg);
                        }
                    };

                    Thread payThread = new Thread(payRunnable);
                    payThread.start();
                }
            }

            @Override
            public void onDataCanceled()
            {//用户点击取消
                UserApp.showShortToast(PayDetailActivity.this, "用户点击取消");
            }

            @Override
            public void afterFetchData()
            {

            }
        });

        String dataUrl = UserApp.getCurrentBaseUrl()
                + "ct/utf8cv.nx?dataType=json&cvId=710783&itemId=1" + "&addparam_tgqId=" + activityId + "&addparam_sum=" + sum + "&addparam_phone=" + UserApp.getInstance().getPhoneNum() + "&addparam_userId=" + UserApp.getInstance().getUserId() + "&addparam_receiveid=" + receiveId;
        dataUrl += "&tk=" + System.currentTimeMillis();

        //版本缓存刷新
        loader.custDataUrl = dataUrl;
        loader.cacheExpireTm = 0;
        loader.needVerifyCode = true;
        loader.showProgress = false;
        loader.init(this, 1);
        loader.loadData();
    }

    /**
     * 支付宝的支付结果回调
     */
    @SuppressLint("HandlerLeak")
    private Handler payHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 1:
                {
                    // Wraps the result map from PayTask. Only the status is used to choose the
                    // next page; the info is only logged.
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    // 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
                    String resultInfo = payResult.getResultInfo();
                    String resultStatus = payResult.getResultStatus();
                    Log.i("PayDetailActivity", "handleMessage:1 " + msg.toString());
                    Log.i("PayDetailActivity", "handleMessage: " + resultInfo);
                    Log.i("PayDetailActivity", "handleMessage: " + resultStatus);

                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000"))
                    {
                        // 成功
                        UserApp.gotoUrlWithContext(PayDetailActivity.this, "act://pay_success/");
                        // Both outcomes finish this screen. Other statuses open the group coupon
                        // list with couponType instead of the success page.
                        PayDetailActivity.this.finish();
                    } else
                    {
                        // 该笔订单真实的支付结果，需要依赖服务端的异步通知。

                        UserApp.gotoUrlWithContext(PayDetailActivity.this, "act://sq_mygroupCouponList/?couponType=" + couponType);
                        PayDetailActivity.this.finish();
                    }
                    break;
                }
                // Any other message type is ignored.
                default:
                    break;
            }
        }
    };
}
