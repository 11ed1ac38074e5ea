/*
 * Holds the shared state of a graph scale view (value range, title text, paints, per-instance
 * paddings and tick spacing) for concrete subclasses to draw. The padding getters and setters
 * define an inner rectangle within the view, which drawScaleBgColor fills and the getInternalRect
 * methods report. A caller may register an android.os.Handler with setEventHandler;
 * sendMsg_ParamsChanged then posts a Message to it and does nothing when none is set.
 */
package com.talvatra.einsteindesktop.slideUiElements.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;

import com.talvatra.einsteindesktop.activityViewer.slideUiElements.View_Element_Ancestor;
import com.talvatra.einsteindesktop.utils.Utils;

public abstract class View_Scale extends View_Element_Ancestor {

    /**
     * Gap in pixels that getTitleHeight adds to the title's font height.
     */
    protected static final int TICK_PADDING = 2;
    protected static final int TEXT_TO_TICK_PADDING = 1;
    /**
     * Each scale has its own padding, so two graphs on one slide keep theirs.
     */
    protected int PADDING_LEFT = 0;
    protected int PADDING_RIGHT = 0;
    protected int PADDING_TOP = 0;
    protected int PADDING_BOTTOM = 0;
    protected final static int TICK_LENGTH = 6;
    protected final static int SHORT_TICK_LENGHT = 2;
    /**
     * Message code stored by setEventHandler alongside the handler.
     */
    protected int MSG_SCALE_TICK_PARAMS_CHANGED ;

    protected Handler mHandler;
    protected double scaleMinVal = 0;
    /**
     * The range is 0..10 until setScaleMinVal and setScaleMaxVal change it.
     */
    protected double scaleMaxVal = 10;
    protected String scaleTitleText = "";
    protected Paint paint_ScaleText = new Paint();
    protected Paint paint_TitleText = new Paint();
    /**
     * Transparent by default, so drawScaleBgColor draws nothing visible until setScaleBgColor sets
     * a color.
     */
    protected Paint paint_backgound = new Paint();
    protected double firstTickOffset;
    protected boolean isDrawTicksLine = false;
    protected double spaceBetweenTicks;

    public View_Scale(Context context) {
        super(context);
        init();
    }

    public View_Scale(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setEventHandler(Handler eventHandler, int msg) {
        mHandler = eventHandler;
        MSG_SCALE_TICK_PARAMS_CHANGED = msg;
    }

    /**
     * Message.obtain takes a Message from the global pool, and sendMessage queues it on the
     * handler's thread, so the receiver runs later rather than inside this call; the message's
     * what comes from whatToDo.
     */
    void sendMsg_ParamsChanged(int whatToDo, int arg1, int arg2, Object payload){
        if (mHandler == null)
            return;
        Message message = Message.obtain();
        message.what =  whatToDo;
        message.arg1 =  arg1;
        message.arg2 =  arg2;
        message.obj =  payload;
        mHandler.sendMessage(message);
    }

    void init(){

        // No text alignment is set here, so scale text keeps the Paint default of left alignment.
        paint_ScaleText.setColor(Color.WHITE);
        paint_ScaleText.setStrokeWidth(1);
        paint_ScaleText.setFlags(Paint.ANTI_ALIAS_FLAG);

        paint_TitleText.setColor(Color.WHITE);
        paint_TitleText.setStyle(Paint.Style.FILL);
        paint_TitleText.setStrokeWidth(1);
        paint_TitleText.setTextSize(16);
        paint_TitleText.setTextAlign(Paint.Align.CENTER);
        paint_TitleText.setFlags(Paint.ANTI_ALIAS_FLAG);

        paint_backgound.setColor(Color.TRANSPARENT);
    }

    void setTicksLineVisible(boolean isDrawTicksLine){
        this.isDrawTicksLine = isDrawTicksLine;
    }

    int getScaleWidth(){return getWidth();}
    int getScaleHeight(){return getHeight();}

    int getScaleBottomPadding(){
        return PADDING_BOTTOM;
    }
    void setScaleBottomPadding(int bottomPadding){PADDING_BOTTOM = bottomPadding;}
    int getScaleTopPadding(){
        return PADDING_TOP;
    }
    void setScaleTopPadding(int topPadding){PADDING_TOP = topPadding;}
    int getScaleLeftPadding(){
        return PADDING_LEFT;
    }
    void setScaleLeftPadding(int leftPadding){PADDING_LEFT = leftPadding;}
    int getScaleRightPadding(){
        return PADDING_RIGHT;
    }
    void setScaleRightPadding(int rightPadding){PADDING_RIGHT = rightPadding;}

    float getTitleHeight() {
        // Font height of the title paint (size 16) plus TICK_PADDING.
        return Utils.getFontHeight(paint_TitleText) + TICK_PADDING;
    }

    int getInternalRectLeft() { return getScaleLeftPadding(); }
    int getInternalRectTop() { return getScaleTopPadding(); }
    /**
     * Example: width 300 with left padding 40 and right padding 10 gives left 40, right 290 and
     * width 250.
     */
    int getInternalRectRight() { return getScaleWidth() - getScaleRightPadding(); }
    int getInternalRectBottom() { return getScaleHeight() - getScaleBottomPadding(); }
    int getInternalRectWidth() { return getScaleWidth() - getScaleLeftPadding() - getScaleRightPadding(); }

    void drawScaleBgColor(Canvas canvas, int color) {
       // Fills the inner rectangle with paint_backgound, whose color comes from setScaleBgColor.
       canvas.
               drawRect(getScaleLeftPadding(), getScaleTopPadding(),
                getScaleWidth() - getScaleRightPadding() , getScaleHeight() - getScaleBottomPadding(), paint_backgound);
    }

    double getScaleMinVal(){return scaleMinVal;}
    void setScaleMinVal(double minVal){scaleMinVal = minVal;}
    double getScaleMaxVal(){return scaleMaxVal;}
    void setScaleMaxVal(double maxVal){scaleMaxVal = maxVal;}

    public String getScaleTitleText(){return scaleTitleText;}
    public void setScaleTitleText(String titleText){scaleTitleText = titleText;}

    public int getScaleBgColor(){return paint_backgound.getColor();}
    public void setScaleBgColor(int color){paint_backgound.setColor(color);}

    public double getFirstTickOffset(){return firstTickOffset;}

    public double getSpaceBetweenTicks() {
        return spaceBetweenTicks;
    }
    public void setSpaceBetweenTicks(int ticksCount) {

        spaceBetweenTicks = 65;
    }
}
