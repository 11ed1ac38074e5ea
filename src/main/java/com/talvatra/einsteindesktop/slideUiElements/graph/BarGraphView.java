/*
 * Draws the horizontal grid lines behind a bar graph and sets up the pinch and gesture detectors
 * that the GraphView base class uses. setyAxisGraphLines supplies the first line's offset and the
 * spacing, and onSizeChanged records the view size. onDraw then uses both to lay lines from the
 * top offset down to the bottom edge. The measured height is also stored in the
 * graphHeightForGraphView field that BarGraphColumnView reads.
 */
package com.talvatra.einsteindesktop.slideUiElements.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;

/**
 * This class is inherited from GraphView and draws the horizontal grid
 * lines of the bar graph.
 * 
 */
public class BarGraphView extends GraphView {

	private int horizontalLinesTopDelta;
	private double consecutiveHorizontalLinesSpace;
	
	private float onDrawlineHeight;
	
	private Paint horizontalLinesPaint;
	private float graphWidth;
	private float graphHeight;

	/**
	 * public constructor
	 */
	public BarGraphView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * public constructor
	 */
	public BarGraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * public constructor
	 */
	public BarGraphView(Context context) {
		super(context);
		init(context);
	}
	
	/**
	 * Both values are in pixels from the top of the view. No repaint is requested here, so the new
	 * grid shows on the next draw.
	 */
	public void setyAxisGraphLines(int topDelta, double separation)
	{
		horizontalLinesTopDelta = topDelta;
		consecutiveHorizontalLinesSpace = separation;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) 
	{
		super.onSizeChanged(w, h, oldw, oldh);
		initWithLayout();
	}

	/**
	 * this method draws the horizontal grid lines of the graph.
	 */
	@Override
	protected void onDraw(Canvas canvas) 
	{
		// The field is reset on every draw because the loop below advances it.
		onDrawlineHeight = horizontalLinesTopDelta;
		if( onDrawlineHeight != 0 ) {
			// A line at or below the view's height would fall outside the view and is skipped.
			if( onDrawlineHeight < graphHeight ) {
				canvas.drawLine(0, onDrawlineHeight, graphWidth, onDrawlineHeight, horizontalLinesPaint);
			}
		}
		
		// if drawing the Y scale grid, add horizontal lines
		if( consecutiveHorizontalLinesSpace > 0) {
			// With topDelta 10, spacing 20 and height 75, lines land at 10, 30, 50 and 70. With
			// topDelta 0, the first line drawn is at 20.
			onDrawlineHeight += consecutiveHorizontalLinesSpace;
			while( onDrawlineHeight < graphHeight ) {
				canvas.drawLine(0, onDrawlineHeight, graphWidth, onDrawlineHeight, horizontalLinesPaint);
				onDrawlineHeight += consecutiveHorizontalLinesSpace;
			}
		}
		super.onDraw(canvas);
	}

	
	private void init(Context context) {
		// sets a class to detect scaling gestures
		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		m_gestureDetector = new GestureDetector(context, new GestureListener());
		// The view registers itself as its own touch listener, which requires GraphView to
		// implement View.OnTouchListener.
		mBarGraphView = this;

		setOnTouchListener(this);
		setWillNotDraw(false);

		horizontalLinesPaint = new Paint();
		horizontalLinesPaint.setColor(Color.GRAY);
		horizontalLinesPaint.setStyle(Paint.Style.STROKE);
		horizontalLinesPaint.setStrokeWidth(0);
		
		setBackgroundColor(Color.WHITE);
	}

	private void initWithLayout() {
		updateViewMeasures();
	}

	private void updateViewMeasures() {
		// view size may have changed
		graphWidth = getWidth();
		graphHeight = getHeight();
		// BarGraphColumnView uses this height to place its zero point when its selected level is
		// 0.
		graphHeightForGraphView =getHeight();
	}

	public void setYscale(View_yScale mView_yScale) {
		this.mView_yScale = mView_yScale;
		
	}

}
