/*
 * A bare Activity whose onCreate only calls the superclass and whose tracking switch does nothing.
 */
package com.lorrazo.maps.nmap;

import android.app.Activity;
import android.os.Bundle;

public class NmapMapActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setTrackingEnabled(boolean enabled){

    }
}
