/*
 * Runs a background poll that, when the server approves, wakes the screen and opens the video call
 * screen for the stored family number. A Timer posts a message to a Handler every second. Every
 * fifth tick the handler checks isCallAllowed and, if it passes, sendLocationAndCall sends the
 * family number and the static coordinates to the server. A result of 1 starts
 * RequestVideoCallActivity. The static callNumber, the countdown and the wake lock are shared
 * across these steps, and onDestroy stops the timer and releases the player and the lock.
 */
package com.lorrazo.ylphone;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;

import java.util.Timer;
import java.util.TimerTask;

public class MainService extends Service {
     MediaPlayer mediaPlayer;
     /**
      * Counts ticks down from 5 and is reset at 0, so the permission check runs once every five
      * ticks, or about every five seconds.
      */
     int countdown = 5;
    private PowerManager powerManager=null;
    private PowerManager.WakeLock wakeLock=null;
    //电话号码
    public  static String callNumber="";

    /**
     * Sent as addparam_lon and addparam_lat in the call request and default to 0.
     */
    static double longitude=0;
    static double latitude=0;

    /**
     * Built during construction with no Looper argument, so it binds to the constructing thread's
     * looper and handles the Timer's ticks there instead of on the timer thread.
     */
    Handler handler = new Handler()  {
        public void handleMessage(Message msg) {

            if (msg.what==1){
                countdown--;
                // Written on every tick; callNumber is cleared right after a launch, so between
                // launches this usually stores "".
                UserApp.getInstance().setCityInfo("phone",(Object) callNumber);
                if (countdown==0) {
                    if (isCallAllowed()) {
                       sendLocationAndCall();
                    }
                    // Reset whether or not the call was allowed, so the next check comes five
                    // ticks later.
                    countdown=5;
                }

            }
        }
    };

    Timer timer = new Timer();

    /**
     * Runs on the Timer's own thread and only posts what = 1 to the handler.
     */
    TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            Message message = new Message();
            message.what = 1;
            handler.sendMessage(message);
        }

    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept for the wake lock that sendLocationAndCall creates.
        powerManager = (PowerManager)this.getSystemService(this.POWER_SERVICE);
           mediaPlayer = new MediaPlayer();
           try {
                // Any failure opening or setting the asset is only printed, and the service goes
                // on with the player unconfigured.
                AssetFileDescriptor fileDescriptor = getAssets().openFd("ls.wav");
                mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
                fileDescriptor.close();

            } catch (Exception e) {
                e.printStackTrace();
           }
        // 每秒触发一次，倒计时5次后检查是否拨号
        timer.schedule(timerTask, 0, 1000);
    }

    @Override
    public void onStart(Intent intent, int startId) {

        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Forwards the call with the flags forced to 0.
        return super.onStartCommand(intent, 0, startId);
    }

    @Override
    public void onDestroy() {
        // Stops further ticks from being posted once the service is gone.
        timer.cancel();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    //判断是否能拨号
    public boolean isCallAllowed(){
        // True only when the "callphoneing" flag is not the string "true" and a familyNumber
        // parameter exists. RequestVideoCallActivity sets that flag while its screen is up, so
        // polling cannot start a second call.
        return !"true".equals(UserApp.getInstance().getCityInfo("callphoneing")) && UserApp.getInstance().getAppParam("familyNumber",null)!=null;
    }


    /**
     * Sends the request asynchronously. The result arrives in onDataLoaded, while errors and
     * cancels are ignored.
     */
    public void sendLocationAndCall(){


        CtUrlDataLoader drLoader = new CtUrlDataLoader();
        drLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {

            public void onDataError(String errMsg) {

            }

            public void onDataCanceled() {

            }

            public void onDataLoaded(CtDataLoader dLoader) {
                //获取拨打结果
                int res = DataUtils.toInt(dLoader.dataMap.get("ylhjres"));
                    if (res==1){
                        callNumber=UserApp.getInstance().getAppParam("familyNumber",null);
                        // Releases a lock left from an earlier call before the field is
                        // overwritten.
                        if (wakeLock != null && wakeLock.isHeld()) {
                            wakeLock.release();
                        }
                        wakeLock = powerManager.newWakeLock(
                                PowerManager.ACQUIRE_CAUSES_WAKEUP
                                        | PowerManager.SCREEN_DIM_WAKE_LOCK,
                                "Tag");// Tag是为了方便调试自定义的字符串。
                        // The 60-second timeout lets the lock expire on its own if nothing
                        // releases it sooner.
                        wakeLock.acquire(60 * 1000L);
                        Intent mIntent = new Intent(MainService.this, RequestVideoCallActivity.class);
                          // NEW_TASK is needed to start an activity from a service context, and
                          // CLEAR_TASK drops any activities already in that task.
                          mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                           mIntent.putExtra("ecHANEL",callNumber);
                            startActivity(mIntent);
                            // Cleared after launch so the next tick's "phone" entry is empty
                            // again.
                            callNumber="";
                    }
                }

            public void afterFetchData() {

            }
        });
        drLoader.showProgress = false;
        // The family number is URL-encoded, and the doubles are appended through their string
        // form, so the defaults give "0.0".
        drLoader.custDataUrl = UserApp.getServerUrl() + "ct/utf8cv.nx?dataType=json&cvId=711278&itemId=1&addparam_sbbz=" + Uri.encode(UserApp.getInstance().getAppParam("familyNumber", null))+"&addparam_lon="+longitude+"&addparam_lat="+latitude;
        //如下设置取消缓存
        drLoader.cacheExpireTm = 0;
        drLoader.init(this, 1);
        drLoader.loadData();

    }

}
