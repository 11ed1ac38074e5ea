/*
 * Draws one simple shape (rectangle, oval, isosceles triangle or arrow) inside a bounding
 * rectangle, rotated about the element centre, with a single reusable Paint. setShapeProps copies
 * colour, bounds, rotation, id, type and arrow-head angle from the element properties. onDraw
 * picks the drawing routine by shape type; the triangle and arrow routines build vertex lists that
 * drawShapeByVertaces turns into a path. Touches are consumed only where the drawing cache has a
 * non-transparent pixel, so taps on empty areas reach views underneath.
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
import android.view.MotionEvent;

import java.util.ArrayList;

public class View_Shape extends View_Element_Ancestor {
	private RectF drawingBoundingRect = new RectF(); 
	private Paint paint_shape = new Paint();
	private Fragment_UI_Shape.EN_SimpleShapeType shapeType;
	private float rotationAngle = 0;
	
	
	public View_Shape(Context context) {
		super(context);
		paint_shape.setFlags(Paint.ANTI_ALIAS_FLAG);
		// Even-odd filling fills any self-overlapping regions of a path alternately rather than
		// fully.
		drawingPath.setFillType(Path.FillType.EVEN_ODD);
		paint_shape.setStyle(Paint.Style.FILL);
	}
	
	void setShapeProps(Fragment_UI_Shape.UI_Element_Shape_Properties props){
		setElementProps(props);
	    
	    if(props != null){
			setShapeColor(props.getShapeColor());
			setDrawingBoundingRect(props.getBoundingRect_ContainerRelative());
			setRotationAngle(props.getRotationAngle());
			setId(props.getElementId());
			setShapeType(props.getShapeType());		
			arrowHeadAngle = props.getArrowHeadAngle();
	    }
	}

	public Paint getPaintShape() {
		return paint_shape;
	}

	public void setPaintShape(Paint paint_shape) {
		this.paint_shape = paint_shape;
	}


	public void setDrawingBoundingRect(RectF boundingRect) {
		drawingBoundingRect.set(boundingRect);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.rotate(rotationAngle, viewCenter.x, viewCenter.y);
		
		// shapeType must be set before the first draw, since the switch dereferences it.
		switch (shapeType) {
		case rect:
			canvas.drawRect(drawingBoundingRect, paint_shape);
			break;
		case oval:
			canvas.drawOval(drawingBoundingRect, paint_shape);
			break;
		case isosceles_triangle:
			draw_IsoscelesTriangle(canvas);
			break;
		case arrow:
			draw_arrow(canvas);
			break;
		default:
			break;
		}
		
		super.onDraw(canvas);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	void setShapeColor(int color){
		paint_shape.setColor(color);
	}
	
	void setRotationAngle(float angle){
		// Discards the cached bitmap so the hit-test pixels are regenerated with the new rotation.
		clearDrawingCache();
		rotationAngle = angle;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			int x = (int) event.getX();
			int y = (int) event.getY();
			// DOWN and UP are claimed only on non-transparent pixels; every other action returns
			// false.
			return getPressedPixelAlpha(x, y) != 0;

		case MotionEvent.ACTION_UP:
			x = (int) event.getX();
			y = (int) event.getY();
			return getPressedPixelAlpha(x, y) != 0;
		default:
			return false;
		}
	}

	/**
	 * @return alpha of pixel pressed by touch event
	 */
	private int getPressedPixelAlpha(int x, int y) {
		Bitmap bm = getDrawingCache();
		if(bm != null){
			// Touches outside the cached bitmap, or with no cache at all, count as transparent and
			// return 0.
			if(x >= 0 && x < bm.getWidth() && y >=0 && y < bm.getHeight()){
				int pixel = bm.getPixel(x, y);
				return Color.alpha(pixel);
			}
		}
		return 0;
	}

	public void setShapeType(Fragment_UI_Shape.EN_SimpleShapeType shapeType) {
		this.shapeType = shapeType;
	}

	void draw_IsoscelesTriangle(Canvas canvas){
		PointF p1 = new PointF(), p2 = new PointF(), p3 = new PointF();
		
		// Base along the bottom edge, apex at top centre: for bounds (0,0,100,60) the vertices are
		// (0,60), (50,0) and (100,60).
		p1.x = drawingBoundingRect.left; p1.y = drawingBoundingRect.bottom;
		p2.x = drawingBoundingRect.left + drawingBoundingRect.width()/2f; p2.y = drawingBoundingRect.top;
		p3.x = drawingBoundingRect.right; p3.y = drawingBoundingRect.bottom;
		
		vertecesList.clear();
		vertecesList.add(p1); vertecesList.add(p2); vertecesList.add(p3); 
		
		drawShapeByVertaces(canvas, vertecesList, true);
		
		
	}

	void draw_arrow(Canvas canvas){
		Paint.Style style = paint_shape.getStyle(); // save current fill style
		// The arrow is drawn as lines, so the style is switched to stroke and restored at the end.
		paint_shape.setStyle(Paint.Style.STROKE);
		
		PointF p1 = new PointF(), p2 = new PointF(), p3 = new PointF(), p4 = new PointF();
		
		p1.x = drawingBoundingRect.left; p1.y = drawingBoundingRect.top + drawingBoundingRect.height()/2f;
		p2.x = drawingBoundingRect.right; p2.y = p1.y;
		
		float a = (float) ((double)arrowHeadAngle * Math.PI / 180d);//180 degree 
		double h = drawingBoundingRect.height() / 2f;
		
		// Distance of the head's back from the tip, h / tan(angle): height 40 and 45 degrees give
		// 20 / 1 = 20. An angle of 0 gives infinity, clamped to the full width below.
		float x = (float) (h / Math.tan(a));
		if(x > drawingBoundingRect.width())
			x = drawingBoundingRect.width();
		
		p3.x = drawingBoundingRect.right - x; p3.y = drawingBoundingRect.top;
		p4.x = p3.x; p4.y = drawingBoundingRect.bottom;
		
		vertecesList.clear();
		vertecesList.add(p1); vertecesList.add(p2); // arrow body
		// The polyline runs along the body to the tip, then to the head's top end, back to the tip
		// and down to its bottom end, so it can be drawn open without a separate path.
		vertecesList.add(p3); vertecesList.add(p2); vertecesList.add(p4); // arrow head
		
		drawShapeByVertaces(canvas, vertecesList, false);
		
		paint_shape.setStyle(style); // restore saved style
	}

	/** @param coordinatesArray - ArrayList<PointF> of coordinates sequence */
	
	void drawShapeByVertaces(Canvas canvas, ArrayList<PointF> coordinatesArray, boolean close){
		// With a null or empty list the path is only reset and nothing is drawn; close joins the
		// last vertex back to the first.
		drawingPath.reset();
		if(coordinatesArray != null && !coordinatesArray.isEmpty()){
			PointF p = coordinatesArray.get(0);
			drawingPath.moveTo(p.x, p.y);
			for(int i = 1; i < coordinatesArray.size(); i++){
				p = coordinatesArray.get(i);
				drawingPath.lineTo(p.x, p.y);
			}
			if(close)
				drawingPath.close();
			
			canvas.drawPath(drawingPath, paint_shape);
		}
	}

	/** used to draw head of 'arrow'*/
	float arrowHeadAngle = 45f; 
	/**
	 * Reused by each triangle and arrow draw and cleared first, so no vertices carry over between
	 * draws.
	 */
	ArrayList<PointF> vertecesList = new ArrayList<PointF>();
	Path drawingPath = new Path();
}
