/*
 * Turns touch input on a graph into changes of its vertical value range and tells subscribers
 * about them. onTouch sends two-finger events to a ScaleGestureDetector and all others to a
 * GestureDetector. Their ScaleListener and GestureListener zoom, pan or reset mYscaleMin and
 * mYscaleMax, then redraw the scale and bar views. After every event each registered IGesture gets
 * the current range and pan offset. The detectors, mView_yScale and mBarGraphView are used without
 * null checks, so they must be set before touches arrive.
 */
package com.talvatra.einsteindesktop.slideUiElements.graph;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;

public class GraphView extends View implements View.OnTouchListener {
    protected Context mContext;
    protected View_yScale mView_yScale;
    /**
     * Static, so every GraphView shares one height; onScroll uses it as the pixel extent when it
     * converts a scroll distance into values.
     */
    public static float graphHeightForGraphView;
    // scale range reported by the sensor, restored on double tap
    protected float mYscaleMinSensor;
    protected float mYscaleMaxSensor;
    /**
     * Working range, changed by pinch, scroll and double tap, while the sensor pair above keeps
     * the reset values.
     */
    protected float mYscaleMin;
    protected float mYscaleMax;
    /**
     * Static, so a pinch in one instance also makes the next scroll of any instance be skipped.
     */
    private static boolean fromScale = false;
    /**
     * Accumulated pan offset in pixels, sent to listeners on every touch and zeroed by a double
     * tap.
     */
    protected float mYDelta = 0;
    /**
     * Inverse of the zoom accumulated since onScaleBegin; the clamp in onScale keeps it between
     * 1/15 and 10.
     */
    private float mLastScaleFactor;
    protected BarGraphView mBarGraphView;
    private String TAG = GraphView.class.toString();
    private ArrayList<IGesture> listeners = new ArrayList<IGesture>();
    protected ScaleGestureDetector mScaleDetector;
    protected GestureDetector m_gestureDetector;

    public GraphView(Context context) {
        super(context);
        mContext = context;
    }

    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GraphView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * There is no duplicate check, so a subscriber added twice is notified twice per event.
     */
    void registerGestureListener(IGesture subscriber) {
        this.listeners.add(subscriber);
    }

    /**
     * Sets both the working range and the copy that onDoubleTap restores.
     */
    void SetScales(float minVal, float maxVal) {
        this.mYscaleMin = minVal;
        this.mYscaleMax = maxVal;
        this.mYscaleMinSensor = minVal;
        this.mYscaleMaxSensor = maxVal;
    }

    public interface IGesture {
        void onPaneChanged(float scroll, float yDelta);
        void onScaleChanged(float scroll, float maximumValue, float sensorSPS);
    }

    void onScaleChanged(float mYScaleMIN, float mYScaleMAX) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getPointerCount() == 2)
            mScaleDetector.onTouchEvent(event);
        else
            m_gestureDetector.onTouchEvent(event);
        // Listeners hear the state after every event, even one that changed nothing, and returning
        // true consumes the touch.
        for (IGesture listener : listeners) {
            listener.onScaleChanged(mYscaleMin,  mYscaleMax, 1);
            listener.onPaneChanged(0, mYDelta);
        } return true;
    }

    protected class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            fromScale = true;
            mLastScaleFactor = 1.0f;
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
            return;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            detector.getCurrentSpan();
            // Dividing makes the value shrink as the fingers spread: a scale factor of 2 turns 1.0
            // into 0.5.
            mLastScaleFactor /= detector.getScaleFactor();
            // Don't let the object get too small or too large, then invert it.
            mLastScaleFactor = 1.0f / Math.max(0.1f, Math.min(1.0f / mLastScaleFactor, 15.0f));
            // y_0 is the pixel distance from the top of the scale area down to value zero, which
            // is subtracted from the focus Y before conversion.
            int y_0 = (int)(((float) (mView_yScale.mInternalRectBottom - mView_yScale.mInternalRectTop))
                    / (mYscaleMax - mYscaleMin) * mYscaleMax);
            int PtYToRealY = (int)View_LineGraph.PtYToRealY(detector.getFocusY() - y_0,
                        mYscaleMin, mYscaleMax, mView_yScale.mInternalRectTop, mView_yScale.mInternalRectBottom);
            //temporary scale range above and below focus point
            int temp_above = (int) (mLastScaleFactor * mYscaleMax * (mYscaleMax - PtYToRealY) / ((float) (PtYToRealY - mYscaleMin)));
            int temp_below = (int) (mLastScaleFactor * mYscaleMax * ((float) (PtYToRealY - mYscaleMin))
                            / (mYscaleMax - PtYToRealY));
            // The left side reduces to temp_above + temp_below, so a new range of 5 or less is
            // refused. Example: range 0..100, focus 50 and factor 0.25 give 25 above and 25 below,
            // so the range becomes 25..75.
            if (temp_above + PtYToRealY - (PtYToRealY - temp_below) > 5) {
                mYscaleMin = PtYToRealY - temp_below;
                mYscaleMax = PtYToRealY + temp_above;
            }

            mView_yScale.setScaleMinVal(mYscaleMin);
            mView_yScale.setScaleMaxVal(mYscaleMax);
            // The tick spacing passed on is scaled by the same zoom factor.
            mView_yScale.sendMsg_ParamsChanged(0, (int)mYscaleMin, (int)mYscaleMax, (mView_yScale.getSpaceBetweenTicks() * mLastScaleFactor));
            mView_yScale.invalidate();
            mBarGraphView.postInvalidate();
            return true;
        }
    }

    protected class GestureListener extends GestureDetector.SimpleOnGestureListener implements GestureDetector.OnGestureListener {
        private static final int MSG_SCALE_TICK_PARAMS_CHANGED = 0;

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {
            if(!fromScale) {
                // pan the vertical scale by the scrolled distance
                float delta = (float) View_LineGraph.PtYToRealY(distanceY, mYscaleMin, mYscaleMax, (int) graphHeightForGraphView, 0);
                // Min and max shift by the same delta, so panning keeps the width of the range.
                mYscaleMin -= delta;
                mYscaleMax = mYscaleMax - delta;
                if (delta != 0) {
                    // The shift's pixel size is added or subtracted by scroll direction, so
                    // mYDelta tracks the net drag.
                    if (distanceY < 0) {
                        mYDelta -= (int) View_LineGraph.RealYToPtY2(delta, mYscaleMin, mYscaleMax, (int) graphHeightForGraphView, 0);
                    } else {
                        mYDelta += (int) View_LineGraph.RealYToPtY2(delta, mYscaleMin, mYscaleMax, (int) graphHeightForGraphView, 0);
                    }
                }
                mView_yScale.setScaleMinVal(mYscaleMin);
                mView_yScale.setScaleMaxVal(mYscaleMax);
                mView_yScale.invalidate();
                mBarGraphView.postInvalidate();
            } else{
                //the first scroll after a scale gesture is ignored
                fromScale = false;
            }
            // SimpleOnGestureListener returns false here, so the detector reports the scroll as
            // not handled.
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            //restore the sensor's scale values
            mYscaleMin = mYscaleMinSensor;
            mYscaleMax = mYscaleMaxSensor;
            // The bar view's offset is zeroed too, so its drawing drops the drag along with the
            // listeners.
            mBarGraphView.mYDelta = 0;
            mYDelta = 0;
            mView_yScale.setScaleMinVal(mYscaleMin);
            mView_yScale.setScaleMaxVal(mYscaleMax);
            mView_yScale.invalidate();
            mBarGraphView.postInvalidate();
            return super.onDoubleTap(e);
        }
    }
}
