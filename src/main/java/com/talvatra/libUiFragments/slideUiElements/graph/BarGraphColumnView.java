package com.talvatra.libUiFragments.slideUiElements.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A single vertical bar. Its top is set in code or by dragging, and levels are pixel heights above
 * the zero level.
 */
public class BarGraphColumnView extends View {
	
	/**************   Const's *************************/

	/** Graph UI */
	private final static int barTemplateHeight = 20;

	/****************  vefiables *********************/

	/** Graphics */
	private Paint barFillPaint;
	private int barFillColor;
	private RectF drawingRect;
	private int barHeight;
	private int barPadding;
	private int barWidth;
	/** y scale capability */
	private float yGraphScaleMax;
	private float yGraphScaleMin;
	private float yScaleMax;
	private float yScaleMin;
	private boolean isTouchEnabled;
	/**
	 * Bar top in view y, which grows downward. selectedLevel is the height above zero: level =
	 * barZeroLevel - yGraphSelectedLevel.
	 */
	private float yGraphSelectedLevel;
	private float selectedLevel;
	/** bar zero level in pixels */
	private int barZeroLevel;	
	/**
	 * Stays false until the first non-zero size; until then setBarMinMaxBounds only stores the
	 * bounds.
	 */
	private boolean isViewCreated = false;
	
	/**
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public BarGraphColumnView(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
		init();
	}// end of public BarGraphColumnView(final Context context, final AttributeSet attrs, final int defStyle)
	
	/**
	 * @param context
	 * @param attrs
	 */
	public BarGraphColumnView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init();
	}// end of public BarGraphColumnView(final Context context, final AttributeSet attrs) 
	
	/**
	 * @param context
	 */
	public BarGraphColumnView(final Context context) {
		super(context);
		init();
	}// end of public BarGraphColumnView(final Context context)
	
	
	/**********	 public methods ************************************/
	
	public void setTouchEnabled(final boolean isTouchEnable) {
		isTouchEnabled = isTouchEnable;
	}
	
	/**
	 * sets barLevel according to the provided value and internal scale units.
	 * if new selectedLevel is not within the proper axes range, the closest bound is set. 
	 * @param level - Required level to be set
	 */
	public void setBarLevel(final float level) {
		// Example: with zero level 500 and level 120, the bar top is drawn at y 380.
		selectedLevel = setYPos2Boundaries(level);	
		yGraphSelectedLevel = barZeroLevel - selectedLevel;
		postInvalidate();
	}// end of public void setBarLevel(final float level)

	public float getBarLevel() {
		// Read back from the drawn position, so after a drag it returns the dragged height.
		return barZeroLevel - yGraphSelectedLevel;
	}// end public float getBarLevel()
	
	/***
	 * Sets the barPadding
	 * @param padding Sets the padding between bars
	 */
	public void setBarPadding(final int padding) {
		barPadding = padding;
	}// end of public void setBarPadding(final int padding)
	
	/**
	 * Set the minimum and maximum values for the barGraph axes
	 * @param min - Minimum bound of the bar graph.
	 * @param max - Maximum bound of the bar graph.
	 */
	public void setBarMinMaxBounds(final float min, final float max) {
		
		/* when the view is still on the creating process do set only the min, max */
		if (isViewCreated == false) {
			setYScaleMin(min);
			setYScaleMax(max);
			return;
		}
		
		/* test & update specific bar bound, if needed ...*/
		float maxY = max;
		float minY = min;

		// A max of zero or less, or above the view height, becomes the view height, and a negative
		// min becomes 0. If min is still not below max, nothing changes.
		if ((max <= 0) || (max > barHeight )) {
			maxY = barHeight;
		}
		
		if (minY < 0) {
			minY = 0;
		}
		
		/* check for validity and update scale in case of yScaleMin < yScaleMax */ 
		if (minY < maxY) {
			setYScaleMin(minY);
			setYScaleMax(maxY);
		
			/* calculate normalized axes */
			calcNormalizedMinMaxYScales();
			
			/* re-adjust selected data in case of exceeding scale */
			selectedLevel = setYPos2Boundaries(getBarLevel());
			yGraphSelectedLevel = barZeroLevel - selectedLevel;
			postInvalidate();
		}
	}// end of public void setBarMinMaxBounds(final float min, final float max)

	/***
	 * Sets the fill color
	 * @param fillColor Sets the color of the bars
	 */
	public void setFillColor(final int fillColor) {
		barFillColor = fillColor;
		barFillPaint.setColor(barFillColor);		
	}// end of setFillColor(final int fillColor)
	
	/**
	 * @return the bar width in pixels
	 */
	public int getBarWidth() {
		return barWidth;		
	}// end of public int getBarWidth()
	
	/**********    protected methods *************/
	
	@Override 
	protected void onSizeChanged(final int newWidth, final int newHeight, final int oldWidth, final int oldHeight) {
	    super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
		
	    // Layout passes with a zero size leave all measures untouched.
	    if ((newWidth == 0) || (newHeight == 0)) {
	    	return;
	    }
	    
	    /* after the view had been created do the following are chores */
	    isViewCreated = true;
	    
	    initWithLayout();
	 }// end of protected void onSizeChanged(final int newWidth, final int newHeight, final int oldWidth, final int oldHeight) 
	
    @Override
    public boolean onTouchEvent(final MotionEvent e){
       final int action = e.getAction();

         // Returning false while disabled lets the touch go to the parent views.
         if (!isTouchEnabled) { 
        	 return false;
         }

	       switch (action) {
	       
		       case MotionEvent.ACTION_DOWN:
		       case MotionEvent.ACTION_MOVE: {
		    	   // The touch y is clamped between the top limit yGraphScaleMax and the bottom
		    	   // limit yGraphScaleMin.
		    	   yGraphSelectedLevel = setNormalizedYPos2Boundaries(e.getY());
		    	   invalidate();
		    	   return true;
		       }
		       
		       default: {
		       }
	       }// end of switch
		   
		   return false;
    }// end of public boolean onTouchEvent(final MotionEvent e)
    
    @Override
	protected void onDraw(final Canvas canvas) {
		//draw the bar
		final RectF rect = drawingRect;
		//update bar height for draw;
		rect.left= barPadding;
		rect.top = yGraphSelectedLevel;
		rect.right = barWidth - barPadding;
		// The bottom reaches barTemplateHeight (20 px) below the zero level, so the 5 px rounded
		// bottom corners lie below it.
		rect.bottom = barZeroLevel + barTemplateHeight;
		canvas.drawRoundRect(rect, 5.0f, 5.0f, barFillPaint);
		
	    super.onDraw(canvas);
	}// end of protected void onDraw(final Canvas canvas)

    /**
	 *   private methods **********************************
	 */
	
    private void init() {

	    // Ensures onDraw is called for this view.
	    setWillNotDraw(false);
	    drawingRect = new RectF();

		barFillPaint = new Paint();
		barFillPaint.setStyle(Paint.Style.FILL);
		
		yScaleMin = 0.0f;
		// A max of 0 turns off clamping in setYPos2Boundaries until bounds are set.
		yScaleMax = 0.0f;
    }// end of private void init()
    
  
    /**
     * After view was inflated - measure size and update accordingly the view parameters
     * This method also calls the initialization of all graph objects that require updated view parameters       
     */
    private void initWithLayout() {  
		updateViewMeasures();
    }// end of private void initWithLayout()
    
    private void updateViewMeasures() {  
		barWidth  = getWidth();
		barHeight = getHeight();
		
		/*set scale again just for updating zero level */
		setBarMinMaxBounds(yScaleMin, yScaleMax);
		
		/*update bar padding if bigger than view width */
		if ((barPadding != 0) && ((2*barPadding) >= barWidth)) {
			// Padding shrinks so the bar keeps at least 1 px, e.g. width 9 and padding 5 become
			// padding 4, drawing from 4 to 5. Widths of 2 or less get no padding.
			if (barWidth > 2) {
				barPadding = (barWidth-1)/2;	
			}
			else {
				barPadding = 0;
			}
		}
			
		barZeroLevel = barHeight;
		
		selectedLevel = setYPos2Boundaries(selectedLevel);
		yGraphSelectedLevel = barZeroLevel - selectedLevel;
		
		invalidate();
		
		calcNormalizedMinMaxYScales();
    }// end of private void updateViewMeasures()
    
    private void setYScaleMin(final float min) {
    	yScaleMin = min;
    }// end of private setYScaleMin(final float min)

    private void setYScaleMax(final float max) {
    	yScaleMax = max;
    }// end of private setYScaleMax(final float max)

    private float setYPos2Boundaries(final float yPos) {
   	   // While yScaleMax is 0 (no bounds yet), the value is returned unclamped.
   	   if (yScaleMax != 0) {
   		   if (yPos < yScaleMin) {
   			   return yScaleMin;
   		   }
   		
   		   if (yPos > yScaleMax) {
   			   return yScaleMax;
   		   }
       }

   	   return yPos;
  	}// end of setYPos2Boundaries(final float yPos)

    /**
     * set yPos boundaries when in calculated internal normalized scale levels 
     * @param yCoordinate - yPos required to set within normalized boundaries
     * @return - normalized Y position
     */
    private float setNormalizedYPos2Boundaries(final float yCoordinate) {
   	   // Larger y is lower, so yGraphScaleMin is the bottom limit. Example: zero level 500 and
   	   // scale 0..300 allow y from 200 to 500.
   	   if (yCoordinate > yGraphScaleMin) {
   		   return yGraphScaleMin;
   	   }
   		
   	   if (yCoordinate < yGraphScaleMax) {
   		   return yGraphScaleMax;
       }
   	   
   	   return yCoordinate;
   }// end of private setNormalizedYPos2Boundaries(final float yCoordinate)

    /**
     * normalize scales or calculation convenient usage 
     */
    private void calcNormalizedMinMaxYScales() {
    	/* update yGraphScaleMin and yGraphScaleMax for convenient use - create 'view Y level'
    	 * normalized scales for linear calculations */
    	if (barZeroLevel != 0) {
    		// Skipped while barZeroLevel is 0, which includes before the first layout.
    		yGraphScaleMin = barZeroLevel - yScaleMin;	
    		yGraphScaleMax = barZeroLevel - yScaleMax;
    	}
    }// end of private void calcNormalizedMinMaxYScales()
   
}// end of BarGraphColumnView
