/*
 * Draws a vertical bar gauge: an open-bottomed rounded container outline and the tick labels are
 * cached in an off-screen bitmap, and each frame draws the filled bar and the tick lines over it.
 * onSizeChanged turns the view size and padding fields into tick spacing, the bar's start and end
 * y positions and its maximum rectangle. It also clears the bitmap and the live bar rectangle so
 * both are rebuilt. drawBar and drawTicks take the view and canvas as arguments, so subclasses can
 * reuse them with their own layout.
 */
package com.talvatra.libUiFragments.Meters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.talvatra.libUiFragments.R;

import java.text.DecimalFormat;

@SuppressLint("Instantiatable")
public class BarMeterView extends MeterView {

	protected float BAR_CONTAINER_WIDTH_FACTOR = 0.3f;
	protected static int BAR_CONTAINER_CORNER_RADIUS = 20;
	protected int BAR_CONTAINER_PADDING_BOTTOM = 0;
	protected int BAR_CONTAINER_PADDING_TOP = 0; 
	protected int BAR_CONTAINER_HEIGHT;
	protected int BAR_CONTAINER_WITDTH;	
	protected float BAR_START_Y;
	private float BAR_END_Y;
	private float TICK_BLOCK_HEIGHT;
	
	
	protected int SCALE_TEXT_HEIGHT;	
	
	protected int SMALL_TICK_LENGTH = 7;
	protected int LARGE_TICK_LENGTH = 10;
	
	protected int TICK_AMOUNT = 13;
	private static final int TEXT_PADDING = 5;
	protected int BAR_PADDING_LEFT = 5;
	protected int BAR_PADDING_RIGHT = 5;
	/***** Properties *****/
	
	Canvas rarelyUsedCanvas = new Canvas();
	Bitmap m_canvasBitmap;
	/*** Scale parameters***/
	Paint paint_scale = new Paint();
	Paint paint_bar;
	Rect  maxBarRect = new Rect();
	RectF liveBarRect;
	
    public BarMeterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// setup paint objects
		paint_scale.setStyle(Paint.Style.STROKE);
		paint_scale.setColor(Color.WHITE);
		paint_scale.setStrokeWidth(2);
		paint_scale.setAntiAlias(true);
		
		paint_bar = new Paint();
		paint_bar.setStyle(Paint.Style.FILL);
		paint_bar.setColor(context.getResources().getColor(R.color.bar_meter_default));
		paint_bar.setAntiAlias(true);
		
		// get text height
		paint_scale_text.setTextAlign(Paint.Align.LEFT);
		Rect textBounds = new Rect();
		String smallString = "0123456789";
		paint_scale_text.getTextBounds(smallString, 0, smallString.length(), textBounds);
		SCALE_TEXT_HEIGHT = textBounds.height();
		df = (DecimalFormat) DecimalFormat.getInstance();

	}
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
       	super.onSizeChanged(w, h, oldw, oldh);

		BAR_CONTAINER_WITDTH  = (int) (BAR_CONTAINER_WIDTH_FACTOR*w);
		
    	BAR_CONTAINER_HEIGHT = h- BAR_CONTAINER_PADDING_BOTTOM - BAR_CONTAINER_PADDING_TOP;
    	// Both operands are ints, so the result is truncated: h=300 with no padding gives
    	// (300-20)/13 = 21, so BAR_START_Y = 279 and BAR_END_Y = 279 - 21*12 = 27.
    	TICK_BLOCK_HEIGHT = (BAR_CONTAINER_HEIGHT - BAR_CONTAINER_CORNER_RADIUS ) / TICK_AMOUNT;
    	
    	BAR_START_Y = h - TICK_BLOCK_HEIGHT - BAR_CONTAINER_PADDING_BOTTOM;
    	BAR_END_Y = BAR_START_Y - TICK_BLOCK_HEIGHT * (TICK_AMOUNT - 1);

    	// Bar is inset inside the container: w=200 gives a 60 px container and bar x from 75 to
    	// 125.
    	int leftPos = w/2-BAR_CONTAINER_WITDTH/2 + BAR_PADDING_LEFT;
    	int rightPos = w/2+BAR_CONTAINER_WITDTH/2 - BAR_PADDING_RIGHT;

    	// setup bar bounding box
    	maxBarRect.set(leftPos, (int) BAR_END_Y, rightPos, h - BAR_CONTAINER_PADDING_BOTTOM);
    	// Force canvas to redraw
    	m_canvasBitmap = null;
    	liveBarRect = null;
    }
    

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (m_canvasBitmap == null) {
			m_canvasBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			rarelyUsedCanvas.setBitmap(m_canvasBitmap);
			drawBarScale(this, rarelyUsedCanvas, paint_scale);
			drawTicks(this, rarelyUsedCanvas, false, true);
		}
		canvas.drawBitmap(m_canvasBitmap, 0, 0, paint_scale_text);
		// Tick lines are drawn after the bar so they stay visible over the fill; their labels come
		// from the cached bitmap.
		drawBar(this, canvas, paint_bar, currentMeterVal_0to1, 0);
		drawTicks(this, canvas, true, false);
	}
	
	protected void drawTicks(View view, Canvas canvas,
			boolean drawLines, boolean drawText) {
		// Tick lines start at the container's right edge and reach leftward into it; labels sit to
		// the right of that edge.
		float tickPos = (float)(view.getWidth() / 2 + BAR_CONTAINER_WITDTH/2);
		double y = BAR_START_Y;
		float dist_from_scale_small = tickPos - SMALL_TICK_LENGTH;
		float dist_from_scale_big = tickPos - LARGE_TICK_LENGTH;
		
		// Range 0..120 with 13 ticks gives steps of 10; only even ticks get long lines and labels,
		// reading 0, 20, … 120.
		float deltaVal = (MeterMax - MeterMin) / (float) (TICK_AMOUNT - 1);
		for (int i= 0; i < TICK_AMOUNT; i++) {
			if (drawLines) {
				if (i%2 == 0)
					canvas.drawLine(tickPos, (float)y, dist_from_scale_big, (float)y, paint_scale);
				else
					canvas.drawLine(tickPos, (float)y, dist_from_scale_small, (float)y, paint_scale);
			}
			// draw string
			if (drawText) {
				if (i%2 == 0) {
					float tickVal= MeterMin + i * deltaVal;
					String tickvString = String.valueOf(tickVal);
					// Adding half the digit height centres the text baseline on the tick.
					canvas.drawText(df.format(tickVal), tickPos + TEXT_PADDING, (float)y + SCALE_TEXT_HEIGHT/2, paint_scale_text);
				}
			}
			y -= TICK_BLOCK_HEIGHT;
		}
		
	}
	protected void drawBar(View v, Canvas canvas, Paint paint, float currentMeterVal_0to1, float heightCompensation) {

		if (liveBarRect == null) {
			// Built once per size, so heightCompensation only applies on the first call after
			// onSizeChanged.
			liveBarRect = new RectF(maxBarRect.left, 0, maxBarRect.right, maxBarRect.bottom  - heightCompensation);
		}
			
		if (currentMeterVal_0to1 < 0) currentMeterVal_0to1 = 0;
		if (currentMeterVal_0to1 > 1) currentMeterVal_0to1 = 1;
		
		// Top moves linearly from BAR_START_Y at 0 to BAR_END_Y at 1; with the numbers above, 0.5
		// gives 153. The strip below BAR_START_Y stays filled even at 0.
		liveBarRect.top = BAR_START_Y - (BAR_START_Y - BAR_END_Y) * currentMeterVal_0to1;
			
		canvas.drawRect(liveBarRect, paint);

	}
		
	private void drawBarScale(View v, Canvas c, Paint p) {
		drawHalfRoundRect(c, p, 
				v.getWidth()/2 - BAR_CONTAINER_WITDTH/2,
				v.getHeight() - BAR_CONTAINER_HEIGHT - BAR_CONTAINER_PADDING_BOTTOM,  
				v.getWidth()/2 + BAR_CONTAINER_WITDTH/2,
				v.getHeight() - BAR_CONTAINER_PADDING_BOTTOM,
				BAR_CONTAINER_CORNER_RADIUS);
	}
	private void drawHalfRoundRect(Canvas c, Paint p, int left, int top, int right, int bottom, int cornerRadius) {
		c.drawLine(left, bottom, left , top + cornerRadius/2, p);
		// An r-by-r box gives corners of radius r/2, which is why the straight edges stop r/2
		// short; no bottom edge is drawn.
		RectF arcRect = new RectF(left     , top, left + cornerRadius,top + cornerRadius);
		float angleOfStart = 270;
		c.drawArc(arcRect, angleOfStart, -90, false,p);

		c.drawLine(left + cornerRadius/2, top, right - cornerRadius/2, top, p);
		
		arcRect = new RectF(right - cornerRadius, top, right, top + cornerRadius);
		angleOfStart = 270;
		c.drawArc(arcRect, angleOfStart, 90, false, p);

		c.drawLine(right, bottom, right , top + cornerRadius/2, p);		
	}

	@Override
	void drawFromScratch() {
		m_canvasBitmap = null;
	}

	@Override
	void setIndicatorColor(int newColor) {
		paint_bar.setColor(newColor);
	}
	
}
