/*
 * Abstract base for axis-scale views: it holds the value range, title text, text and background
 * paints, tick layout values and padding, and derives an inner rectangle from the view size minus
 * padding. Padding lives in static fields, so setting it on one scale changes it for every
 * instance of every subclass. firstTickOffset and spaceBetweenTicks have public getters and no
 * setter here. A Handler given to setEventHandler receives the parameter-change messages.
 */
package com.talvatra.libUiFragments.slideUiElements.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;

import com.talvatra.libUiFragments.activityViewer.slideUiElements.View_Element_Ancestor;
import com.albeBex.Utils;

public abstract class View_Scale extends View_Element_Ancestor {
    protected static final int TICK_LENGTH = 6;
    protected static final int SHORT_TICK_LENGHT = 2;
    protected static final int TICK_PADDING = 2;
    protected static final int TEXT_TO_TICK_PADDING = 1;

    /**
     * Static and therefore shared by all scales; each is 0 until its setter runs.
     */
    protected static int PADDING_BOTTOM;
    protected static int PADDING_TOP;
    protected static int PADDING_LEFT;
    protected static int PADDING_RIGHT;
    //message id
    protected int MSG_SCALE_TICK_PARAMS_CHANGED;

    /**
     * The range defaults to 0..10 until setScaleMinVal and setScaleMaxVal change it.
     */
    protected double scaleMinVal = 0;
    protected double scaleMaxVal = 10;
    protected String scaleTitleText = "";
    protected Paint paint_ScaleText;
    protected Paint paint_TitleText;
    protected Paint paint_backgound;

    protected double firstTickOffset;
    protected double spaceBetweenTicks;
    protected boolean isDrawTicksLine = false;
    protected Handler mHandler;

    public View_Scale(Context context) {
        super(context);
        init();
    }

    public View_Scale(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setEventHandler(Handler h, int MSG_SCALE_PARAMETER_CHANGED) {
        mHandler = h;
        this.MSG_SCALE_TICK_PARAMS_CHANGED = MSG_SCALE_PARAMETER_CHANGED;
    }

    /**
     * Does nothing without a handler; Message.obtain takes a message from the pool, and
     * sendMessage hands it to the handler's queue.
     */
    void sendMsg_ParamsChanged(int what, int arg1, int arg2, Object obj) {
        if (mHandler == null)
            return;
        Message m = Message.obtain();
        m.what = what;
        m.arg1 = arg1;
        m.arg2 = arg2;
        m.obj = obj;
        mHandler.sendMessage(m);
    }

    void init()
    {
        paint_ScaleText = new Paint();
        paint_ScaleText.setColor(Color.WHITE);
        paint_ScaleText.setStrokeWidth(1);
        paint_ScaleText.setFlags(Paint.ANTI_ALIAS_FLAG);

        paint_TitleText = new Paint();
        paint_TitleText.setColor(Color.WHITE);
        paint_TitleText.setStyle(Paint.Style.FILL);
        paint_TitleText.setStrokeWidth(1);
        paint_TitleText.setTextSize(16);
        paint_TitleText.setTextAlign(Paint.Align.CENTER);
        paint_TitleText.setFlags(Paint.ANTI_ALIAS_FLAG);

        paint_backgound = new Paint();
        // Transparent by default, so drawScaleBgColor paints nothing visible until setScaleBgColor
        // changes it.
        paint_backgound.setColor(Color.TRANSPARENT);
    }


    void setTicksLineVisible ( boolean tv ) { isDrawTicksLine = tv; }
    int getScaleWidth() { return getWidth(); }
    int getScaleHeight() { return getHeight(); }

    int getScaleBottomPadding () { return PADDING_BOTTOM; }
    void setScaleBottomPadding ( int padding ) { PADDING_BOTTOM = padding; }
    int getScaleTopPadding () { return PADDING_TOP; }
    void setScaleTopPadding ( int padding ) { PADDING_TOP = padding; }
    int getScaleLeftPadding () { return PADDING_LEFT; }
    void setScaleLeftPadding ( int padding ) { PADDING_LEFT = padding; }
    int getScaleRightPadding () { return PADDING_RIGHT; }
    void setScaleRightPadding ( int padding ) { PADDING_RIGHT = padding; }

    /**
     * Font height plus TICK_PADDING (2 px), the vertical room one title line takes.
     */
    float getTitleHeight () { return Utils.getFontHeight(paint_TitleText)+TICK_PADDING;	}
    int getInternalRectLeft () { return getScaleLeftPadding(); }
    int getInternalRectTop () { return getScaleTopPadding(); }
    int getInternalRectRight () { return getScaleWidth()-getScaleRightPadding(); }
    int getInternalRectBottom () { return getScaleHeight()-getScaleBottomPadding(); }
    /**
     * Width 100 with left padding 5 and right padding 10 gives 85; the result is negative when
     * padding exceeds the width.
     */
    int getInternalRectWidth () { return getScaleWidth()-getScaleLeftPadding()-getScaleRightPadding(); }

    /**
     * Fills the inner rectangle with the color of paint_backgound, which setScaleBgColor sets.
     */
    void drawScaleBgColor(Canvas c, int col)
    {
        c.drawRect(getScaleLeftPadding(), getScaleTopPadding(),
                getScaleWidth() - getScaleRightPadding(),
                getScaleHeight()-getScaleBottomPadding(), paint_backgound);
    }

    double getScaleMinVal () { return scaleMinVal; }
    void setScaleMinVal ( double mnYVal ) { scaleMinVal = mnYVal; }
    double getScaleMaxVal () { return scaleMaxVal; }
    void setScaleMaxVal ( double mxYVal ) { scaleMaxVal = mxYVal; }

    // ---- public setters & getters -----
    public String getScaleTitleText() { return scaleTitleText; }
    public void setScaleTitleText( String scaleTitleText ) { this.scaleTitleText = scaleTitleText; }
    public int getScaleBgColor ( ) { return paint_backgound.getColor(); }
    public void setScaleBgColor ( int col ) { paint_backgound.setColor(col); }
    public double getFirstTickOffset() { return firstTickOffset; }
    public double getSpaceBetweenTicks() { return spaceBetweenTicks; }
}
