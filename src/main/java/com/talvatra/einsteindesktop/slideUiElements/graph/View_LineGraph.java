/*
 * Draws one or more data plots as line graphs over a grid, rendering into an offscreen bitmap that
 * onDraw then copies to the view. Callers set grid spacing with the set...GraphLines methods,
 * attach properties with setGraphProps, and call drawNewData to queue an incremental redraw.
 * onDraw either rebuilds the bitmap (grid plus all segments) or appends only the segments from
 * linesStartIndex onward. DrawLines maps each data point to pixels with RealXToPtX and RealYToPtY,
 * filters redundant vertical segments through shouldDrawLine_optimizationAlgorithm, and records
 * where the next pass resumes. onSizeChanged must run before any drawing, since it creates the
 * offscreen canvas and drops the bitmap so the next draw starts from scratch.
 */
package com.talvatra.einsteindesktop.slideUiElements.graph;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.talvatra.einsteindesktop.activityViewer.slideUiElements.View_Element_Ancestor;
import com.talvatra.einsteindesktop.utils.Utils;

public class View_LineGraph extends View_Element_Ancestor {

    /**
     * Set by setGraphProps; DrawLines and the scale-plot getters read plots, scales and data from
     * it, so DrawLines needs it to be non-null.
     */
    private Fragment_UI_LineGraph.UI_Element_LineGraph_Properties currentGraphProps;
    /**
     * Written by drawNewData and read in onDraw, both through the synchronized accessors.
     */
    private enUpdateType drawMode = enUpdateType.kUpdateFromScratch;
    /**
     * Grid geometry in pixels, set by setXAxisGraphLines and the left/right setters; it is read
     * only when the whole graph is rebuilt, so changes show after the next from-scratch draw.
     */
    private int verticalLinesLeftDelta;
    private double consecutiveVerticalLinesSpace = 0;
    private int leftHorizontalLinesTopDelta;
    private double consecutiveLeftHorizontalLinesSpace = 0;
    private int rightHorizontalLinesTopDelta;
    private double consecutiveRightHorizontalLinesSpace = 0;
    /**
     * Set by clearGraphOnNextDraw and consumed by the next onDraw, which rebuilds the bitmap from
     * index 0 and then resets the flag.
     */
    private boolean b_clearGraph = false;

    /**
     * Stays false until setGraphProps runs; while false, onDraw only fills the view with blue.
     */
    private boolean enableGraphDraw = false;
    private Paint paint_general = new Paint();
    private Paint paint_titleText = new Paint();
    private Paint paint_scaleText = new Paint();
    private Paint paint_scaleTickLines;
    private Paint paint_plot = new Paint();

    /**
     * Index of the first data point whose segment, from the point before it, the next incremental
     * pass draws.
     */
    private int linesStartIndex = 0;
    private double samplesInterval_inSec = 0.04;

    /**
     * Offscreen canvas created in onSizeChanged and bound to m_graphBitmap; everything except the
     * final copy is drawn here, so lines already drawn persist between passes.
     */
    private Canvas m_graphCanvas = null;
    private Bitmap m_graphBitmap = null;

    private PointF lastDataPoint = new PointF();
    private PointF currentDataPoint = new PointF();

    public static final int SHORT_TICK_LENGHT = 2;
    private static final int TICK_LENGTH = 6;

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
    void init(){
        //region paint_titleText

        paint_titleText.setColor(Color.WHITE);
        paint_titleText.setStyle(Paint.Style.FILL);
        paint_titleText.setStrokeWidth(1);
        paint_titleText.setTextAlign(Paint.Align.CENTER);
        paint_titleText.setFlags(Paint.ANTI_ALIAS_FLAG);

        //endregion

        //region paint_scaleText

        paint_scaleText.setColor(Color.WHITE);
        paint_scaleText.setStyle(Paint.Style.FILL);
        paint_scaleText.setStrokeWidth(1);
        paint_scaleText.setTextAlign(Paint.Align.LEFT);
        paint_scaleText.setFlags(Paint.ANTI_ALIAS_FLAG);

        //endregion

        //region paint_scaleTickLines

        paint_scaleTickLines = new Paint();
        // A stroke width of zero makes Android draw one-pixel hairlines regardless of canvas
        // scale.
        paint_scaleTickLines.setColor(0xFF888888);
        paint_scaleTickLines.setStyle(Paint.Style.STROKE);
        paint_scaleTickLines.setStrokeWidth(0);

        //endregion

        //region General paint

        setBackgroundColor(Color.WHITE);
        paint_general.setColor(0xFF888888);
        paint_general.setStyle(Paint.Style.FILL);
        paint_general.setStrokeWidth(0);
        paint_general.setFlags(Paint.ANTI_ALIAS_FLAG);

        //endregion

        paint_plot.setStyle(Paint.Style.FILL);
        // The color is set per plot in setPaintAccordingToPlot before that plot's segments are
        // drawn.
        paint_plot.setStrokeWidth(1.5f);
        paint_plot.setFlags(Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * Stores the properties both in the ancestor and locally and enables drawing; it does not
     * invalidate, so the graph appears at the next onDraw.
     */
    void setGraphProps(Fragment_UI_LineGraph.UI_Element_LineGraph_Properties props){
        super.setElementProps(props);
        currentGraphProps = props;
        enableGraphDraw = true;
    }

    protected void onDraw (Canvas canvas){
        if (canvas == null)
            return;

        if (enableGraphDraw){
            if (b_clearGraph){
                drawEmptyGraphToSecondaryCanvases();
                b_clearGraph = false;
            }
            else{
                // Reads the mode last set by drawNewData; a missing bitmap (at first draw or after
                // a size change) overrides it with a full rebuild.
                enUpdateType drawMode =getDrawMode();

                if (m_graphBitmap == null)
                    drawMode = enUpdateType.kUpdateFromScratch;
                switch (drawMode){
                    case kUpdateFromScratch:
                        drawEmptyGraphToSecondaryCanvases();

                        DrawLines(0);
                        break;
                    case kUpdateLines:
                        // Appends segments from where the previous pass stopped onto the existing
                        // bitmap; DrawLines then moves linesStartIndex forward.
                        DrawLines(linesStartIndex);
                        break;
                }
            }

            // The bitmap is copied in every enabled frame, including frames where nothing new was
            // drawn.
            drawAllToMainCanvas(canvas);
        }
        else
            canvas.drawColor(Color.BLUE);

        super.onDraw(canvas);

    }

    /**
     * Draws a line at top when it lies strictly between 0 and the canvas height, then one every
     * consecutiveLinesSpace pixels below it down to the bottom; a non-positive spacing draws only
     * the first. Example: top 20, spacing 30 and height 100 give lines at 20, 50 and 80.
     */
    void drawHorizontalLines(Canvas canvas, Paint paint, int top, double consecutiveLinesSpace) {
        int canvasHeight = canvas.getHeight();
        int width =  canvas.getWidth();
        if ((int)top != 0)
            if ((int)top < canvasHeight)    //In case there are no overlap with the scale itself
                canvas.drawLine(0, top, width, top, paint);

        if (consecutiveLinesSpace > 0){
            int currHigh = canvasHeight;
            for (float i = (float)(top + consecutiveLinesSpace); i < currHigh; i = (float)(i + consecutiveLinesSpace))
                canvas.drawLine(0, i, width, i, paint);
        }
    }

    /**
     * Draws vertical grid lines every consecutiveVerticalLinesSpace pixels, starting at
     * verticalLinesLeftDelta; a non-positive spacing draws nothing.
     */
    void drawVerticalLines(Canvas canvas, Paint paint){

        int canvasHeight = canvas.getHeight();
        int width =  canvas.getWidth();

        double consecutiveLinesSpace = consecutiveVerticalLinesSpace;
        if (consecutiveLinesSpace <= 0)
            return;

        float xPt = verticalLinesLeftDelta;
        // A zero or negative offset starts one spacing further right, so no line sits on the left
        // edge. Example: offset 0, spacing 50 and width 200 give lines at 50, 100 and 150.
        if (verticalLinesLeftDelta <= 0)
            xPt += consecutiveVerticalLinesSpace;

        while ((int)xPt < width){
            canvas.drawLine(xPt, 0, xPt, canvasHeight, paint);
            xPt += consecutiveVerticalLinesSpace;
        }
    }

    void drawAllToMainCanvas(Canvas canvas){
        // m_graphBitmap must exist here; onDraw ensures this by forcing a full rebuild whenever it
        // is null.
        canvas.drawBitmap(m_graphBitmap, 0, 0, paint_general);
    }

    /**
     * Resets the resume index to 0 and rebuilds the whole bitmap, which redraws the grid and all
     * data from the first point.
     */
    private void drawEmptyGraphToSecondaryCanvases() {
        setLinesStartIndex(0);
        drawWholeGraph();
    }

    private void clearGraphDrawings() {
        // Requires m_graphCanvas from onSizeChanged with a bitmap attached by
        // createAndAttachGraphBitmap; it wipes everything drawn so far.
        m_graphCanvas.drawColor(Color.WHITE);
    }

    Fragment_UI_LineGraph.UI_Element_LineGraph_Properties.Plot getLeftScalePlot (){
        if (currentGraphProps == null)
            return null;
        return currentGraphProps.getLeftScalePlot();
    }

    Fragment_UI_LineGraph.UI_Element_LineGraph_Properties.Plot getRightScalePlot(){
        if (currentGraphProps == null)
            return null;
        return currentGraphProps.getRightScalePlot();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A fresh canvas and a null bitmap force onDraw into a full rebuild at the new size.
        m_graphCanvas  = new Canvas();
        m_graphBitmap = null;
    }

    /**
     * Order matters: the bitmap must be attached before clearing, and the grid is drawn before the
     * data so plot lines lie on top of it.
     */
    void drawWholeGraph() {
        // Create bitmap and canvas for drawing
        createAndAttachGraphBitmap();

        clearGraphDrawings();

        drawVerticalLines(m_graphCanvas, paint_scaleTickLines);

        //Horizontal Lines are dependent of the scales of the plots
        int leftHigh = 0;
        double leftHorizontalLinesSpace = 0;
        // The horizontal grid follows the left scale when there is a left-scale plot, otherwise
        // the right scale; with neither, top 0 and spacing 0 draw no horizontal lines.
        if (getLeftScalePlot() != null){
            leftHigh = leftHorizontalLinesTopDelta;
            leftHorizontalLinesSpace = consecutiveLeftHorizontalLinesSpace;
        }
        else if (getRightScalePlot() != null){
            leftHigh = rightHorizontalLinesTopDelta;
            leftHorizontalLinesSpace = consecutiveRightHorizontalLinesSpace;
        }
        drawHorizontalLines(m_graphCanvas, paint_scaleTickLines, leftHigh, leftHorizontalLinesSpace);

        DrawLines(linesStartIndex);
    }

    private void createAndAttachGraphBitmap() {
        int graphWidth = getGraphWidth();
        int graphHeight = getGraphHeight();

        // Create bitmap and canvas for drawing
        boolean createNewBitmap = m_graphBitmap == null;
        // The bitmap is reused only when its size matches the view; Bitmap.createBitmap throws for
        // zero width or height, so this must not run before the view has a size.
        createNewBitmap = createNewBitmap || m_graphBitmap.getWidth() != graphWidth || m_graphBitmap.getHeight() != graphHeight;
        if (createNewBitmap)
            m_graphBitmap = Bitmap.createBitmap(graphWidth, graphHeight, Bitmap.Config.ARGB_8888);
        m_graphCanvas.setBitmap(m_graphBitmap);
    }

    void OffsetBottom(Rect rect, float value) {
        rect.bottom += value;
    }

    public double getSamplesInterval_inSec() {
        return samplesInterval_inSec;
    }
    public void setSamplesInterval_inSec(double samplesInterval_inSec) {
        this.samplesInterval_inSec = samplesInterval_inSec;
    }

    /**
     * Maps a real y to a pixel row with the axis flipped so that larger values sit higher.
     * Example: 5 on a 0..10 scale over 0..200 pixels gives 200 - 0.5*200 = 100. Results are
     * clamped to ±32767.
     */
    static double RealYToPtY(double realVal, double minReal, double maxReal, int startPtVal, int endPtVal) {
        double ptVal = endPtVal - (realVal - minReal) / (maxReal - minReal) * (endPtVal - (double) startPtVal);
        if (ptVal < -32767)
            ptVal = -32767;
        if (ptVal > 32767)
            ptVal = 32767;
        return ptVal;
    }

    // Pixel length of the absolute value, measured from the scale origin
    static double RealYToPtY2(double realVal, double minReal, double maxReal, int startPtVal, int endPtVal) {
        // Example: -3 on a 0..10 scale over 0..200 pixels gives 3/10*200 = 60; the sign of realVal
        // is dropped.
        double ptVal = Math.abs(realVal) / (maxReal - minReal) * (endPtVal - startPtVal);
        if (ptVal < -32767)
            ptVal = -32767;
        if (ptVal > 32767)
            ptVal = 32767;
        return ptVal;
    }

    static double PtYToRealY(double ptVal, double minReal, double maxReal, int startPtVal, int endPtVal) {
        // Turns a pixel distance into a real-value distance without adding minReal; with start 0
        // and end 200 on a 0..10 scale, 100 pixels gives 10 * (100 / -200) = -5, the sign
        // reflecting the flipped y axis.
        double realVal = (maxReal - minReal) * (ptVal / (startPtVal - endPtVal));
        if (realVal < -32767)
            realVal = -32767;
        if (realVal > 32767)
            realVal = 32767;
        return realVal;
    }

    static double RealXToPtX(double realVal, double minReal, double maxReal, int startPtVal, int endPtVal) {
        // A linear map rounded to the nearest pixel and clamped to ±32767. Example: 2.5 on a 0..10
        // scale over 0..400 pixels gives 100.
        long val = Math.round((double) startPtVal + (realVal - minReal) / (maxReal - minReal) * ((double) endPtVal - (double) startPtVal));
        if (val < -32767)
            val = -32767;
        if (val > 32767)
            val = 32767;
        return val;
    }

    /**
     * Returns the widest tick label in pixels plus TICK_LENGTH, over the ticks from minReal to
     * maxReal that land inside startVal..endVal, or 0 when none fit; tickInterval must be positive
     * or the loop never ends.
     */
    static int widthOfLongestWord(Paint p, int startVal, int endVal,
                                         float maxReal, float minReal, float tickInterval, int numberDecimalPlaces, boolean formatOption, float units)
    {
        int maxlength = 0;
        for (double val = minReal; val <= maxReal; val += tickInterval)
        {
            double displayVal = units * val;
            // Repeated float addition can leave a tick such as 1e-8 where 0 was meant; snapping it
            // keeps the label formatted as zero.
            if (Math.abs(displayVal) < 0.000001f) displayVal = 0;
            // The cast to short truncates the pixel value; the clamp in RealYToPtY keeps it within
            // short range.
            short y = (short)RealYToPtY(val, minReal, maxReal, startVal, endVal);
            // Check that the value lies inside the viewing range, if not don't bother working out its length
            if (y >= startVal && y < endVal + 1)
            {
                String strValue = Utils.Double2String(displayVal, numberDecimalPlaces, true, formatOption);
                Rect r = new Rect();
                p.getTextBounds(strValue, 0, strValue.length(), r);
                maxlength = Math.max(maxlength, r.width()+TICK_LENGTH);
            }
        }
        return maxlength;
    }

    private synchronized void setDrawMode(enUpdateType drawMode) {
        this.drawMode = drawMode;
    }
    private synchronized enUpdateType getDrawMode() {
        return drawMode;
    }

    /**
     * Only sets a flag; the rebuild happens at the next onDraw, which this does not request.
     */
    public void clearGraphOnNextDraw(){
        b_clearGraph = true;
    }

    public void drawNewData(){
        Update(enUpdateType.kUpdateLines);
    }

    /**
     * Stores the mode, then requests a redraw; postInvalidate may be called from any thread, and
     * the drawing itself happens later in onDraw on the UI thread.
     */
    private void Update(enUpdateType drawMode)
    {
        setDrawMode (drawMode);
        postInvalidate();
    }

    void DrawLines(int startIndex){

        // Assuming m_graphCanvas has been set up, draw the lines based on the specified start index and the data points in the data buffer
        int numPlots = currentGraphProps.getPlotCount();
        double minScaleVal = currentGraphProps.getxScaleMin();
        double maxScaleVal = currentGraphProps.getxScaleMax();
        // Ends as the smallest dataIndex reached by any plot; with no plots it stays at
        // startIndex.
        int endIndex = startIndex;
        for (int i = 0; i<numPlots; i++){
            Fragment_UI_LineGraph.UI_Element_LineGraph_Properties.Plot currentPlot = currentGraphProps.getPlot(i);
            double minScaleVal_y = currentPlot.getyScaleMin();
            double maxScaleVal_y = currentPlot.getyScaleMax();

            setPaintAccordingToPlot(paint_plot, currentPlot);
            // Reset per plot so that this plot's first run at one x is not compared with the
            // previous plot's bounds.
            lastTimeWasSameX = false;

            int count = currentPlot.getDataCount();
            int dataIndex = startIndex;
            for (; dataIndex < count; dataIndex++){
                boolean currentPlotHasNoMoreData = false;
                // Segment i runs from point i-1 to point i; when point i-1 is unavailable nothing
                // is drawn for this index and the loop continues.
                boolean cur = currentPlot.getDataPoint(lastDataPoint,dataIndex-1);
                if (cur){
                    currentPlotHasNoMoreData = !currentPlot.getDataPoint(currentDataPoint,dataIndex);
                    // A missing current point ends this plot's pass, and dataIndex then marks the
                    // segment to retry on the next pass.
                    if (currentPlotHasNoMoreData)
                        break;

                    int width = getGraphWidth();
                    int height = getGraphHeight();
                    int x0 = (int)RealXToPtX(lastDataPoint.x, minScaleVal, maxScaleVal, 0, width);
                    int y0 = (int)RealYToPtY(lastDataPoint.y, minScaleVal_y, maxScaleVal_y, 0, height);
                    int x1 = (int)RealXToPtX(currentDataPoint.x, minScaleVal, maxScaleVal, 0, width);
                    int y1 = (int)RealYToPtY(currentDataPoint.y, minScaleVal_y, maxScaleVal_y, 0, height);

                    if (shouldDrawLine_optimizationAlgorithm(x0, y0, x1, y1))
                        m_graphCanvas.drawLine(x0, y0, x1, y1, paint_plot);
                }
            }

            //If the plots differ, the next start index is taken from the plot that was drawn the least far
            if (i == 0 || endIndex > dataIndex)
                endIndex = dataIndex;
        }

        // The next pass starts where the slowest plot stopped, so plots that got further redraw a
        // few segments onto the same pixels. A plot that advanced nothing holds the index where it
        // was.
        setLinesStartIndex(endIndex);
    }

    void setLinesStartIndex(int startIndex){
        linesStartIndex = startIndex;
    }

    private boolean lastTimeWasSameX = false;
    private int lastDrawnMinY;
    private int lastDrawnMaxY;
    /**
     * State is kept across calls within one plot's pass. Any segment that changes x is drawn. Of a run
     * of segments at the same x, the first is drawn and later ones only if they reach past that
     * first segment's min or max y. For example, 40..60 is drawn, 45..55 is skipped and 30..50 is
     * drawn.
     */
    boolean shouldDrawLine_optimizationAlgorithm(int x0, int y0, int x1, int y1){
        //Optimization. A line needs to be drawn only if the minimum Y is smaller/bigger than the last drawn one
        if (x0 != x1){
            lastTimeWasSameX = false;
            return true;
        }

        int minY = Math.min(y0, y1);
        int maxY = Math.max(y0, y1);

        if (!lastTimeWasSameX){
            lastTimeWasSameX = true;
            lastDrawnMinY = minY;
            lastDrawnMaxY = maxY;
            return true;
        }

        return minY <= lastDrawnMinY || maxY >= lastDrawnMaxY;
    }

    void setPaintAccordingToPlot(Paint paint, Fragment_UI_LineGraph.UI_Element_LineGraph_Properties.Plot plot) {
        // Only the color comes from the plot; width and style stay as set in init.
        paint.setColor(plot.getPlotColor());
    }

    /**
     * The graph fills the whole view, so pixel mapping uses the view's own size.
     */
    int getGraphWidth(){return getWidth();}
    int getGraphHeight(){return getHeight();}

    /**
     * Top offset and spacing of the horizontal grid for the left scale; they are read only in
     * drawWholeGraph, so they show after the next full rebuild.
     */
    public void setLeftYAxisGraphLines(int leftHorizontalLinesTopDelta, double consecutiveLinesSpace){

        this.leftHorizontalLinesTopDelta = leftHorizontalLinesTopDelta;
        this.consecutiveLeftHorizontalLinesSpace = consecutiveLinesSpace;
    }

    public void setRightYAxisGraphLines(int rightHorizontalLinesTopDelta, double consecutiveLinesSpace){
        this.rightHorizontalLinesTopDelta = rightHorizontalLinesTopDelta;
        this.consecutiveRightHorizontalLinesSpace = consecutiveLinesSpace;
    }

    public void setXAxisGraphLines(int verticalLinesLeftDelta, double consecutiveLinesSpace){
        this.verticalLinesLeftDelta = verticalLinesLeftDelta;
        this.consecutiveVerticalLinesSpace = consecutiveLinesSpace;
    }

    /**
     * Picks decimal places from the tick size and from the range scaled by it. Example:
     * tickInterval 0.5 on 0..10 gives scaledRange 5 and so 1 place; tickInterval 0.05 gives 2.
     */
    static int CalcDecimalPlaces(float tickInterval, float minVal, float maxVal) {
        float scaledRange = maxVal * tickInterval - minVal * tickInterval;
        if (tickInterval < 0.001 || scaledRange < 0.01)
            return 4;
        if (tickInterval < 0.01 || scaledRange < 0.1)
            return 3;
        if (tickInterval < 0.1 || scaledRange < 1.0)
            return 2;
        return 1;
    }

    static int CalcNumTicks(float minVal, float maxVal, float tickInterval) {
        // Truncates toward zero: 0..10 by 3 gives 3.
        return (int) ((maxVal - minVal) / tickInterval);
    }

    static float XPtToRealX(int startPtVal, int ptWidth, float ptVal, float minReal, float maxReal) {
        // Float division, so ptVal 100 with start 0 and width 400 on 0..10 gives 2.5.
        return minReal + (ptVal - startPtVal) / ptWidth * (maxReal - minReal);
    }

    /**
     * kUpdateFromScratch rebuilds the whole bitmap; kUpdateLines appends only new segments.
     */
    static enum enUpdateType {kUpdateFromScratch, kUpdateLines}
    private static final long MAXINT = 32767L;
    private static final long MININT = -32767L;
}
