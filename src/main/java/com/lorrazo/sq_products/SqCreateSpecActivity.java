package com.lorrazo.sq_products;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.view.View;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;

import java.util.Map;

public class SqCreateSpecActivity extends Activity {
    private String dpId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sq_create_spec);
        CtActEnvHelper.createCtTagUI(this, null, new CtActEnvHelper.OnCtViewUrlExecEvent() {
            @Override
            public boolean doExecUrl(Activity mainActivity, View v, String execUrl) {
                return handleUrlCmd(v, execUrl);
            }
        });
        // Read once here; null when the extra is missing, which submitSpec rejects.
        dpId = getIntent().getStringExtra("dpId");
    }

    private boolean handleUrlCmd(View vcurr, String execUrl) {
        if (execUrl.startsWith("cmd://create_coupon/")) {
            submitSpec();
            return true;
        }
        return false;
    }

    private void submitSpec(){
            String denomination = CtActEnvHelper.getCtViewValue(this, "et_denomination");
            String money = CtActEnvHelper.getCtViewValue(this, "et_money");
            String couponStock = CtActEnvHelper.getCtViewValue(this, "et_couponstock");
            String describe = CtActEnvHelper.getCtViewValue(this, "et_describe");
            // Checks run in order and stop at the first failure, so only one toast shows. Each
            // field is checked for empty and for a parseable number before its value is compared.
            if("".equals(describe)){
                UserApp.showShortToast("规格名称不能为空");
                return;
            }else if("".equals(denomination)){
                UserApp.showShortToast("市场价不能为空");
                return;
            }else if("".equals(money)){
                UserApp.showShortToast("优惠价不能为空");
                return;
            }else if(!DataUtils.isDouble(denomination) || !DataUtils.isDouble(money)){
                UserApp.showShortToast("请输入正确的价格");
                return;
            }else if(Double.valueOf(money)>Double.valueOf(denomination)){
                UserApp.showShortToast("优惠价不能大于单价");
                return;
            }else if("".equals(couponStock)){
                UserApp.showShortToast("库存不能为空");
                return;
            }else if(!DataUtils.isInt(couponStock)){
                UserApp.showShortToast("请输入正确的库存");
                return;
            }else if(Integer.valueOf(couponStock)<=0){
                UserApp.showShortToast("库存必须大于0");
                return;
            }else if(dpId == null || "".equals(dpId)){
                UserApp.showShortToast("请选择所属店铺");
                return;
            }else{
                Intent intent = new Intent();
                // The map holds the strings as typed, not the parsed numbers, so "50.0" is sent as
                // "50.0".
                Map<String,Object> map = new ArrayMap<>();
                map.put("addparam_denomination",denomination);
                map.put("addparam_money",money);
                map.put("addparam_couponStock",couponStock);
                map.put("addparam_describe",describe);
                map.put("addparam_dpId",dpId);
                intent.putExtra("map", DataUtils.toJson(map));
                setResult(RESULT_OK,intent);
                finish();
            }
    }
}
