/*
 * Starts MainService for whatever broadcast it receives, addressing it by action name within this
 * app's package.
 */
package com.lorrazo.ylphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;

public class ServiceManager extends BroadcastReceiver {

    @RequiresApi(api = Build.VERSION_CODES.DONUT)
    @Override
    public void onReceive(Context context, Intent intent) {
            Intent service = new Intent();
             service.setAction("com.lorrazo.ylphone.MainService");
             // Naming the package lets startService resolve this action-only intent on platforms
             // that reject implicit service intents.
             service.setPackage(context.getPackageName());
             context.startService(service);
    }
}
