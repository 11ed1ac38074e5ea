/*
 * Draws a horizontal number scale. On each draw it recomputes the height its labels, tick marks
 * and optional title need, resizes itself if that differs, then paints the background, labelled
 * main ticks, optional minor marks and a centred title. The label step starts at a power of ten
 * taken from the value range and doubles until the labels fit the internal width. When the tick
 * offset or spacing changes, it reports them through sendMsg_ParamsChanged.
 */
package com.talvatra.libUiFragments.slideUiElements.graph;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.albeBex.Utils;

/**
 * Draws the X scale of a graph.
 */

@SuppressLint("Instantiatable")
public class View_xScale extends  View_Scale {

    public View_xScale(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }
    public View_xScale(Context context)
    {
        super(context);
        init();
    }

    /**
     * Needs layout params already set, since it edits them in place.
     */
    private void setScaleHeight(int val){
        ViewGroup.LayoutParams lp = getLayoutParams();
        lp.height = val;
        setLayoutParams(lp);
    }

    private int GetExpectedHeight(){
        int height;

        int widthTicks = isDrawTicksLine ? 8 : 0;
        int heightTitle;
        if(!getScaleTitleText().isEmpty())
            heightTitle = (int)Utils.getFontHeight(paint_TitleText);
        else
            heightTitle = 0;
        // With a label font of 12, ticks on and a title font of 10, this gives 12 + 1 + 8 + 10 =
        // 31 px.
        height = (int) (Utils.getFontHeight(paint_ScaleText) + 1 + widthTicks) + heightTitle;

        return height;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        int nScaleHeight = GetExpectedHeight();

        if(nScaleHeight!=getHeight()){
            // setLayoutParams requests a new layout, so this frame still draws at the old height.
            setScaleHeight(nScaleHeight);
            }
        super.onDraw(canvas);
        drawXScale(canvas, paint_ScaleText, (float) getScaleMinVal(), (float) getScaleMaxVal(), 1, 1);

		if(!getScaleTitleText().isEmpty())
        drawBottomScaleHeader(canvas, getScaleTitleText());
    }

    /**
     * Draws an X Scale on the canvas in the specified area.
     * @param canvas to draw on
     * @param Left left accurate point
     * @param Right right accurate point
     */
    public void drawXScale(Canvas canvas, Paint p, float Left, float Right, float scale, int mult) {
        //@Left and @Right are real values, not pixels

        drawScaleBgColor(canvas, getScaleBgColor());

        // The pixel width of the right-end label plus 10 serves as the room one label needs.
        int MAX_WIDTH = Utils.getStringWidth(p, String.format("%s",Utils.Double2String(Right*mult,
                (short)View_LineGraph.CalcDecimalPlaces(scale,Left,Right), false,false) )) + 10;

        //calculates the width in real values:

        float w = View_LineGraph.XPtToRealX(getInternalRectLeft(), getInternalRectWidth(), getInternalRectLeft()+MAX_WIDTH, Left, Right) -
                View_LineGraph.XPtToRealX(getInternalRectLeft(), getInternalRectWidth(), getInternalRectLeft(), Left, Right);

        double t = Math.log10(Right - Left);
        // A range of 400 gives log10 2.60, which rounds up to 3 and yields a starting step of 100;
        // a range of 200 gives 2.30 and a step of 10.
        t = Math.floor(t) + ((t - ((int) t)) > 0.5 ? 1 : 0); //rounding
        double rounding = Math.pow(10, (int) t - 1);

        double LeftPos = Utils.GetRoundVal(Left, w);
        double RightPos = Utils.GetRoundVal(Right, w);

        // Equal ends are pushed 10% apart so the span is not zero.
        if(LeftPos==RightPos){
            LeftPos*=0.9f;
            RightPos*=1.1f;
        }

        //how many letters can we fit in our width, with spacing of 10 pixel.
        int maxNumOfElements=(getInternalRectRight()-getInternalRectLeft())/(MAX_WIDTH+10)+1;
        //take all elements in between and draw two last digits(if needed).
        while (((RightPos - LeftPos) / rounding) > maxNumOfElements) {
            // The number of labels that fit is inner width / (MAX_WIDTH + 10) + 1, e.g. 300 / 50 +
            // 1 = 7; the step doubles until the span needs no more steps than that.
            LeftPos = Utils.GetRoundVal(Left, rounding);
            RightPos = Utils.GetRoundVal(Right, rounding);
            rounding*=2;
        }
        // The loop runs numOfSteps + 1 times, so positions past the right end can come up; the
        // range checks below skip them.
        int numOfSteps = (int) ((RightPos - LeftPos) / rounding + 1);
        for (int i = 0; i <= numOfSteps; i++) {
            long pixelPos = (long) View_LineGraph.RealXToPtX(LeftPos,
                    Left, Right, getInternalRectLeft(), getInternalRectRight());
            long nextPos = (long) View_LineGraph.RealXToPtX(LeftPos + rounding,
                    Left, Right, getInternalRectLeft(),getInternalRectRight());

            long oneStepSize = nextPos - pixelPos;
            if(i==0){
                // This runs only on the first position and stores the second position's pixel. It
                // sends a message only when that pixel or the spacing differs, so an unchanged
                // scale sends nothing.
                if(firstTickOffset != nextPos || spaceBetweenTicks != (nextPos - pixelPos)){
                    firstTickOffset = nextPos;
                    spaceBetweenTicks = oneStepSize;
                    sendMsg_ParamsChanged(MSG_SCALE_TICK_PARAMS_CHANGED,(int)firstTickOffset,PADDING_LEFT,spaceBetweenTicks);
                }
            }
            boolean isInRange=pixelPos >= getInternalRectLeft()&&pixelPos<=getInternalRectRight();
            if (isInRange){
                DrawXOneTick(canvas, p, (short) pixelPos, (float) LeftPos, (short) 2);
            }
            if (isDrawTicksLine) {
                // A minor mark sits halfway before each position: pixel 150 with a step of 100
                // draws at 100, spanning y 2 to 4 against 2 to 8 for a main tick.
                long rightmostTickPos = pixelPos - oneStepSize / 2;

                isInRange=rightmostTickPos > getInternalRectLeft() && rightmostTickPos<getInternalRectRight();

                if (isInRange){
                    canvas.drawLine((int) rightmostTickPos, 2, (int) rightmostTickPos, 4, p);
                }
            }
            LeftPos +=rounding;
        }
    }

    /**
     * Draws one tick with the value and decimal places supplied in the parameters.
     * @param canvas to draw on
     */
    void DrawXOneTick(Canvas canvas, Paint p, short xPixel, float val, short decimal) {
        if (xPixel > getInternalRectRight())
            return;
        String just_a_string = Utils.Double2String(val, decimal, false, false);
        int width = Utils.getStringWidth(p, just_a_string);
        // With tick lines on, the label drops 8 px below the main tick, matching the 8 added in
        // GetExpectedHeight.
        if (isDrawTicksLine) {
            //draw main tick
            canvas.drawLine(xPixel, 2, (int) xPixel, 8, p);
            canvas.drawText(just_a_string, xPixel - width / 2, Utils.getFontHeight(p) + 1 + 8, p);
        } else
            canvas.drawText(just_a_string, xPixel - width / 2, Utils.getFontHeight(p) + 1, p);
    }

    private void drawBottomScaleHeader(Canvas c, String Title) {
        int width_text = Utils.getStringWidth(paint_TitleText, Title);
        // The title is centred horizontally, and its baseline sits half a title font height above
        // getScaleHeight().
        int X = c.getWidth() / 2 - width_text / 2; //centered

		int Y = (int) (getScaleHeight() -Utils.getFontHeight(paint_TitleText)/2);
        drawTextOnPath(c, paint_TitleText, Title, X, Y, X + width_text, Y);
    }
}
