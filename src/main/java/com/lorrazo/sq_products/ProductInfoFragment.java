/*
 * Shows one product's detail page as the header of a paged comment list. initViews inflates the
 * header and mounts it into the child CommCtPgListFragment, bindProduct fills it from a product
 * map, and onResume loads the comments. bindProduct shows either a tiered group-buy block or a
 * spec selector; choosing a spec updates the public id, price and spec fields and enables or greys
 * out the owning activity's buy and cart buttons. setActivity must come before bindProduct or a
 * pull refresh, and urlExecEvent must be set before the view is created to reach the comment list.
 */
package com.lorrazo.sq_products;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.fragment.NettedFragment;
import com.lorrazo.img.ImageActivity;
import com.lorrazo.sq_common.activity.CommCtPgListFragment;
import com.lorrazo.sq_common.util.ScreenUtil;
import com.lorrazo.sq_common.views.NoScrollGridView;
import com.lorrazo.sq_common.views.NoScrollListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ProductInfoFragment extends NettedFragment {
    private SqProductInfoActivity activity;
    private View contentLayout;
    private TextView dateView;
    private TextView brandView;
    protected View headerView;
    private View htmlLayout;
    private WebView htmlView;
    protected boolean loaded = false;
    private CommCtPgListFragment replyListFragment;
    private FixGridLayout attributeLayout;
    protected int itemId = 0;
    /**
     * Query key of the last reload made by loadComments; it stays empty through the first,
     * unconditional load.
     */
    private String lastQueryKey = "";
    private NoScrollListView photoList;
    private TextView limitTipView;
    private TextView stockTipView;
    /**
     * Product attachments after the first picture, filled by bindProduct and read by the photo
     * adapter and its click handler.
     */
    private List<Map<String, Object>> photos = new ArrayList();
    /**
     * Replaced by showSpecs; each spec button's tag is its index in this list.
     */
    private List<Map<String, Object>> specs = new ArrayList();
    private Map<String, Object> currentInfo;
    private NoScrollGridView attributeGrid;
    private String jurisdiction = "";
    public CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = null;
    public TextView buyMoneyView;
    public TextView marketMoneyView;
    public int quantity = 1;
    public String buyMoney;
    public String specDesc;

    public String productId;

    /**选中的规格*/
    public Map<String, Object> selectedSpec;
    public EditText numberEdit;

    /**原来选择规格的序号*/
    public int selectedSpecIndex = -1;

    public void setActivity(SqProductInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frg_sq_productinfo, null);
    }

    protected void initViews() {
        // Both values come from string fragment arguments, so the arguments must be set with these
        // keys before the view is created.
        itemId = DataUtils.toInt(getArguments().getString("itemId"));
        jurisdiction = getArguments().getString("jurisdiction");

        // The header is inflated on its own and later added to the reply list, so the product info
        // and the comments scroll as one list.
        headerView = LayoutInflater.from(getActivity())
                .inflate(R.layout.act_sq_produect_info_lvheader, null);
        brandView = (TextView) headerView.findViewById(R.id.brand);
        stockTipView = (TextView) headerView.findViewById(R.id.tv_stockTip);
        limitTipView = (TextView) headerView.findViewById(R.id.tv_limitTip);
        photoList = (NoScrollListView) headerView.findViewById(R.id.lv_photo);
        dateView = (TextView) headerView.findViewById(R.id.tv_date);
        attributeGrid= (NoScrollGridView) headerView.findViewById(R.id.gv_attribute);
        attributeLayout =(FixGridLayout) headerView.findViewById(R.id.fix_attribute);
        contentLayout = headerView.findViewById(R.id.content);
        buyMoneyView = (TextView) headerView.findViewById(R.id.tv_buyMoney);
        marketMoneyView = (TextView) headerView.findViewById(R.id.tv_marketMoney);
        marketMoneyView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); //中划线
        numberEdit = (EditText)headerView.findViewById(R.id.et_num);
        numberEdit.clearFocus();
        // Not focusable, so the quantity box takes no focus on this page.
        numberEdit.setFocusable(false);
        htmlLayout = headerView.findViewById(R.id.layout_html_content);
        htmlView = (WebView)headerView.findViewById(R.id.html_content);

        WebSettings settings = htmlView.getSettings();
        // Links inside the description load in this same WebView; returning true marks the URL as
        // handled here.
        htmlView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }});
        // The three named JavaScript interfaces are removed before JavaScript is turned on for the
        // description.
        htmlView.removeJavascriptInterface("searchBoxJavaBridge_");
        htmlView.removeJavascriptInterface("accessibility");
        htmlView.removeJavascriptInterface("accessibilityTraversal");
        settings.setJavaScriptEnabled(true);
        settings.setDefaultTextEncodingName("UTF-8");
        // The comment list is a child fragment that must be declared with this id in
        // frg_sq_productinfo.
        replyListFragment = (CommCtPgListFragment)this.getChildFragmentManager().findFragmentById(R.id.frg_wxreplylist);
        // Pulling to refresh the comments reloads the whole product through the activity's
        // loadProductData(true).
        replyListFragment.setRefreshCallback(new CommCtPgListFragment.RefreshCallback() {
            @Override
            public void onRefresh() {
                activity.loadProductData(true);

            }
        });
        replyListFragment.setFilter("type=1");
        // The adapter is cleared before the header is added; on older platform versions a ListView
        // accepts header views only while no adapter is set.
        replyListFragment.listView.setAdapter(null);
        replyListFragment.listView.addHeaderView(headerView);
        replyListFragment.pullLoadEnabled = false;
        // The listener is copied here, so assigning urlExecEvent later does not reach the reply
        // list.
        replyListFragment.urlExecEvent = urlExecEvent;
    }

    public void bindProduct(Map<String, Object> map) {
        // Returns early when the fragment is detached, since the steps below need getActivity().
        if (getActivity() == null)
            return;
        this.currentInfo = map;
        // Extra photos from a previous bind are cleared and the list is hidden, so a product with
        // a single picture shows no leftovers.
        photos.clear();
        photoList.setAdapter(null);
        photoList.setVisibility(View.GONE);
        headerView.setTag(map);
        CtActEnvHelper.createCtTagUIEx(getActivity(), headerView, map, urlExecEvent);
        TextView modeView = (TextView)headerView.findViewById(R.id.tv_mode);
        // Self pickup wins when both flags are 1; with neither flag set, tv_mode keeps its earlier
        // text.
        if(map.containsKey("社区自提") && DataUtils.toInt(map.get("社区自提"),0)==1) {
            modeView.setText("社区自提："+DataUtils.toStr(map.get("自提社区")));
        } else if(map.containsKey("送货上门") && DataUtils.toInt(map.get("送货上门"),0)==1) {
            modeView.setText("配送方式：物流配送");
        }
        String productDate= DataUtils.toStr(map.get("生产日期"));
        String preservataionPeriod = DataUtils.toStr(map.get("保质期"));
        String brandName=DataUtils.toStr(map.get("商标"));
        // Each non-empty line ends in <br> and is rendered with Html.fromHtml; if only a shelf
        // life is given, one line shows. dateView is only ever made visible here, never hidden.
        StringBuffer stringBuffer=new StringBuffer();
        if (!TextUtils.isEmpty(productDate)){
            stringBuffer.append("生产日期："+productDate);
            stringBuffer.append("<br>");
        }
        if (!TextUtils.isEmpty(preservataionPeriod)){
            stringBuffer.append("保  质  期："+preservataionPeriod);
            stringBuffer.append("<br>");
        }
        if(stringBuffer.toString().length()>0){
            dateView.setVisibility(View.VISIBLE);
            dateView.setText(Html.fromHtml(stringBuffer.toString()));
        }
        if(brandName.length() > 0 ){
            brandView.setVisibility(View.VISIBLE);
            brandView.setText(brandName);
        } else {
            brandView.setVisibility(View.GONE);
        }


        List picList = DataUtils.getMapList(map, null, "商品附件", "商品附件");
        ImageView plazapic = (ImageView)headerView.findViewById(R.id.plazapic);

        // The first attachment is the main image at sizeType 3. The timestamp cacheKey and the
        // cache removal make each bind download it again. The image and the stock tip both get the
        // height from ScreenUtil.getThreeQuarterWidth.
        if (picList.size() != 0) {
            String url = UserApp.getCurrentBaseUrl()
                    + "ctweixun.nx?action=getPic&picId="
                    + ((Map) picList.get(0)).get("ID") + "&sizeType=3&cacheKey=" + System.currentTimeMillis();
            plazapic.getLayoutParams().height = ScreenUtil.getThreeQuarterWidth(activity);
            stockTipView.getLayoutParams().height =  ScreenUtil.getThreeQuarterWidth(activity);

            CtWebImageLoader.writeDebugLog = true;
             CtWebImageLoader.removeImageCache(url);
            CtWebImageLoader.loadImageUrlToView(getActivity(), plazapic, url);

            // Attachments from the second onward go to the photo list; for example, 4 pictures
            // give one main image and 3 list rows.
            if(picList.size() > 1)
            {
                photos.addAll(picList.subList(1, picList.size()));
                initPhotoList(photoList);
            }
        }
        // The type is compared after "" + value, so both the number 7 and the string "7" match.
        // Type 7 treats 长消息内容 as inline HTML, with a style that caps images and videos at page
        // width. Type 15 treats it as a URL resolved by NetUtil. Any other type shows
        // contentLayout instead of the WebView.
        if ("7".equals("" + this.currentInfo.get("消息内容类型"))
                && this.currentInfo.get("长消息内容") != null) {
            StringBuffer html = new StringBuffer()
                    .append("<style>img{max-width:100%;height:auto}video{max-width:100%;height:auto}</style>")
                    .append("" + this.currentInfo.get("长消息内容"));
            this.htmlView.loadDataWithBaseURL(null, html.toString(), "text/html", "UTF-8",
                    null);
            this.htmlLayout.setVisibility(View.VISIBLE);
            this.contentLayout.setVisibility(View.GONE);
        }else if ("15".equals("" + this.currentInfo.get("消息内容类型"))
                && this.currentInfo.get("长消息内容") != null) {
            String url = NetUtil.resolveUrl(""+this.currentInfo.get("长消息内容"),activity);
            this.htmlView.loadUrl(url);
            this.htmlLayout.setVisibility(View.VISIBLE);
            this.contentLayout.setVisibility(View.GONE);
        }else {
            this.htmlLayout.setVisibility(View.GONE);
            this.contentLayout.setVisibility(View.VISIBLE);
        }
        LinearLayout ll_normalProduce = (LinearLayout)headerView.findViewById(R.id.ll_product);
        LinearLayout ll_groupBuy = (LinearLayout)headerView.findViewById(R.id.ll_gcoupon);


        // The group-buy block appears only when 阶梯团购 exists and holds at least one tier; otherwise
        // the spec selector is built.
        if(map.containsKey("阶梯团购") == false) {
            ll_groupBuy.setVisibility(View.GONE);
            ll_normalProduce.setVisibility(View.VISIBLE);
            showSpecs();
        }else {
            /**阶梯团购*/
            List<Map<String ,Object>> gradeBuys = DataUtils.getMapList(map,null,"阶梯团购","阶梯团购");
            if(gradeBuys != null && gradeBuys.size() > 0) { //团购商品
                ll_groupBuy.setVisibility(View.VISIBLE);
                ll_normalProduce.setVisibility(View.GONE);
                showGroupBuy(gradeBuys);
            }else { /**不是团购商品，显示规格*/
                ll_groupBuy.setVisibility(View.GONE);
                ll_normalProduce.setVisibility(View.VISIBLE);
                showSpecs();
            }

        }
    }

    public void showSpecs() {
        /** 商品规格  ---start*/
        if(currentInfo.containsKey("商品规格")) {
            specs = DataUtils.getMapList(currentInfo, null, "商品规格", "商品规格");
            // Clearing first keeps each child's index equal to its spec index, which the click
            // handler relies on through getChildAt.
            attributeLayout.removeAllViews();
            if(specs != null && specs.size() > 0) {
                attributeLayout.setVisibility(View.VISIBLE);
                // A stored index out of range for this product is dropped. For example, index 3
                // with 2 specs becomes -1, and the first spec gets picked below.
                if(selectedSpecIndex >= specs.size()) {
                    selectedSpecIndex = -1;
                }
                for(int i=0; i<specs.size(); i++) {
                    final TextView button = new TextView(activity);
                    button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    button.setText(""+specs.get(i).get("规格描述"));
                    button.setTextColor(activity.getResources().getColor(R.color.font_blackD2));
                    button.setBackgroundResource(R.drawable.btn_bg_hollow_gray);
                    button.setTag(i);
                    button.setMinWidth(DataUtils.dpToPx(activity, 72));
                    button.setMinHeight(DataUtils.dpToPx(activity, 30));
                    button.setGravity(Gravity.CENTER);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // selectSpec runs first, then the old button loses its highlight and
                            // the clicked one gains it. Clicking the already selected spec clears
                            // and reapplies the same highlight.
                            int k = (Integer)button.getTag();
                            TextView tv = (TextView)attributeLayout.getChildAt(k);
                            selectSpec(k, specs.get(k));
                            if(selectedSpecIndex != -1) {
                                ((TextView)attributeLayout.getChildAt(selectedSpecIndex)).setBackgroundResource(R.drawable.btn_bg_hollow_gray);
                            }
                            selectedSpecIndex = k;
                            tv.setBackgroundResource(R.drawable.btn_bg_hollow_red);
                        }
                    });
                    // Restoring an earlier choice reruns selectSpec so the prices and button
                    // states match the freshly loaded spec data.
                    if(selectedSpecIndex == i) {
                        button.setBackgroundResource(R.drawable.btn_bg_hollow_red);
                        selectedSpecIndex = i;
                        selectSpec(i, specs.get(i));
                    }
                    attributeLayout.addView(button);
                }
                // Falls back to the first spec when nothing valid was chosen; specs is non-empty
                // in this branch, so child 0 exists.
                if(selectedSpecIndex == -1) {
                    attributeLayout.getChildAt(0).setBackgroundResource(R.drawable.btn_bg_hollow_red);
                    selectedSpecIndex = 0;
                    selectSpec(0, specs.get(0));
                }
            }else {
                attributeLayout.setVisibility(View.GONE);
            }
        }
        /**商品规格*** end*/
    }

    /**
     * Copies the spec's id, description and prices into the public fields. Buy and add-to-cart are
     * enabled for stock states 1, 3 and -1 (in stock, no limit); every other state greys them out.
     * The sold-out tip shows only for state 0.
     */
    public void selectSpec(int k, Map<String,Object> spec) {

        this.selectedSpec = spec;
        this.productId = DataUtils.toStr(this.selectedSpec.get("ID"));
        this.specDesc =DataUtils.toStr(this.selectedSpec.get("规格描述"));
        this.buyMoney=DataUtils.toStr(this.selectedSpec.get("购买金额"));
        buyMoneyView.setText("￥"+ this.buyMoney);
        marketMoneyView.setText("￥"+ DataUtils.toStr(this.selectedSpec.get("原价")));
        int state = getStockState(this.selectedSpec);
        if (state == 1 || state == 3 || state == -1) {
            activity.addShopcartText.setBackgroundColor(activity.getResources().getColor(R.color.lr_yellow));
            activity.buyText.setBackgroundColor(activity.getResources().getColor(R.color.lr_red));
            activity.addShopcartText.setClickable(true);
            activity.buyText.setClickable(true);
            stockTipView.setVisibility(View.GONE);
        } else {
            activity.addShopcartText.setBackgroundColor(activity.getResources().getColor(R.color.lr_grayD2));
            activity.buyText.setBackgroundColor(activity.getResources().getColor(R.color.lr_grayD2));
            activity.addShopcartText.setClickable(false);
            activity.buyText.setClickable(false);
            // Calls getStockState again, which rewrites the limit tip with the same result.
            if(getStockState(this.selectedSpec) == 0) {
                stockTipView.setVisibility(View.VISIBLE);
            }else {
                stockTipView.setVisibility(View.GONE);
            }
        }
    }

    public int getStockState(Map<String ,Object> spec)
    {
        // Missing values count as 0, and quantity here is the spec's 商品数量, not the public field.
        int stock = DataUtils.toInt(spec.get("库存"),0);
        int limit = DataUtils.toInt(spec.get("限购"), 0);
        int quantity = DataUtils.toInt(spec.get("商品数量"), 0);
        int realStock = stock < limit ? stock: limit; /*根据限购和库存取最小值*/
        // Tip rules: stock below 10 shows "(库存紧张)", with the limit included only for limits 1 to
        // 9. Stock of 10 or more with limit 0 hides the tip but keeps its space (INVISIBLE).
        // Limits 1 to 9 show "(限购n)", and other limits leave it visible but empty.
        limitTipView.setVisibility(View.VISIBLE);
        limitTipView.setText("");
        if(stock < 10) { /**库存不足10*/
            if(limit == 0) {
                limitTipView.setText("(库存紧张)");
            }else if(limit > 0 && limit < 10){
                limitTipView.setText("(限购"+limit+"，库存紧张)");
            }else {
                limitTipView.setText("(库存紧张)");
            }
        }else { /***库存不少于10*/
            if(limit == 0) {
                limitTipView.setVisibility(View.INVISIBLE);
            }else if(limit > 0 && limit < 10){
                limitTipView.setVisibility(View.VISIBLE);
                limitTipView.setText("(限购"+limit+")");
            }
        }

        // Stock is checked before the limit, so a sold-out item with no limit returns 0. Otherwise
        // min(stock, limit) is compared with the quantity. With stock 20 and quantity 3, limit 5
        // gives 1, limit 3 gives 3 and limit 2 gives 2.
        if(stock<=0) {
            return 0; //库存不足
        }else if(limit <= 0){/*不限购*/
            return -1;
        }
        if(realStock >= quantity) {
            if(realStock >quantity) { //小于限购和库存
                return 1; /*库存充足*/
            }else {
                return 3; /*邻近限购或库存*/
            }
        } else {
            return 2; //限购不足
        }
    }

    public void showGroupBuy(List<Map<String ,Object>> gradeBuys)
    {
        TextView ctimeView = (TextView)headerView.findViewById(R.id.tv_ctime);
        TextView joinnumView = (TextView)headerView.findViewById(R.id.tv_joinNum);
        NoScrollListView groupListView = (NoScrollListView)headerView.findViewById(R.id.lv_groupconpon);

        // The end date and buyer count are set only when the views exist and the keys are present;
        // otherwise they keep their text.
        if(ctimeView != null && currentInfo.containsKey("购买结束日期")) {
            ctimeView.setText(currentInfo.get("购买结束日期")+"团购结束");
        }
        if(joinnumView != null && currentInfo.containsKey("购买人数")) {
            joinnumView.setText("已有"+currentInfo.get("购买人数")+"人参团");
        }
        GroupBuyAdapter adapter = new GroupBuyAdapter(activity, gradeBuys);
        // The product's own 购买金额 becomes the paid amount; if it is missing, the value is 0 and no
        // row shows a refund.
        adapter.setPaidAmount(DataUtils.toDouble(currentInfo.get("购买金额"),0));
        groupListView.setAdapter(adapter);
    }
    @Override
    public void onResume() {
        super.onResume();
        loadComments();
    }

    public void loadComments() {
        // The first call loads the page and marks it loaded without storing a key, so the next
        // call always reloads once and records the key. After that, reloads happen only when the
        // user key or this user's update counter changes.
        if (!loaded) {
            replyListFragment.loadPage(true, false);
            loaded = true;
            return;
        }
        String queryKey = "UID=" + UserApp.getInstance().getUserIdKey() + "&"
                + "DTID="+UserApp.getInstance().getDataUpdateCounter("WISQ_PRODUECTINFO" + UserApp.getInstance().getUserId());
        if(lastQueryKey.equals(queryKey)) return;
        lastQueryKey = queryKey;
        replyListFragment.loadPage(true);
    }


    private void initPhotoList(NoScrollListView photoListView) {
        photoListView.setVisibility(View.VISIBLE);
        photoListView.setAdapter(new EventPhotoAdapter(getActivity(), photos));
        photoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                ArrayList<String> imageUrls = new ArrayList();
                ArrayList<String> bigImageUrls = new ArrayList();
                ArrayList<String> fullImageUrls = new ArrayList();
                int j = 0;
                while (j < photos.size()) {
                    // Each photo gets URLs at sizeType 1, 2 and 3; the size 2 and 3 lists are
                    // passed as images and images2.
                    String imageUrl = UserApp.getCurrentBaseUrl()+"ctweixun.nx?action=getPic&picId=" + ((Map) photos.get(j)).get("ID") + "&sizeType=1&loadingImgRes=pic_ico";
                    String bigImageUrl = UserApp.getCurrentBaseUrl()+"ctweixun.nx?action=getPic&picId=" + ((Map) photos.get(j)).get("ID") + "&sizeType=2&loadingImgRes=pic_ico";
                    String fullImageUrl = UserApp.getCurrentBaseUrl()+"ctweixun.nx?action=getPic&picId=" + ((Map) photos.get(j)).get("ID") + "&sizeType=3&loadingImgRes=pic_ico";
                    imageUrls.add(imageUrl);
                    bigImageUrls.add(bigImageUrl);
                    fullImageUrls.add(fullImageUrl);
                    j++;
                }
                Intent intent = new Intent(getActivity(), ImageActivity.class);
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("images", bigImageUrls);
                bundle.putStringArrayList("images2", fullImageUrls);
                bundle.putString("type", "net");
                // The position sent is the clicked row plus one; for example, the first extra
                // photo sends 1.
                bundle.putInt("pos", i + 1);
                intent.putExtras(bundle);
                getActivity().startActivity(intent);
            }
        });
    }
}
