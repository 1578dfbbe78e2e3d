package com.lorrazo.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.lorrazo.ba.app.UserApp;

/**
 * Base of the app's fragment screens: fragment look-up, add and hide, and the activity events
 * UserApp follows.
 */
public class CtFragmentActivity extends FragmentActivity {

    public Fragment findFragment(int id) {
        return getSupportFragmentManager().findFragmentById(id);
    }

    public Fragment findFragment(String tag) {
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Adds fragment to the container at once, so findFragment(tag) finds it right after. */
    public void addFragment(int containerId, Fragment fragment, String tag) {
        FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction().add(containerId, fragment, tag).commitAllowingStateLoss();
        fm.executePendingTransactions();
    }

    public void hideFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().hide(fragment).commitAllowingStateLoss();
    }

    @Override
    protected void onResume() {
        super.onResume();
        UserApp.getInstance().onActResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        UserApp.getInstance().onActPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        UserApp.getInstance().onActStop(this);
    }
}
