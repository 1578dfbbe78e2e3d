/*
 * Broadcast receiver for connectivity changes. If LinphoneManager is already created, it gets the
 * connectivity manager and the no-connectivity flag. Otherwise, when the active network is
 * connected, incoming-call mode is turned on through DortadorManager and the receiving thread
 * waits until LinphoneService reports ready.
 */
package com.dortador.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.linphone.LinphoneManager;

public class NetworkManager extends BroadcastReceiver {
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (intent != null) {
            // Defaults to false, so an intent without this extra counts as connected.
            boolean noConnectivity = intent.getBooleanExtra(
                    ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            
            if (LinphoneManager.isInstanciated()) {
                LinphoneManager.getInstance().connectivityChanged(cm, noConnectivity);
            }else if(cm != null){
            	NetworkInfo info = cm.getActiveNetworkInfo();
            	if(info != null && info.getState() == NetworkInfo.State.CONNECTED ){
            		
            		DortadorManager.getInstance().turnOnCall(context);//开启来电模式
            		// Polls every 30 ms; 150 polls is about 4.5 s, after which the loop stops
            		// waiting whether or not the service is ready.
            		int time = 0;
            		while(!LinphoneService.isReady()){
						try {
							Thread.sleep(30);
							time+=1;
							if(time == 150){//超过4.5秒认为超时
								System.gc();
								break;
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
            		}
				}
            }
        }
	}

}
