/*
 * Keeps a process-wide stack of open activities: pushActivity adds to the top, removeActivity
 * drops one from anywhere, and getTopActivity reads the newest. Pushing past six entries finishes
 * the second-oldest activity.
 */
package com.lorrazo.sq_common.util;

import android.app.Activity;
import android.util.Log;

import java.util.Stack;

/**
 * activity 活动栈
 */
public class ActivityStack {
    //用volatile来保证线程之间的可见性
    private volatile static ActivityStack instance;//声明一个私有静态的实例
    private volatile Stack<Activity> activities;//共享变量

    //私有构造器，禁止通过new创建实例
    private ActivityStack() {
        activities = new Stack<>();
    }

    //共有的静态的方法，返回类的单一实例
    public static ActivityStack getInstance() {
        if (instance == null) {
            instance = new ActivityStack();
        }
        return instance;
    }

    public void removeActivity(Activity activity) {
        if (activity != null) {
            Log.d("popActivity","popActivity: "+activity.getLocalClassName());
            activities.remove(activity);
        }
    }

    public Activity getTopActivity() {
        if (!activities.empty()) {
            return activities.lastElement();
        }
        return null;
    }

    public  void pushActivity(Activity activity)
    {
        String localClassName = activity.getLocalClassName();
        Log.d("pushActivity","pushActivity: "+activity.getLocalClassName());
        Log.d("pushActivity","size:"+activities.size());
        // With seven or more held, index 1 is finished while index 0, the bottom activity, is
        // kept; the finished entry stays in the stack until removeActivity is called for it.
        if(activities.size()>6)
            activities.get(1).finish();
        activities.add(activity);
    }
}
