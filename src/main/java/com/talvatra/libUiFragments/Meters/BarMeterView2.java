/*
 * Restyles the bar gauge as a closed rounded capsule that is fully redrawn each frame without the
 * bitmap cache. Each frame draws an outlined container, a filled base, the live bar, full-width
 * tick lines with whole-number labels, and a translucent highlight strip. The constructor
 * overrides layout fields inherited from BarMeterView, and these take effect when onSizeChanged
 * runs; tick lengths and the overlay rectangle are set after the inherited size calculations.
 */
package com.talvatra.libUiFragments.Meters;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class BarMeterView2 extends BarMeterView {
    private RectF containerRect = new RectF();
    private RectF drawRect = new RectF();
    private RectF rect_semiTransparentOverlay = new RectF();
    private Paint paint_container = new Paint();
    private Paint paint_semiTransparentOverlay;
	private static final float BAR_CONTAINER_LINE_WIDTH = 5;
	private static final int TRANSPARENT_OVERLAY_WIDTH = 22;
    public BarMeterView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint_container.setStyle(Paint.Style.STROKE);
		paint_container.setColor(Color.WHITE);
		paint_container.setStrokeWidth(BAR_CONTAINER_LINE_WIDTH);
		paint_container.setAntiAlias(true);
		
		paint_semiTransparentOverlay = new Paint();
		paint_semiTransparentOverlay.setStyle(Paint.Style.FILL);
		paint_semiTransparentOverlay.setColor(Color.WHITE);
		paint_semiTransparentOverlay.setAlpha(0x33);
		paint_semiTransparentOverlay.setAntiAlias(true);
		
		
		paint_scale_text.setTextSize(18.5f);
		paint_scale_text.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
		// Measured again because the text size changed after the parent constructor measured it.
		Rect textBounds = new Rect();
		String smallString = "0123456789";
		paint_scale_text.getTextBounds(smallString, 0, smallString.length(), textBounds);
		SCALE_TEXT_HEIGHT = textBounds.height();
		
		// This need be after the super method call, else it will be ignored
		BAR_PADDING_LEFT  = 2;
		BAR_PADDING_RIGHT = 2;
		BAR_CONTAINER_PADDING_TOP = 64;
		BAR_CONTAINER_PADDING_BOTTOM = 71;
		BAR_CONTAINER_WIDTH_FACTOR = 0.6f;
		paint_scale.setAlpha(127);
		df.setMaximumFractionDigits(0);
		TICK_AMOUNT = 17;
	}
	
	  @Override
	  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		  super.onSizeChanged(w, h, oldw, oldh);
		  // Odd ticks get no visible line; even ticks span the full container width from its right
		  // edge.
		  SMALL_TICK_LENGTH = 0;
		  LARGE_TICK_LENGTH = BAR_CONTAINER_WITDTH;
		  // Highlight strip 22 px wide, 15% in from the bar's left, covering 75% of its height
		  // starting 10% down.
		  float transparentOverlay_xOffset = maxBarRect.left + maxBarRect.width() * 0.15f;
		  float transparentOverlay_yOffset = maxBarRect.top  + maxBarRect.height() * 0.1f;
		  float transparentOverlay_bottom = transparentOverlay_yOffset + maxBarRect.height() * 0.75f;
		  rect_semiTransparentOverlay = new RectF(transparentOverlay_xOffset,
		  transparentOverlay_yOffset, 
		  transparentOverlay_xOffset + TRANSPARENT_OVERLAY_WIDTH,
		  transparentOverlay_bottom);
		}
	
		private void drawBarContainer(View v, Canvas c, Paint p) {
			int left   = v.getWidth()/2 - BAR_CONTAINER_WITDTH/2;
			int top    = v.getHeight() - BAR_CONTAINER_HEIGHT - BAR_CONTAINER_PADDING_BOTTOM;
			int right  = v.getWidth()/2 + BAR_CONTAINER_WITDTH/2;
			int bottom = v.getHeight() - BAR_CONTAINER_PADDING_BOTTOM;	
			containerRect.set(left, top, right, bottom);
			c.drawRoundRect(containerRect, BAR_CONTAINER_CORNER_RADIUS, BAR_CONTAINER_CORNER_RADIUS, p);
		}

		
	  @Override
	  protected void onDraw(Canvas canvas) {
		  drawBarContainer(this, canvas, paint_container);
		  // containerRect is filled by drawBarContainer just above, so that call must come first;
		  // the 2.5 px inset is half the 5 px outline stroke, keeping the rounded base inside the
		  // outline.
		  drawRect.set(containerRect);
		  drawRect.bottom -= 2.5f;
		  drawRect.top = BAR_START_Y;
		  drawRect.left += 2.5f;
		  drawRect.right -= 2.5f;
		  canvas.drawRoundRect(drawRect, BAR_CONTAINER_CORNER_RADIUS, BAR_CONTAINER_CORNER_RADIUS, paint_bar);
		  // Raising the live bar's bottom by 15 px (3/4 of the corner radius) keeps its square
		  // corners off the rounded base.
		  this.drawBar(this, canvas, paint_bar, currentMeterVal_0to1, BAR_CONTAINER_CORNER_RADIUS*3/4);
		  drawTicks(this, canvas, true, true);
		  
		  /* Semi-transparent overlay*/
		    canvas.drawRoundRect(rect_semiTransparentOverlay, 11, 11, paint_semiTransparentOverlay);
		  
	  }
	
}
