/*
 * Draws a bar chart of twelve counts, one per bandwidth label in xMarkers, on a five-tick y axis.
 * setData supplies the counts. onDraw builds a new Paint, takes layout from screen metrics and
 * view size, finds the maximum and rounds it into a tick step. It then draws the y labels, the x
 * labels, the bars and the axes. The draw helpers share state through fields: DrawYText sets the
 * tick spacing the bars scale by, and DrawXText sets the x-axis end that DrawXY draws to.
 * measureWidth may widen the view past its parent's limit so all twelve bars fit.
 */
package com.dorroria.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.dorroria.eduinfo.R;

public class BarView extends View {

    /**
     * Static, so every BarView shares one Paint. onDraw and both measure methods replace it, and
     * the Draw helpers use the one onDraw has just set.
     */
    private static Paint paint;
    public static float xpaverage = 1;
    /**
     * Static. measureWidth resets it to 40 plus a tenth of the screen width whenever the width
     * mode is not EXACTLY, and getAcquiesceWidth scales by it.
     */
    public static float xSpace = 100; //两个坐标点的距离
    public float xLength, yLength; //x轴和y轴的长度
    private String TAG = "BarView";
    private String mText = "";
    private int mAscent;
    /**
     * Null until setData is called; the bars and x labels are then skipped.
     */
    private int[] data;
    private String[] xMarkers = {"未接入", "<4M", "4M", "10M", "20M", "30M", "50M", "100M", "250M", "500M", "1G", ">1G"};


    private int screenWidth, screenHeight;
    private float marginLeft;//y轴坐标
    private float marginTop;
    private float barWidth;//柱子宽度
    private int averNum = 5;
    private int barColor = Color.parseColor("#82CBD2");
    private int textColor = Color.parseColor("#707070");


    private float yrange = 20;
    private float yAverage;// Y轴均值
    private float xAverage;
    private float maxValue;
    private int average;
    private int maxAver;


    public BarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    public BarView(Context context) {
        super(context);
    }

    public BarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Any length other than 12 shows a toast and swaps in twelve zeros, so the drawing loops can
     * index xMarkers by data index. A null array throws here.
     */
    public void setData(int[] data) {
        if (data.length != 12) {
            Toast.makeText(getContext(), "数组长度必须为12", Toast.LENGTH_LONG).show();
            this.data = new int[12];
        } else {
            this.data = data;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(getContext().getResources().getDimension(R.dimen.font_size_12));
        // Order matters. The layout fields come first, and getAverage needs maxValue. DrawYText
        // sets yAverage before the bars use it, and DrawXText sets xLength before DrawXY.
        setXYValue();
        getMaxValue();
        getAverage(maxValue);
        getXPaverage();
        DrawYText(canvas);
        DrawXText(canvas);
        DrawXthinkText(canvas);
        DrawXY(canvas);

    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Log.d("measureWidth", measureWidth(widthMeasureSpec) + "");
        Log.d("measureHeight", measureHeight(heightMeasureSpec) + "");
        setMeasuredDimension(measureWidth(widthMeasureSpec),
                measureHeight(heightMeasureSpec));
    }

    /**
     * Unless the mode is EXACTLY, an empty mText gives the screen width plus horizontal padding,
     * or getAcquiesceWidth when the screen is narrower. Example: a 1080 px screen gives xSpace 148
     * and a default width of 148 × 13 = 1924 plus left padding, which wins. Under AT_MOST the
     * larger of this and the parent limit is kept.
     */
    private int measureWidth(int measureSpec) {
        int result = 0;
        paint = new Paint();

        int specMode = MeasureSpec.getMode(measureSpec);  //获取测量模式
        int specSize = MeasureSpec.getSize(measureSpec);  //获取数值
        if (specMode == MeasureSpec.EXACTLY)  //match_parent , 准确值
        {
            result = specSize;
        } else {
            if (mText.equals("")) {
                DisplayMetrics dm = getResources().getDisplayMetrics();
                int width = dm.widthPixels;
                xSpace = 40 + 0.1f * width;
                result = (int) (dm.widthPixels < getAcquiesceWidth() ? getAcquiesceWidth() :
                        (width + this.getPaddingLeft() + this.getPaddingRight()));
            } else result = (int) (paint.measureText(mText) + getPaddingLeft()
                    + getPaddingRight());
            if (specMode == MeasureSpec.AT_MOST)
            {
                // 取较大值，宽度可以超出父元素给定的尺寸
                result = Math.max(result, specSize);
            }
        }
        return result;
    }

    /**
     * Unless the mode is EXACTLY, an empty mText gives 40% of the screen height plus vertical
     * padding plus 10, e.g. 778 px plus padding on a 1920 px screen. Under AT_MOST it is clamped
     * down to the limit, unlike the width.
     */
    private int measureHeight(int measureSpec) {
        int result = 0;
        paint = new Paint();
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        mAscent = (int) paint.ascent();
        Log.d("123", mAscent + "");
        if (specMode == MeasureSpec.EXACTLY)  //match_parent , 准确值
        {
            result = specSize;
            Log.d("result", specSize + "");
        } else {

            if (mText.equals("")) {
                DisplayMetrics dm = getResources().getDisplayMetrics();
                int height = dm.heightPixels;
                result = (int) (height * 0.4 + getPaddingTop() + getPaddingBottom()
                        + 10);
                Log.d("result2", result + "");
            } else {
                result = (int) (-mAscent + paint.descent()) + getPaddingTop() + getPaddingBottom() + 20;
                Log.d("result1", result + "");
            }

            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }


        }
        return result;
    }


    /**
     * 获取默认宽度
     */
    public float getAcquiesceWidth() {
        float realWidth = 100;

        if (xMarkers.length > 0) {
            // One xSpace per marker plus one spare slot, after the left padding.
            realWidth = getPaddingLeft() + (xSpace) * (xMarkers.length + 1);
        }

        return realWidth;
    }

    /**
     * barWidth follows the screen width, and the margins pass screen-width fractions through
     * px2dip. At density 3 on a 1080 px screen, marginLeft is 108 plus padding. yLength stops 40
     * px above the bottom, leaving room for the x labels drawn at yLength + 30.
     */
    private void setXYValue() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        Log.d(TAG, "" + screenWidth);
        Log.d(TAG, "" + screenWidth);


        barWidth = 0.1f * screenWidth;  //柱状宽度为屏幕宽度的1/10

        yAverage = 40;


        marginLeft = this.getPaddingLeft() + px2dip(0.3f * screenWidth);
        marginTop = this.getPaddingTop() + px2dip(0.09f * screenWidth);
        // Provisional; DrawXText replaces it with the end of its last label step.
        xLength = this.getWidth();
        yLength = this.getHeight() - 40;

    }


    public void DrawXY(Canvas canvas) {

        paint.setStrokeWidth(2);
        paint.setColor(Color.BLACK);
        System.out.println("---->>" + yLength);

        canvas.drawLine(marginLeft, marginTop, marginLeft, yLength, paint); // 纵坐标
        canvas.drawLine(marginLeft, yLength, xLength, yLength, paint);  //横坐标
    }

    /**
     * Starts from data[0], so all-negative data still yields its true maximum. With null data the
     * previous maxValue is kept.
     */
    public void getMaxValue() {

        if (data != null) {
            double temp = data[0];
            for (int i : data) {

                if (temp < i) {
                    temp = i;
                }
            }
            maxValue = (float) temp;
        }
    }

    /**
     * The step is max/5 rounded up to a multiple of 10^(digits-1). Example: 237 gives 47, then 50,
     * so maxAver is 250. Example: 12 gives 3. All-zero data gives a step of 1, so the bars keep a
     * scale.
     */
    public String getAverage(double d) {
        // 计算Y轴刻度间隔，按最高位取整
        String strRtn = "";
        // Truncated quotient. Its digit count picks s = 10^(digits-1), e.g. 47 has two digits and
        // gives 10.
        int result = (int) (d / averNum);
        String temp = String.valueOf(result);
        int s = Integer.valueOf(getNumber(temp.length()));
        // When s is 1, the exact quotient d / averNum is rounded up instead, so five steps reach
        // d.
        if (s == 1) {
            if ((int) (d % averNum) == 0) {
                result = (int) (d / averNum);
            } else {
                result = (int) (d / averNum) + 1;
            }
        } else {

            // Otherwise the truncated quotient is rounded up to the next multiple of s.
            if (result % (s) == 0) {
                result = (result / s) * s;
            } else {
                result = (result / s + 1) * s;
            }
        }
        strRtn = String.valueOf(result);
        average = Math.max(1, Integer.valueOf(strRtn));
        // maxAver is the value at the fifth tick, the top of the bar scale.
        maxAver = average * 5;
        Log.v("msg", "average = " + String.valueOf(average));
        return strRtn;
    }

    /**
     * Returns "1" followed by i - 1 zeros, e.g. 3 gives "100"; 0 or less gives "1".
     */
    public String getNumber(int i) {
        String strRtn = "1";
        if (i > 0) {
            for (int j = 0; j < (i - 1); j++) {
                strRtn += "0";
            }
        }
        return strRtn;
    }

    public void getXPaverage() {
        xpaverage = average / 40;
        Log.v("msg", "xp =" + String.valueOf(xpaverage));
    }

    /**
     * The plot height is cut into six parts and only five get ticks, leaving a sixth free above
     * the top label. Example: yLength 600 and marginTop 60 give yAverage 90 and ticks from 510 up
     * to 150. Labels are right-aligned 3 px left of the axis.
     */
    public void DrawYText(Canvas canvas) {

        paint.setColor(textColor);
        canvas.drawText("0", ((marginLeft) - paint.measureText("0") - 3), yLength, paint);

        yAverage = (yLength - marginTop) / 6;

        for (int i = 1; i < averNum + 1; i++) {
            float tempY = yLength - yAverage * i;
            canvas.drawLine(marginLeft, tempY, marginLeft + 5, tempY, paint);
            // 刻度值
            canvas.drawText(String.valueOf(average
                    * i), marginLeft
                    - paint.measureText(String.valueOf(average * i)) - 3, tempY + 4.5f, paint);
        }
    }


    /**
     * Each tick sits where the matching bar starts, beginning 20 px right of the axis. The step is
     * the larger of half the label width and barWidth, plus 40, the same step DrawXthinkText uses.
     * xLength ends one step past the last tick, so the x axis runs beyond the last bar.
     */
    public void DrawXText(Canvas canvas) {
        paint.setColor(textColor);
        float tempX = marginLeft + 20;
        float half;
        if (data != null) {
            for (int i = 0; i < data.length; i++) {
                canvas.drawLine(tempX, yLength, tempX,
                        yLength + 5, paint);
                half = paint.measureText(xMarkers[i]) / 2;
                canvas.drawText(xMarkers[i],
                        tempX - half, yLength + 30, paint);
                tempX = tempX + (half > barWidth ? half : barWidth) + 40;

            }

        }
        xLength = tempX;
    }

    public void DrawXthinkText(Canvas canvas) {
        float half;
        float tempStarX = marginLeft + 20;
        float tempEndX = tempStarX + barWidth;

        if (data != null) {
            for (int i = 0; i < data.length; i++) {
                paint.setColor(barColor);
                // Scales so that a value equal to maxAver reaches the fifth tick. With maxAver
                // 250, yAverage 90 and yLength 600, a value of 100 gives 600 - 0.4 × 450 = 420.
                float t = (yLength - ((float) data[i] / maxAver) * (5 * yAverage));

                // The bottom stops 2 px above yLength, matching the axis stroke width.
                canvas.drawRect(tempStarX,
                        t, tempEndX,
                        yLength - 2,
                        paint);
                paint.setColor(textColor);
                // The value is centred over the bar, 3 px above its top.
                canvas.drawText(data[i] + "", (tempStarX + barWidth / 2 - paint.measureText(data[i] + "") / 2), t - 3, paint);

                half = paint.measureText(xMarkers[i]) / 2;
                tempStarX = tempStarX + (half > barWidth ? half : barWidth) + 40;
                tempEndX = tempStarX + barWidth;
            }
        }
    }

    private void setBarWidth() {
        Paint paint = new Paint();
    }

    /**
     * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
     */
    private int px2dip(float pxValue) {
        // Rounds to the nearest integer, e.g. 324 px at density 3 gives 108.
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }


}
