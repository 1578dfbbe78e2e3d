/*
 * Keeps a view's height equal to the bottom edge of its window's visible display frame,
 * re-checking on every global layout pass, and separately reports whether the device shows a
 * navigation bar.
 */
package com.lorrazo.sq_common.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.lang.reflect.Method;

/**
 * 根据窗口可见区域调整视图高度的工具
 */
public class LayoutAdjuster {

    /**
     * The new object is not stored; it stays reachable through the listener it registers on the
     * view's tree observer.
     */
    public static void attach(final View targetLayout) {
        new LayoutAdjuster(targetLayout);
    }

    private View targetView;
    private ViewGroup.LayoutParams layoutParams;
    /**
     * Starts at 0, so the first layout pass sets the height unless the visible bottom is also 0.
     */
    private int lastLayoutHeight;

    private LayoutAdjuster(View targetLayout) {
        targetView = targetLayout;
        targetView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                adjustHeight();
            }
        });

        layoutParams = targetView.getLayoutParams();
    }

    private void adjustHeight() {

        int visibleBottom = getVisibleBottom();
        // Only a change triggers requestLayout, which itself causes another layout pass; this
        // check keeps that pass from looping.
        if (visibleBottom != lastLayoutHeight) {
            layoutParams.height=visibleBottom;
            targetView.requestLayout();
            lastLayoutHeight = visibleBottom;
        }

    }

    // 获取窗口可见区域的底部位置
    private int getVisibleBottom() {
        Rect rect = new Rect();
        //将布局的可见高度放入到 Rect 中去
        this.targetView.getWindowVisibleDisplayFrame(rect);
        // The bottom edge becomes the height directly: a frame ending at 1700 px sets the view's
        // height to 1700 px.
        return rect.bottom;
    }


    /**
     * 检查该 Android 设备是否有导航栏存在
     *
     * @param ctx 当前上下文
     * @return 存在返回 true, 不存在返回 false
     */
    public static boolean hasNavigationBar(Context ctx) {
        final Resources res = ctx.getResources();
        final int resourceId = res.getIdentifier("config_showNavigationBar", "bool", "android");
        boolean ret = false;
        // An id of 0 means the framework resource was not found, which leaves the result false.
        if (resourceId > 0) {
            ret = res.getBoolean(resourceId);
        }

        // 从系统属性中判断
        try {
            final Class<?> clz = Class.forName("android.os.SystemProperties");
            final Method m = clz.getMethod("get", String.class);
            final String navBarOverride = (String) m.invoke(clz, "qemu.hw.mainkeys");
            // The system property overrides the resource value: "1" forces false, "0" forces true,
            // and any other value or a reflection failure keeps the resource value.
            if ("1".equals(navBarOverride)) {
                ret = false;
            } else if ("0".equals(navBarOverride)) {
                ret = true;
            }
        } catch (final Exception ignored) {
        }

        return ret;
    }

}
