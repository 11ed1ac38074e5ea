/*
 * Places its children side by side in equal-width columns of full height and, while the hide flag
 * is set, clips away a top band before normal drawing; the band narrows as the container's own top
 * offset grows.
 */
package com.talvatra.libUiFragments.slideUiElements.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class View_graphContainer extends RelativeLayout
{
//	 when set, onDraw clips away the top part of the drawing area.
	private boolean b_hideTopPartOfGraph = false;

    public View_graphContainer(Context context,AttributeSet attrs2)
    {
        super(context,attrs2);
        setBackgroundColor(Color.TRANSPARENT);
        setDrawingCacheEnabled(true);
    }

	public void setHideTopPartOfGraph(boolean b_hideTopPartOfGraph)
	{
		this.b_hideTopPartOfGraph = b_hideTopPartOfGraph;
		// Triggers onDraw so the new clip takes effect; setB_hideTopPartOfGraph stores the flag
		// without doing this.
		invalidate();
	}

    @Override
    protected void onLayout(boolean changed, int l, int t, int r,
                            int b)
    {
    	int until = getChildCount();
    	if (until == 0)
    		return;
        // Integer division gives 333 each for 1000 px and 3 children, leaving the last pixel
        // column uncovered.
        int w = (r - l) / until;
        // Place the children side by side, each with an equal share of the width.
        for (int i = 0; i < until; i++)
        {
        	View child=getChildAt(i);
            int childX = w*i;
            child.layout(childX, 0,childX + w, b - t);
        }
    }

    @Override
    protected void onDraw(Canvas c)
	{
		if(b_hideTopPartOfGraph)
		{
			// A top offset of 100 clips from row 67; an offset of 167 or more clips nothing.
			c.clipRect(0, Math.max(0, 167-getSpaceFromTop()),c.getWidth(), c.getHeight());
		}
		super.onDraw(c);
	}

int getSpaceFromTop() {
    return getTop();
}

public boolean isB_hideTopPartOfGraph() {
	return b_hideTopPartOfGraph;
}

public void setB_hideTopPartOfGraph(boolean b_hideTopPartOfGraph) {
	this.b_hideTopPartOfGraph = b_hideTopPartOfGraph;
}


}
