/*
 * Collects a delivery address (consignee, phone, area and detail line, plus a default flag) either
 * for a new entry or for editing an existing one, and submits it to the server. onCreate runs
 * readIntent, then initViews, then loadEditData, because the request type decides whether the form
 * is prefilled from the JSON "map" extra and the views must exist before they are filled. The
 * chosen area lives in areaList, which comes from the edit data or from the community picker's
 * result, and submit reads its last entry for the area ID and type. A successful reply closes the
 * page with RESULT_OK and a needRefresh flag, and leaving with text in the form asks for
 * confirmation first.
 */
package com.lorrazo.sq_address;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.sq_common.selectlist.sq.ChooseCommunityActivity;
import com.lorrazo.sq_products.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/// <summary>
/// 输入新的地址页
/// </summary>
public class AddAddressActivity extends Activity {
    private EditText nameInput;
    private EditText phoneInput;
    private EditText addressInput;
    private TextView areaView;
    private CheckBox defaultCheck;
    /**
     * Area path for the address, of which submit uses only the last entry; loadEditData and
     * onActivityResult replace it whole, and readers check it for null and emptiness first.
     */
    private List<Map<String, Object>> areaList;
    private String itemId;
    private String areaName;
    /**
     * readIntent overwrites this with the "type" extra, which becomes 0 when the extra is absent;
     * only modifyRequestCode changes behaviour, so 0 behaves like adding.
     */
    private int requestType = MyAddressActivity.addRequestCode;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_add_address);
        areaList = new ArrayList<Map<String, Object>>();
        // Command URLs raised by the layout's tagged views are routed through urlExecListener to
        // handleCommand.
        CtActEnvHelper.createCtTagUI(this, null, urlExecListener);
        CtActEnvHelper.setViewValue(this, "middle_title", "新增地址");
        readIntent();
        initViews();
        loadEditData();
    }

    /// <summary>
    /// 判断是否有为保存的修改
    /// </summary>
    private boolean hasInput() {
        // True when any of the four fields is non-blank after trimming; prefilled edit values
        // count too, so leaving an edited address prompts even when nothing was changed.
        return !TextUtils.isEmpty(nameInput.getText().toString().trim()) || !TextUtils.isEmpty(phoneInput.getText().toString().trim())
                || !TextUtils.isEmpty(areaView.getText().toString().trim()) || !TextUtils.isEmpty(addressInput.getText().toString().trim());
    }

    private void initViews() {
        areaView = (TextView) findViewById(R.id.tv_myarea);
        nameInput = (EditText) findViewById(R.id.et_username);
        phoneInput = (EditText) findViewById(R.id.et_phone);
        addressInput = (EditText) findViewById(R.id.et_detailAddr);
        defaultCheck = (CheckBox) findViewById(R.id.is_defalut);
    }


    private void readIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            requestType = intent.getIntExtra("type", 0);
        }
    }

    private void loadEditData() {
        //修改地址，带入传过来的信息
        if (requestType == MyAddressActivity.modifyRequestCode) {
            CtActEnvHelper.setViewValue(this, "middle_title", "修改地址");
            CtActEnvHelper.setViewValue(this, "button", "提交");
            if (getIntent().hasExtra("map")) {
                Map<String, Object> ditem = DataUtils.jsonToMap(getIntent().getStringExtra("map"));
                if (ditem != null) {
                    nameInput.setText(DataUtils.toStr(ditem.get("收货人")));
                    phoneInput.setText(DataUtils.toStr(ditem.get("电话")));
                    addressInput.setText(DataUtils.toStr(ditem.get("地址")));
                    areaName = DataUtils.toStr(ditem.get("地区"));
                    areaView.setText(areaName);
                    // The default box is ticked only when the stored value is exactly the string
                    // "1".
                    defaultCheck.setChecked(DataUtils.toStr(ditem.get("是否默认")).equals("1"));
                    itemId = DataUtils.toStr(ditem.get("ID"));
                    // Rebuilt as one entry shaped like a picker level: ID is the region ID, and
                    // the "areaType" key is added only when the region type is 1, e.g. type 1 with
                    // region 42 gives {areaType=1, ID=42}, which submit sends as area 42, type
                    // "1".
                    areaList = new ArrayList<Map<String, Object>>();
                    Map<String, Object> item = new HashMap<String, Object>();
                    if (DataUtils.toInt(ditem.get("地区类型"), 0) == 1)
                        item.put("areaType", "1");
                    item.put("ID", DataUtils.toStr(ditem.get("区域ID")));
                    areaList.add(item);
                }
            }
        }
    }

    /// <summary>
    /// 监听用户点击键盘按钮时间
    /// </summary>
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only a back press with input is intercepted; it shows the confirm dialog and consumes
        // the key, otherwise the default back handling closes the page.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            //按下的如果是BACK
            if (hasInput()) {
                confirmExit();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity activity, View view, String url) {
            return handleCommand(view, url);
        }
    };

    public boolean handleCommand(View view, String url) {
        // A return command with an empty form falls through to false, leaving the URL unhandled
        // here.
        if (url.startsWith("cmd://return/")) {
            if (hasInput()) {
                confirmExit();
                return true;
            }
        } else if (url.startsWith("cmd://choose_community/")) {
            //小区三级联动界面
            Intent intent = new Intent(this, ChooseCommunityActivity.class);
            //查询类型3小区选择地址
            intent.putExtra("chooseType", "3");
            // The picker's answer comes back through onActivityResult, which ignores the request
            // code and acts on any OK result carrying "jddata".
            startActivityForResult(intent, MyAddressActivity.addRequestCode);
            return true;
        } else if (url.startsWith("cmd://save")) {
            submit();
            return true;
        }
        return false;
    }

    private void confirmExit() {
        UserApp.showDialog(UserApp.createAlertBuilder(this).setTitle("提示").setMessage("资料尚未保存，是否退出？")
                .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        AddAddressActivity.this.finish();
                    }
                }).setNegativeButton("取消", null).create());
    }
    //区域名拼接
    private String buildAreaName() {
        // Concatenates each level's display name with no separator and also stores the result in
        // areaName, e.g. entries "A", "B", "C" give "ABC".
        areaName = "";
        for (int i = 0; i < areaList.size(); i++) {
            Map<String, Object> ditem = areaList.get(i);
            areaName += DataUtils.toStr(ditem.get("显示名称"));
        }
        return areaName;
    }

    //applist同一个activity使用不同请求码，返回值都返回到这，这里执行不同的操作就行
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //结果码
        if (resultCode == RESULT_OK) {
            if (data != null) {
                String jddata = data.getStringExtra("jddata");
                if (jddata != null) {
                    Map<String, Object> ditem = DataUtils.jsonToMap(jddata);
                    if (ditem != null) {
                        //转成地址列表
                        areaList = DataUtils.toMapList(ditem.get("addr"));
                    }
                    if (areaList != null && areaList.size() > 0) {
                        areaView.setText(buildAreaName());
                        areaView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    //判断用户是否输入
    private boolean validateInput(){
        // Name, phone and address are checked untrimmed, so spaces alone pass, while the area text
        // is trimmed before the check.
        boolean isNameNull = TextUtils.isEmpty(nameInput.getText());
        boolean isPhoneNull = TextUtils.isEmpty(phoneInput.getText());
        boolean isAddrNull = TextUtils.isEmpty(addressInput.getText());
        boolean isAreaNull = TextUtils.isEmpty(areaView.getText().toString().trim());
        if(isNameNull || isPhoneNull || isAddrNull || isAreaNull){
            UserApp.showShortToast(this,"您还有信息未填好");
            return false;
        }
        return true;
    }

    private void submit() {
        //取布尔值
        String hasCheckDefault = "0";
        // Validation runs before any request is built, so an incomplete form shows a toast and
        // sends nothing.
        if (!validateInput())
            return;
        if (defaultCheck.isChecked()) {
            hasCheckDefault = "1";
        }
        //取areaList最后一项得到地区对象
        String areaId = null;
        String areaType = "0";
        if (areaList != null && areaList.size() > 0) {
            Map<String, Object> ditem = areaList.get(areaList.size() - 1);
            // Only the presence of the "areaType" key matters, not its value; without it the type
            // stays "0".
            if(ditem.containsKey("areaType"))
                areaType = "1";
            areaId = DataUtils.toStr(ditem.get("ID"));
        }

        //网络访问对象
        CtUrlDataLoader loader = new CtUrlDataLoader();
        // Callbacks decide the page's fate: a reply closes the page or shows its error, and a
        // network error or cancel leaves the form as it is.
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader loader) {
                // Only resultCode "0" closes the page with RESULT_OK; an error reply shows its
                // message and keeps the form.
                if ("0".equals(loader.resultCode))
                    returnResult(loader.dataMap);
                else
                    UserApp.showDialogMessage(AddAddressActivity.this, "错误", DataUtils.toStr(loader.dataMap.get("errorMsg")));
            }

            @Override
            public void onDataError(String errMsg) {
                // 如果出错，则显示对话框
                if (getParent() != null && !getParent().isFinishing())
                    UserApp.showDialogMessage(getParent(), "错误", errMsg);
                else if (!isFinishing())
                    UserApp.showDialogMessage(AddAddressActivity.this, "错误", errMsg);
            }

            @Override
            public void onDataCanceled() {
                // 如果数据获取被中止，则显示小Toast
                UserApp.showShortToast("提交数据操作中止");
            }

            @Override
            public void afterFetchData() {
                // NOP
            }
        });
        loader.showProgress = true;

        //修改地址
        if (requestType == MyAddressActivity.modifyRequestCode) {
            //修改地址需要的URL
            loader.custDataUrl = UserApp.getCurrentBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=710856&ctAction=ModifyAndSave";
            //输入的数据
            Map<String, Object> ditem = new HashMap<String, Object>();
            ditem.put("main.ADDRESS", addressInput.getText().toString());
            ditem.put("main.CONSIGNEE", nameInput.getText().toString());
            ditem.put("main.ISDEFAULT", hasCheckDefault);
            ditem.put("main.PHONE", phoneInput.getText().toString());
            ditem.put("itemId", itemId);
            ditem.put("main.AREA_ID", areaId);
            ditem.put("main.AREATYPE", areaType);
            loader.postParams = ditem;
        } else {
            //新增地址需要的URL,把地址信息 ,收货人明文传输
            loader.custDataUrl = UserApp.getCurrentBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=710843&itemId=1&addparam_address="
                    + encodeParam(addressInput.getText().toString()) + "&addparam_consignee="
                    + encodeParam(nameInput.getText().toString()) + "&addparam_isDefault="
                    + hasCheckDefault + "&addparam_phone="
                    + encodeParam(phoneInput.getText().toString()) + "&addparam_areaId="
                    + areaId + "&addparam_areatype=" + areaType;
        }

        loader.init(this, 1);
        loader.loadData();

    }

    private static String encodeParam(String value) {
        try {
            // UTF-8 is always supported by Java, so the fallback that returns the raw value is not
            // reached in practice.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    private void returnResult(Map<String, Object> ditem) {
        String msg = null;
        // The server reply map is handed back as JSON under "data"; needRefresh makes
        // MyAddressActivity reload its list.
        msg = DataUtils.toJson(ditem);
        Intent res = new Intent();
        res.putExtra("data", msg);
        //申明刷新列表数据，网络的
        res.putExtra("needRefresh", true);
        setResult(RESULT_OK, res);
        finish();
    }

}
