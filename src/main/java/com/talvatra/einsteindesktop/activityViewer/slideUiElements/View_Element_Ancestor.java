package com.talvatra.einsteindesktop.activityViewer.slideUiElements;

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

import com.talvatra.einsteindesktop.utils.Utils;

/**
 * Parent class of all UI elements which are shown inside a slide .<br>
 * Holds common properties to all slide's elements
 */
public abstract class View_Element_Ancestor extends ViewGroup {

  /**
   * all derived classes will have this global path object for quick access for
   * all.
   */
  private static Path textPath = new Path();

  protected PointF viewCenter = new PointF();

  public View_Element_Ancestor(Context context) {
    super(context);
    init_ancestor();
  }

  public View_Element_Ancestor(Context context, AttributeSet attrs) {
    super(context, attrs);
    init_ancestor();
  }

  public View_Element_Ancestor(Context context, AttributeSet attrs,
      int defStyle) {
    super(context, attrs, defStyle);
    init_ancestor();
  }

  @SuppressWarnings("deprecation")
  void init_ancestor() {
    int transparentColor = Color.TRANSPARENT;

    setBackgroundColor(transparentColor);
    
    // keep a drawing cache (bitmap) of what is drawn, for every inheriting class
    setDrawingCacheEnabled(true);
  }

  protected void clearDrawingCache() {
    Bitmap drawingCache = getDrawingCache();
    if (drawingCache != null) {
      drawingCache.recycle();
      setDrawingCacheEnabled(false);
      setDrawingCacheEnabled(true); 
    }
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
  }

  /**
   * will set the center also.
   */
  protected void setElementProps(Fragment_UI_Element_Ancestor.UI_Element_Properties props) {
    if (props != null) {
      RectF boundingRect = props.getBoundingRect_ContainerRelative();
      viewCenter.x = boundingRect.left + boundingRect.width()/2;
      viewCenter.y = boundingRect.top + boundingRect.height()/2;
    }
  }

  /**
   * draw the given text along the line from (x1, y1) to (x2, y2).
   */
  protected static void drawTextOnPath(Canvas canvas, Paint textPaint,
      String txt, int x1, int y1, int x2, int y2) {
    textPath.reset();
    textPath.moveTo(x1, y1);
    textPath.lineTo(x2, y2);

    canvas.drawTextOnPath(txt, textPath, 0,
        Utils.getFontHeight(textPaint) / 4.0F,
        textPaint);
  }

}
