/*
 * Shows one sensor reading in an Android support fragment, either as an analog or a bar MeterView,
 * with a name, a value text, an icon and optional coloured frame edges. onCreateView reads its
 * options from the arguments bundle, inflates the layout, wires the buttons, then applies size
 * styling and meter type in that order. The setters store into fields as well as updating views,
 * so values set before the view exists are partly reapplied during onCreateView. Zoom and shrink
 * clicks are only forwarded to an OnMeterRequestListener, and setFragmentParams refills the whole
 * fragment from a MeterInfo.
 */
package com.talvatra.libUiFragments.Meters;

import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvatra.libUiFragments.R;

import java.text.DecimalFormat;

public class MeterFragment extends Fragment
{
	View containerView;
	/**
	 * Both meter views live in the same layout and only one is visible at a time; every value and
	 * range update goes to both, so switching type shows current data.
	 */
	MeterView meterView,meterBarView,meterAnalogView;	
	ImageButton btn_meterZoom,btn_meterShrink,btn_MeterSwitchbarToAnalog,btn_MeterSwitchAnalogTobar;
	LinearLayout ll_meterControlHolder;
	ImageView iv_meterImg; TextView tv_meterName,tv_meterValue;
	
	OnMeterRequestListener mListener;
	float ScreenDensity;
	/**
	 * Gates only the zoom button; the shrink button calls the listener regardless.
	 */
	boolean b_meterResizeAvailable = true;
	String TAG = "MeterFragment";
	/**
	 * df_scale formats the scale labels of both meter views, while df_digitalView formats the
	 * value text; their digit counts are set in onCreateView.
	 */
	private DecimalFormat df_scale = (DecimalFormat) DecimalFormat.getInstance();
	private DecimalFormat df_digitalView = (DecimalFormat) DecimalFormat.getInstance();
	
	public enum E_meterSizes{small,large};
	public enum E_meterType{analog,bar}
	private E_meterType currentMeterType = E_meterType.analog;

	/**
	 * Fraction of the icon's height drawn above the line; the remaining 0.38 is reserved below it
	 * by setSpaceForIcon.
	 */
	private static final float percentOfIconAboveLine = 0.62f;

	static final String KEY_HIDE_CONTAINER = "HIDE_CONTAINER";

	static final String KEY_SHOW_METER_ICON = "SHOW_METER_ICON";

	static final String KEY_SHOW_METER_CONTROLLER = "SHOW_METER_CONTROLLER";

	String meterName = "";
	String meterUnit = "";
	int iconResourceId;
	float meterVal = 0f;
	float meterMinVal = 0f;
	float meterMaxVal = 0f;
	
	public MeterFragment() {
	}
	/**
	 * Copies cached values, formats and listener from another instance. The range is pushed to
	 * this instance's meter views only if they already exist, and the name and value texts are not
	 * refreshed here.
	 */
	void copyMembers(MeterFragment meterFragment)
	{
		meterView = meterFragment.meterView;
		df_scale = meterFragment.df_scale;
		df_digitalView = meterFragment.df_digitalView;
		meterName = meterFragment.meterName;
		meterUnit = meterFragment.meterUnit;
		iconResourceId = meterFragment.iconResourceId;
		meterVal = meterFragment.meterVal;
		meterMinVal = meterFragment.meterMinVal;
		meterMaxVal = meterFragment.meterMaxVal;
		if(meterBarView!=null)
			meterBarView.setMeterRanges(meterFragment.meterMinVal, meterFragment.meterMaxVal, true);
		if(meterAnalogView!=null)
			meterAnalogView.setMeterRanges(meterFragment.meterMinVal, meterFragment.meterMaxVal, true);

		mListener = meterFragment.mListener;
	}
	
	
	static final String KEY_METER_TYPE = "type";
	static final String KEY_METER_SIZE = "METER_SIZE";	
	static final String KEY_METER_MIN_VAL = "meter_min_val";
	static final String KEY_METER_MAX_VAL = "meter_max_val";
	
	static final String KEY_SHOW_LEFT_FRAME = "SHOW_LEFT_FRAME";
	static final String KEY_SHOW_TOP_FRAME = "SHOW_TOP_FRAME";
	static final String KEY_SHOW_RIGHT_FRAME = "SHOW_RIGHT_FRAME";
	static final String KEY_SHOW_BOTTOM_FRAME = "SHOW_BOTTOM_FRAME";
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		int meterType = 0;
		ScreenDensity = this.getResources().getDisplayMetrics().density;
		// Ordinal 0, so the size defaults to small when no arguments are given.
		E_meterSizes es = E_meterSizes.values()[0];
		boolean showLeftFrame = false,showTopFrame = false,showRightFrame = false, showBottomFrame = false, hideContainer = false,showMeterController =false,showMeterIcon =false;
		Bundle b = getArguments();
		if(b!=null)
		{
			showLeftFrame = b.getBoolean(KEY_SHOW_LEFT_FRAME,false);
			showTopFrame = b.getBoolean(KEY_SHOW_TOP_FRAME,false);
			showRightFrame = b.getBoolean(KEY_SHOW_RIGHT_FRAME,false);
			showBottomFrame = b.getBoolean(KEY_SHOW_BOTTOM_FRAME,false);
			// The stored int is an ordinal; a value outside 0..1 throws
			// ArrayIndexOutOfBoundsException.
			es =E_meterSizes.values()[b.getInt(KEY_METER_SIZE,E_meterSizes.small.ordinal())];
			hideContainer = b.getBoolean(KEY_HIDE_CONTAINER,false);
			
			showMeterController = b.getBoolean(KEY_SHOW_METER_CONTROLLER,false);
			
			showMeterIcon = b.getBoolean(KEY_SHOW_METER_ICON,false);
			
			// Ordinal into E_meterType: 0 is analog, 1 is bar.
			meterType = b.getInt(KEY_METER_TYPE, 0);
			
			// Both default to -1, so a missing range leaves min equal to max and the range step
			// below is skipped; any range copied earlier is overwritten whenever a bundle is
			// present.
			meterMinVal = b.getFloat(KEY_METER_MIN_VAL, -1f);
			meterMaxVal = b.getFloat(KEY_METER_MAX_VAL, -1f);
			
		}
		
		containerView = inflater.inflate(R.layout.single_meter,container, false);

		if(showLeftFrame)
			containerView.findViewById(R.id.frame_color_left).setVisibility(View.VISIBLE);
		else
			containerView.findViewById(R.id.frame_color_left).setVisibility(View.GONE);
		
		if(showTopFrame)
			containerView.findViewById(R.id.frame_color_top).setVisibility(View.VISIBLE);
		else
			containerView.findViewById(R.id.frame_color_top).setVisibility(View.GONE);
		
		if(showRightFrame)
			containerView.findViewById(R.id.frame_color_right).setVisibility(View.VISIBLE);
		else
			containerView.findViewById(R.id.frame_color_right).setVisibility(View.GONE);
		
		if(showBottomFrame)
			containerView.findViewById(R.id.frame_color_bottom).setVisibility(View.VISIBLE);
		else
			containerView.findViewById(R.id.frame_color_bottom).setVisibility(View.GONE);


		iv_meterImg = (ImageView) containerView.findViewById(R.id.iv_sensor_icon);
		// Must run after containerView is inflated, because setSpaceForIcon looks up the margin
		// holder inside it.
		setMeterImg(iconResourceId,false);		
		
		if(showMeterIcon)
			iv_meterImg.setVisibility(View.VISIBLE);
		
		tv_meterValue = (TextView) containerView.findViewById(R.id.tv_meterValue);	
		// A cached value of exactly 0 is not shown, leaving the layout's default text.
		if(meterVal!=0f)
			setMeterValue(meterVal);
		
		tv_meterName = (TextView) containerView.findViewById(R.id.tv_meterName);
		if(!meterName.isEmpty())
			setMeterName(meterName);
		
		// This listener is never removed, so it runs on every layout pass. It sets the icon's top
		// padding to the container height minus the part above the line, e.g. height 200 and
		// drawable 100 gives 200 - 62 = 138; it is skipped while the height is still 0.
		containerView.findViewById(R.id.rl_meterViewContainer).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				int height = containerView.findViewById(R.id.rl_meterViewContainer).getHeight();
				Drawable d = iv_meterImg.getDrawable();
				int drawableHeight = d==null?0:d.getIntrinsicHeight();
				if(height!=0)
					iv_meterImg.setPadding(0, height-(int) (drawableHeight*percentOfIconAboveLine), 0, 0);
			}
		});
		
		// Shown while the bar meter is active and switches back to analog; the other button does
		// the reverse.
		btn_MeterSwitchbarToAnalog = (ImageButton) containerView.findViewById(R.id.imgBtn_switchToAnalogMeter);
		btn_MeterSwitchbarToAnalog.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				switchMeterType(E_meterType.analog);
			}
		});
		
		btn_MeterSwitchAnalogTobar = (ImageButton) containerView.findViewById(R.id.imgBtn_switchToBarMeter);
		btn_MeterSwitchAnalogTobar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switchMeterType(E_meterType.bar);
			}
		});
		
		btn_meterZoom = (ImageButton) containerView.findViewById(R.id.imgBtn_zoom);
		btn_meterZoom.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Resizing is left to the listener; nothing here changes size.
				if(b_meterResizeAvailable)
				{
					if(mListener!=null)
						mListener.OnMeterResizeRequest(MeterFragment.this);
				}
			}
		});
		
		btn_meterShrink = (ImageButton) containerView.findViewById(R.id.imgBtn_shrink);	
		btn_meterShrink.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mListener!=null)
					mListener.OnMeterResizeRequest(MeterFragment.this);
				
			}
		});
		
		// Configured after setMeterValue above, but that call only posts the text update, which
		// runs later and so uses these formats.
		df_scale.setMinimumFractionDigits(0);
		df_scale.setMaximumFractionDigits(2);
		
		df_digitalView.setMinimumFractionDigits(2);
		df_digitalView.setMaximumFractionDigits(2);
		
		meterBarView = (MeterView) containerView.findViewById(R.id.meter_bar_View);
		meterBarView.setDecimalFormat(df_scale);
		
		meterAnalogView = (MeterView) containerView.findViewById(R.id.meter_analog_View);
		meterAnalogView.setDecimalFormat(df_scale);
		
		// Skipped when min equals max, which includes the -1/-1 default.
		if(meterMinVal!=meterMaxVal)
		{
			meterBarView.setMeterRanges(meterMinVal, meterMaxVal, true);
			meterAnalogView.setMeterRanges(meterMinVal, meterMaxVal, true);
		}
		
		
		ll_meterControlHolder = (LinearLayout) containerView.findViewById(R.id.meter_control_holder);
		
		if(showMeterController)
			ll_meterControlHolder.setVisibility(View.VISIBLE);
		
		
		switch (es) {
		case large:
			changeMeterAccordingToSize(E_meterSizes.large);
			break;
		case small:
		default:
			changeMeterAccordingToSize(E_meterSizes.small);
			break;
		}
		
		// Runs last because it needs every button and meter view found above.
		switchMeterType(MeterFragment.E_meterType.values()[meterType]);
		setVisibility(!hideContainer);
		return containerView;
	}
	
	/**
	 * Only valid after onCreateView, since the holder is null before then.
	 */
	public void showControlPanel(boolean show)
	{
		if(show)
			ll_meterControlHolder.setVisibility(View.VISIBLE);
		else
			ll_meterControlHolder.setVisibility(View.GONE);
	}
	public void showMeterIcon(boolean show)
	{
		if(show)
			iv_meterImg.setVisibility(View.VISIBLE);
		else
			iv_meterImg.setVisibility(View.GONE);
	}
	public void setBarMeterColor(int color){
		meterBarView.setIndicatorColor(color);
	}
	/**
	 * Hides the clicked button and shows its counterpart, so exactly one of zoom and shrink stays
	 * visible.
	 */
	void changeMeterSize(View v)
	{
		v.setVisibility(View.GONE);
		if(v.getId() == btn_meterZoom.getId())
		{
			btn_meterShrink.setVisibility(View.VISIBLE);
		}
		else
			btn_meterZoom.setVisibility(View.VISIBLE);
	}

	/**
	 * Applies the styling for one size: large uses 15 dp padding, 25 sp text, analog scale width
	 * 18 and scale text 12; any other value uses 7, 16, 9 and 8.5.
	 */
	private void changeMeterAccordingToSize(E_meterSizes size) {
				
		switch (size) {
		case large:	
			btn_meterShrink.setVisibility(View.VISIBLE);
			btn_meterZoom.setVisibility(View.GONE);
			
			btn_MeterSwitchbarToAnalog.setImageResource(R.drawable.selector_btn_meter_analog);
			btn_MeterSwitchAnalogTobar.setImageResource(R.drawable.selector_btn_meter_bar);
			{
			// pxToDp multiplies by the density, so at density 2.0 this gives 15*2+0.5 = 30.5,
			// truncated to 30 pixels.
			int tmpPixel = pxToDp(15);
			ll_meterControlHolder.setPadding(tmpPixel, 0, tmpPixel, tmpPixel);
			((LinearLayout.LayoutParams) tv_meterValue.getLayoutParams()).setMargins(tmpPixel, 0, tmpPixel,0);
			}
			tv_meterValue.setTextSize(25);
			tv_meterName.setTextSize(25);
			
			((AnalogMeterView) meterAnalogView).setScaleWidth(18);
			
			meterAnalogView.setScaleTextSize(12);	
			meterBarView.setScaleTextSize(12);	
			break;

		default:			
			btn_meterShrink.setVisibility(View.GONE);
			btn_meterZoom.setVisibility(View.VISIBLE);
			
			btn_MeterSwitchbarToAnalog.setImageResource(R.drawable.selector_btn_small_meter_analog);
			btn_MeterSwitchAnalogTobar.setImageResource(R.drawable.selector_btn_small_meter_bar);
			{
				int tmpPixel = pxToDp(7);
				ll_meterControlHolder.setPadding(tmpPixel, 0, tmpPixel, tmpPixel);
				((LinearLayout.LayoutParams) tv_meterValue.getLayoutParams()).setMargins(tmpPixel, 0, tmpPixel,0);
			}
			tv_meterValue.setTextSize(16);
			tv_meterName.setTextSize(16);
			
			((AnalogMeterView) meterAnalogView).setScaleWidth(9);
			
			meterAnalogView.setScaleTextSize(8.5f);	
			meterBarView.setScaleTextSize(8.5f);	
			break;
		}
	}
	public E_meterType getCurrentMeterType() {
		return currentMeterType;
	}
	/**
	 * Records the type and shows exactly one meter view plus the button that switches to the other
	 * type.
	 */
	private void switchMeterType(E_meterType type)
	{
		currentMeterType = type;
		switch (type) {
		case bar:
			btn_MeterSwitchAnalogTobar.setVisibility(View.GONE);
			btn_MeterSwitchbarToAnalog.setVisibility(View.VISIBLE);
			meterBarView.setVisibility(View.VISIBLE);
			meterAnalogView.setVisibility(View.GONE);
			break;
		case analog:	
			btn_MeterSwitchAnalogTobar.setVisibility(View.VISIBLE);
			btn_MeterSwitchbarToAnalog.setVisibility(View.GONE);
			meterBarView.setVisibility(View.GONE);
			meterAnalogView.setVisibility(View.VISIBLE);
			break;

		default:
			break;
		}
	}
	public interface OnMeterRequestListener
	{
		void OnMeterResizeRequest(MeterFragment f);
	}
	/**
	 * The text update is posted, so it runs on the UI thread; the runnable reads the field when it
	 * runs, so rapid calls show the latest value. With unit "(V)" and 3.5 the text is "3.50(V)",
	 * with the separator depending on locale.
	 */
	public void setMeterValue(float meterVal)
	{
		this.meterVal = meterVal;
		if(tv_meterValue!=null)
			tv_meterValue.post(new Runnable() {
				
				@Override
				public void run() {
					tv_meterValue.setText(df_digitalView.format(MeterFragment.this.meterVal)+meterUnit);
				}
			});
		if(meterAnalogView!=null)
			meterAnalogView.setMeterValue(meterVal);
		if(meterBarView!=null)
			meterBarView.setMeterValue(meterVal);
	}
	public void setMeterName(String meterName)
	{
		this.meterName = meterName;
		if(tv_meterName!=null)
			tv_meterName.post(new Runnable() {
				
				@Override
				public void run() {
					tv_meterName.setText(MeterFragment.this.meterName);
				}
			});
	}
	public void setVisibility(boolean isVisible) {
		if(containerView!=null)
		{	
			if(isVisible)
				containerView.setVisibility(View.VISIBLE);
			else 
				containerView.setVisibility(View.GONE);
		}
	}
	/**
	 * Only stored; the text shows it on the next setMeterValue, which is why setFragmentParams
	 * sets the unit first.
	 */
	public void setMeterUnit(String meterUnit) 
	{
		this.meterUnit = "("+meterUnit+")";
	}
	/**
	 * With async true both steps are posted to the image view's queue; the runnable reads
	 * iconResourceId when it runs, so the last call wins.
	 */
	public void setMeterImg(int imgId,boolean async)
	{
		iconResourceId = imgId;
		if(iv_meterImg!=null)
			if(async)
				iv_meterImg.post(new Runnable() {
					
					@Override
					public void run() {
						setSpaceForIcon(iconResourceId);
						iv_meterImg.setImageResource(iconResourceId);
					}
				});
			else 
			{
				setSpaceForIcon(iconResourceId);
				iv_meterImg.setImageResource(iconResourceId);	
					
			}
	}
	// Reserves a bottom margin for the part of the icon that hangs below the line
	private void setSpaceForIcon(int resourceId)
	{
		BitmapFactory.Options op =  new BitmapFactory.Options();
		// Only the bounds are decoded, so no bitmap is allocated just to measure the icon.
		op.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getResources(), resourceId,op);			
		int iconHeight = op.outHeight;					
		LinearLayout marginHolder = (LinearLayout) containerView.findViewById(R.id.ll_margin_for_icon);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) marginHolder.getLayoutParams();
		
		// For an icon 100 pixels high this gives a bottom margin of (int)(100*0.38) = 38.
		params.setMargins(0, 0, 0,  (int) (iconHeight*(1-percentOfIconAboveLine)));
		marginHolder.setLayoutParams(params);
	}
	
	/**
	 * Range values are not stored in meterMinVal or meterMaxVal, so a view created later does not
	 * receive them.
	 */
	public void setMeterRanges(float min,float max,boolean watchForDecreaseMinValAndMaxVal)
	{
		if(meterAnalogView!=null)
			meterAnalogView.setMeterRanges(min, max,watchForDecreaseMinValAndMaxVal);
		if(meterBarView!=null)
			meterBarView.setMeterRanges(min, max,watchForDecreaseMinValAndMaxVal);
	}
	
	void setMeterRequestListener(Fragment f)
	{
		// Throws ClassCastException if the given fragment does not implement
		// OnMeterRequestListener.
		mListener =(OnMeterRequestListener) f;
	}	
	public int pxToDp(int px)
	{
		// Adding 0.5 before the int cast rounds to the nearest pixel for positive input.
		int dp = (int) ((px*ScreenDensity) + 0.5f);		
		return dp;
	}
	public void setFragmentParams(
			MeterInfo mi,
			E_meterType meterDisplayType) {
		// A null or dummy MeterInfo only hides the container and leaves all cached values
		// unchanged.
		if(mi==null||mi.isDummyMeter())
		{
			setVisibility(false);
			return;
		}
		setMeterName(mi.sensorName);
		setMeterUnit(mi.sensorUnit);
		setMeterValue(mi.currentVal);
		// Passes false for the third range argument, unlike onCreateView and copyMembers, which
		// pass true.
		setMeterRanges(mi.getMinPossibleVal(), mi.getMaxPossibleVal(), false);
		if(mi.isLarge)
			setMeterImg(mi.iconResId_large, true);
		else
			setMeterImg(mi.iconResId_small, true);
			
		// Size styling touches many views without null checks, so this method needs onCreateView
		// to have run.
		if(mi.isLarge)
			changeMeterAccordingToSize(E_meterSizes.large);
		else 
			changeMeterAccordingToSize(E_meterSizes.small);
		
		switchMeterType(meterDisplayType);
		setVisibility(true);
		
	}
}
