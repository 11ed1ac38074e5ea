package com.talvatra.einsteindesktop.meters;

import android.graphics.BitmapFactory;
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

import com.talvatra.einsteindesktop.R;

import java.text.DecimalFormat;

/**
 * Shows one sensor as an analog or bar meter with a digital readout, name and icon. Values set
 * before onCreateView are kept in fields and applied once the views exist.
 */
public class MeterFragment extends Fragment
{


    /**
     * Both the zoom and the shrink button call this same method, so the listener decides which
     * size comes next.
     */
    public interface OnMeterRequestListener {
        void OnMeterResizeRequest(MeterFragment meterFragment);
    }
    /**
     * Only the zoom button checks this flag; shrink always forwards to the listener.
     */
    boolean b_meterResizeAvailable = true;  //set this to false if you don't want to offer resizing this meter
    OnMeterRequestListener mListener;
    final static String KEY_METER_SIZE = "METER_SIZE";
    final static String KEY_METER_TYPE = "type";
    final static String KEY_SHOW_LEFT_FRAME = "SHOW_LEFT_FRAME";
    final static String KEY_SHOW_RIGHT_FRAME = "SHOW_RIGHT_FRAME";
    final static String KEY_SHOW_TOP_FRAME = "SHOW_TOP_FRAME";
    final static String KEY_SHOW_BOTTOM_FRAME = "SHOW_BOTTOM_FRAME";
    final static String KEY_HIDE_CONTAINER = "HIDE_CONTAINER";  //with default value of false
    final static String KEY_METER_MIN_VAL = "meter_min_val";
    final static String KEY_METER_MAX_VAL = "meter_max_val";
    String TAG = "MeterFragment";
    /**
     * Both formats use the default locale, so the decimal separator follows the device. df_scale
     * is handed to both meter views, so changing it changes their scale labels too.
     */
    private DecimalFormat df_scale = (DecimalFormat) DecimalFormat.getInstance();
    private DecimalFormat df_digitalView = (DecimalFormat) DecimalFormat.getInstance();
    String meterName = "";
    String meterUnit = "";
    int iconResourceId;
    float meterVal = (float) 0.0;
    float meterMinVal = (float) 0.0;
    float meterMaxVal = (float) 0.0;


    ImageView iv_meterImg;
    TextView tv_meterValue;
    TextView tv_meterName;
    View containerView; //this is the fragment's view itself
    MeterView meterBarView,meterAnalogView;
    MeterView meterView;
    private static final float percentOfIconAboveLine = 0.62f; //the part of the icon's height that is drawn above the separating line
    //Value fields for deciding size
    public enum E_meterSizes {small, large };
    //Value fields for deciding meter design
    enum E_meterType {analog, bar  };
    private E_meterType currentMeterType = E_meterType.analog;
    /**
     * MeterInfo.getMeterType reads this when meter state is saved, so it must follow every
     * switchMeterType call.
     */
    public E_meterType getCurrentMeterType() {
        return currentMeterType;
    }
    float ScreenDensity;
    ImageButton btn_MeterSwitchbarToAnalog;
    ImageButton btn_MeterSwitchAnalogTobar;
    LinearLayout ll_meterControlHolder;
    ImageButton btn_meterZoom;
    ImageButton btn_meterShrink;

    //converts a dp value to device pixels using the screen density
    public int pxToDp(int px) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 7 at density 1.5 gives 10.5 +
        // 0.5 = 11. ScreenDensity is 0 until onCreateView runs, so earlier calls return 0.
        return (int) (px * ScreenDensity + 0.5f);
    }

    /**
     * Assigns the other fragment's DecimalFormat objects rather than copying them, so both
     * fragments share the same formatters. Ranges reach this fragment's meter views only if they
     * already exist; otherwise onCreateView applies them when min and max differ.
     */
    void copyMembers(MeterFragment meterFragment)
    {
        this.meterView = meterFragment.meterView;
        this.df_scale = meterFragment.df_scale;
        this.df_digitalView = meterFragment.df_digitalView;
        this.meterName = meterFragment.meterName;
        this.meterUnit = meterFragment.meterUnit;
        this.iconResourceId = meterFragment.iconResourceId;
        this.meterVal = meterFragment.meterVal;
        this.meterMinVal = meterFragment.meterMinVal;


        this.meterMaxVal = meterFragment.meterMaxVal;

        if (null != this.meterBarView)
        {
            this.meterBarView.setMeterRanges(meterFragment.meterMinVal,meterFragment.meterMaxVal,true);
        }
        if (null != this.meterAnalogView)
        {
            this.meterAnalogView.setMeterRanges(meterFragment.meterMinVal,meterFragment.meterMaxVal,true);
        }

        this.mListener = meterFragment.mListener;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //Fragment argument
        boolean showLeftFrame = false,showTopFrame = false,showRightFrame = false,showBottomFrame = false;
        boolean hideContainer = false;
        int meterType = 0;
        Bundle argumentBundle = getArguments();
        E_meterSizes desiredMeterSize = E_meterSizes.values()[0];   //will have the value of the first element unless arguments exist
        if (argumentBundle != null) {
            //retrieve frame info
            showLeftFrame = argumentBundle.getBoolean(KEY_SHOW_LEFT_FRAME,false);
            showTopFrame = argumentBundle.getBoolean(KEY_SHOW_TOP_FRAME,false);
            showRightFrame = argumentBundle.getBoolean(KEY_SHOW_RIGHT_FRAME,false);
            showBottomFrame = argumentBundle.getBoolean(KEY_SHOW_BOTTOM_FRAME,false);
            // The size arrives as an enum ordinal. Reordering E_meterSizes changes what stored
            // arguments mean, and a value outside 0..1 throws.
            int meterSizeInt = argumentBundle.getInt(KEY_METER_SIZE, E_meterSizes.small.ordinal());
            desiredMeterSize = E_meterSizes.values()[meterSizeInt];
            hideContainer = argumentBundle.getBoolean(KEY_HIDE_CONTAINER, false);
            //retrieve meter type if passed
            meterType = argumentBundle.getInt(KEY_METER_TYPE, 0);
            // When both keys are absent, the stored min and max are kept. If they are equal, no
            // range is pushed to the views.
            meterMinVal = argumentBundle.getFloat(KEY_METER_MIN_VAL, meterMinVal);
            meterMaxVal = argumentBundle.getFloat(KEY_METER_MAX_VAL, meterMaxVal);
        }

        // Must be set before changeMeterAccordingToSize runs, because that method converts margins
        // with pxToDp.
        ScreenDensity = getResources().getDisplayMetrics().density;
        //inflate the entire layout of the fragment
        containerView = inflater.inflate(R.layout.single_meter, container, false);
        if (showLeftFrame) {
            containerView.findViewById(R.id.frame_color_left).setVisibility(View.VISIBLE);
        } else {
            containerView.findViewById(R.id.frame_color_left).setVisibility(View.GONE);
        }
        if (showTopFrame) {
            containerView.findViewById(R.id.frame_color_top).setVisibility(View.VISIBLE);
        } else {
            containerView.findViewById(R.id.frame_color_top).setVisibility(View.GONE);
        }
        if (showRightFrame) {
            containerView.findViewById(R.id.frame_color_right).setVisibility(View.VISIBLE);
        } else {
            containerView.findViewById(R.id.frame_color_right).setVisibility(View.GONE);
        }
        if (showBottomFrame) {
            containerView.findViewById(R.id.frame_color_bottom).setVisibility(View.VISIBLE);
        } else {
            containerView.findViewById(R.id.frame_color_bottom).setVisibility(View.GONE);
        }

        //restore image according to meter id
        iv_meterImg = (ImageView)containerView.findViewById(R.id.iv_sensor_icon);
        // Runs directly rather than posted because we are already on the UI thread. It must follow
        // inflation, since setSpaceForIcon looks up a child of containerView.
        setMeterImg(iconResourceId,false);

        //restore meter value
        tv_meterValue = containerView.findViewById(R.id.tv_meterValue);
        //restore meter name
        tv_meterName = containerView.findViewById(R.id.tv_meterName);
        if (! meterName.isEmpty()) {
            setMeterName(meterName);
        }

        //Refreshes the icon's top padding so the part above the line fills the space above the meter view container
        containerView.findViewById(R.id.rl_meterViewContainer).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int currentLayoutHeight = containerView.findViewById(R.id.rl_meterViewContainer).getHeight();
                if (iv_meterImg.getDrawable() == null) return; //no icon set yet, or a sensor without an icon
                int wholeIconHeight = iv_meterImg.getDrawable().getIntrinsicHeight();
                if (currentLayoutHeight != 0) //may be 0 when fragment is conditionally invisible (and therefore has no layout)
                {
                    iv_meterImg.setPadding(0,currentLayoutHeight - (int)(wholeIconHeight * percentOfIconAboveLine),0,0);
                }

            }


        });


        btn_MeterSwitchbarToAnalog = containerView.findViewById(R.id.imgBtn_switchToAnalogMeter);
        btn_MeterSwitchbarToAnalog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchMeterType(E_meterType.analog);
            }
        });

        btn_MeterSwitchAnalogTobar = containerView.findViewById(R.id.imgBtn_switchToBarMeter);
        btn_MeterSwitchAnalogTobar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchMeterType(E_meterType.bar);
            }
        });

        btn_meterZoom = containerView.findViewById(R.id.imgBtn_zoom);
        btn_meterZoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (b_meterResizeAvailable && mListener != null)
                {
                    mListener.OnMeterResizeRequest(MeterFragment.this);
                }
            }
        });
        btn_meterShrink = containerView.findViewById(R.id.imgBtn_shrink);
        btn_meterShrink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null)
                {
                    mListener.OnMeterResizeRequest(MeterFragment.this);
                }
            }
        });
        //this sets the amount of zeros after the point in digital display. A maximum of two digits after the point is allowed
        df_scale.setMinimumFractionDigits(0);
        df_scale.setMaximumFractionDigits(2);
        // The readout always shows two decimals, so 3.5 becomes 3.50. Scale labels drop trailing
        // zeros, so 3.5 stays 3.5.
        df_digitalView.setMinimumFractionDigits(2);
        df_digitalView.setMaximumFractionDigits(2);

        meterBarView = (MeterView)containerView.findViewById(R.id.meter_bar_View);
        meterBarView.setDecimalFormat(df_scale);
        meterAnalogView = (MeterView)containerView.findViewById(R.id.meter_analog_View);
        meterAnalogView.setDecimalFormat(df_scale);
        // Equal bounds, including the defaults, leave the views' own ranges untouched.
        if (meterMinVal != meterMaxVal)
        {
            meterBarView.setMeterRanges(meterMinVal,meterMaxVal,true);
            meterAnalogView.setMeterRanges(meterMinVal,meterMaxVal,true);
        }
        // A stored value of exactly 0 is not written, so the value text keeps its layout default.
        if (meterVal != 0.0f) {
            setMeterValue(meterVal);
        }

        ll_meterControlHolder = (LinearLayout) containerView.findViewById(R.id.meter_control_holder);

        // The buttons, text views and meter views must already be looked up here, because
        // changeMeterAccordingToSize uses all of them.
        switch (desiredMeterSize) {
            case small:
                changeMeterAccordingToSize(E_meterSizes.small);
                break;
            case large:
                changeMeterAccordingToSize(E_meterSizes.large);
                break;
            default:
                changeMeterAccordingToSize(E_meterSizes.small);
                break;
        }

        // Must run after the meter views are found. An ordinal outside the enum's range throws.
        switchMeterType(E_meterType.values()[meterType]);
        // Applied last so that a hidden meter is still fully configured when it is shown later.
        setVisibility(!hideContainer);

        return containerView;
    }

    //hides the pressed button and shows the opposite zoom/shrink button
    void changeMeterSize(View senderBtn) {
        // Any button other than zoom counts as shrink and brings the zoom button back.
        senderBtn.setVisibility(View.GONE);
        if (senderBtn.getId() == btn_meterZoom.getId()) {
            btn_meterShrink.setVisibility(View.VISIBLE);
        } else {
            btn_meterZoom.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Sets button visibility, icons, padding, text sizes and the analog scale width for one size:
     * 15 dp margins for large, 7 dp for small.
     */
    private void changeMeterAccordingToSize(final E_meterSizes size) {
        //calculate margins according to display size.
        int margin_left = 0;
        switch (size) {
            case large:
                btn_meterShrink.setVisibility(View.VISIBLE);
                btn_meterZoom.setVisibility(View.GONE);
                btn_MeterSwitchbarToAnalog.setImageResource(R.drawable.selector_btn_meter_analog);
                btn_MeterSwitchAnalogTobar.setImageResource(R.drawable.selector_btn_meter_bar);
                margin_left = 15;
                margin_left = pxToDp(margin_left);
                ll_meterControlHolder.setPadding(margin_left,0,margin_left,margin_left);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)tv_meterValue.getLayoutParams();
                // The params object is changed in place without setLayoutParams, so the new
                // margins take effect on a later layout pass.
                params.setMargins(margin_left,0,margin_left,0);

                tv_meterValue.setTextSize(25);
                tv_meterName.setTextSize(25);
                AnalogMeterView analogView = (AnalogMeterView)meterAnalogView;
                // Requires the analog view in the layout to be an AnalogMeterView; otherwise this
                // cast throws.
                analogView.setScaleWidth(18);
                meterAnalogView.setScaleTextSize(12);
                meterBarView.setScaleTextSize(12);

                break;
            case small:
                btn_meterShrink.setVisibility(View.GONE);
                btn_meterZoom.setVisibility(View.VISIBLE);
                btn_MeterSwitchbarToAnalog.setImageResource(R.drawable.selector_btn_small_meter_analog);
                btn_MeterSwitchAnalogTobar.setImageResource(R.drawable.selector_btn_small_meter_bar);

                margin_left = 7;
                margin_left = pxToDp(margin_left);

                ll_meterControlHolder.setPadding(margin_left,0,margin_left,margin_left);
                params = (LinearLayout.LayoutParams)tv_meterValue.getLayoutParams();
                params.setMargins(margin_left,0,margin_left,0);
                tv_meterValue.setTextSize(16);
                tv_meterName.setTextSize(16);
                analogView = (AnalogMeterView)meterAnalogView;
                analogView.setScaleWidth(9);
                meterAnalogView.setScaleTextSize(8.5f);
                meterBarView.setScaleTextSize(8.5f);
                break;

        }

    }

    //meter type switching logic
    private void switchMeterType(final E_meterType meterType) {
        // Stored first so getCurrentMeterType reports the new type. The views used below must
        // already exist.
        currentMeterType = meterType;
        switch (meterType) {
            case analog:
                btn_MeterSwitchAnalogTobar.setVisibility(View.VISIBLE);
                btn_MeterSwitchbarToAnalog.setVisibility(View.GONE);
                meterBarView.setVisibility(View.GONE);
                meterAnalogView.setVisibility(View.VISIBLE);
                break;
            case bar:
                btn_MeterSwitchAnalogTobar.setVisibility(View.GONE);
                btn_MeterSwitchbarToAnalog.setVisibility(View.VISIBLE);
                meterBarView.setVisibility(View.VISIBLE);
                meterAnalogView.setVisibility(View.GONE);
                break;
        }
    }

    //Sets a new meter value and displays it
    public void setMeterValue(float newVal)
    {
        meterVal = newVal;
        if (tv_meterValue != null) {
            // Posted so this can be called from a non-UI thread. The runnable reads meterVal when
            // it runs, so several quick calls all show the latest value. With unit "(V)", 3.5
            // displays as "3.50(V)".
            tv_meterValue.post(new Runnable() {
                @Override
                public void run() {
                    tv_meterValue.setText(df_digitalView.format(meterVal) + meterUnit);
                }
            });
        }


        // The meter views get the value directly rather than through post, so their setMeterValue
        // runs on the caller's thread.
        if (meterAnalogView != null) {
            meterAnalogView.setMeterValue(newVal);
        }
        if (meterBarView != null) {
            meterBarView.setMeterValue(newVal);
        }
    }

    //Sets a new meter name and displays it
    public void setMeterName(String newMeterName)
    {
        // As with the value, the posted runnable shows whatever meterName holds when it runs.
        meterName = newMeterName;
        if (tv_meterName != null) {
            tv_meterName.post(new Runnable() {
                @Override
                public void run() {
                    tv_meterName.setText(meterName);
                }
            });
        }
    }

    //Sets visibility for this meter
    public void setVisibility(final boolean isVisible) {
        if (null != containerView) {
            if (isVisible) {
                containerView.setVisibility(View.VISIBLE);
            } else {
                containerView.setVisibility(View.GONE);
            }
        }
    }


    public void setMeterUnit(String newUnit)
    {
        // "V" becomes "(V)". The readout only picks up the new unit on the next setMeterValue.
        meterUnit = "(" + newUnit + ")";
    }

    /**
     * When the views do not exist yet, only the id is stored for onCreateView. With runOnLooper
     * the id is read when the runnable runs, so the last call wins.
     */
    public void setMeterImg(int resId,boolean runOnLooper)
    {
        iconResourceId = resId;
        if (iv_meterImg != null) {
            if (runOnLooper) {
                iv_meterImg.post(new Runnable() {
                    @Override
                    public void run() {
                        setSpaceForIcon(iconResourceId);
                        iv_meterImg.setImageResource(iconResourceId);
                    }
                });
            } else {
                setSpaceForIcon(iconResourceId);
                iv_meterImg.setImageResource(iconResourceId);
            }
        }
    }

    //this sets margins in another LinearLayout that store the meter controls (value,name)
    //so that they appear below where the "line" separates the icon's for the controls.
    private void setSpaceForIcon(int resId)
    {
        // inJustDecodeBounds fills outHeight without allocating the bitmap. decodeResource scales
        // by the resource's density, so outHeight is in device pixels.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(),resId,options); //just get bounds and don't actually create the bitmap.
        int imageHeighAsDrawn = options.outHeight;
        LinearLayout controlsContainer = (LinearLayout)containerView.findViewById(R.id.ll_margin_for_icon);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) controlsContainer.getLayoutParams();;
        // This ratio and percentOfIconAboveLine (0.62) add up to 1, covering the whole icon.
        // Example: a 100 px icon gives a 38 px bottom margin.
        float controlsHeightRatioToWholeIcon = 0.38f; //the part of the icon's height that is drawn below the line
        int imgHeight = (int) (imageHeighAsDrawn * controlsHeightRatioToWholeIcon);
        layoutParams.setMargins(0, 0, 0, imgHeight);

        controlsContainer.setLayoutParams(layoutParams);
    }

    //passes new min\max possible values to both meter views
    public void setMeterRanges(float min,float max,boolean isFirstTime)
    {
        // Either view may still be null before onCreateView; the stored range is then applied
        // there.
        meterMinVal = min;
        meterMaxVal = max;
        if (meterAnalogView != null) {
            meterAnalogView.setMeterRanges(min, max, isFirstTime);
        }
        if (meterBarView != null) {
            meterBarView.setMeterRanges(min, max, isFirstTime);
        }
    }

    //get callback method Interface from the fragment that spawns this fragment
    void setMeterRequestListener(Fragment activitySpawn) {
        // Any Fragment is accepted, but one that does not implement OnMeterRequestListener makes
        // this cast throw.
        mListener = (OnMeterRequestListener)activitySpawn;
    }

    //completely cleans and reset new meter. basically tries to act as if new sensor has been loaded
    //associatedSensorInfo - the sensor info shown by this meter, including its size
    //initialMeterType - the type of meter this will be defaulted to
    void setFragmentParams(MeterInfo associatedSensorInfo,MeterFragment.E_meterType initialMeterType) {

        // A dummy meter is only hidden; its old name, value and icon stay in place. The unit is
        // set before the value so that the posted readout text includes the new unit.
        if (associatedSensorInfo.isDummyMeter()) { //the "no sensor chosen" case
            setVisibility(false);
        } else {
            setMeterName(associatedSensorInfo.sensorName);
            setMeterUnit(associatedSensorInfo.sensorUnit);
            setMeterValue(associatedSensorInfo.currentVal);
            setMeterRanges(associatedSensorInfo.MinPossibleVal,associatedSensorInfo.MaxPossibleVal,false);
            if(associatedSensorInfo.isLarge) {
                setMeterImg(associatedSensorInfo.iconResId_large,true);
            } else {
                setMeterImg(associatedSensorInfo.iconResId_small,true);
            }
            if (associatedSensorInfo.isLarge) {
                changeMeterAccordingToSize(MeterFragment.E_meterSizes.large);
            } else {
                changeMeterAccordingToSize(MeterFragment.E_meterSizes.small);
            }
            switchMeterType(initialMeterType);

            setVisibility(true);
        }
    }

}
