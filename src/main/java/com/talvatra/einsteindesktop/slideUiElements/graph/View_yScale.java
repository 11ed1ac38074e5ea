package com.talvatra.einsteindesktop.slideUiElements.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.talvatra.einsteindesktop.utils.Utils;

public class View_yScale extends View_Scale {


    /**
     * This scale's inner rect as last drawn; the bar graph's columns and zoom read their own scale's.
     */
    int mInternalRectTop ;

    int mInternalRectBottom ;



    public View_yScale(final Context context) {
        super(context);
        init();
    }

    public View_yScale(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public enum EN_ScaleDirection {

        left, right

    }

    private EN_ScaleDirection scaleDirection = EN_ScaleDirection.left;//by default

    void setScaleDirection(EN_ScaleDirection orientation){
        this.scaleDirection = orientation;
    }

    //width, it is called to re-adjust the width of the graph on the screen
    private void setScaleWidth(int newWidth){

        ViewGroup.LayoutParams params = this.getLayoutParams();

        params.width = newWidth;
        this.setLayoutParams(params);
    }

    protected void onDraw(Canvas canvas) {

        //set required width
        int requiredWidth = this.GetExpectedWidth();

        if (this.getWidth() != requiredWidth){
            this.setScaleWidth(requiredWidth);
        }

        super.onDraw(canvas);

        // Any direction other than right is drawn as left.
        boolean isLeft  = (scaleDirection != EN_ScaleDirection.right);
        DrawYScale(canvas, paint_ScaleText, isLeft, false, this.getScaleMinVal(), this.getScaleMaxVal());

        //if header text if present, draw it
        String headerText = getScaleTitleText();
        if (!headerText.isEmpty()){

            drawLeftScaleHeader(canvas, headerText);

        }

    }


    int GetExpectedWidth(){

        // Measures by running the draw pass in width-only mode with no canvas, then adds a 6 px
        // margin.
        float maxWidth = DrawYScale(null, paint_ScaleText, true, true, getScaleMinVal(), getScaleMaxVal());

        return (short) (maxWidth + 6);
    }


    //if optWidth =true only calculate necessary width and return it
    private float DrawYScale( Canvas canvas, Paint paint , boolean isLeft, boolean optWidth, double minVal, double maxVal ) {

        // The rect is only built when drawing. In measure mode it stays null and the method
        // returns before it is used.
        Rect rect = null;
        if (!optWidth) {

            int x = 0;
            int y = 0;
            int height = getScaleHeight() - getScaleBottomPadding();//without title height

            // The rect's width comes from GetExpectedWidth, which runs the measurement pass again.
            rect = new Rect(x, y, this.GetExpectedWidth(), height);
        }

        // Screen y grows downward, so the top pixel maps to maxVal and the bottom pixel to minVal.
        int surface_H = this.getInternalRectTop();
        int surface_L = this.getInternalRectBottom();

        mInternalRectTop = this.getInternalRectTop();
        mInternalRectBottom = this.getInternalRectBottom();

        int Factor = 1;

        //MAX NUMBER  OF TICKS
        int N_Needed = View_LineGraph.CalcNumTicks(mInternalRectTop, mInternalRectBottom, Utils.getFontHeight(paint));

        double log = (float) Math.log10(maxVal - minVal);

        double upperRound = Math.floor((double) log);
        // For ranges below 1 the log is negative, so log % 1 is never above 0.5 and the power is
        // never rounded up. For example, range 0.05 gives log -1.3 and power -2, so spacing is
        // 0.001.
        int upperPower = (int) (upperRound+(log % 1.0f > 0.5 ? 1 : 0));

        float dYSep = (float) Math.pow(10, upperPower - 1);

        float dMinValB = (float) Utils.GetRoundVal((double) minVal, dYSep);
        float dMaxValB = (float) Utils.GetRoundVal((double) maxVal, dYSep);

        //calculate number of ticks displayed and re-adjust dYSep until
        // fitting all the ticks
        while ((dMaxValB - dMinValB) / dYSep > N_Needed)
        {

            //we need to reduce number of ticks but ALWAYS mantaining the first one
            dYSep *= 2;
            dMinValB = (float) Utils.GetRoundVal(minVal, dYSep);
            dMaxValB = (float) Utils.GetRoundVal(maxVal, dYSep);
        }

        int decimalPlaces = 2;
        // At least 2 decimals, raised while the spacing is below 10^-decimals, up to 6. For
        // example, spacing 0.001 gives 3.
        while (dYSep * Factor < Math.pow(10, -decimalPlaces) && decimalPlaces <= 5)
            decimalPlaces++;
        if (optWidth==true)
        {

            //maxlength of a number
            float maxWidth = 0;

            maxWidth = View_LineGraph.widthOfLongestWord(paint, surface_H, surface_L, dMaxValB, dMinValB, dYSep, decimalPlaces, false, 1);

            // The title runs vertically, so its height adds to the width, as do the 8 px tick line
            // and a 1 px margin.
            maxWidth += isDrawTicksLine ? 8 : 0;
            maxWidth += 1;//separation of 1 pixel needed so any tick value will not get out of display

            //add the header height if a header exists
            String sT =  getScaleTitleText();
            if (!sT.isEmpty()){

                float headerWidth = getTitleHeight();

                maxWidth +=headerWidth;

            }


            return  maxWidth;
        }

        drawScaleBgColor(canvas, this.getScaleBgColor());

        //give offset of first big tick and its separation
        double slopeBegin =
                View_LineGraph.RealYToPtY((double) (dMaxValB-dYSep), minVal, maxVal,
                        surface_H, surface_L);

        double slopeEnd =
                View_LineGraph.RealYToPtY((double) (dMaxValB), minVal, maxVal,
                        surface_H, surface_L);
        // Pixel length of one spacing, at least 1. The offset is the pixel of the topmost tick
        // value.
        double slopeLenght = Math.max(1,(slopeBegin - slopeEnd));

        //parameters changed?
        if ((firstTickOffset != slopeEnd)  || (this.spaceBetweenTicks != slopeLenght)){

            firstTickOffset = slopeEnd;
            spaceBetweenTicks = slopeLenght;

            sendMsg_ParamsChanged(MSG_SCALE_TICK_PARAMS_CHANGED, (int) firstTickOffset, PADDING_TOP, spaceBetweenTicks);

        }



        // Steps from the rounded min to the rounded max. Ticks outside the plotting surface are
        // not drawn as long ticks.
        for (double yVal = dMinValB; yVal <= dMaxValB; yVal += dYSep)
        {
           double y = View_LineGraph.RealYToPtY(yVal, minVal, maxVal, surface_H,  surface_L);
          if ((y >= surface_H) && (y <= surface_L))
          DrawYLongTick (canvas, (short) y, yVal, isLeft, (short) decimalPlaces,false, rect, paint);

          //draw the mini tick that splits two long tick intervals
              { double y2 = y + slopeLenght/2;
              if ((y2 > surface_H) && (y2 < surface_L) && (isDrawTicksLine==true)) {
                  if (isLeft) {
                      canvas.drawLine((float) rect.right, (float) y2, (float) rect.right-2, (float) y2, paint);

                  } else {
                      canvas.drawLine((float) rect.left, (float) y2, (float) rect.left+2, (float) y2, paint);

                  }
              }


              }


        }

        return 0;
    }


    String DrawYLongTick (  Canvas canvas,

            short y,
                            double value,
                            boolean isLeft,
                            short decimals,
                            boolean noLeftZeros,
                            Rect rect,
                            Paint paint ) {
        //creates and draws a long tick with value on the Y scale

        String sY = new String ();

        // Ticks above the rect are skipped and return an empty string.
        if (y<rect.top) return sY; //skip outside view elements ticks

        double valueToPrint = value;
        // Values within 1e-6 of zero print as 0, so float error does not show up as a tiny or
        // negative zero label.
        if (Math.abs(valueToPrint)<0.000001)valueToPrint =0;
         sY = Utils.Double2String((double)(valueToPrint), decimals, false, noLeftZeros);


        int yTickWidth = isDrawTicksLine ? 2 : 0;
        int margin = isDrawTicksLine ? 6 : 0;
        if (isLeft)
        {
            if (isDrawTicksLine)
                canvas.drawLine((float) rect.right-2, (float) y, (float) (rect.right - margin-2), (float) y, paint);

            int sYLen = (int) Utils.getStringWidth(paint, sY);
            // Right-aligned against the tick. Moving the baseline down a quarter of the font
            // height roughly centres the label on the tick.
            canvas.drawText(sY, rect.right - yTickWidth - margin - 1 - sYLen, (float)(y + Utils.getFontHeight(paint)/4), paint);

        }
        else
        {
            if (isDrawTicksLine)
                canvas.drawLine((float) (rect.left+2), (float) y, (float) (rect.left + 2 + margin), (float) y, paint);

            canvas.drawText(sY, rect.left + yTickWidth + margin + 1, (float) (y + Utils.getFontHeight(paint)/4), paint);

        }

        return  sY;
    }

    private void drawLeftScaleHeader(final Canvas canvas, String sT) {

        int posX;

        // The title runs bottom to top along a vertical path, half a font height from the left
        // edge.
        posX = (int) Utils.getFontHeight(this.paint_TitleText) / 2;


        drawTextOnPath(canvas, paint_TitleText, sT, posX, getScaleHeight(), posX,0);


    }



}
