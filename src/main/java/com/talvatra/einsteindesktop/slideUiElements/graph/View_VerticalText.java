/*
 * Draws one text string along a vertical line in a narrow view with a black background, and sets
 * the view's own width to the font height on each draw. Every size change is reported to the
 * Handler set through setEventHandler as a message carrying the new width, the new height and the
 * view itself. If no handler has been set, size changes are not reported.
 */
package com.talvatra.einsteindesktop.slideUiElements.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.talvatra.einsteindesktop.activityViewer.slideUiElements.View_Element_Ancestor;
import com.talvatra.einsteindesktop.utils.Utils;

public class View_VerticalText extends View_Element_Ancestor{
    /**
     * Message code placed in Message.what; it is set together with the handler.
     */
    private int MSG_VIEW_SIZE_CHANGED;

    private String text="sample text";
    private Paint paint_TitleText;

    private Handler mHandler;

    public void setEventHandler(Handler handler, int MSG_VIEW_SIZE_CHANGED)
    {
        mHandler = handler;
        this.MSG_VIEW_SIZE_CHANGED = MSG_VIEW_SIZE_CHANGED;
    }

    /**
     * Takes a pooled Message with arg1 = width, arg2 = height and obj = this view, so one handler
     * can serve several views with the same code.
     */
    void sendMsg_SizeChangedChanged(int newWidth, int newHeight)
    {
        if (mHandler==null) return;
        Message m = Message.obtain();
        m.what = MSG_VIEW_SIZE_CHANGED;
        m.arg1 = newWidth;
        m.arg2 = newHeight;
        m.obj = (View_VerticalText) this;
        mHandler.sendMessage(m);
    }

    public View_VerticalText(Context context, AttributeSet attrs) {
        super(context, attrs);

        // With CENTER alignment, the x coordinates passed for drawing mark the middle of the text.
        paint_TitleText = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint_TitleText.setColor(Color.WHITE);
        paint_TitleText.setStyle(Paint.Style.FILL);
        paint_TitleText.setStrokeWidth(1.f);
        paint_TitleText.setTextSize(16);
        paint_TitleText.setTextAlign(Paint.Align.CENTER);
        this.setBackgroundColor(Color.BLACK);
    }

    /**
     * The width changes only through the existing layout params; while these are null (no parent
     * yet), nothing happens.
     */
    private void setViewWidth(int newWidth){

        ViewGroup.LayoutParams params = this.getLayoutParams();

        if (params!=null) {
            params.width = newWidth;
            this.setLayoutParams(params);
        }
    }

    protected void onDraw(Canvas canvas) {

        // The text runs vertically, so the view only needs to be one glyph height wide: a font
        // height of 19.6 gives a width of 19. setLayoutParams requests a new layout, and the next
        // draw finds the widths equal.
        int requiredWidth = (int) Utils.getFontHeight(this.paint_TitleText);

        if (this.getWidth() != requiredWidth){
            this.setViewWidth(requiredWidth);
        }

        super.onDraw(canvas);

        int halfWidth = getWidth() / 2;
        // The coordinates run from bottom centre (halfWidth, height) to top centre (halfWidth, 0).
        drawTextOnPath(canvas, paint_TitleText, this.getText(),halfWidth, this.getHeight(), halfWidth,0);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        super.onSizeChanged(w, h, oldw, oldh);

        if (mHandler!=null){
            sendMsg_SizeChangedChanged(w, h);
        }
    }

    public void setText(final String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }


    /**
     * The colour and the text are picked up on the next draw; neither setter invalidates the view.
     */
    public void setTextColor(int color)
    {
        this.paint_TitleText.setColor(color);
    }


}
