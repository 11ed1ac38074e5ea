package com.talvatra.einsteindesktop.slideUiElements.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * This class is the bar of the bar - graph GraphView.
 *
 */
public class BarGraphColumnView
	extends
		View
	implements
		GraphView.IGesture {

	//-----------------------------------------------------------------------
	// Private data members
	//-----------------------------------------------------------------------
	private RectF drawingRect;
	private Paint barFillPaint;
	private int barFillColor;
	private int barHeight;		// bar height in pixels
	private int barWidth;		// bar width in pixels
	private int barPadding;
	private float selectedLevel;
	private float barZeroLevel;
	View_yScale yScale; // the bar graph's scale, whose inner rect the bar is drawn on
	private float yScaleMin;
	private float yScaleMax;
	private float yGraphScaleMin;
	private float yGraphScaleMax;
	private float yGraphSelectedLevel;
	private static float yGraphSelectedLeveltemp;
	private boolean zeroInMiddle;
	boolean initBarForFIrstTime = true;
	
	int zeroPoint;
	
	int mViewTop;
	int mViewBottom;
	
	float yGraphSelectedLevelInPixles;
	private boolean isTouchEnabled;
	private boolean isViewCreated = false; // indicates whether the view got a non-zero size
	//-----------------------------------------------------------------------
	// Methods:
	//-----------------------------------------------------------------------
	
	public void setTouchEnabled(boolean flag){
		
		this.isTouchEnabled = flag;
	}

	/**
	 * set bar selected level and the top & bottom bounds of the view, then
	 * request a repaint.
	 * @param level
	 * @param yGraphSelectedLevel
	 * @param mViewTop
	 * @param mViewBottom
	 */
	public void setBarLevel(float level, float yGraphSelectedLevel,int mViewTop,int mViewBottom) {
		this.mViewTop = mViewTop;
		this.mViewBottom = mViewBottom;
		this.yGraphSelectedLevel  = yGraphSelectedLevel;
		postInvalidate();
	}
	
	/**
	 * call this method after creating the view to determine how the bar 
	 * zero level is treated.
	 * <p>
	 * with "true" the bar level is returned as the selected level itself
	 * (suitable when both negative and positive values are applied to the
	 * bar, e.g. acceleration); with "false" it is measured from the bar
	 * zero level.
	 * 
	 * @param zeroInMiddle
	 */
	public void setBarZeroLevel(boolean zeroInMiddle) 
	{
		this.zeroInMiddle = zeroInMiddle;
	}
	
	/**
	 * With zeroInMiddle the stored level is returned as is. Otherwise it is measured from
	 * barZeroLevel, so level 3 with zero level 0 gives -3.
	 */
	public float getBarLevel()
	{
		if( zeroInMiddle )
		{
			return yGraphSelectedLevel;
		}
		else
			return(barZeroLevel - yGraphSelectedLevel);
 	}
	/**
	 * set the padding of the bar drawing. The padding value will be relevant
	 * to each of the drawing 2 borders. For example, when padding value is set to 10, the bar
	 * rectangle will be located at least 10 pixels from each of the view
	 * borders.
	 * 
	 * @param barPadding
	 */
	public void setBarPadding(int barPadding) {
		this.barPadding = barPadding;
	}
	
	/**
	 * this method sets the bar's min & max scales. Usually, the min & max are
	 * the levels that represent the bar graph levels and their values are in the
	 * real 'World of Values'. In case that the bar is with no negatives values.
	 * the min should be zero, while in bi-directional bar, the min will be some
	 * negative value (e.g min=-9.8f and max=+9.8 m/sec^2 for gravity)
	 * 
	 * @param yMin
	 * @param yMax
	 */
	public void setBarMinMaxBounds(float yMin, float yMax) {
		setYScaleMin(yMin);
		setYScaleMax(yMax);
	}
	
	public void setFillColor(int fillColor) {
		barFillColor = fillColor;
		// The paint exists from construction on, so the color can be set before the view is laid
		// out.
		barFillPaint.setColor(barFillColor);
	}
	
	/**
	 * get current bar's width
	 * @return
	 */
	public int getBarWidth() {
		return(barWidth);
	}
	
	//-----------------------------------------------------------------------
	// Overloaded methods:
	//-----------------------------------------------------------------------
	public BarGraphColumnView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public BarGraphColumnView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BarGraphColumnView(Context context) {
		super(context);
		init();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A zero width or height is ignored, so the width and padding are never measured from an
		// empty view.
		if (w != 0 && h != 0) {
			isViewCreated = true;
			initWithLayout();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isTouchEnabled) {
			int action = event.getAction();

			switch (action) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					// Pixel distance from the top of the scale's inner rect down to the value
					// zero. For example, a 400 px rect with a scale of -10..10 gives 400 / 20 * 10
					// = 200. This needs yScaleMax != yScaleMin.
					int heightOffset = (int) (((yScale.mInternalRectBottom - yScale.mInternalRectTop) / (yScaleMax - yScaleMin) *yScaleMax));
					
					// The int cast truncates the level to whole scale units before it is stored.
					yGraphSelectedLevel = (int) View_LineGraph.PtYToRealY(
							event.getY() - heightOffset, yScaleMin, yScaleMax, yScale.mInternalRectTop, yScale.mInternalRectBottom);
					
					// The static copy is shared by every instance of this class, so the last bar
					// touched sets it.
					yGraphSelectedLeveltemp = yGraphSelectedLevel;
					
					invalidate();
					return true;
				default:
					break;
			}
		}
		// Returning false on ACTION_DOWN, whether touch is off or for any other action, means this
		// view gets no further events of that gesture.
		return false;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		drawingRect.left = 0 + barPadding;
		drawingRect.right = barWidth - barPadding;
		
		// A level of exactly 0 takes its zero line from GraphView.graphHeightForGraphView rather
		// than the scale rect, and draws a fixed 10 px stub.
		if (yGraphSelectedLevel == 0) {
			zeroPoint =(int) (GraphView.graphHeightForGraphView / (yScaleMax - yScaleMin) * yScaleMax);
			yGraphSelectedLevelInPixles = 10;
			initBarForFIrstTime = false;
		}else {
			zeroPoint = (int) ((yScale.mInternalRectBottom - yScale.mInternalRectTop)/(yScaleMax - yScaleMin) *yScaleMax);
			
			yGraphSelectedLevelInPixles = (int) View_LineGraph.RealYToPtY2(yGraphSelectedLevel
					,
					yScaleMin, yScaleMax, (yScale.mInternalRectTop)
					,
                    (yScale.mInternalRectBottom ));
		}
		
		// Negative levels hang below the zero line. Zero and positive levels stand on it.
		if (yGraphSelectedLevel < 0) {
			drawingRect.top = zeroPoint;
			drawingRect.bottom = zeroPoint + yGraphSelectedLevelInPixles;
			
		}else {
			drawingRect.top  = zeroPoint  - yGraphSelectedLevelInPixles;
			drawingRect.bottom = zeroPoint ;
			
		}
		
		// draw the rectangle of the bar
		canvas.drawRoundRect(drawingRect, 5, 5, barFillPaint);
		
		super.onDraw(canvas);
	}

	//-----------------------------------------------------------------------
	// Private Methods
	//-----------------------------------------------------------------------
	
	private void init() {
		// Clears the skip-drawing flag so onDraw runs even without a background.
		setWillNotDraw(false);
		drawingRect = new RectF();
		barFillPaint = new Paint();
		barFillPaint.setStyle(Paint.Style.FILL);
		
		yScaleMin = 0;
		yScaleMax = 0;
	}

	private void initWithLayout(){
		updateViewMeasures();
	}
	
	private void updateViewMeasures()
	{
		barWidth = getWidth();
		barHeight = getHeight();
		// This re-applies the current min and max without changing them.
		setBarMinMaxBounds(yScaleMin,yScaleMax);
		
		// The padding is shrunk so at least one pixel of bar remains. For example, width 10 with
		// padding 6 (12 >= 10) becomes padding 4. Width 3 gives padding 1, and width 2 or less
		// gives padding 0.
		if (barPadding != 0)
			if (barPadding * 2 >= barWidth) // if padding would make that
				// there's no room to the rectangle
				// to display;
				if (barWidth > 2) // modify the padding to allow the
					// visibility of the rectangle
					barPadding = (barWidth - 1) / 2;
				else
					// the rectangle size is 1 pixel, remove the
					// padding
					barPadding = 0;
		
		// With the zero level at 0, the call to calcNormalizedMinMaxYScales below leaves the
		// normalized scales as they were.
		barZeroLevel = 0;
		
		invalidate();
		calcNormalizedMinMaxYScales();
	}

	private void setYScaleMin(float min) {
		yScaleMin = min;
	}

	private void setYScaleMax(float max) {
		yScaleMax = max;
	}
	
	private float setNormalizedYPos2Boundaries(float y) {
		return(y);
	}
	
	/**
	 * bound the y value within the boundaries min & max
	 * 
	 * @param y
	 * @return
	 */
	private float setYPos2Boundaries(float y) {
		// A max of 0, as set in init, disables clamping, and y is returned unchanged.
		if (yScaleMax != 0) {
			float bottomY = yScaleMin;
			float topY = yScaleMax;

			if (y < bottomY)
				y = bottomY;
			else if (y > topY)
				y = topY;
		}
		return (y);
	}

	/**
	 * calculate the normalized levels for the Y scale. This method should be
	 * called whenever the bar's min & max levels are changed (including when
	 * the bar view size is changed, if the bar is before the min/max
	 * initialization)
	 */
	private void calcNormalizedMinMaxYScales()
	{
		// The normalized scales are only recomputed for a non-zero zero level.
		if( barZeroLevel != 0 ) {
			yGraphScaleMin = barZeroLevel - yScaleMin;
			yGraphScaleMax = barZeroLevel - yScaleMax;
		}
	}
	
	//-----------------------------------------------------------------------
	// GraphView.IGesture Interface
	//-----------------------------------------------------------------------
	@Override
	public void onScaleChanged(float yMin, float yMax, float dataLevel) {
		// set new min & max & repaint the GraphView
		setBarMinMaxBounds(yMin, yMax);
		postInvalidate();
	}

	@Override
	public void onPaneChanged(float yMin, float yMax) {
		// keep the current min & max & repaint the GraphView
		setBarMinMaxBounds(yScaleMin, yScaleMax);
		postInvalidate();
	}


}
