/*
 * Horizontal axis scale. On each draw it resizes its height to fit the tick lines, the tick labels
 * and an optional title, then lays out numbered ticks between the scale minimum and maximum,
 * spaced so that the labels do not overlap. It shares isDrawTicksLine, its paints, firstTickOffset
 * and spaceBetweenTicks with View_Scale. When the first tick's position or the tick spacing
 * changes, it sends MSG_SCALE_TICK_PARAMS_CHANGED so that listeners can line up with the ticks.
 */
package com.talvatra.einsteindesktop.slideUiElements.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.talvatra.einsteindesktop.utils.Utils;

public class View_xScale extends View_Scale {

    //this ctr is called when view is created from code
    public View_xScale(final Context context) {
        super(context);
        init();
    }

    public View_xScale(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }




    //height, it is called to re-adjust the height of the scale on the screen
    private void setScaleHeight(int newHeight){

        // Needs layout params, so it can only run once the view has a parent.
        ViewGroup.LayoutParams params = this.getLayoutParams();

        params.height = newHeight;
        this.setLayoutParams(params);
    }


    /**
     * Adds 8 px for tick lines, the title font height if there is a title, 1 px of separation and
     * the label font height. With ticks on, a 20 px title and 15 px labels, that is 8 + 20 + 1 +
     * 15 = 44.
     */
    private int GetExpectedHeight() {

        int result = 0;
        if (this.isDrawTicksLine)
            result += 8;




        //title
        if (!getScaleTitleText().isEmpty()) {
            int titleHeight = (int) Utils.getFontHeight(this.paint_TitleText);
            result += titleHeight;
        }



        //xScaleNums

        result += 1; //separation

        result += (int) Utils.getFontHeight(this.paint_ScaleText);

        return result;
    }



    protected void onDraw(Canvas canvas) {

        //set required height
        int requiredHeight = this.GetExpectedHeight();

        if (this.getHeight() != requiredHeight){
            // The new height takes effect after relayout; the next onDraw then finds the heights
            // equal.
            this.setScaleHeight(requiredHeight);
        }

        super.onDraw(canvas);

        // oneLPointX = 1 and logBase = 1, so the labels show the values unscaled.
        drawXScale(canvas, paint_ScaleText, (float) getScaleMinVal(), (float) getScaleMaxVal(), 1, 1);

        //if header text if present, draw it
        String headerText =  getScaleTitleText();

        if (!headerText.isEmpty()){

            drawBottomScaleHeader( canvas, headerText);

        }

    }



    public void drawXScale (final Canvas canvas,
                            final Paint paint,
                            float min,
                            float max,
                            float oneLPointX,
                            int logBase) {

        drawScaleBgColor(canvas, this.getScaleBgColor());

        //prepare long tick texts
        String sMax = Utils.Double2String(max * logBase, (short) View_LineGraph.CalcDecimalPlaces(oneLPointX, min, max), false, false);

        int stringWidth = (int) Utils.getStringWidth(paint, String.format("%s", sMax));

        stringWidth += 10;//separation between ticks
        // The difference of the two conversions is the value span covered by one label width plus
        // 10 px. It is used as the rounding step for the limits.
        float onePointWidth =
                View_LineGraph.XPtToRealX(getInternalRectLeft(), getInternalRectWidth(),getInternalRectLeft() + stringWidth, min, max)
                        -
                        View_LineGraph.XPtToRealX(getInternalRectLeft(), getInternalRectWidth(), getInternalRectLeft(), min, max);


        // The starting tick step is one power of ten below the span's rounded magnitude. A span of
        // 250 gives log 2.398, power 2, so the step is 10. A span of 800 gives log 2.903, which
        // rounds up to power 3, so the step is 100.
        double log = Math.log10((double) (max - min));
        double upperRound = Math.floor((double) log);
        int upperPower = ((int) ((upperRound) + (log - (int) log > 0.5 ? 1 : 0)));

        double dXSep = Math.pow(10, upperPower - 1);

        double dMinValB = Utils.GetRoundVal(min, onePointWidth);
        double dMaxValB = Utils.GetRoundVal(max , onePointWidth);


        //avoid that both limits fall on the same tick
        if (dMinValB == dMaxValB){
            // The limits are pushed apart outward whatever their sign: equal values of 50 become
            // 45 and 55, and equal values of -50 become -55 and -45.
            dMinValB *= (dMinValB < 0 ? 1.1f : 0.9f);
            dMaxValB *= (dMaxValB < 0 ? 0.9f : 1.1f);
        }

        //rozmery vykreslovacieho obdlznika
        int jWidth = this.getInternalRectRight() - this.getInternalRectLeft();
        //extra separation between tick texts
        stringWidth += 10;

        //minimal necessary space to show num ticks AND THEIR TEXTS
        int numFitTexts = (jWidth / stringWidth) + 1;

        //calculate number of ticks displayed and re-adjust dXSep until
        // fitting all the ticks
        double N = (dMaxValB - dMinValB) / dXSep;
        int N_Needed = numFitTexts;
        // Each pass re-rounds the limits with the current step, then doubles the step. For a
        // rounded span of 250, the step goes 10 → 20 → 40, giving 25, 12.5 and then 6.25
        // intervals, which fits 7.
        while (N > N_Needed) {

            //adjust tick number to fit the display:
            //reduce number of ticks but ALWAYS keeping the first one
            dMinValB = Utils.GetRoundVal(min, dXSep);
            dMaxValB = Utils.GetRoundVal(max, dXSep);
            dXSep *= 2;
            N = (dMaxValB - dMinValB) / dXSep;

        }

        // The loop runs k = 0 to numTicks inclusive, so it visits one more position than numTicks.
        // Positions outside the inner rect are skipped by the bounds check.
        int numTicks = (int) (N + 1.0);
        double xVal = dMinValB;
        for (int k = 0; k <= numTicks; k++) {

            long x = (long) View_LineGraph.RealXToPtX(xVal, (double) min, (double) max, this.getInternalRectLeft(), this.getInternalRectRight());
            double nextXVal = xVal + dXSep;
            long x2 = (long) View_LineGraph.RealXToPtX(nextXVal, (double) min, (double) max, this.getInternalRectLeft(), this.getInternalRectRight());
            long width = x2 - x;


            //tick offset and spacing, sent to the listener when they change
            if (k == 0) {
                //only first time
                if ((firstTickOffset != x2) || (this.spaceBetweenTicks != width)) {

                    // The reported offset is the second tick's x (x2), not the first one's. The
                    // spacing is reported in whole pixels.
                    firstTickOffset = x2;
                    spaceBetweenTicks = width;

                    sendMsg_ParamsChanged(MSG_SCALE_TICK_PARAMS_CHANGED, (int) firstTickOffset, PADDING_LEFT, spaceBetweenTicks);

                }
            }

            if ((x >= this.getInternalRectLeft()) && (x <= this.getInternalRectRight())) {
                DrawXOneTick(canvas, paint, (short) x, (float) xVal, (short) 2);
            }


            //mini tick between two long ticks
            if (this.isDrawTicksLine == true) {

                // A mini tick sits half a spacing left of each long tick. It is drawn from y 2 to
                // 4, shorter than the long tick's 2 to 8.
                long x3 = x - width / 2;
                if ((x3 > this.getInternalRectLeft()) && (x3 < this.getInternalRectRight())) {
                    canvas.drawLine((int) x3, 2, (int) x3, 4, paint);
                }
            }

            xVal = nextXVal;
        }


    }


    //xLabels
    void DrawXOneTick (final Canvas canvas,
                       final Paint paint,
                       final short x, final float xReal,
                       final short logBase){
        // The label is centred on x. Its baseline is 9 + font height below the tick line, or 1 +
        // font height without one, matching the 8 + 1 + font height reserved in GetExpectedHeight.
        if (x > this.getInternalRectRight()) return;

        String sX = Utils.Double2String(xReal, logBase, false, false);
        int sXLen = (int) Utils.getStringWidth(paint, sX);

        if (this.isDrawTicksLine == true){
            canvas.drawLine(x, 2, x, 8, paint);
            canvas.drawText(sX, (x - sXLen / 2), 9 + Utils.getFontHeight(paint), paint);
        }
        else
        {
            canvas.drawText(sX, (x - sXLen / 2), 1 + Utils.getFontHeight(paint), paint);
        }
    }


    private void drawBottomScaleHeader(final Canvas canvas, String sT) {

        int width = (int) Utils.getStringWidth(paint_TitleText, sT);
        int left = canvas.getWidth() / 2 - (width / 2);
        // The title is centred horizontally, with its baseline half a title font height above the
        // bottom of the scale, below the labels.
        int base = (int) (getScaleHeight() - Utils.getFontHeight(paint_TitleText) / 2);//below the labels

        drawTextOnPath(canvas, paint_TitleText, sT, left, base, left + width, base);

    }



}
