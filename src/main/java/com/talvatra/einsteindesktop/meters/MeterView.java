/*
 * Base for meter views: it keeps a value range and a current value clamped into that range, and
 * stores the value again as a 0 to 1 fraction that subclasses can draw from. A redraw is requested
 * only when that fraction changes. Subclasses implement drawFromScratch, which setMeterRanges
 * calls after the bounds change. The number format, the screen density and the scale-text paint
 * are shared state for subclass drawing.
 */
package com.talvatra.einsteindesktop.meters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * This abstract class is implemented to derive each meter type implementation.
 */
public abstract class MeterView extends View 
{
	protected float MeterMin = 0f;
	protected float MeterMax = 20f;
	protected float currentMeterVal = MeterMax;
	/**
	 * Part of the range the value covers; with the defaults (0 to 20, value 20) it starts at 1.
	 */
	protected float currentMeterVal_0to1 = (currentMeterVal-MeterMin)/(MeterMax-MeterMin);
	protected DecimalFormat df;
	protected float m_screenDensity = 1.0f;
	protected Paint paint_scale_text;

	public MeterView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		df = (DecimalFormat) NumberFormat.getInstance();
		
        m_screenDensity = 1.0f;

        // Display density overwrites the 1.0 default; it is 1.0 on baseline screens and larger on
        // denser ones.
        m_screenDensity = context.getResources().getDisplayMetrics().density;
        
		paint_scale_text = new Paint();
		paint_scale_text.setColor(Color.WHITE);
		paint_scale_text.setTextSize( 8.5f );
		paint_scale_text.setStyle(Paint.Style.STROKE);
	}

	public void setScaleTextSize(float textSize_) 
	{
		paint_scale_text.setTextSize(textSize_);
	}
    
	public void setDecimalFormat(DecimalFormat df_) 
	{
		df = df_;
	}
	

	/**
	 * Returns the width of the tight pixel bounds of the text as this paint draws it, not its
	 * advance width.
	 */
	public static int StringWidth(Paint paint, final String text) 
	{
		Rect rect = new Rect();
		paint.getTextBounds(text, 0, text.length(), rect);
		int width = rect.width();
		return width;
	}
	  

	abstract void drawFromScratch();
  
	/**
	 * Example with range 0 to 20: 25 clamps to 20 and gives fraction 1, while 5 gives 0.25.
	 * postInvalidate lets this be called from any thread. If min equals max, the fraction is NaN.
	 */
	public void setMeterValue(float value_) 
	{
		currentMeterVal = value_;
		
		if (currentMeterVal < MeterMin)
		{
			currentMeterVal = MeterMin;
		}
		else if (currentMeterVal > MeterMax)
		{
			currentMeterVal = MeterMax;
		 }

		float last0to1 = currentMeterVal_0to1;
		currentMeterVal_0to1 = (currentMeterVal - MeterMin) / (MeterMax - MeterMin);
		
		
	    if (currentMeterVal_0to1 != last0to1)
	    {
	    	postInvalidate();
	    }
	}
  
	/**
	 * The bounds are stored unchecked, and drawFromScratch runs before any reclamp; with
	 * redrawAccordingly_ false, the old value and fraction stay as they were.
	 */
	public void setMeterRanges(float min_, float max_, boolean redrawAccordingly_) 
	{
		this.MeterMin = min_;
		this.MeterMax = max_;
		drawFromScratch();
		if(redrawAccordingly_)
		{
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
}
