/*
 * Wraps a focusable PopupWindow around a given content view and adds hooks that subclasses
 * override. The constructor runs initView and initData before it creates the window. Those hooks
 * can prepare the view, but popupWindow is still null while they run. setupWindow runs last and
 * can be overridden to change touch and background handling.
 */
package com.lorrazo.article;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.PopupWindow;

/**
 * 通用PopupWindow
 */
public class BasePopup
{
    protected PopupWindow popupWindow;
    protected Context context;
    protected View view;

    public BasePopup(Context context, View view, int width, int height)
    {
        this.context = context;
        this.view = view;
        initView();
        initData();

        // The last argument makes the popup focusable, so it takes key and touch focus while it is
        // shown.
        popupWindow = new PopupWindow(this.view, width, height, true);
        setupWindow();
    }

    public View getContentView() {
    	return view;
    }

    protected void setupWindow()
    {
        // 设置空白背景
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        // 可触摸
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
    }

    protected void initView()
    {
    }

    protected void initData()
    {
    }

    public void showAsDropDown(View anchor, int xOff, int yOff)
    {
        popupWindow.showAsDropDown(anchor, xOff, yOff);
    }

    public void showAtLocation(View parent, int gravity, int x, int y)
    {
        popupWindow.showAtLocation(parent, gravity, x, y);
    }

    // 关闭弹窗
    public void dismiss()
    {
        popupWindow.dismiss();
    }

}
