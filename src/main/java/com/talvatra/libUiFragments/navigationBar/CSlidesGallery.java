/*
 * Gallery whose width is reset on each size change to its parent's width minus twice its own x
 * offset, so it keeps the same inset on both sides when the surrounding layout is resized.
 */
package com.talvatra.libUiFragments.navigationBar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.RelativeLayout;

import com.nineoldandroids.view.ViewHelper;

public class CSlidesGallery extends Gallery
{

	public CSlidesGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

	public CSlidesGallery(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public CSlidesGallery(Context context) {
		super(context);

	}

	@Override
    protected void onSizeChanged(final int pNewWidth, final int pNewHeight, final int pOldWidth, final int pOldHeight) {
        super.onSizeChanged(pNewWidth, pNewHeight, pOldWidth, pOldHeight);
       
        /* Do this only once the view has a size */
        if (pNewWidth != 0 && pNewHeight != 0) {
        	final int currentXY = (int) ViewHelper.getX(this);
        	
        	/***
        	 * calc the parent width
        	 */
        	final int parentWidth = ((ViewGroup)this.getParent()).getWidth();
        	
        	/***  when refresh the width of all-fragment the gallery needs to resize  */
        	int newWidth = parentWidth - 2 * currentXY;
        	// Example: a 1000 px parent and an x of 50 give 900; when the reported width is
        	// already 900 nothing is changed and no new layout is requested.
        	if (pNewWidth != newWidth) {
        		// The cast requires RelativeLayout params; in any other parent layout this throws
        		// ClassCastException.
        		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) this.getLayoutParams();
        		p.width = newWidth; 
        		setLayoutParams(p);
        		invalidate();
        	}
        }
    }

}// end of CSlidesGallery
