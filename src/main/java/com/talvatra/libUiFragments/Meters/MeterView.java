/*
 * Abstract base for a custom Android View that shows one value on a scale from MeterMin to
 * MeterMax. Incoming values are clamped into that range and also stored as a 0..1 fraction for
 * subclasses to draw from. A redraw is requested only when that fraction changes. Subclasses
 * supply drawFromScratch, which setMeterRanges calls after each range change, and
 * setIndicatorColor.
 */
package com.talvatra.libUiFragments.Meters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import java.text.DecimalFormat;

abstract public class MeterView extends View{

    public MeterView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // With the default 0..20 range the meter starts full: the value is 20 and the fraction is
        // (20-0)/(20-0) = 1.
        currentMeterVal = MeterMax;
        currentMeterVal_0to1 = (currentMeterVal - MeterMin)/(MeterMax - MeterMin);

        m_screenDensity = 1f;
        df = (DecimalFormat) DecimalFormat.getInstance();

        //get device density
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        m_screenDensity = metrics.density;

        //prepare the paints we use
        paint_scale_text = new Paint();
        paint_scale_text.setColor(Color.WHITE);
        // This size is in raw pixels and is not scaled by m_screenDensity here; setScaleTextSize
        // replaces it.
        paint_scale_text.setTextSize(8.5f);
        paint_scale_text.setStyle(Paint.Style.STROKE);
        paint_scale_text.setAntiAlias(true);
    }

    abstract void setIndicatorColor(int color);
    public void setScaleTextSize(float aSize)
    {
        paint_scale_text.setTextSize(aSize);
    }

    public void setDecimalFormat(DecimalFormat aDF)
    {
        df = aDF;
    }

    abstract void drawFromScratch();


    /**
     * Returns the width of the tight pixel bounds that getTextBounds reports for the whole string,
     * which can be narrower than the advance width.
     */
    public static int StringWidth(Paint paint,String str)
    {
        Rect r = new Rect();
        paint.getTextBounds(str, 0, str.length(), r);
        return r.width();
    }

    public void setMeterValue(final float value)
    {
        currentMeterVal = value;
        if(currentMeterVal<MeterMin) currentMeterVal = MeterMin;
        else if(currentMeterVal>MeterMax) currentMeterVal = MeterMax;

        float oldVal = currentMeterVal_0to1;
        // Example with range 0..20: a value of 25 is clamped to 20, giving 1.0, and a value of 5
        // gives 0.25.
        currentMeterVal_0to1 = (currentMeterVal - MeterMin)/(MeterMax-MeterMin);
        if(currentMeterVal_0to1!=oldVal)
        {
            // postInvalidate can be called from a non-UI thread; it schedules onDraw instead of
            // drawing now.
            postInvalidate();
        }
    }

    public void setMeterRanges(float newMin, float newMax, boolean keepValue)
    {
        MeterMin = newMin;
        MeterMax = newMax;
        // drawFromScratch runs before the value is re-applied. With keepValue the old value is
        // clamped into the new range and its fraction is recomputed; without it the fraction keeps
        // its old value until the next setMeterValue.
        drawFromScratch();
        if(keepValue) {
            setMeterValue(currentMeterVal);
        }
    }

    public float getMeterMax()
    {
        return MeterMax;
    }

    public float getMeterMin()
    {
        return MeterMin;
    }

    protected float currentMeterVal;
    protected float currentMeterVal_0to1;//current value scaled to the 0..1 range
    protected Paint paint_scale_text;//for meters scale text
    protected DecimalFormat df;//number formatting
    protected float m_screenDensity;
    protected float MeterMin = 0;
    protected float MeterMax = 20;
}
