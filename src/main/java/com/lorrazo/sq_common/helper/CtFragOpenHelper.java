package com.lorrazo.sq_common.helper;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The screens that are open for fragments to be shown in: a screen registers itself in onCreate
 * (initForAct) and leaves in onDestroy (deinitForAct), once the helper exists (ensureInstance).
 */
public class CtFragOpenHelper {
    private static CtFragOpenHelper instance;
    private final List<Activity> activities = new ArrayList<Activity>();

    public static CtFragOpenHelper ensureInstance() {
        if (instance == null)
            instance = new CtFragOpenHelper();
        return instance;
    }

    public static void initForAct(Activity act) {
        if (!ensureInstance().activities.contains(act))
            instance.activities.add(act);
    }

    public static void deinitForAct(Activity act) {
        ensureInstance().activities.remove(act);
    }
}
