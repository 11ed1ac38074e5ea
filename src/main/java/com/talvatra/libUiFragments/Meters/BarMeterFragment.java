/*
 * Hosts the bar meter layout and forwards range, colour, value and visibility calls to its
 * MeterView; until onCreateView has inflated the layout those calls are ignored.
 */
package com.talvatra.libUiFragments.Meters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talvatra.libUiFragments.R;

public class BarMeterFragment extends Fragment{

	MeterView meterBarView;
	float meterVal=0;
	float meterMinVal=0;
	float meterMaxVal=0;

	private ViewGroup containerView;
	
    public BarMeterFragment() {
	}
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		
		containerView = (ViewGroup) inflater.inflate(R.layout.bar_meter2, container, false);
		meterBarView = (MeterView) containerView.findViewById(R.id.meter_bar_View);
		
		return containerView;
	}

    public void setMeterRanges(float min, float max, boolean fade) {
    	if (meterBarView != null)
    		meterBarView.setMeterRanges(min, max, fade);
    }

	public void setFragmentParams(MeterInfo info) {
		// A null or dummy MeterInfo hides the layout with GONE, so it takes no space; otherwise
		// the possible range is applied without fading and the layout is shown.
		if (info == null || info.isDummyMeter() == true) {
			setVisibility(false);
			return;
		}
		setMeterRanges(info.getMinPossibleVal(), info.getMaxPossibleVal(), false);
	
		setVisibility(true);
	}

	public void  setVisibility(boolean on) {
		if (containerView != null) {
			if (on)
				containerView.setVisibility(View.VISIBLE);
			else
				containerView.setVisibility(View.GONE);
		}
	}
	
	public void setBarMeterColor(int newColor) {
		if (meterBarView != null)
			meterBarView.setIndicatorColor(newColor);
	}
	public void setMeterValue(float val) {
		// Kept even before the view exists.
		meterVal = val;
		if (meterBarView != null)
			meterBarView.setMeterValue(val);

	}
	
}
