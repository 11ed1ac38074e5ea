/*
 * Plots each data series of a Fragment_UI_LineGraph properties object as line segments on an
 * offscreen ARGB bitmap the size of the view, puts grid lines behind them, and copies that bitmap
 * to the screen in onDraw. Nothing is plotted until setGraphProps runs; before that onDraw fills
 * the view with blue. drawNewData marks an incremental update and posts an invalidate, so onDraw
 * adds only the segments from linesStartIndex on, and earlier ones stay in the bitmap.
 * onSizeChanged drops the bitmap, which makes the next onDraw rebuild grid and lines;
 * clearGraphOnNextDraw does the same. Static helpers map real values to pixels and size axis
 * labels.
 */
package com.talvatra.libUiFragments.slideUiElements.graph;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.talvatra.libUiFragments.activityViewer.slideUiElements.View_Element_Ancestor;
import com.albeBex.Utils;

@SuppressLint("Instantiatable")
public class View_LineGraph extends View_Element_Ancestor {

    /**
     * Pixel coordinates are clamped to ±32767 so the later int and short casts cannot overflow;
     * with an empty x range RealXToPtX rounds an infinite quotient to Long.MAX_VALUE, which this
     * clamp turns into 32767.
     */
    private static final long MAXINT = Short.MAX_VALUE;
    private static final long MININT = -Short.MAX_VALUE;
    /**
     * widthOfLongestWord adds this to each label width to leave room for the tick mark.
     */
    private static final int TICK_LENGTH = 6;
    public static final int SHORT_TICK_LENGHT = 2;

    // -------------------------------------------
    // setting accompanying the graph props scales
    //--------------------------------------------
    private Paint paint_scaleTickLines;//the color of the lines
    /**
     * Grid placement set by the set*GraphLines methods; only drawWholeGraph reads it, so a change
     * shows at the next full rebuild and not on incremental updates.
     */
    private int rightHorizontalLinesTopDelta;
    private int leftHorizontalLinesTopDelta;

    private double consecutiveRightHorizontalLinesSpace = 0;
    private double consecutiveLeftHorizontalLinesSpace = 0;
    private Paint paint_general;
    private double consecutiveVerticalLinesSpace = 0;//if there are consecutive lines, this is the space between them
    private int verticalLinesLeftDelta;
    /**
     * Set by clearGraphOnNextDraw and reset by onDraw once the bitmap has been rebuilt.
     */
    private boolean b_clearGraph = false;
    /**
     * False until setGraphProps supplies currentGraphProps, which DrawLines dereferences without a
     * null check.
     */
    private boolean enableGraphDraw = false;
    private Fragment_UI_LineGraph.UI_Element_LineGraph_Properties currentGraphProps;
    /**
     * Starts as kUpdateFromScratch; drawNewData switches it to kUpdateLines and nothing here sets
     * it back, so later full rebuilds come only from a null bitmap or b_clearGraph.
     */
    private enUpdateType drawMode = enUpdateType.kUpdateFromScratch;
    enum enUpdateType {
        kUpdateFromScratch,
        kUpdateLines
    }

    //lines painting vars
    private Paint paint_plot;
    private Paint paint_scaleText;
    private Paint paint_titleText;
    private int linesStartIndex = 0;	//index in the data points array where the next line drawing starts
    private double samplesInterval_inSec = 0.04;
    /**
     * Created in onSizeChanged and pointed at m_graphBitmap by createAndAttachGraphBitmap; every
     * grid and plot call draws here, not on the view canvas.
     */
    private Canvas m_graphCanvas = null;
    private Bitmap m_graphBitmap = null;
    /**
     * Y span of the first segment in the current run of vertical segments, kept for
     * shouldDrawLine_optimizationAlgorithm.
     */
    private int lastDrawnMinY;
    private int lastDrawnMaxY;
    /**
     * Reused for every segment, so DrawLines allocates no PointF per point.
     */
    private PointF lastDataPoint = new PointF();
    private PointF currentDataPoint = new PointF();

    //optimization:
    private boolean lastTimeWasSameX = false;
    //<<------<< Fields ----------<<

    public View_LineGraph(Context context) {
        super(context);
        init();
    }

    public View_LineGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public View_LineGraph(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    void init()
    {
        paint_general=new Paint();
        paint_general.setColor(Color.GRAY);
        paint_general.setStyle(Paint.Style.FILL);
        paint_general.setStrokeWidth(0);
        paint_general.setFlags(Paint.ANTI_ALIAS_FLAG);

        paint_titleText = new Paint();
        paint_titleText.setColor(Color.WHITE);
        paint_titleText.setStyle(Paint.Style.FILL);
        paint_titleText.setStrokeWidth(1);
        paint_titleText.setTextAlign(Paint.Align.CENTER);
        paint_titleText.setFlags(Paint.ANTI_ALIAS_FLAG);

        paint_scaleText = new Paint();
        paint_scaleText.setColor(Color.WHITE);
        paint_scaleText.setStyle(Paint.Style.FILL);
        paint_scaleText.setStrokeWidth(1);
        paint_scaleText.setTextAlign(Paint.Align.LEFT);
        paint_scaleText.setFlags(Paint.ANTI_ALIAS_FLAG);

        paint_scaleTickLines = new Paint();
        paint_scaleTickLines.setColor(Color.GRAY);
        paint_scaleTickLines.setStyle(Paint.Style.STROKE);
        paint_scaleTickLines.setStrokeWidth(0); //a 0-width line is the thinnest you can get.
        setBackgroundColor( Color.WHITE );

        paint_plot = new Paint();
        paint_plot.setStyle(Paint.Style.FILL);
        paint_plot.setStrokeWidth(1.5f);
        paint_plot.setFlags(Paint.ANTI_ALIAS_FLAG);
    }


    void setGraphProps ( Fragment_UI_LineGraph.UI_Element_LineGraph_Properties scaleProps )
    {
        super.setElementProps(scaleProps);

        // Until this runs onDraw shows only a blue fill; the method itself requests no redraw.
        currentGraphProps = scaleProps;
        enableGraphDraw = true;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        if(canvas == null) return;
        // Without properties DrawLines would have no plots to read, so the view shows a blue fill.
        if(enableGraphDraw == true) {
            // A pending clear resets linesStartIndex to 0 and rebuilds the bitmap with grid and
            // all current data, whatever drawMode says.
            if(b_clearGraph == true) {
                drawEmptyGraphToSecondaryCanvases();
                b_clearGraph = false;
            }
            else {
                enUpdateType redrawMode = getDrawMode();
                // After onSizeChanged there is no bitmap for an incremental update to draw on, so
                // a full rebuild is forced.
                if(m_graphBitmap == null)
                    redrawMode = enUpdateType.kUpdateFromScratch;
                switch (redrawMode) {
                    case kUpdateLines:
                        // Adds only segments past the last index drawn; everything drawn before
                        // stays in the bitmap.
                        DrawLines(linesStartIndex);
                        break;
                    case kUpdateFromScratch:
                        drawEmptyGraphToSecondaryCanvases();
                        DrawLines(0);
                        break;
                }
            }
            // Every branch above leaves m_graphBitmap non-null, which drawAllToMainCanvas needs.
            drawAllToMainCanvas(canvas);
        }
        else
            canvas.drawColor(Color.BLUE);

        super.onDraw(canvas);
    }

    /**
     * Draws full-width horizontal lines at horizontalLinesTopDelta and then every
     * consecutiveHorizontalLinesSpace pixels while above the bottom. A delta of 0 puts no line on
     * the top edge: delta 0, space 25 and height 100 give lines at 25, 50 and 75, while delta 10
     * gives 10, 35, 60 and 85. A space that is not positive draws at most the first line.
     */
    void drawHorizontalLines (Canvas c, Paint p, int horizontalLinesTopDelta, double consecutiveHorizontalLinesSpace )
    {
        int bottom = c.getHeight();
        int right = c.getWidth();
        float y = horizontalLinesTopDelta;
        if(y != 0 && y < bottom )
            c.drawLine(0, y, right, y, p);
        if( consecutiveHorizontalLinesSpace > 0)
            for ( y+=consecutiveHorizontalLinesSpace ; y < bottom; y+=consecutiveHorizontalLinesSpace )
                c.drawLine(0, y, right, y , p);
    }

    /**
     * Draws full-height vertical lines every consecutiveVerticalLinesSpace pixels, and none when
     * that space is not positive. A left delta that is not positive is moved one space right, so
     * delta 0, space 40 and width 130 give x = 40, 80 and 120, with no line at x 0.
     */
    void drawVerticalLines(Canvas c, Paint p)
    {
        int bottom = c.getHeight();
        int right = c.getWidth();
        float x;
        if(consecutiveVerticalLinesSpace <= 0)
            return;
        else if(verticalLinesLeftDelta <= 0)
            x = (float) (verticalLinesLeftDelta+consecutiveVerticalLinesSpace); // dont start at 0
        else
            x = verticalLinesLeftDelta;
        for ( ; (int) x < right; x+=consecutiveVerticalLinesSpace )
            c.drawLine(x, 0, x, bottom, p);
    }


    void drawAllToMainCanvas(Canvas canvas)
    {
        canvas.drawBitmap( m_graphBitmap, 0, 0, paint_general);
    }

    /**
     * Resetting linesStartIndex first makes drawWholeGraph replot every segment from index 0 over
     * the fresh grid.
     */
    private void drawEmptyGraphToSecondaryCanvases() {
        setLinesStartIndex(0);

        drawWholeGraph();
    }

    private void clearGraphDrawings() {
        m_graphCanvas.drawColor(Color.WHITE);
    }

    Fragment_UI_LineGraph.UI_Element_LineGraph_Properties.Plot getLeftScalePlot()
    {
        if ( currentGraphProps == null )
            return null;

        return currentGraphProps.getLeftScalePlot();
    }

    Fragment_UI_LineGraph.UI_Element_LineGraph_Properties.Plot getRightScalePlot()
    {
        if ( currentGraphProps == null )
            return null;

        return currentGraphProps.getRightScalePlot();
    }

    /**
     * The old bitmap no longer matches the view size; the new canvas gets a bitmap in
     * createAndAttachGraphBitmap during the next full rebuild.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        m_graphBitmap = null;

        m_graphCanvas = new Canvas();
    }

    /**
     * Rebuilds the offscreen image in this order: attach the bitmap, wipe it white, draw the
     * vertical grid, the horizontal grid, then the lines from linesStartIndex. The horizontal grid
     * follows the left scale when a left-scale plot exists, otherwise the right one; with neither,
     * delta and space stay 0 and drawHorizontalLines draws nothing.
     */
    void drawWholeGraph() {
        createAndAttachGraphBitmap();
        clearGraphDrawings();

        drawVerticalLines(m_graphCanvas, paint_scaleTickLines);
        int consecutiveLinesTopDelta = 0;
        double space = 0;
        if ( getLeftScalePlot() != null ) {
            consecutiveLinesTopDelta = leftHorizontalLinesTopDelta;
            space = consecutiveLeftHorizontalLinesSpace;
        }
        else
            if ( getRightScalePlot() != null ) {
                consecutiveLinesTopDelta = rightHorizontalLinesTopDelta;
                space = consecutiveRightHorizontalLinesSpace;
            }
		//else the graph didn't have scales yet...
        drawHorizontalLines(m_graphCanvas, paint_scaleTickLines, consecutiveLinesTopDelta, space);

        DrawLines ( linesStartIndex );
    }

    /**
     * Keeps the bitmap when its size matches the view and allocates a new one otherwise. It relies
     * on onSizeChanged having created m_graphCanvas, and a width or height of zero makes
     * Bitmap.createBitmap throw IllegalArgumentException.
     */
    private void createAndAttachGraphBitmap() {
        int width = getGraphWidth();
        int height = getGraphHeight();
        boolean isNewMapNeeded = m_graphBitmap == null || !(m_graphBitmap.getWidth() == width && m_graphBitmap.getHeight() == height);
        if((isNewMapNeeded))
            m_graphBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        m_graphCanvas.setBitmap(m_graphBitmap);
    }

    /**
     * Moves only the bottom edge; the sum is truncated toward zero, so bottom 10 with dy 2.7
     * becomes 12.
     */
    void OffsetBottom(Rect r, float dy) {
        r.bottom = (int) (r.bottom+dy);
    }

    /**
     * Picks label decimals from the tick step and the scaled span (fData2 - fData1) * step; the
     * first band that either value falls below wins. Example: step 0.5 over 0..10 gives span 5 and
     * so 1 place, while step 0.05 gives 2 places from the step alone.
     */
    static int CalcDecimalPlaces(float step, float fData1, float fData2){
        float scaledRange = fData2*step - fData1*step;
        if (step < 0.001 || scaledRange < 0.01)  return 4; //if the range is just too small.
        else if (step < 0.01 || scaledRange < 0.1)  return 3;
        else if (step < 0.1 || scaledRange < 1)  return 2;
        else  return 1;
    }

    /**
     * Steps from minRealY to maxRealY by step and maps each value to a pixel row between the two
     * edges, skipping rows outside them. It formats each remaining value times multiplyValsBy and
     * returns the widest text plus TICK_LENGTH, or 0 if no row fits. step must be positive for the
     * loop to end.
     */
    static int widthOfLongestWord ( Paint p, int topSpaceForDrawing, int bottomSpaceForDrawing, float maxRealY, float minRealY, float step, int decimalPlaces, boolean thousands, float multiplyValsBy )
    {
        double num;
        double xStep = step;
        String realVal;
        int w, maxW = 0;
        Rect r = new Rect();  //could use member to avoid initialization in every refresh
        for ( double relevantYPhrase = minRealY; relevantYPhrase <= maxRealY; relevantYPhrase+=xStep)
        {
            // Repeated adding of step drifts (0.1 + 0.2 is not exactly 0.3), which the zero test
            // below absorbs.
            num = (double)relevantYPhrase * multiplyValsBy;
            //treat values that are practically zero as zero
            if ( Math.abs(num) < 0.000001f )
                num = 0;
            // RealYToPtY clamps to ±32767, so the short cast keeps the value intact.
            short val = (short) RealYToPtY(relevantYPhrase, minRealY, maxRealY, topSpaceForDrawing, bottomSpaceForDrawing);
            if ( val < topSpaceForDrawing || val >= bottomSpaceForDrawing+1)
                continue;
            realVal = Utils.Double2String(num, decimalPlaces, true, thousands);
            p.getTextBounds( realVal, 0, realVal.length(), r );
            w = r.width();
            maxW = Math.max( maxW, w + TICK_LENGTH);
        }
        return maxW;
    }


    // ------ Setters and getters ----->>>
    public double getSamplesInterval_inSec() {
        return samplesInterval_inSec;
    }
    public void setSamplesInterval_inSec(double samplesInterval_inSec) {
        this.samplesInterval_inSec = samplesInterval_inSec;
    }

    /**
     * Maps realX linearly from the scale range onto the pixel span, then rounds and clamps: realX
     * 5 on 0..10 over pixels 0..200 gives 100.
     */
    static double RealXToPtX(double realX, double scaleXMin, double scaleXMax, int graphLeft, int graphRight) {
        double x = 1.0 * ( realX-scaleXMin)/(scaleXMax-scaleXMin)*(graphRight-graphLeft) + graphLeft;
        long xLong = Math.round(x);
        //if x is out of the integer range crop it, overflow may happen
        if((long) xLong < MININT)
            xLong = MININT;
        if((long)xLong > (long)MAXINT)
            xLong = MAXINT;

        return xLong;
    }

    /**
     * Inverse of RealXToPtX without rounding; ptX is a float, so the division keeps its fraction:
     * ptLeft 0, width 200 and ptX 50 on 0..10 give 2.5.
     */
    static float XPtToRealX ( int ptLeft, int ptWidth, float ptX, float minRealX, float maxRealX ) {
        return minRealX + (ptX - ptLeft) / ptWidth * (maxRealX - minRealX);
    }

    /**
     * Maps with y inverted because screen rows grow downward, so scaleMinY lands on bottomEdgeY
     * and scaleMaxY on topEdgeY: 2.5 on 0..10 with edges 0 and 100 gives 75. The result is clamped
     * but not rounded; callers cast it.
     */
    static double RealYToPtY(double relevantYPhrase, double scaleMinY, double scaleMaxY, int topEdgeY, int bottomEdgeY) {
        double y = bottomEdgeY - 1.0 * (relevantYPhrase - scaleMinY)/(scaleMaxY-scaleMinY)*(bottomEdgeY-topEdgeY);
        //if y is out of the integer range crop it
        if(y < MININT)
            y = MININT;
        if(y > MAXINT)
            y = MAXINT;
        return y;
    }

    /**
     * Truncates the quotient: min 0, max 10 and step 3 give 3.33, which becomes 3.
     */
    static int CalcNumTicks ( float min, float max, float fInc ) { //y: min, max, fInc;
        return (int) ((max - min) / fInc);
    }

    //------------------------------------------------------------------------------------------------------------
    //----- called to update graph ----
    //------------------------------------------------------------------------------------------------------------
    private synchronized void setDrawMode ( enUpdateType drawMode){
        this.drawMode = drawMode;
    }
    private synchronized enUpdateType getDrawMode (){
        return this.drawMode;
    }

    /**
     * Acts only when onDraw next runs with drawing enabled; this call requests no redraw.
     */
    public void clearGraphOnNextDraw() {
        b_clearGraph = true;
    }

    /**
     * Can be called from a worker thread, because postInvalidate queues the redraw on the UI
     * thread.
     */
    public void drawNewData() {
        Update(enUpdateType.kUpdateLines);
    }

    private void Update(enUpdateType updateType){
        setDrawMode(updateType);

        postInvalidate(); //Post an invalidate to request a screen refresh
    }

    //------------------------------------------------------------------------------
    // ---- Drawing ----
    //------------------------------------------------------------------------------
    void DrawLines(int startIndex)
    {
        // Needs currentGraphProps, which onDraw guarantees through enableGraphDraw. For each plot,
        // segment i joins point i-1 to point i, starting at startIndex; a missing point i-1 skips
        // that segment, and a missing point i ends that plot's loop. The lowest index reached
        // across plots becomes linesStartIndex, where the next incremental call resumes. Example:
        // plots of 10 and 7 points stop at 10 and 7, so the next call starts at 7 and the longer
        // plot redraws its segments ending at 7, 8 and 9.
        int plotCount = currentGraphProps.getPlotCount();

        double minX = 0;
        double maxX = 0;
        double minY = 0;
        double maxY = 0;
        // Stays at startIndex when there are no plots.
        int minLineEndIndex = startIndex;
        int dataCount;
        int plotIndx;

        minX = currentGraphProps.getxScaleMin();
        maxX = currentGraphProps.getxScaleMax();

        for(plotIndx = 0; plotIndx < plotCount; plotIndx++) {
            Fragment_UI_LineGraph.UI_Element_LineGraph_Properties.Plot plot = currentGraphProps.getPlot(plotIndx);

            minY = plot.getyScaleMin();
            maxY = plot.getyScaleMax();

            setPaintAccordingToPlot(paint_plot, plot);
            dataCount = plot.getDataCount();
            int i;
            for(i = startIndex; i < dataCount; i++) {
                if(plot.getDataPoint(lastDataPoint, i-1) == false)
                    continue;
                if(plot.getDataPoint(currentDataPoint, i) == false)
                    break;

                int graphWidth = getGraphWidth();
                int graphHeight = getGraphHeight();
                int x1 = (int) RealXToPtX( lastDataPoint.x, minX, maxX, 0, graphWidth);
                int y1 = (int) RealYToPtY(lastDataPoint.y, minY, maxY, 0, graphHeight);
                int x2 = (int) RealXToPtX(currentDataPoint.x, minX, maxX, 0, graphWidth);
                int y2 = (int) RealYToPtY(currentDataPoint.y, minY, maxY, 0, graphHeight);

                // Runs of vertical segments are thinned here, and the thinning state carries over
                // between plots and between calls.
                if (shouldDrawLine_optimizationAlgorithm(x1, y1, x2, y2))
                    m_graphCanvas.drawLine(x1, y1, x2, y2, paint_plot);
            }

            // i is where this plot stopped: dataCount when it drew everything, otherwise the first
            // index with no point.
            if(plotIndx == 0 || minLineEndIndex > i)
                minLineEndIndex = i;

        }

        setLinesStartIndex(minLineEndIndex);
    }

    void setLinesStartIndex(int linesStartIndex) {
        this.linesStartIndex = linesStartIndex;
    }

    /**
     * Draws every non-vertical segment and ends any vertical run. The first vertical segment of a
     * run is drawn and its y span stored; later ones are drawn only if they reach the stored top
     * or bottom or go past it, and the stored span is never widened. Consecutive segments share an
     * endpoint, so a run sits on one pixel column. Example: 40..60 is stored, then 45..55 is
     * skipped and 30..50 is drawn.
     */
    boolean shouldDrawLine_optimizationAlgorithm(int x1, int y1, int x2, int y2) {
        // if line is vertical:
        boolean shouldDraw;
        if(x1 != x2) {//less optimized
            lastTimeWasSameX = false;
            return true;
        }

        int min_y = Math.min(y1, y2);
        int max_y = Math.max(y1, y2);
        if(lastTimeWasSameX == true) {//speed optimization hack
            shouldDraw = min_y <= lastDrawnMinY || max_y >= lastDrawnMaxY;
        }
        else {
            shouldDraw = true;
            lastTimeWasSameX = true;
            lastDrawnMinY = min_y;
            lastDrawnMaxY = max_y;
        }

        return shouldDraw;
    }

    /**
     * Only the color comes from the plot; the stroke width stays at the 1.5 set in init.
     */
    void setPaintAccordingToPlot(Paint p1, Fragment_UI_LineGraph.UI_Element_LineGraph_Properties.Plot plot) {
        p1.setColor(plot.getPlotColor());
    }

    /**
     * The plot area is the whole view, with no padding subtracted.
     */
    int getGraphWidth() {
        return getWidth();
    }

    int getGraphHeight() {
        return getHeight();
    }

    // <--- setters and getters ----

    public void setLeftYAxisGraphLines( int topDelta, double drawSpace )
    {
        // Takes effect at the next full rebuild, where these left values win whenever a left-scale
        // plot exists.
        leftHorizontalLinesTopDelta = topDelta;
        consecutiveLeftHorizontalLinesSpace = drawSpace;
    }

    public void setRightYAxisGraphLines( int topDelta, double drawSpace )
    {
        // drawWholeGraph uses these only when there is no left-scale plot.
        rightHorizontalLinesTopDelta = topDelta;
        consecutiveRightHorizontalLinesSpace = drawSpace;
    }

    public void setXAxisGraphLines( int leftDelta, double drawSpace)
    {
        // drawVerticalLines moves a leftDelta that is not positive one space to the right.
        verticalLinesLeftDelta = leftDelta;
        consecutiveVerticalLinesSpace = drawSpace;
    }
}
