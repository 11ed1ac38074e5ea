/*
 * Draws a semicircular analog gauge centred on the bottom edge of the view: a five-colour arc
 * scale with eleven value labels, plus a straight needle from that centre. onSizeChanged derives
 * the scale and needle radii and the arc rectangle from the view size, then repositions the
 * needle. setMeterValue maps the current value onto a needle angle and stores the tip in
 * NeedleEndPoint. onDraw renders the scale and labels once into an offscreen bitmap and reuses it,
 * drawing only the needle on each frame; clearing the bitmap in onSizeChanged or drawFromScratch
 * makes the next draw rebuild it.
 */
package com.talvatra.einsteindesktop.meters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.talvatra.einsteindesktop.R;

public class AnalogMeterView extends MeterView {

	Bitmap m_canvasBitmap;
	Canvas rarelyUsedCanvas;
	float Radius_scale, Radius_needle;
	final int minNeedleAngle = 0, maxNeedleAngle = 180;
	PointF NeedleEndPoint;
	private double m_circleCenterX;

	Paint paint_needle;
	Paint paint_scale;

	/**
	 * One arc segment per entry; the length also sets the label count (twice the length plus one)
	 * and the arc step.
	 */
	int[] scale_colors = new int[]{R.color.analog_meter_scale_0,
			R.color.analog_meter_scale_1, R.color.analog_meter_scale_2,
			R.color.analog_meter_scale_3, R.color.analog_meter_scale_4};

	private static final float kAnalogSpan = 170.0f;
	private static final float ANGLE_START_POINT = 5.0f;
	private int SCALE_PAD;
	private int SCALE_WIDTH = 9, SPACE_BETWEEN_SCALE_AND_NEEDLE = 3,
			SCALE_PADDING_TOP = 42, SCALE_PADDING_SIDE = 30; // in pixels
	private float SCALE_ARC_STEP, SCALE_START_ANGLE, SCALE_TEXT_START_ANGLE;
	private float SCALE_SPAN = kAnalogSpan;
	final RectF scaleRect;

	public AnalogMeterView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		rarelyUsedCanvas = new Canvas();
		NeedleEndPoint = new PointF();

		tickvPoint = new PointF();
		paint_needle = new Paint();
		paint_needle.setColor(context.getResources().getColor(
				R.color.analog_meter_needle_default));
		paint_needle.setStyle(Style.FILL);
		paint_needle.setStrokeWidth(3.5f);
		paint_needle.setAntiAlias(false);

		paint_scale = new Paint();
		paint_scale.setStrokeWidth(SCALE_WIDTH);
		paint_scale.setAntiAlias(true);
		paint_scale.setStrokeCap(Cap.BUTT);
		paint_scale.setStyle(Style.STROKE);

		paint_scale_text.setTextAlign(Align.CENTER);

		scaleRect = new RectF();
		SCALE_PAD = 2;
		// With span 170 and pad 2 (pad/2 is integer 1), the scale starts at 186°, the labels at
		// 185°, and each of the five steps is 170/5 − 1 = 33°. Canvas arc angles grow clockwise
		// from 3 o'clock, so 180–360° is the half above the centre.
		SCALE_START_ANGLE = (180 - SCALE_SPAN) / 2.0f + 180 + SCALE_PAD / 2;
		SCALE_TEXT_START_ANGLE = (180 - SCALE_SPAN) / 2.0f + 180;
		SCALE_ARC_STEP = SCALE_SPAN / scale_colors.length - SCALE_PAD / 2.0f;
	}

	/**
	 * Only the stroke changes here; the radii keep the old width until the next onSizeChanged, and
	 * the cached scale keeps it until the bitmap is rebuilt.
	 */
	public void setScaleWidth(int width) {
		SCALE_WIDTH = width;
		paint_scale.setStrokeWidth(SCALE_WIDTH);
	}

	@Override
	protected void onSizeChanged(int w, int h, int wOld, int hOld) {

		m_circleCenterX = w / 2;
		NeedleEndPoint.y = h;
		// Largest radius that fits both half the width and the full height after padding. Example
		// w=400, h=200: min(200−9−30, 200−9−42) = min(161, 149) = 149, and the needle radius is
		// 149 − 4 − 3 = 142.
		Radius_scale = Math.min(w / 2 - SCALE_WIDTH - SCALE_PADDING_SIDE, h
				- SCALE_WIDTH - SCALE_PADDING_TOP);
		Radius_needle = Radius_scale - (SCALE_WIDTH / 2)
				- SPACE_BETWEEN_SCALE_AND_NEEDLE;

		// Runs after the centre and radii are set, so the needle tip is recomputed for the new
		// size.
		setMeterValue(currentMeterVal);

		scaleRect.set(w / 2 - Radius_scale, h - Radius_scale, w / 2
				+ Radius_scale, h + Radius_scale);
		m_canvasBitmap = null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The scale and labels do not change between size changes, so they are drawn once into the
		// bitmap and only the needle is drawn on top each frame.
		if (m_canvasBitmap == null) {
			m_canvasBitmap = Bitmap.createBitmap(getWidth(), getHeight(),
					Bitmap.Config.ARGB_8888);
			rarelyUsedCanvas.setBitmap(m_canvasBitmap);
			drawScale(rarelyUsedCanvas);
			drawScale_text(rarelyUsedCanvas);
		}
		canvas.drawBitmap(m_canvasBitmap, 0, 0, paint_scale_text);
		drawNeedle(canvas, currentMeterVal);
	}

	/**
	 * The needle runs from the circle centre on the bottom edge to the tip precomputed by
	 * setMeterValue.
	 */
	void drawNeedle(Canvas cav, float val) {
		cav.drawLine((float) m_circleCenterX, getHeight(), NeedleEndPoint.x,
				NeedleEndPoint.y, paint_needle);
	}

	void drawScale(Canvas cav) {

		// Segment i starts at 186 + 34·i and sweeps 32°, leaving 2° gaps: 186–218, 220–252, and so
		// on up to 322–354.
		for (int i = 0; i < scale_colors.length; i++) {
			paint_scale.setColor(getResources().getColor(scale_colors[i]));
			// The first and last segments get an extra 1° arc with a round cap, which rounds the
			// outer ends while the inner ends stay butt-cut. For the last segment that arc starts
			// at 186 + 5·34 − 2 − 1 = 353.
			if (i == 0) {
				paint_scale.setStrokeCap(Cap.ROUND);
				cav.drawArc(
						scaleRect,
						SCALE_START_ANGLE,
						(float) 1,
						false, paint_scale);
				paint_scale.setStrokeCap(Cap.BUTT);
			} else if (i == scale_colors.length - 1) {
				paint_scale.setStrokeCap(Cap.ROUND);
				cav.drawArc(
						scaleRect,
						SCALE_START_ANGLE + (i + 1)
								* (SCALE_ARC_STEP + SCALE_PAD / 2.0f)
								- SCALE_PAD - 1,
						(float) 1,
						false, paint_scale);
				paint_scale.setStrokeCap(Cap.BUTT);
			}
			cav.drawArc(scaleRect,
					SCALE_START_ANGLE + i * (SCALE_PAD / 2.0f + SCALE_ARC_STEP),
					SCALE_ARC_STEP - SCALE_PAD / 2.0f, false, paint_scale);
		}
	}

	PointF tickvPoint;

	void drawScale_text(Canvas cav) {
		double angle;
		float maxScaleRadius = Radius_scale + SCALE_WIDTH;
		// Eleven labels, one at every tenth of the range, spaced half a step (17°) apart from 185°
		// to 355°. Each sits just outside the outer edge of the arc's stroke (radius plus width).
		for (int i = 0; i <= scale_colors.length * 2; i++) {
			String tickValue = df
					.format(MeterMin + (MeterMax - MeterMin) * i
							/ scale_colors.length / 2.0f);

			angle = SCALE_TEXT_START_ANGLE
					+ i
					* ((SCALE_ARC_STEP + (SCALE_PAD / 2)) / 2.0f);
			// calculates where would tick be on circle
			tickvPoint.x = (float) (getWidth() / 2 + maxScaleRadius
					* Math.cos(Math.PI * angle / 180));
			// if tick is on lower semicircle
			if (angle <= 90) {
				tickvPoint.x += StringWidth(paint_scale_text, tickValue)
						* Math.sin(Math.PI * angle / 180) / 2;
			} else {
				// Shifts the centred text by half its width times sin(angle − 90°). That is left
				// of 270° on the left side and right of it on the right side, so labels are pushed
				// outward from the arc.
				tickvPoint.x -= StringWidth(paint_scale_text, tickValue)
						* Math.sin((Math.PI * angle / 180) - Math.PI / 2.0f)
						/ 2;
			}
			// sin is negative between 180° and 360°, so the labels sit above the bottom edge.
			tickvPoint.y = (float) (getHeight() + maxScaleRadius
					* Math.sin(Math.PI * angle / 180));
			cav.drawText(tickValue, tickvPoint.x, tickvPoint.y, paint_scale_text);
		}
	}

	@Override
	public void setMeterValue(float val) {
		// The value maps to 180 − (fraction·170 + 5) in counterclockwise degrees: the minimum
		// gives 175° (left) and the maximum gives 5° (right). These match the label angles 185°
		// and 355° mirrored across the horizontal.
		super.setMeterValue(val);
		// calculate where would point at end of the scale would be if there
		// would no padding
		double angle = maxNeedleAngle
				- (((currentMeterVal - MeterMin) / (MeterMax - MeterMin))
						* kAnalogSpan + ANGLE_START_POINT);
		// Clamping keeps the needle in the upper half when the value is outside
		// MeterMin..MeterMax.
		if (angle > maxNeedleAngle)
			angle = maxNeedleAngle;
		else if (angle < minNeedleAngle)
			angle = minNeedleAngle;
		NeedleEndPoint.x = (float) (m_circleCenterX + Radius_needle
				* Math.cos(Math.PI * angle / 180));
		// y is subtracted because screen y grows downward while this angle is measured
		// counterclockwise.
		NeedleEndPoint.y = (float) (getHeight() - Radius_needle
				* Math.sin(Math.PI * angle / 180));
	}

	@Override
	void drawFromScratch() {
		// The next onDraw rebuilds the cached scale and labels.
		m_canvasBitmap = null;
	}
}
