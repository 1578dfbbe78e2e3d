package com.lorrazo.fragment;

import android.app.ActivityGroup;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Tab screen whose tabs are Activities (LocalActivityManager). Each tab is a view of the layout
 * named by its ct name; clicking it shows that tab's Activity inside the ViewGroup named by
 * viewCreated (the tab host, "cttabhost"). The current tab's view is selected.
 */
public class CtTabActivity extends ActivityGroup {

    public static class Tab {
        public final String ctName;
        public final Class<?> activityClass;

        Tab(String ctName, Class<?> activityClass) {
            this.ctName = ctName;
            this.activityClass = activityClass;
        }
    }

    /** The tabs, in the order added. */
    protected List<Tab> adHelper = new ArrayList<Tab>();
    /** ct name of the tab host, the ViewGroup holding the current tab's Activity. */
    protected String viewCreated = "cttabhost";
    protected String currentTab;

    public void addTab(String ctName, Class activity) {
        adHelper.add(new Tab(ctName, activity));
    }

    /** Makes the tab views switch tabs and shows the first tab. */
    public void initTabs() {
        for (final Tab tab : adHelper) {
            View v = CtActEnvHelper.findViewOfCtName(this, tab.ctName);
            if (v != null) v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showTab(tab.ctName);
                }
            });
        }
        if (!adHelper.isEmpty()) showTab(adHelper.get(0).ctName);
    }

    public void showTab(String ctName) {
        Tab tab = findTab(ctName);
        ViewGroup host = (ViewGroup) CtActEnvHelper.findViewOfCtName(this, viewCreated);
        if (tab == null || host == null) return;
        Window w = getLocalActivityManager().startActivity(tab.ctName, new Intent(this, tab.activityClass));
        host.removeAllViews();
        host.addView(w.getDecorView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        currentTab = ctName;
        for (Tab t : adHelper) {
            View v = CtActEnvHelper.findViewOfCtName(this, t.ctName);
            if (v != null) v.setSelected(t == tab);
        }
    }

    /** Ends the tab's Activity; it starts anew the next time the tab is shown. */
    public void resetTab(String ctName) {
        if (ctName.equals(currentTab)) {
            ViewGroup host = (ViewGroup) CtActEnvHelper.findViewOfCtName(this, viewCreated);
            if (host != null) host.removeAllViews();
        }
        getLocalActivityManager().destroyActivity(ctName, true);
    }

    /** Shows the tab again if it is the current one (after resetTab, a fresh Activity). */
    public void reloadTab(String ctName) {
        if (ctName.equals(currentTab)) showTab(ctName);
    }

    private Tab findTab(String ctName) {
        for (Tab t : adHelper) if (t.ctName.equals(ctName)) return t;
        return null;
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
