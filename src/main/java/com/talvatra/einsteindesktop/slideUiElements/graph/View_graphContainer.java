/*
 * A transparent RelativeLayout that ignores its children's layout params and places them side by
 * side in equal-width columns spanning its full height. In onDraw it can clip off the top of the
 * canvas. setHideTopPartOfGraph switches clipping on or off and redraws. setB_hideTopPartOfGraph
 * only stores the flag.
 */
package com.talvatra.einsteindesktop.slideUiElements.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class View_graphContainer extends RelativeLayout {

    private boolean b_hideTopPartOfGraph;

    public View_graphContainer(Context context, AttributeSet attrs) {
        super(context, attrs);

        b_hideTopPartOfGraph = false;

        this.setBackgroundColor(Color.TRANSPARENT);

        this.setDrawingCacheEnabled(true);

    }


    public void setHideTopPartOfGraph(boolean b){
        b_hideTopPartOfGraph = b;
        invalidate();
    }

    //splits the width equally between the children
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Integer division: 1000 px shared by 3 children gives 333 px each, leaving 1 px unused on
        // the right. Child coordinates are relative to this container, so the first child starts
        // at 0.
        int width = (r - l) / getChildCount();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(width * i, 0, width * (i + 1), b - t);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (b_hideTopPartOfGraph){
            // The cut-off is measured against this view's top in its parent. With a top of 100,
            // clipTop is 67, so rows above y = 67 are clipped away. With a top of 167 or more, the
            // clip starts at 0 and nothing is hidden.
            int yToHide = 167;
            int clipTop = yToHide - this.getSpaceFromTop();
            canvas.clipRect(0, Math.max(0, clipTop), canvas.getWidth(), canvas.getHeight());
        }

        super.onDraw(canvas);
    }

    public boolean isB_hideTopPartOfGraph() {
        return b_hideTopPartOfGraph;
    }


    public void setB_hideTopPartOfGraph(boolean b_hideTopPartOfGraph) {
        this.b_hideTopPartOfGraph = b_hideTopPartOfGraph;
    }

    int getSpaceFromTop(){

        return this.getTop();

    }
}
