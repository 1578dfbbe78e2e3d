package cn.selritro.aisq.main;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.ba.ctact.AppUrlParserIntf;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;

import java.util.Map;

/**
 * 一键开门接口
 */
public class SqDoorUrlParser implements AppUrlParserIntf {
    @Override
    public boolean isMyUrl(String url) {
        // Surrounding whitespace is ignored, but the prefix match is case-sensitive; a null url
        // throws here.
        if(url.trim().startsWith("app://sq_door/"))
            return true;
        else
            return false;
    }

    @Override
    public boolean gotoUrl(final Context context, String url) {
        // Returns false only for foreign URLs; every URL with this prefix counts as handled, even
        // when act matches neither action.
        if(!isMyUrl(url)) return false;

        if(!UserApp.getInstance().isLoggedIn()){
            // Without a login, the URL is still reported as handled, but only the login form opens
            // and no token is requested.
            AppUrlManager.showLoginForm(context,null,"5");
            return true;
        }

        String act = NetUtil.getUrlParam(url, "act");

        // The two actions differ only in the oneClick flag (true for one_click_open, false for
        // get_bluetooth_key); any other act value does nothing.
        if("one_click_open".equals(act)){
            launchDoor(context,false,true);
        }
        if("get_bluetooth_key".equals(act)){
            launchDoor(context,false,false);
        }
        return true;
    }

    /**
     * 获取开门授权
     */
    private void launchDoor(final Context context,boolean refresh,final boolean oneClick){
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader l) {
                // Success needs both a Map under result and a code of 0; a missing or non-numeric
                // code becomes -1 and leads to a toast carrying the server's msg.
                if(l.dataMap.get("result") != null && l.dataMap.get("result") instanceof Map){
                    Map<String,Object> doorMap = DataUtils.toMap(l.dataMap.get("result"));
                    int code = DataUtils.toInt(l.dataMap.get("code"), -1);
                    if(code == 0){
                        DataUtils.jsonToMap(doorMap.get("dead_time"));
                        if(oneClick){
                            /**
                             * act 跳转动作 get_bluetooth_key 获取蓝牙钥匙 one_click_open 一键开门
                             * doortoken token
                             * dealTime token失效时间
                             * phone 注册的手机号
                             */
                            ComponentName componentName = new ComponentName("com.isq.view.door","cn.selritro.aisq.door.main.MainActivity");
                            // The target is named by package and class, and FLAG_ACTIVITY_NEW_TASK
                            // is required because the start goes through the application context
                            // rather than an activity.
                            Intent intent = new Intent();
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setComponent(componentName);
                            // Token, expiry time and phone number travel as string extras; a
                            // missing token or dead_time passes through DataUtils.toStr.
                            intent.putExtra("doortoken",DataUtils.toStr(doorMap.get("token")));
                            intent.putExtra("act","one_click_open");
                            intent.putExtra("dealTime",DataUtils.toStr(doorMap.get("dead_time")));
                            intent.putExtra("phone",UserApp.getInstance().getPhoneNum());
                            UserApp.getInstance().getApplicationContext().startActivity(intent);
                        }else{
                            // Same component and extras as the one-click branch; only the act
                            // value differs.
                            ComponentName componentName = new ComponentName("com.isq.view.door","cn.selritro.aisq.door.main.MainActivity");
                            Intent intent = new Intent();
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setComponent(componentName);
                            intent.putExtra("doortoken",DataUtils.toStr(doorMap.get("token")));
                            intent.putExtra("act","get_bluetooth_key");
                            intent.putExtra("dealTime",DataUtils.toStr(doorMap.get("dead_time")));
                            intent.putExtra("phone",UserApp.getInstance().getPhoneNum());
                            UserApp.getInstance().getApplicationContext().startActivity(intent);
                        }
                    }else {
                        UserApp.showShortToast(context, "获取开门授权失败:" + l.dataMap.get("msg"));
                    }
                }else{
                    UserApp.showShortToast(context, "获取开门授权失败");
                }
            }

            @Override
            public void onDataError(String errMsg) {
                // Load errors and cancellation end with a toast only; nothing is retried.
                UserApp.showShortToast(context,errMsg);
            }

            @Override
            public void onDataCanceled() {
                UserApp.showShortToast("操作中止");
            }

            @Override
            public void afterFetchData() {
            }
        });
        //获取授权信息
        loader.custDataUrl=UserApp.getServerUrl()+"asq_getdoortoken.nx?"+"xxxx";
        loader.showProgress=true;
        loader.loadingMessage="正在验证用户信息...";
        // All loader fields are set before init, which is given the calling context.
        loader.cacheExpireTm=0;
        loader.needVerifyCode = true; //是否需要验证
        // init runs before the fetch; refresh true picks refreshData, false picks loadData.
        loader.init(context, 1);
        if(refresh) loader.refreshData();
        else loader.loadData();
    }

    @Override
    public String getDescribe() {
        return "一键开门";
    }

    @Override
    public String getParserName() {
        return "SqDoorUrlParser";
    }

    @Override
    public String getSampleUrl() {
        // The sample and the protocol share the prefix that isMyUrl matches.
        return "app://sq_door/?act=one_click_open";
    }

    @Override
    public String getUrlProtocol() {
        return "app://sq_door/";
    }
}
