package com.talvatra.libUiFragments.slideUiElements.graph;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * White view that draws grey horizontal lines: one at horizontalLinesTopDelta, then one every
 * consecutiveHorizontalLinesSpace pixels down to the bottom.
 */
@SuppressLint("Instantiatable")
public class BarGraphView extends View {

	private int 		horizontalLinesTopDelta;
	private Paint 		horizontalLinesPaint;
	private double 		consecutiveHorizontalLinesSpace;
	private float 		graphHeight;
	private float 		graphWidth;
	private float 		onDrawlineHeight;
	
	public BarGraphView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}// end of public BarGraphView(Context context, AttributeSet attrs, int defStyle)
	
	public BarGraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}// end of public BarGraphView(Context context, AttributeSet attrs)
	
	public BarGraphView(Context context) {
		super(context);
		init(context);
	}// end of public BarGraphView(Context context)

	/**
	 * No redraw is requested; the new values show on the next draw.
	 */
	public void setyAxisGraphLines(final int horizontalLinesTopDelta, final double consecutiveHorizontalLinesSpace) {
		this.horizontalLinesTopDelta = horizontalLinesTopDelta;
		this.consecutiveHorizontalLinesSpace = consecutiveHorizontalLinesSpace;
	}// end of public void setyAxisGraphLines(final int horizontalLinesTopDelta, final double consecutiveHorizontalLinesSpace)

	@Override 
	protected void onSizeChanged(final int newWidth, final int newHeight, final int oldWidth, final int oldHeight) {
	    super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
         
		// Zero sizes are stored too; with a height of 0 no line is drawn.
		initWithLayout();

	 }// end of protected void onSizeChanged(final int newWidth, final int newHeight, final int oldWidth, final int oldHeight) 
	
    @Override
	protected void onDraw(final Canvas canvas) {
    	/* draw initial horizontal line only if it is between bottom and top */
    	onDrawlineHeight = horizontalLinesTopDelta;
    	// A delta of 0 skips the first line, but the following lines still start from 0 + space.
    	// Example: delta 20, space 40, height 150 draw lines at 20, 60, 100 and 140.
    	if ((onDrawlineHeight != 0) && (onDrawlineHeight < graphHeight)) {
    		canvas.drawLine(0, onDrawlineHeight, graphWidth, onDrawlineHeight, horizontalLinesPaint);
    	}
    	
    	/* draw consecutive lines below the initial line down to the bottom */
    	if (consecutiveHorizontalLinesSpace > 0) {
       		// The check above keeps the spacing positive, so this loop always ends. The double
       		// spacing is narrowed into the float position on each addition.
       		onDrawlineHeight += consecutiveHorizontalLinesSpace;
       		while (onDrawlineHeight < graphHeight) {
       			canvas.drawLine(0.0f, onDrawlineHeight, graphWidth, onDrawlineHeight, horizontalLinesPaint);
       			onDrawlineHeight += consecutiveHorizontalLinesSpace;
       		}// end of while (onDrawlineHeight < graphHeight)
       	}// end of if (consecutiveHorizontalLinesSpace > 0) 
    	
	    super.onDraw(canvas);
	}// end of protected void onDraw(final Canvas canvas)

    /*********************   private methods ************************  */
    
    private void init(final Context context) {
	    setWillNotDraw(false);
	    
	    horizontalLinesPaint            = new Paint();
	    horizontalLinesPaint.setColor(Color.GRAY);
	    horizontalLinesPaint.setStyle(Paint.Style.STROKE);	
	    // A stroke width of 0 draws a hairline one pixel wide at any scale.
	    horizontalLinesPaint.setStrokeWidth(0);

		/* set background color to allow clean drawing of the horizontal lines */
        setBackgroundColor(Color.WHITE);
    }// end of private void init(final Context context)

    /**
     * After view was inflated - measure size and update accordingly the view parameters
     * This method also calls the initialization of all graph objects that require updated view parameters       
     */
    private void initWithLayout() {  
		updateViewMeasures();
    }// end of private void initWithLayout()
    
    private void updateViewMeasures() {  
		graphWidth  = getWidth();
		graphHeight = getHeight();
    }// end of private void updateViewMeasures()

}// end of BarGraphView
