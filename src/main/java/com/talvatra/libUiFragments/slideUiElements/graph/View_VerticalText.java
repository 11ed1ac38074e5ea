/*
 * Draws one string along a vertical line through the view's horizontal center, passing the
 * bottom-center and top-center points to the ancestor's drawTextOnPath. It keeps its own width
 * equal to the title font height. Each size change is reported to an optional Handler with the new
 * width, the new height and the view itself.
 */
package com.talvatra.libUiFragments.slideUiElements.graph;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.talvatra.libUiFragments.activityViewer.slideUiElements.View_Element_Ancestor;
import com.albeBex.Utils;

@SuppressLint("Instantiatable")
public class View_VerticalText extends View_Element_Ancestor {

    /**
     * Shown until setText replaces it.
     */
    private String text = "sample text";
    private Paint paint_TitleText;

    public View_VerticalText(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint_TitleText = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint_TitleText.setColor(Color.WHITE);
        paint_TitleText.setStyle(Paint.Style.FILL);
        paint_TitleText.setStrokeWidth(1);
        paint_TitleText.setTextSize(16);
        paint_TitleText.setTextAlign(Paint.Align.CENTER);
        setBackgroundColor( Color.BLACK );
    }

    // ---- intent code --->>>
    private Handler mHandler;
    private int MSG_VIEW_SIZE_CHANGED;
    public void setEventHandler(Handler h, int MSG_VIEW_SIZE_CHANGED) {
        mHandler = h;
        this.MSG_VIEW_SIZE_CHANGED = MSG_VIEW_SIZE_CHANGED;
    }

    /**
     * arg1 and arg2 carry the new width and height, and obj is this view, so the receiver can tell
     * which view changed.
     */
    void sendMsg_SizeChangedChanged(int newWidth, int newHeight) {
        if ( mHandler == null )
            return;
        Message m = Message.obtain();
        m.what = MSG_VIEW_SIZE_CHANGED;
        m.arg1 = newWidth;
        m.arg2 = newHeight;
        m.obj = this;
        mHandler.sendMessage(m);
    }
    // <<<---- intent code ---

    private void setViewWidth(int newWidth) {
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if ( layoutParams != null ) {
            layoutParams.width = newWidth;
            setLayoutParams(layoutParams);
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // The width should fit one line of turned text, so when it differs from the font height
        // the layout width is changed. That change applies at a later layout pass, and this frame
        // still draws at the current width. Without layout params the view is not resized.
        int fontWidth = (int) Utils.getFontHeight(paint_TitleText);
        if ( getWidth() != fontWidth ) {
            setViewWidth(fontWidth);
        }
        super.onDraw(canvas);

        int xOfCenter = getWidth() / 2;
        drawTextOnPath(canvas, paint_TitleText, getText(), xOfCenter, getHeight(), xOfCenter, 0);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if ( mHandler != null )
            sendMsg_SizeChangedChanged ( w, h );
    }

    /**
     * Stores the text without invalidating; it appears at the next redraw.
     */
    public void setText (String text) { this.text = text; }
    public String getText() { return text; }
    public void setTextColor ( int col ) { paint_TitleText.setColor(col); }
}
