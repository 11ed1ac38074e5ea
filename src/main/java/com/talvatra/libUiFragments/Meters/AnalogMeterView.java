/*
 * Draws a semicircular gauge whose centre sits on the bottom edge of the view. Five coloured arcs
 * and eleven value labels are rendered once into an off-screen bitmap, and a straight needle is
 * drawn over that bitmap on every frame. onSizeChanged derives the scale and needle radii from the
 * view size, re-runs setMeterValue to store a needle endpoint for the new radius, and clears the
 * bitmap. Clearing m_canvasBitmap, here or in drawFromScratch, makes the next onDraw rebuild the
 * scale.
 */
package com.talvatra.libUiFragments.Meters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.talvatra.libUiFragments.R;

@SuppressLint("Instantiatable")
public class AnalogMeterView extends MeterView {

	final int minNeedleAngle = 0;
	final int maxNeedleAngle = 180;
	
	// distance between the scale and the top y-position
	private int SCALE_PADDING_TOP 	= 42;
	// distance between the scale and the left/right x-positions
	private int SCALE_PADDING_SIDE	= 30;
	// How thick the scale is
	private int SCALE_WIDTH           		= 9; 
	// How much space there is between the scale and the needle-endpoint
	private int SPACE_BETWEEN_SCALE_AND_NEEDLE	= 3; 


	float Radius_scale;
	private double m_circleCenterX;
	float Radius_needle;
	/***** Properties *****/
	PointF tickvPoint; // General purpose point
	/**
	 * Bounding square of the scale circle, centred at (w/2, h), so only its upper half is on
	 * screen.
	 */
	final RectF scaleRect;
	PointF NeedleEndPoint;
	Canvas rarelyUsedCanvas = new Canvas();
	Bitmap m_canvasBitmap;
	Paint paint_needle;
	Paint paint_scale;

	private static final float kAnalogSpan = 170f;
	private static final float ANGLE_START_POINT = 5.0f;
	
	/*** Scale parameters***/
	int[] scale_colors={R.color.analog_meter_scale_0,
						R.color.analog_meter_scale_1,
						R.color.analog_meter_scale_2,
						R.color.analog_meter_scale_3,
						R.color.analog_meter_scale_4 };
	
	private float SCALE_SPAN = kAnalogSpan;
	//Angle between colored parts of the scale
	private int SCALE_PAD = 2; 
	/**
	 * SCALE_PAD/2 is integer division (1), giving 180 + 5 + 1 = 186 degrees, just above the left
	 * horizontal in Android's clockwise angles; labels start at 185.
	 */
	private float SCALE_START_ANGLE = 180f + (180f - SCALE_SPAN)/2f + SCALE_PAD/2;
	private float SCALE_TEXT_START_ANGLE = 180f + (180f - SCALE_SPAN)/2f;
	/**
	 * 170 / 5 - 1 = 33 degrees per colour step; scale_colors is declared above, so it is
	 * initialised before this line.
	 */
	private float SCALE_ARC_STEP = SCALE_SPAN /(float)scale_colors.length - (SCALE_PAD/2);

	public AnalogMeterView(Context context, AttributeSet attrs) {
		super(context, attrs);

		scaleRect = new RectF();
		NeedleEndPoint = new PointF();
		tickvPoint = new PointF();

		
		// setup paint objects
		paint_needle = new Paint();
		paint_needle.setColor(context.getResources().getColor(R.color.analog_meter_needle_default));
		paint_needle.setStyle(Paint.Style.FILL);
		paint_needle.setStrokeWidth(3.5f);
		paint_needle.setAntiAlias(false);	
		
		paint_scale = new Paint();
		paint_scale.setStrokeWidth(SCALE_WIDTH);
		paint_scale.setAntiAlias(true);
		paint_scale.setStrokeCap(Paint.Cap.BUTT);
		paint_scale.setStyle(Paint.Style.STROKE);
		
		paint_scale_text.setTextAlign(Paint.Align.CENTER);
	}

	public void setScaleWidth(int width) {
		SCALE_WIDTH = width;
		paint_scale.setStrokeWidth(SCALE_WIDTH);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// calc radius
		m_circleCenterX = w / 2;
			
		// setup needle endpoint
		NeedleEndPoint.y = h;
		// Limited by half the width and by the height: w=400, h=200 gives min(161, 149) = 149, so
		// the needle radius becomes 149 - 4 - 3 = 142.
		Radius_scale = Math.min(w / 2 - SCALE_WIDTH - SCALE_PADDING_SIDE, h - SCALE_WIDTH - SCALE_PADDING_TOP);
		Radius_needle = Radius_scale - SCALE_WIDTH/2 - SPACE_BETWEEN_SCALE_AND_NEEDLE;

		// Recomputes NeedleEndPoint with the new Radius_needle; without it the needle keeps the
		// previous size's endpoint.
		setMeterValue(currentMeterVal);

		// setup scale bounding box
		scaleRect.set(w / 2 - Radius_scale, h - Radius_scale, w / 2 + Radius_scale, h + Radius_scale);
		// Force canvas to redraw
		m_canvasBitmap = null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (m_canvasBitmap == null) {
			m_canvasBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			rarelyUsedCanvas.setBitmap(m_canvasBitmap);

			drawScale(rarelyUsedCanvas);
			drawScale_text(rarelyUsedCanvas);
		}
		canvas.drawBitmap(m_canvasBitmap, 0, 0, paint_scale_text);
		drawNeedle(canvas, currentMeterVal);
	}

	void drawNeedle(Canvas canvas, float val) {
		canvas.drawLine((float) m_circleCenterX, this.getHeight() , NeedleEndPoint.x, NeedleEndPoint.y, paint_needle);
	}

	void drawScale(Canvas canvas){
		for(int i=0; i<scale_colors.length; i++) {

			paint_scale.setColor(getResources().getColor(scale_colors[i]));
			// One-degree round-capped arcs round off only the outer ends (186, and 353 to 354);
			// the joints between segments keep butt caps.
			if (i == 0) {
			    paint_scale.setStrokeCap(Paint.Cap.ROUND);
			    canvas.drawArc(scaleRect,SCALE_START_ANGLE, 1f, false, paint_scale);
			    paint_scale.setStrokeCap(Paint.Cap.BUTT);
			}
			else 
				if (i == scale_colors.length - 1) { 
					paint_scale.setStrokeCap(Paint.Cap.ROUND);
				    canvas.drawArc(scaleRect,SCALE_START_ANGLE + ((i + 1)* (SCALE_ARC_STEP + SCALE_PAD/2f) - SCALE_PAD - 1), 1f, false, paint_scale);
				    paint_scale.setStrokeCap(Paint.Cap.BUTT);

				}
			// Segment i starts at 186 + 34i and sweeps 32 degrees: 186–218, 220–252, … 322–354,
			// with 2-degree gaps.
			canvas.drawArc(scaleRect, SCALE_START_ANGLE + (i * ( SCALE_PAD/2f + SCALE_ARC_STEP )), (SCALE_ARC_STEP -  SCALE_PAD/2f), false, paint_scale);
		}
	}

	void drawScale_text(Canvas canvas)
	{
		final float m = Radius_scale + SCALE_WIDTH;
		// Eleven labels, at values MeterMin + i*(MeterMax-MeterMin)/10 and angles 185 + 17i (185
		// to 355).
		for (int i = 0; i <= scale_colors.length * 2; i++) {
			// assume that you divide the circle in K different parts.
			// you have then K+1 lines coming from the center of the circle.
			// the points are located on those K+1 lines
			String tickvString = df.format(MeterMin + ((float)i)*(MeterMax - MeterMin)/ (float) (scale_colors.length)/2f ); 

			double angle = SCALE_TEXT_START_ANGLE + i * (SCALE_ARC_STEP + SCALE_PAD/2)/2f;
			double radians = angle * Math.PI / 180;

			tickvPoint.x = (float) ((getWidth() / 2) + m * Math.cos(radians));

			if (angle <= 90) {
				tickvPoint.x += StringWidth(paint_scale_text, tickvString) * Math.sin(radians) / 2;
			}
			else {
				// sin(a - π/2) equals -cos(a), so centred text is pushed outward by half its width
				// times cos: fully left at 185, not at all at 270, right at 355.
				tickvPoint.x -= StringWidth(paint_scale_text, tickvString) * Math.sin(radians - Math.PI /2) / 2;
			}
			
			tickvPoint.y = (float) (getHeight() + m* Math.sin(radians));
			// draw string
			canvas.drawText(tickvString, tickvPoint.x, tickvPoint.y, paint_scale_text);
		}
	}

	@Override
	public void setMeterValue(float newMeterVal) {
		super.setMeterValue(newMeterVal);

		// Maps the value onto 5..175 degrees and then flips it into a counter-clockwise angle: the
		// midpoint gives 90 (straight up) and MeterMin gives 175, matching the scale ends.
		double needlePosAngle =
				(ANGLE_START_POINT + kAnalogSpan *( (currentMeterVal - MeterMin)/(MeterMax - MeterMin) ) );

		// cap at extremities
		needlePosAngle = 180 - needlePosAngle;
		if  (needlePosAngle > 180) 			needlePosAngle = 180;
		if  (needlePosAngle < 0)			needlePosAngle = 0;

		double needleAngleInRadiants = needlePosAngle * Math.PI / 180.0;
		NeedleEndPoint.x = (float) (m_circleCenterX + (Radius_needle * Math.cos(needleAngleInRadiants)));
		// Subtracted because screen y grows downward from the pivot on the bottom edge.
		NeedleEndPoint.y = (float) (this.getHeight() - Radius_needle * Math.sin(needleAngleInRadiants));

	}


	@Override
	void drawFromScratch() {
		m_canvasBitmap = null;
	}


	@Override
	void setIndicatorColor(int newColor) {
		paint_needle.setColor(newColor);
	}

}
