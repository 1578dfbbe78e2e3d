/*
 * Places children left to right with a 10px gap and wraps to a new row when the next child would
 * pass the width. onMeasure pads and measures each child, then sizes the view from the row count.
 * onLayout repeats the same row arithmetic on those measured sizes to position the children. Row
 * height comes from each child's own height, so rows line up only when children are equally tall.
 */
package com.lorrazo.sq_products;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class FixGridLayout extends ViewGroup {

    public FixGridLayout(Context context) {
        super(context);
    }

    public FixGridLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FixGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean b, int i, int i1, int i2, int i3) {
        int row = 1; //当前行
        int lengthX = 0; //行当前长度
        int width = i2 - i;
        int y = 0;
        int cCount = this.getChildCount();
        for(int j=0;j<cCount;j++){
            View childView = this.getChildAt(j);
            int childWidth = childView.getMeasuredWidth();
            int childHeight = childView.getMeasuredHeight();
            // Example with width 300 and 100px children: child 0 sits at 0..100; child 1 brings
            // lengthX to 210 and sits at 110..210; child 2 brings it to 320 > 300, so it wraps to
            // row 2 at 0..100.
            lengthX += childWidth+10;

            if(lengthX >width){  //换行
                lengthX = childWidth;
                row ++;  //移动到下一行
            }
            // y is the row's bottom edge: with 40px children, row 2 gives bottom 100 and top 60.
            y = row * (childHeight+10);  //设置y轴
            if(j==0){
                childView.layout(0, y-childHeight, childWidth, y);
                // Resetting to childWidth without the gap puts a 10px gap in front of each later child.
                lengthX = childWidth;
            }else{
                childView.layout(lengthX-childWidth, y-childHeight, lengthX, y);  //对每个子View布局
            }
        }
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        //设置小间隙
        width = width - 20;
        int row = 1; //当前行
        int lengthX = 0; //行当前长度
        int lengthY = 0; //列当前高度
        int cCount = this.getChildCount();
        for(int j=0;j<cCount;j++){
            View childView = this.getChildAt(j);
            //设置小间隙
            childView.setPadding(10, 5, 10, 5);
            // Zero specs are UNSPECIFIED, so each child takes its natural size plus the padding
            // just set, whatever this view's width is.
            childView.measure(0, 0); //对每个子View进行计算大小
            int childWidth = childView.getMeasuredWidth();
            int childHeight = childView.getMeasuredHeight();
            lengthX += childWidth+10;
            if(lengthX >width){//换行
                lengthX = childWidth;  //重新计算行长度
                row++;
            }
            lengthY = (childHeight+10)*row;
        }
        // Width is always the given size minus 20, whatever the spec mode; height is the bottom of
        // the last row, or 0 with no children.
        setMeasuredDimension(width, lengthY );
    }
}
