package com.talvatra.libUiFragments.slideUiElements.graph;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.albeBex.Utils;

/**
 * Draws the Y scale of a graph.
 */

@SuppressLint("Instantiatable")
public class View_yScale extends View_Scale {

    public enum EN_ScaleDirection {left, right}

    ;
    private EN_ScaleDirection scaleDirection = EN_ScaleDirection.left;


    public View_yScale(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public View_yScale(Context context) {
        super(context);
        init();
    }

    void setScaleDirection(EN_ScaleDirection dir) {
        scaleDirection = dir;
    }

    private void setScaleWidth(int val) {
        ViewGroup.LayoutParams lp = getLayoutParams();

        lp.width = val;

        setLayoutParams(lp);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        int nScaleWidth = GetExpectedWidth();
        if (nScaleWidth != getWidth()) {
            setScaleWidth(nScaleWidth);
        }
        super.onDraw(canvas);
        // Any direction other than right is drawn on the left.
        boolean isLeft = !(scaleDirection == EN_ScaleDirection.right);
        DrawYScale(canvas, paint_ScaleText, isLeft, false,
                getScaleMinVal(), getScaleMaxVal());

        if(!getScaleTitleText().isEmpty())
            drawLeftScaleHeader(canvas, getScaleTitleText());
    }

    /**
     * Returns the width this view currently needs.
     *
     * @return width in pixels.
     */
    int GetExpectedWidth() {
        int scaleWidth;
        // Width is measured by running DrawYScale in measure-only mode with a null canvas, plus a
        // 6 px margin.
        float size = DrawYScale(null, paint_ScaleText, true, true,
                getScaleMinVal(), getScaleMaxVal()) + 6;// this is always in pixels
        scaleWidth = (short) ((int) size);

        return scaleWidth;
    }

    /**
     * Draws an Y scale on the canvas in the specified area.
     *
     * @param canvas       to draw on.
     * @param AtTheLeft    if we want the Y Scale to be on the left edge of the drawing area, if false - it will be on the right.
     * @param CalcWidthOnly means we don't draw, we just calculate and return the width.
     * @param Top          top accurate point.
     * @param Bottom       bottom accurate point.
     * @return   the calculated width, or 0 when drawing
     */
    private float DrawYScale(Canvas canvas, Paint p, boolean AtTheLeft, boolean CalcWidthOnly,
                             double Top, double Bottom) {
        final boolean CALC_STEP = (!CalcWidthOnly);

        Rect r = null;
        if (CALC_STEP) {
            int bottom_margin = getScaleHeight() - getScaleBottomPadding();
            // GetExpectedWidth calls DrawYScale with CalcWidthOnly set, so this does not recurse
            // further. r stays null in measure mode and is only used while drawing.
            r = new Rect(0, 0, GetExpectedWidth(), bottom_margin);
        }
        //pixel bounds of the drawing area
        int pix_top = getInternalRectTop();
        int pix_bottom =getInternalRectBottom();

        //calculate max number of ticks for this area of the graph
        int maxNumOfTicks = View_LineGraph.CalcNumTicks(pix_top, pix_bottom, Utils.getFontHeight(p));
        //calculate the step value we need for drawing the scale
        float jump = (float) Math.log10(Bottom - Top);
        // Same rounding as the X scale. For ranges below 1 the remainder is negative and never
        // rounds up. E.g. a range of 0.05 gives log -1.3, jump -2, step 0.001.
        jump = (float) Math.floor(jump) + ((jump % 1) > 0.5f ? 1 : 0); //rounding
        float rounding = (float) Math.pow(10, (int) jump - 1); //increment jump

        float LeftPos = (float) Utils.GetRoundVal(Top, rounding);
        float RightPos = (float) Utils.GetRoundVal(Bottom, rounding);
        // Doubles the step and re-rounds both ends until the tick count is at most maxNumOfTicks.
        while (true) {
            if (((RightPos - LeftPos) / rounding) > maxNumOfTicks) {
                rounding *= 2f;
                LeftPos = (float) Utils.GetRoundVal(Top, rounding);
                RightPos = (float) Utils.GetRoundVal(Bottom, rounding);
            } else {
                break;
            }
        }
        int numOfDecimalPlaces = 2;

        // Decimals start at 2 and grow while the step is below 10^-decimals, up to 6. E.g. step
        // 0.001 gives 3.
        while (rounding * 1 < Math.pow(10, -numOfDecimalPlaces) && numOfDecimalPlaces <= 5)
            numOfDecimalPlaces++;

        if (CalcWidthOnly) {
            float Title_Width = 0;
            if(!getScaleTitleText().isEmpty())
                Title_Width = (float) getTitleHeight();

            // Width is the widest label, plus 8 with tick lines, plus 1, plus the title height,
            // since the title runs vertically.
            return View_LineGraph.widthOfLongestWord(p, pix_top, pix_bottom, RightPos, LeftPos, rounding,
                        numOfDecimalPlaces, false, 1f)+(isDrawTicksLine ? 8 : 0) + 1 + Title_Width;
        }

        drawScaleBgColor(canvas, getScaleBgColor());

        //here's the real drawing
        double  tickDistance = View_LineGraph.RealYToPtY( RightPos-rounding,Top, Bottom,
                    pix_top, pix_bottom) -
                    View_LineGraph.RealYToPtY(RightPos,Top, Bottom,
                            pix_top, pix_bottom);
        // Tick spacing is kept at least 1 px.
        tickDistance=Math.max(1,tickDistance);
        double firstTickPos=View_LineGraph.RealYToPtY(RightPos,Top, Bottom,
                        pix_top, pix_bottom);

        // Listeners are notified only when the first tick position or spacing changes.
        if(firstTickOffset!= firstTickPos||spaceBetweenTicks != tickDistance){
            firstTickOffset = firstTickPos;
            spaceBetweenTicks = tickDistance;
            sendMsg_ParamsChanged(View_Scale.MSG_SCALE_TICK_PARAMS_CHANGED,
                    (int)firstTickOffset,
                    PADDING_TOP,
                    spaceBetweenTicks);
        }

        // PixelPos holds a real value. Its pixel position is pixelPos.
        for (double PixelPos = LeftPos; PixelPos <= RightPos; PixelPos += rounding) {
            double pixelPos=  View_LineGraph.RealYToPtY(PixelPos,Top, Bottom,
                        pix_top, pix_bottom);
            // For values outside the pixel range, a minor tick half a step away is still drawn if
            // it lands strictly inside.
            if (pixelPos<pix_top||
                    pixelPos > pix_bottom){
                double tickStart=pixelPos+tickDistance/2;

                if (!(tickStart<=pix_top||tickStart>=pix_bottom)&&isDrawTicksLine){
                    if(AtTheLeft)
                        canvas.drawLine(r.right, (float)tickStart,
                                r.right - 2, (float)tickStart, p);
                    else
                        canvas.drawLine(r.left, (float)tickStart,
                                r.left + 2, (float)tickStart, p);
                }

            }

            // Labels are drawn only for positions within the inner area, edges included.
            if(pixelPos>=pix_top&&pixelPos<=pix_bottom){
                DrawYLongTick(canvas, (short)pixelPos,
                        (double)PixelPos,
                        AtTheLeft,
                        (short) numOfDecimalPlaces, false, r,p);
            }

        }

        return 0;
    }

    /**
     * Draws a big tick for Y scale: a tick line and the value next to it.
     *
     * @param c                 to draw on.
     * @param Y                 vertical pixel position of the tick.
     * @param just_a_number     value to show.
     * @param AtTheLeft         if we want the Y Scale to be on the left edge of the drawing area, if false - it will be on the right.
     * @param numOfDecimalPlaces number of decimal place.
     * @param short_tick_length passed on to the number formatting.
     * @param r                 rectangle to draw it in.
     * @return the drawn text, or an empty string if the tick is above the rectangle.
     */
    String DrawYLongTick(Canvas c, short Y, double just_a_number, boolean AtTheLeft, short numOfDecimalPlaces,
                         boolean short_tick_length, Rect r, Paint p) {
        String just_a_string = new String();
		/*if our long tick is not in scale range
		 */
        if (Y < r.top)
            return just_a_string;

        // Values within 1e-6 of zero are shown as 0, so accumulated float error does not print as
        // a tiny signed number.
        if (Math.abs(just_a_number) < 0.000001) {
            just_a_number = 0;
        }
        just_a_string = Utils.Double2String(just_a_number, numOfDecimalPlaces, false, short_tick_length);
        int margin = 2;
        int long_tick_distance = 6;
        //if at the left
        if (AtTheLeft) {
            int x_start = r.right - margin;
            int x_end = r.right - long_tick_distance - margin;
            if (isDrawTicksLine) {
                c.drawLine(x_start, Y, x_end, Y, p);
            } else {//remove the space for a tick
                // Without tick lines the text aligns to the rectangle's right edge.
                x_end = r.right;
            }//draw string
            int string_width = Utils.getStringWidth(p, just_a_string);
            // Text is right-aligned 1 px before the tick end. The quarter-font offset lowers the
            // baseline to roughly center the text on the tick.
            c.drawText(just_a_string, x_end - 1 - string_width, Y + Utils.getFontHeight(p) / 4, p);
        }//if at the right
        else {
            int x_start = r.left + margin;
            int x_end = r.left + margin + long_tick_distance;
            if (isDrawTicksLine) {
                c.drawLine(x_start, Y, x_end, Y, p);
            }//draw string
            else {//remove the space for a tick
                x_end = r.left;
            }
            c.drawText(just_a_string, x_end + 1, Y + Utils.getFontHeight(p) / 4, p);
        }

        return just_a_string;
    }

	private void drawLeftScaleHeader(Canvas c, String Title)
	{
		
		// Title is drawn along a vertical path from the scale bottom up to 0, so it reads bottom
		// to top, offset half a font height from the left.
		int x_pos = (int) Utils.getFontHeight(paint_TitleText)/2;
		
		drawTextOnPath(c, paint_TitleText, Title,
				x_pos, getScaleHeight(),
				x_pos, 0);
	}
}
