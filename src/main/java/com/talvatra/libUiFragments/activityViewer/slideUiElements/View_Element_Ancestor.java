/*
 * Abstract ViewGroup base for slide element views: it gives them a transparent background and an
 * enabled drawing cache, records the centre of the element's container-relative bounding rectangle
 * in viewCenter, and offers a static helper that draws text along a straight line.
 */
package com.talvatra.libUiFragments.activityViewer.slideUiElements;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.ViewGroup;

public abstract class View_Element_Ancestor extends ViewGroup {
	
	protected PointF viewCenter = new PointF();
	
	public View_Element_Ancestor(Context context) {
		super(context);
		init_ancestor();
	}

	public View_Element_Ancestor(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init_ancestor();
	}

	public View_Element_Ancestor(Context context, AttributeSet attrs) {
		super(context, attrs);
		init_ancestor();
	}
	


	/**
	 * Left empty, so any child views are never positioned by this class.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	void init_ancestor(){
		setBackgroundColor(Color.TRANSPARENT);
		setDrawingCacheEnabled(true);
	}

	/**
	 * Recycles the cached bitmap and toggles caching off and on, so the next getDrawingCache call
	 * builds a fresh bitmap from the current drawing.
	 */
	protected void clearDrawingCache(){
		Bitmap bm = getDrawingCache();
		if(bm != null){
			bm.recycle();
			setDrawingCacheEnabled(false);
			setDrawingCacheEnabled(true);
		}
	}
	
	protected void setElementProps(Fragment_UI_Element_Ancestor.UI_Element_Properties props){
		if(props != null){
			RectF rect = props.getBoundingRect_ContainerRelative();
			viewCenter.x  = rect.left + rect.width()/2f;
			viewCenter.y  = rect.top + rect.height()/2f;
		}
	}
	
	// draws text along the line from (x0, y0) to (x1, y1), reusing one shared path
	protected static void drawTextOnPath(Canvas canvas, Paint paint, String text,
			int x0, int y0, int x1, int y1 ) {
		textPath.reset();
		textPath.moveTo(x0, y0);
		textPath.lineTo(x1, y1);
		// Offsets the text by a quarter of the font height: with ascent -12 and descent 4 the
		// height is 16 and the offset is 4.
		canvas.drawTextOnPath(text, textPath, 0.0f, getFontHeight(paint) / 4f, paint); 
	}
	
	private static float getFontHeight(Paint paint) {
	    return paint.descent() - paint.ascent();
	}

	
	/**
	 * One Path shared by every instance and reset on each call.
	 */
	private static Path textPath = new Path();	
}
