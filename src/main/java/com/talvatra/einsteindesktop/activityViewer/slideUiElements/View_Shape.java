package com.talvatra.einsteindesktop.activityViewer.slideUiElements;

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

/**
 * view that represents a {@link Fragment_UI_Shape}<br>
 * This view is displayed on the screen given raw shape properties ,like color,
 * size, rotation angle
 */
public class View_Shape extends View_Element_Ancestor {

  private RectF drawingBoundingRect = new RectF();
  private Paint paint_shape = new Paint();
  private float rotationAngle = 0;
  private Fragment_UI_Shape.EN_SimpleShapeType shapeType;

  Path drawingPath = new Path();

  float arrowHeadAngle = 45;
  // store last used vertecis for shapes that use vertices drawing.
  ArrayList<PointF> vertecesList = new ArrayList<PointF>();

  public View_Shape(Context context) {
    super(context);
    paint_shape.setFlags(Paint.ANTI_ALIAS_FLAG);
    drawingPath.setFillType(Path.FillType.EVEN_ODD);
    paint_shape.setStyle(Paint.Style.FILL);
  }

  void setShapeProps(Fragment_UI_Shape.UI_Element_Shape_Properties props) {
    super.setElementProps(props);
    if (props != null) {
      setShapeColor(props.getShapeColor());
      this.setDrawingBoundingRect(props.getBoundingRect_ContainerRelative());
      setRotationAngle(props.getRotationAngle());
      setId(props.getElementId());
      setShapeType(props.getShapeType());

      arrowHeadAngle = props.getArrowHeadAngle();
    }
  }

  public Paint getPaintShape() {
    return paint_shape;
  }

  public void setPaintShape(Paint paintText) {
    this.paint_shape = paintText;
  }

  public void setDrawingBoundingRect(RectF drawingBoundingRect) {
    this.drawingBoundingRect.set(drawingBoundingRect);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // rotate the canvas when needed, around the center of the shape
    canvas.rotate(rotationAngle, viewCenter.x, viewCenter.y);
    switch (shapeType) {
    case oval:
      canvas.drawOval(drawingBoundingRect, paint_shape);
      break;

    case rect:
      canvas.drawRect(drawingBoundingRect, paint_shape);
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

  /**
   * set shape color.
   */
  void setShapeColor(int color) {
    // set shape paint
    paint_shape.setColor(color);
  }

  void setRotationAngle(float rotationAngle) {
    clearDrawingCache();
    this.rotationAngle = rotationAngle;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    switch (event.getAction()) {
    case MotionEvent.ACTION_DOWN: {
      int x = (int) event.getX();
      int y = (int) event.getY();
      return getPressedPixelAlpha(x, y) != 0;
    }
    case MotionEvent.ACTION_UP: {
      int x = (int) event.getX();
      int y = (int) event.getY();
      return getPressedPixelAlpha(x, y) != 0;
    }
    }
    return false; // don't handle what we don't understand
  }

  private int getPressedPixelAlpha(int x, int y) {
    Bitmap cache = getDrawingCache();
    if (cache != null && x >= 0 && x < cache.getWidth() && y >= 0
        && y < cache.getHeight()) {
      return Color.alpha(cache.getPixel(x, y));
    }
    return 0;
  }

  /**
   * @param shapeType
   *          the shapeType to set
   */
  public void setShapeType(Fragment_UI_Shape.EN_SimpleShapeType shapeType) {
    this.shapeType = shapeType;
  }

  /**
   * @param canvas
   */
  void draw_IsoscelesTriangle(Canvas canvas) {
    PointF v1 = new PointF();
    PointF v2 = new PointF();
    PointF v3 = new PointF();

    /*
     * determine the locations of the triangle points according to rect
     */
    v1.x = drawingBoundingRect.left;
    v1.y = drawingBoundingRect.bottom;

    v2.x = drawingBoundingRect.left + drawingBoundingRect.width() / 2;
    v2.y = drawingBoundingRect.top;

    v3.x = drawingBoundingRect.right;
    v3.y = drawingBoundingRect.bottom;

    vertecesList.clear();
    vertecesList.add(v1);
    vertecesList.add(v2);
    vertecesList.add(v3);
    drawShapeByVertaces(canvas, vertecesList, true);
  }

  /**
   * @param canvas
   */
  void draw_arrow(Canvas canvas) {
    PointF v1 = new PointF();
    PointF v2 = new PointF();
    PointF v3 = new PointF();
    PointF v4 = new PointF();

    /*
     * determine the locations of the arrow points according to rect and angle
     */
    v1.x = drawingBoundingRect.left;
    v1.y = drawingBoundingRect.top + (drawingBoundingRect.height() / 2);

    v2.x = drawingBoundingRect.right;
    v2.y = v1.y;

    // now determine the other points of the head of the arrow according to
    // the angle

    // -> set point v3 as the top beginning of the head.
    float opp = drawingBoundingRect.height() / 2;

    double radiansAngle = (arrowHeadAngle * Math.PI / 180);
    double adj = opp / Math.tan((float) radiansAngle);

    // don't let the head be longer than the arrow itself
    if (adj > drawingBoundingRect.width()) {
      adj = (float) drawingBoundingRect.width();
    }

    v3.x = drawingBoundingRect.right - (float) adj; // head length back from the tip
    v3.y = (float) drawingBoundingRect.top;

    // -> set point v4 as the bottom beginning of the arrow head
    v4.x = v3.x;
    v4.y = (float) (drawingBoundingRect.bottom);

    vertecesList.clear();
    vertecesList.add(v1);
    vertecesList.add(v2);
    vertecesList.add(v3);
    vertecesList.add(v2);
    vertecesList.add(v4);

    // override paint style
    Paint.Style paintStyle = paint_shape.getStyle();
    paint_shape.setStyle(Paint.Style.STROKE);
    drawShapeByVertaces(canvas, vertecesList, false);
    paint_shape.setStyle(paintStyle);
  }

  /**
   * 
   * draw a shape according to a given vertices positions<br>
   * This function will:
   * <li>use global {@link Path} object for drawing (to avoid allocating and
   *     deallocating m/m)
   * <li>draw the shape. 
   * 
   * @param canvas
   * @param vertices
   *        , nothing is drawn when null or empty
   * @param autoClosePath
   *        , if true, closePath will call
   */
  void drawShapeByVertaces(Canvas canvas, ArrayList<PointF> vertices,
      boolean autoClosePath) {
    drawingPath.reset();
    if (vertices == null || vertices.isEmpty()) {
      return;
    }

    PointF v = vertices.get(0);
    drawingPath.moveTo(v.x, v.y);
    for (int i = 1; i < vertices.size(); i++) {
      v = vertices.get(i);
      drawingPath.lineTo(v.x, v.y);
    }
    if (autoClosePath) {
      drawingPath.close();
    }
    canvas.drawPath(drawingPath, paint_shape);
  }
}
