/*
 * Turns an AppBarLayout's vertical offset into one of three states and calls onStateChanged only
 * when the state differs from the last one seen, so subclasses get one call per transition rather
 * than one per scroll step.
 */
package com.lorrazo.sq_daren;

import android.support.design.widget.AppBarLayout;

/**
 * 自定义滚动监听
 */

public abstract class AppBarStateChangeListener implements AppBarLayout.OnOffsetChangedListener {

    private State state = State.IDLE; //将当前的状态初始化为中间状态

    @Override
    public final void onOffsetChanged(AppBarLayout appBarLayout, int i) {
        if (i == 0) { //偏移为0时为展开状态

            if (state != State.EXPANDED) {

                onStateChanged(appBarLayout, State.EXPANDED); //设置状态拓展状态
            }

            state = State.EXPANDED;

        } else if (Math.abs(i) >= appBarLayout.getTotalScrollRange()) {//状态折叠的时候
            if (state != State.COLLAPSED) {
                onStateChanged(appBarLayout, State.COLLAPSED); //这现在折叠状态
            }

            state = State.COLLAPSED;
        } else {   //设置中间状态
            if (state != State.IDLE) {
                onStateChanged(appBarLayout, State.IDLE);
            }
            state = State.IDLE;
        }
    }


    public abstract void onStateChanged(AppBarLayout appBarLayout, State state); //设置一个抽象接口


    public enum State {  //定义三个枚举  扩展状态 折叠状态 中间状态
        EXPANDED,
        COLLAPSED,
        IDLE
    }


}
