/*
 * Custom View that draws a line chart of float values against string labels: a left axis with
 * seven rounded tick values, a bottom axis, a translucent plot background, and points joined by
 * lines. setData stores the two lists and invalidates; each onDraw then recomputes the plot area,
 * the x spacing, the rounded min and max and the y spacing, in that order, because drawLines
 * relies on values set by the earlier steps.
 */
package com.lorrazo.ylphone;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LineView extends View {
    private int viewWidth;//视图宽度
    private int viewHeight;//视图高度

    private float xStep; //X轴刻度大小
    private float yStep; //Y轴刻度大小

    /**
     * Reused to measure the sample label strings when the paints are set up.
     */
    private Rect labelBounds; //横纵坐标表标底的最小矩形大小

    /**
     * Width of the sample y label, reserved on the left together with paddingRight.
     */
    private int labelWidth; //纵坐标文字宽度
    private int labelHeight;//横坐标文字高度

    private float plotWidth;    //画图形区域的宽度
    private float plotHeight;   //画图形区域的高度

    /**
     * Stay null until drawYLabels runs, so drawLines can only run after it within a draw pass.
     */
    private Float minValue;     //最小值
    private Float maxValue;     //最大值
    private float stepValue;    //步长

    private int gridColor = 0x66FFFFFF; //划线颜色
    private int labelTextSize = 13;     //坐标文字大小
    private int labelColor = 0xFF000000; //坐标文字颜色

    private int lineColor = 0xFF2791DC; //折线颜色
    private int lineWidth = 2; //折线宽度


    private int pointColor = 0xFF2791DC; //点的颜色
    private int pointCenterColor = 0xFFffffff; //点中心的颜色
    private int outerRadius;     //圆点半径
    private int innerRadius;     //圆点中心点半径


    private List<Float> values = new ArrayList<Float>(); //真实数据
    private List<Float> tickValues = new ArrayList<Float>(); //刻度值
    private List<String> labels = new ArrayList<String>(); //横坐标值

    /**
     * Given in dp here and converted to pixels in place by initPaints.
     */
    private float paddingBottom = 10,paddingRight = 10; //留白区域，用于横坐标文字的展现


    //画笔
    private Paint gridPaint, labelPaint, linePaint, pointPaint, pointCenterPaint;

    /**
     * The y range is split into this many steps, which yields tickCount + 1 tick labels.
     */
    private int tickCount = 6;      //刻度数

    private float currentX, currentY;//当前的x和y

    public LineView(Context context) {
        this(context, null);
    }

    public LineView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);

    }

    public LineView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    /**
     * 初始化画笔
     */
    private void initPaints() {

        //创建辅助线画笔
        gridPaint = new Paint();
        gridPaint.setAntiAlias(true); //锯齿不显示
        gridPaint.setDither(true); //设置防抖动
        gridPaint.setColor(gridColor);

        //创建坐标轴上文字的画笔
        labelPaint = new Paint();
        labelPaint.setAntiAlias(true); //锯齿不显示
        labelPaint.setDither(true); //设置防抖动
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(spToPx(getContext(), labelTextSize));
        labelPaint.setColor(labelColor);

        //创建折线画笔
        linePaint = new Paint();
        linePaint.setAntiAlias(true); //锯齿不显示
        linePaint.setDither(true); //设置防抖动
        linePaint.setColor(lineColor);
        linePaint.setStrokeWidth(dpToPx(getContext(), lineWidth));
        linePaint.setStyle(Paint.Style.FILL);

        //圆点半径
        outerRadius = dpToPx(getContext(), 5);
        //中心点半径
        innerRadius = dpToPx(getContext(), 2);

        // Overwrites the dp values with pixels, so this method must run only once per view.
        paddingBottom = dpToPx(getContext(), paddingBottom);
        paddingRight = dpToPx(getContext(), paddingRight);

        //初始化坐标文字边界矩形
        labelBounds = new Rect();
        // Label space is sized from fixed sample strings, not from the real tick or date labels,
        // so longer labels can overflow into the plot.
        labelPaint.getTextBounds("2.0-", 0, "2.0-".length(), labelBounds);
        labelWidth = labelBounds.width();
        labelPaint.getTextBounds("03-14", 0, "03-14".length(), labelBounds);
        labelHeight = labelBounds.height();

        pointPaint = new Paint();
        // The copy is taken before pointPaint gets its color and anti-aliasing, so the center
        // paint keeps neither and only receives its own color below.
        pointCenterPaint = new Paint(pointPaint);

        pointPaint.setColor(pointColor);
        pointPaint.setAntiAlias(true); //不要锯齿
        pointCenterPaint.setColor(pointCenterColor);
    }

    /**
     * 设置图表数据
     *
     * @param labels          横坐标数据
     * @param values          纵坐标数据
     */
    public void setData(List<String> labels, List<Float> values) {
        if (labels.size() != values.size())
            throw new RuntimeException("横坐标要和纵坐标的值一样多");
        this.labels = labels;
        this.values = values;
        invalidate(); //外部动态更新数据后绘制图形
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);//height的大小
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);//height测量的模式
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);

        switch (heightSpecMode) {
            case MeasureSpec.EXACTLY://布局height为match_parent或者一个确定的dp值
                viewHeight = heightSpecSize;
                break;

            case MeasureSpec.UNSPECIFIED:
            case MeasureSpec.AT_MOST://布局height为wrap_contant时
                viewHeight = dpToPx(getContext(), 350);
                break;
        }

        setMeasuredDimension(viewWidth, viewHeight);//设置最终的大小
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The plot spans from x = labelWidth + paddingRight to the right edge, e.g. 1080 − 60 − 30
        // gives plotWidth 990 starting at x 90.
        plotWidth = viewWidth - labelWidth - paddingRight; //获取作图区域
        plotHeight = viewHeight - paddingBottom - labelHeight; //获取作图区域

        //绘制x轴
        drawXLabels(canvas);

        //绘制坐标轴
        drawAxes(canvas);

        //绘制刻度
        drawYLabels(canvas);

        //绘制折线和点
        drawLines(canvas);




    }




    /**
     * 绘制折线
     *
     * @param canvas 画布
     */
    private void drawLines(Canvas canvas) {

        if (labels == null || labels.size() == 0)
            return;
        //绘制折线及点
        for (int i = 0; i < values.size(); i++) {

            currentX = toPlotX(i);//从0开始
            Log.i("chnincressFloat2:",stepValue+"");
            currentY = toPlotY(values.get(i) - minValue);

            Log.i("chny:", currentY+"");

            if (i <= values.size() - 2) {
                canvas.drawLine(currentX, currentY,
                        toPlotX(i + 1), toPlotY(values.get(i + 1) - minValue), linePaint);
            }
            canvas.drawCircle(currentX, currentY, outerRadius, pointPaint);
            canvas.drawCircle(currentX, currentY, innerRadius, pointCenterPaint);
        }
    }


    /**
     * 绘制Y轴数字
     *
     * @param canvas 画布
     */

    private void drawYLabels(Canvas canvas) {

        if (values == null || values.size() == 0)
            return;

        canvas.save(); //save和restore成对使用

        //        计算刻度值
        maxValue = roundValue(findExtreme(values, true), 0, true);
        minValue = roundValue(findExtreme(values, false), 0, false);
        Log.i("chnmax:",maxValue+"");
        Log.i("chnmin:",minValue+"");


        stepValue = stepBetween(maxValue, minValue);
        Log.i("chnincressFloat:",stepValue+"");
        tickValues.clear();
        for (int i = 0; i < tickCount + 1; i++) {
            tickValues.add(
                    roundToScale(
                            roundValue(findExtreme(values, false), 0, false) + (stepValue) * i, 1));
        }

        // The origin moves to the middle of the left margin, where centered text fits, at the
        // bottom of the plot.
        canvas.translate((viewWidth - plotWidth) / 2, plotHeight);

        // Eight slots for seven ticks: the lowest tick sits one yStep above the bottom and the
        // highest one yStep below the top, e.g. plotHeight 800 gives yStep 100 and ticks from y
        // 700 up to y 100.
        yStep = (plotHeight) / (tickCount + 2);

        for (Float y : tickValues) {
            // The translations add up, so tick i is drawn at plotHeight − yStep × (i + 1).
            canvas.translate(0, -yStep);
            canvas.drawText(y + " -", 0, 0, labelPaint);
        }

        canvas.restore();

    }

    /**
     * 绘制坐标轴
     *
     * @param canvas 画布
     */
    private void drawAxes(Canvas canvas) {

        //绘制坐标线
        canvas.drawLine(viewWidth - plotWidth, 0, viewWidth - plotWidth, plotHeight, linePaint);
        canvas.drawLine(viewWidth - plotWidth, plotHeight, viewWidth, plotHeight, linePaint);

        //画坐标背底矩阵
        canvas.drawRect(viewWidth - plotWidth, 0, viewWidth, plotHeight, gridPaint);
    }



    /**
     * 绘制X轴文字
     *
     * @param canvas 画布
     */
    private void drawXLabels(Canvas canvas) {
        if (labels == null || labels.size() == 0)
            return;

        canvas.save(); //save和restore成对使用

        canvas.translate(viewWidth - plotWidth, plotHeight + (paddingBottom + labelHeight)/2 + labelHeight/2);
        // With n labels there are n + 1 gaps, leaving one gap at each end, e.g. 5 labels over 600
        // px gives xStep 120.
        xStep = plotWidth / (labels.size() + 1);
        for (String s : labels) {
            canvas.translate(xStep, 0);
        }
        canvas.restore();
    }

    /**
     * 得到y的实际位置
     *
     * @param value 数据
     * @return y实际坐标
     */
    public Float toPlotY(Float value) {
        if (maxValue - minValue == 0)
            return plotHeight - yStep;
        return plotHeight - yStep - (plotHeight - yStep - yStep) / (maxValue - minValue) * value;
    }

    /**
     * 得到x的实际位置
     *
     * @param position 数据所在的位置
     * @return x实际坐标
     */
    public Float toPlotX(int position) {
        return viewWidth - plotWidth + xStep * (position + 1);
    }


    /**
     * 按指定精度取整
     * @param value 值
     * @param roundUp true : 向上取整--左值，false ： 向下取整--右值
     * @return 获得的结果
     */
    private Float roundValue(Float value,int accuracy,boolean roundUp){
        if(roundUp){
            return   new BigDecimal(value).setScale(accuracy, BigDecimal.ROUND_CEILING).floatValue();
        }else{
            return  new BigDecimal(value).setScale(accuracy, BigDecimal.ROUND_FLOOR).floatValue();
        }
    }

    /**
     * 四舍五入到指定精度
     * @param value 值
     * @return 获得的结果
     */
    private Float roundToScale(Float value,int accuracy){
        return  new BigDecimal(value).setScale(accuracy, BigDecimal.ROUND_HALF_UP).floatValue();
    }


    /**
     * 查找极值
     * @param values 数据
     * @param findMax true ： 找最大，false ： 找最小
     * @return 获得的结果
     */
    private Float findExtreme(List<Float> values,boolean findMax){
        if(findMax){
            return Collections.max(values);
        }else{
            return Collections.min(values);
        }
    }

    /**
     * 计算两个值之间的步长
     * @param maxValue 上限
     * @param minValue 下限
     * @return 获得的结果
     */
    private Float stepBetween(Float maxValue,Float minValue){
        return (maxValue - minValue) / tickCount;
    }


    /**
     * dp转换成px
     */
    private int dpToPx(Context context, float dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                context.getResources().getDisplayMetrics());
    }

    /**
     * sp转化成为px
     */
    private int spToPx(Context context, float sp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                sp,
                context.getResources().getDisplayMetrics());
    }

}
