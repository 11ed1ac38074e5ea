/*
 * Reads an activity description stored as activity.json inside a configured folder and turns each
 * slide's widgets into typed element property objects for the viewer. setPathToJson must be called
 * first, since every path helper builds on that static folder path. Each slide service reloads and
 * reparses the whole file, then getSlideProperties walks the slide's widget array and
 * getUiElementProperties picks a per-type builder from the widget's type string. Each builder
 * first fills the shared bounding box and z-order through fillAncestorElementProps, then reads its
 * own keys, falling back to defaults for optional ones. Navigation data comes from listing the
 * slides folder beside the JSON, not from the JSON itself.
 */
package com.talvatra.libUiFragments.JsonParsing;

import android.graphics.Color;

import com.talvatra.libUiFragments.activityViewer.slideUiElements.Fragment_UI_Audio.UI_Element_AudioView_Properties;
import com.talvatra.libUiFragments.activityViewer.slideUiElements.Fragment_UI_Element_Ancestor.EN_elementType;
import com.talvatra.libUiFragments.activityViewer.slideUiElements.Fragment_UI_Element_Ancestor.UI_Element_Properties;
import com.talvatra.libUiFragments.activityViewer.slideUiElements.Fragment_UI_Image.UI_Element_ImageView_Properties;
import com.talvatra.libUiFragments.activityViewer.slideUiElements.Fragment_UI_Shape.EN_SimpleShapeType;
import com.talvatra.libUiFragments.activityViewer.slideUiElements.Fragment_UI_Shape.UI_Element_Shape_Properties;
import com.talvatra.libUiFragments.activityViewer.slideUiElements.Fragment_UI_TextView.UI_Element_TextView_Properties;
import com.talvatra.libUiFragments.activityViewer.slideUiElements.Fragment_UI_abstractVideo.UI_Element_VideoView_Properties;
import com.talvatra.libUiFragments.navigationBar.Fragment_UI_NavigationBar.SlideNavigationData;
import com.talvatra.libUiFragments.slideUiElements.graph.ExperimentProperties;
import com.talvatra.libUiFragments.slideUiElements.graph.Fragment_UI_BarGraph.UI_Element_BarGraph_Properties;
import com.talvatra.libUiFragments.slideUiElements.graph.Fragment_UI_LineGraph.UI_Element_LineGraph_Properties;
import com.albeBex.StringUtils;
import com.albeBex.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UiJsonParser extends JsonParserKeysHolder {

    /**
     * Shared instance, created on the first getInstance call; release drops it so the next call
     * builds a new one, while the static folder path is kept.
     */
    private static UiJsonParser m_instance = null;

    public static UiJsonParser getInstance() {
        if (m_instance == null) {
            m_instance = new UiJsonParser();
        }
        return m_instance;
    }

    public static void release() {
        m_instance = null;
    }

    private UiJsonParser() {

    }

    //---------------------------------------------------------------------------------
    // Private Constants
    //---------------------------------------------------------------------------------
    private static final float noRotatioVal = -0.00001F;

    /**
     * File and folder names resolved under the configured folder by getJsonFileFullpath and
     * getSlidesImagesDirectorypath.
     */
    private static final String activityJsonFileName = "activity.json";
    private static final String activitySlidesFolderName = "slides";


    //---------------------------------------------------------------------------------
    // Attributes
    //---------------------------------------------------------------------------------

    private static String mPathToJson = null;

    //---------------------------------------------------------------------------------
    // functions
    //---------------------------------------------------------------------------------

    //services
    int getSlidesCount() {
        // The file is read and parsed again on every call, so changes on disk are seen at once; a
        // missing or unparsable file counts as zero slides.
        JSONObject rootJson = loadJSONFromFile(getJsonFileFullpath());
        if (rootJson == null)
            return 0;

        try {
            // A missing "slides" key or a non-array value throws here and also yields zero.
            JSONArray slidesArr = rootJson.getJSONArray("slides");
            int arrLength = slidesArr.length();
            return arrLength;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    SlideProperties getSlideProperties(int slideIndex) {
        JSONObject rootJson = loadJSONFromFile(getJsonFileFullpath());
        if (rootJson == null)
            return null;

        try {
            SlideProperties retVal = new SlideProperties();
            JSONArray slidesArr = rootJson.getJSONArray("slides");
            // An index outside the array throws JSONException, which ends in a null result.
            JSONObject slideJson = slidesArr.getJSONObject(slideIndex);
            // Original width and height are read from the root object, so every slide gets the
            // same design size.
            retVal.setSlideOrigianlWidth(rootJson.getInt("screenWidth"));
            retVal.setSlideOrigianlHeight(rootJson.getInt("screenHeight"));
            // optString gives an empty string when bgColor is absent, so the slide keeps its
            // default background in that case.
            String bgColorStr = slideJson.optString("bgColor");
            if (!bgColorStr.isEmpty())
                retVal.setSlideBackgroundColor(android.graphics.Color.parseColor(bgColorStr));

            JSONArray elementsArr = slideJson.getJSONArray("widgets");
            for (int elemIdx = 0; elemIdx < elementsArr.length(); elemIdx++) {
                JSONObject elemJson = elementsArr.getJSONObject(elemIdx);
                UI_Element_Properties elemProps = getUiElementProperties(elemJson);
                // One unreadable or unknown widget discards the whole slide rather than skipping
                // just that widget.
                if (elemProps == null)
                    return null;

                retVal.addUiElementProperties(elemProps);
            }

            retVal.sortUiElementsList();

            return retVal;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Dispatches on the widget's type string. The four shape kinds share one builder and differ
     * only in the shape type set afterwards; every other kind has its own builder. Returns null
     * for a missing type key, an unknown type, or any builder failure.
     */
    public synchronized UI_Element_Properties getUiElementProperties(JSONObject elementJson) {
        try {
            String typeStr = elementJson.getString("type");

            EN_widgetType widgetType = getWidgetType(typeStr);
            if (widgetType == null)
                return null;
            switch (widgetType) {
                case oval: {
                    UI_Element_Shape_Properties circleProps = getUiElementProperties_shape(elementJson);
                    if (circleProps == null)
                        return null;
                    circleProps.setShapeType(EN_SimpleShapeType.oval);
                    return circleProps;
                }
                case barGraph: {
                    return getUiElementProperties_barGraph(elementJson);
                }
                case rect: {
                    UI_Element_Shape_Properties props = getUiElementProperties_shape(elementJson);
                    if (props == null)
                        return null;
                    props.setShapeType(EN_SimpleShapeType.rect);
                    return props;
                }
                case text: {
                    return getUiElementProperties_textView(elementJson);
                }
                case triangle: {
                    UI_Element_Shape_Properties props = getUiElementProperties_shape(elementJson);
                    if (props == null)
                        return null;
                    props.setShapeType(EN_SimpleShapeType.isosceles_triangle);
                    return props;
                }
                case arrow: {
                    UI_Element_Shape_Properties props = getUiElementProperties_shape(elementJson);
                    if (props == null)
                        return null;
                    props.setShapeType(EN_SimpleShapeType.arrow);
                    return props;
                }
                case lineGraph: {
                    return getUiElementProperties_lineGraph(elementJson);
                }
                case image: {
                    return getUiElementProperties_ImageView(elementJson);
                }
                case audio: {
                    return getUiElementProperties_AudioView(elementJson);
                }
                case video:{
                    return getUiElementProperties_VideoView(elementJson);
                }
                default:
                    return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Maps JSON type names to widget kinds; the JSON name "ellipse" becomes oval. Matching is
     * exact and case-sensitive, and any other name gives null.
     */
    private EN_widgetType getWidgetType(String typeName) {
        if (typeName.equals("ellipse")) {
            return EN_widgetType.oval;
        }
        else if (typeName.equals("rect"))
        {
            return EN_widgetType.rect;
        }
        else if (typeName.equals("triangle"))
        {
            return EN_widgetType.triangle;
        }
        else if (typeName.equals("arrow"))
        {
            return EN_widgetType.arrow;
        }
        else if (typeName.equals("line_graph"))
        {
            return EN_widgetType.lineGraph;
        }
        else if (typeName.equals("bar_graph"))
        {
            return EN_widgetType.barGraph;
        }
        else if (typeName.equals("text")) {
            return EN_widgetType.text;
        }
        else if (typeName.equals("image")) {
            return EN_widgetType.image;
        }
        else if (typeName.equals("audio")) {
            return EN_widgetType.audio;
        }
        else if (typeName.equals("video")) {
            return EN_widgetType.video;
        }

        return null;
    }

    /**
     * Stores position and size as edges: left 10, top 20, width 100, height 50 give the rectangle
     * 10, 20, 110, 70. All four keys are required; a missing or non-integer one returns false and
     * the caller drops the element. zIndex is optional and defaults to 0.
     */
    private boolean fillAncestorElementProps(UI_Element_Properties props, JSONObject elementJson){
        try {
            int left = elementJson.getInt("left");
            int top = elementJson.getInt("top");
            int right = left + elementJson.getInt("width");
            int bottom = top + elementJson.getInt("height");
            props.setBoundingRect_ScreenRelative(left, top, right, bottom);
            props.setInitial_Z_Index(elementJson.optInt("zIndex",0));
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private UI_Element_Shape_Properties getUiElementProperties_shape(JSONObject elementJson) {
        UI_Element_Shape_Properties retVal = new UI_Element_Shape_Properties();
        if (!fillAncestorElementProps(retVal, elementJson))
                return null;
        retVal.setElementType(EN_elementType.shape);
        // noRotatioVal is a sentinel default: optDouble returns it when rotation_degrees is absent
        // or not a number, so exact equality means no rotation was given and the element is marked
        // not rotatable. An explicit 0 still counts as rotatable.
        float rotationAngle = (float) elementJson.optDouble("rotation_degrees", noRotatioVal);
        if (rotationAngle == noRotatioVal)
            retVal.setRotatable(false);
        else {
            retVal.setRotatable(true);
            retVal.setRotationAngle(rotationAngle);
        }

        // Arrow head angle defaults to 45 and fill colour to black; both are read for every shape
        // kind, not only arrows.
        retVal.setArrowHeadAngle((float) elementJson.optDouble("arrow_head_angle", 45));
        retVal.setShapeColor(android.graphics.Color.parseColor(elementJson.optString("fill_color", "#000000")));

        return retVal;
    }

    private UI_Element_TextView_Properties getUiElementProperties_textView(JSONObject elementJson) {
        UI_Element_TextView_Properties retVal = new UI_Element_TextView_Properties();
        if (!fillAncestorElementProps(retVal, elementJson))
            return null;
        retVal.setElementType(EN_elementType.text);
        // Same sentinel rule as for shapes decides whether the text is rotatable.
        float rotationAngle = (float) elementJson.optDouble("rotation_degrees", noRotatioVal);
        if (rotationAngle == noRotatioVal)
            retVal.setRotatable(false);
        else {
            retVal.setRotatable(true);
            retVal.setRotationAngle(rotationAngle);
        }

        retVal.setText(elementJson.optString("text", ""));

        return retVal;
    }

    private UI_Element_ImageView_Properties getUiElementProperties_ImageView(JSONObject elementJson) {
        UI_Element_ImageView_Properties retVal = new UI_Element_ImageView_Properties();
        if (!fillAncestorElementProps(retVal, elementJson))
            return null;
        retVal.setElementType(EN_elementType.image);
        // Same sentinel rule as for shapes decides whether the image is rotatable.
        float rotationAngle = (float) elementJson.optDouble("rotation_degrees", noRotatioVal);
        if (rotationAngle == noRotatioVal)
            retVal.setRotatable(false);
        else {
            retVal.setRotatable(true);
            retVal.setRotationAngle(rotationAngle);
        }

        // fileUrl is taken as relative to the folder holding the JSON; getResourceMountRoot
        // supplies the trailing separator, so "img/a.png" under "/data/act" becomes
        // "/data/act/img/a.png".
        retVal.setImagePath(getResourceMountRoot() + elementJson.optString("fileUrl", ""));

        return retVal;
    }
    private UI_Element_AudioView_Properties getUiElementProperties_AudioView(JSONObject elementJson) {
        UI_Element_AudioView_Properties retVal = new UI_Element_AudioView_Properties();
        if (!fillAncestorElementProps(retVal, elementJson))
            return null;
        retVal.setElementType(EN_elementType.audio);
        // Audio and video elements are never rotatable, whatever the JSON holds.
        retVal.setRotatable(false);

        retVal.setFilePath(getResourceMountRoot() + elementJson.optString("fileUrl", ""));

        return retVal;
    }

    private UI_Element_VideoView_Properties getUiElementProperties_VideoView(JSONObject elementJson) {
        UI_Element_VideoView_Properties retVal = new UI_Element_VideoView_Properties();
        if (!fillAncestorElementProps(retVal, elementJson))
            return null;
        retVal.setElementType(EN_elementType.video);
        retVal.setRotatable(false);

        // YouTube videos use the URL as is, local videos are resolved against the resource root
        String ytbId = elementJson.optString("youtube_id");
        // optString with no default yields an empty string when youtube_id is absent, and that id
        // is stored in either case.
        if (StringUtils.isEmpty(ytbId))
            retVal.setFilePath(getResourceMountRoot() + elementJson.optString("fileUrl", ""));
        else
            retVal.setFilePath(elementJson.optString("fileUrl", ""));

        retVal.setYoutubeId(ytbId);
        return retVal;
    }

    private UI_Element_BarGraph_Properties getUiElementProperties_barGraph(JSONObject elementJson) {
        UI_Element_BarGraph_Properties retVal = new UI_Element_BarGraph_Properties();
        if (!fillAncestorElementProps(retVal, elementJson))
            return null;
        retVal.setElementType(EN_elementType.barGraph);

        retVal.setGraphTitleText(elementJson.optString("title", ""));
        String yBgColorStr = elementJson.optString("y_axis_bg_color");
        // A colour given without a leading hash gets one, so "FF0000" becomes "#FF0000"; an empty
        // value leaves the y-axis colour unset.
        if (!yBgColorStr.isEmpty() && yBgColorStr.indexOf('#') != 0)
            yBgColorStr = "#" + yBgColorStr;
        if (!yBgColorStr.isEmpty()) {
            // Falls back to black if parsing still fails, so a bad colour does not reject the
            // graph.
            int val = Color.BLACK;
            try {
                val = Color.parseColor(yBgColorStr);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            retVal.setyAxisBgColor(val);
        }
        retVal.setyAxisTitleText(elementJson.optString("y_axis_title", ""));
        // Logger values are mandatory for graphs: without that object the whole element is
        // rejected.
        JSONObject logVals = elementJson.optJSONObject("logger_values");
        if (logVals == null)
            return null;
        retVal.setExpProps(getExpPropsAccordingToJson(logVals));

        //BARS
        try {
            // A missing bars array or a non-object entry rejects the graph; an empty array gives a
            // graph with no bars.
            JSONArray barsArr = elementJson.getJSONArray("bars");
            for (int i = 0; i < barsArr.length(); i++) {
                JSONObject barJson = barsArr.getJSONObject(i);

                retVal.addBar(initBar(barJson));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return retVal;
    }

    /**
     * Builds one bar from its JSON; every key is optional. The y-scale defaults to 0..10, colours
     * stay unset when absent, sensor channel defaults to -1 and sensor id to 0.
     */
    private UI_Element_BarGraph_Properties.Bar initBar(JSONObject barJson) {
        UI_Element_BarGraph_Properties.Bar retVal = new UI_Element_BarGraph_Properties.Bar();

        retVal.setBarTitleText(barJson.optString("title"));
        retVal.setyScaleMin(barJson.optDouble("y_scale_min", 0));
        retVal.setyScaleMax(barJson.optDouble("y_scale_max", 10));
        String barColor = barJson.optString("bar_color");
        if (!barColor.isEmpty())
            retVal.setBarColor(Color.parseColor(barColor));
        String barPredictColor = barJson.optString("bar_predict_color");
        if (!barPredictColor.isEmpty())
            retVal.setPredictionColor(Color.parseColor(barPredictColor));
        // Values 0 to 3 select last, highest, lowest or average sample; a missing key reads as 0,
        // so last sample, and any other number leaves the bar's own default mode.
        int calcModeInt = barJson.optInt("calculation_mode");
        switch (calcModeInt) {
            case 0:
                retVal.setCalcMode(UI_Element_BarGraph_Properties.enCalculationMode.lastSample);
                break;
                case 1:
                retVal.setCalcMode(UI_Element_BarGraph_Properties.enCalculationMode.HighestSample);
                break;
                case 2:
                retVal.setCalcMode(UI_Element_BarGraph_Properties.enCalculationMode.LowestSample);
                break;
                case 3:
                retVal.setCalcMode(UI_Element_BarGraph_Properties.enCalculationMode.Average);
                break;
            default:
                break;
        }
        // has_predict is false when absent.
        retVal.setHasPrediction(barJson.optBoolean("has_predict"));
        retVal.setSensorChannel(barJson.optInt("sensor_channel", -1));
        retVal.setSensorId(barJson.optInt("sensor_id", 0));
        return retVal;
    }

    private UI_Element_LineGraph_Properties getUiElementProperties_lineGraph(JSONObject elementJson) {
        UI_Element_LineGraph_Properties retVal = new UI_Element_LineGraph_Properties();
        if (!fillAncestorElementProps(retVal, elementJson))
            return null;
        retVal.setElementType(EN_elementType.lineGraph);

        retVal.setGraphTitleText(elementJson.optString("title", ""));

        // The x-axis background is only set when given; the x-scale defaults to 0..10, as the
        // y-scale does for bars.
        String bgColor = elementJson.optString("x_axis_bg_color");
        if (!bgColor.isEmpty())
            retVal.setBottomScale_bgColor(android.graphics.Color.parseColor(bgColor));
        retVal.setBottomScale_headerText(elementJson.optString("x_axis_title"));
        retVal.setxScaleMin(elementJson.optDouble("x_scale_min",0));
        retVal.setxScaleMax(elementJson.optDouble("x_scale_max", 10));
        //logger vals -
        JSONObject logVals = elementJson.optJSONObject("logger_values");
        if (logVals == null)
            return null;
        // The experiment settings are stored only after the plots are read, because they also take
        // the plots' sensor ids.
        ExperimentProperties expProps = getExpPropsAccordingToJson(logVals);

        try {
            JSONArray PlotsArr = elementJson.getJSONArray("plots");

            ArrayList<Integer> sensorIds = new ArrayList<>();
            int length = PlotsArr.length();
            for (int i = 0; i < length; i++) {
                JSONObject plotJson = PlotsArr.getJSONObject(i);
                // Empty plot objects are skipped and add no sensor id, so sensorIds lines up with
                // the added plots, not with the JSON indices.
                if (plotJson.length() != 0) {
                    UI_Element_LineGraph_Properties.Plot curPlot = initPlot(plotJson);
                    retVal.addPlot(curPlot);
                    sensorIds.add(curPlot.getSensorId());
                }
            }
            // no plot has a scale position: put the first two on the left and right scales
            if (retVal.getLeftScalePlot()==null && retVal.getRightScalePlot()==null)
            {
                // With two plots lacking y_scale_position, both read as -1; here the first gets
                // position 0 and the second 1. The null checks cover graphs with zero or one plot.
                UI_Element_LineGraph_Properties.Plot chan1Plot = retVal.getPlot(0);
                if (chan1Plot!=null)
                    chan1Plot.setyScalePos(0);
                UI_Element_LineGraph_Properties.Plot chan2Plot = retVal.getPlot(1);
                if (chan2Plot!=null)
                    chan2Plot.setyScalePos(1);
            }

            // Sensor ids reach the experiment in plot order, e.g. plots for sensors 3 and 5 give
            // {3, 5}; repeated ids are kept.
            expProps.setSensorIds(Utils.convertIntegers(sensorIds));
            retVal.setExpProps(expProps);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return retVal;
    }

    /**
     * Every plot key is optional: y-scale defaults to 0..10, colour stays unset when absent,
     * sensor channel defaults to -1, sensor id to 0 and y_scale_position to -1.
     */
    private UI_Element_LineGraph_Properties.Plot initPlot(JSONObject plotJson) {
        UI_Element_LineGraph_Properties.Plot retVal = new UI_Element_LineGraph_Properties.Plot();

        retVal.setPlotHeaderText(plotJson.optString("y_axis_title"));
        retVal.setyScaleMin(plotJson.optDouble("y_scale_min", 0));
        retVal.setyScaleMax(plotJson.optDouble("y_scale_max", 10));
        String plotColor = plotJson.optString("plot_color");
        if (!plotColor.isEmpty())
            retVal.setPlotColor(Color.parseColor(plotColor));
        retVal.setSensorChannel(plotJson.optInt("sensor_channel", -1));
        retVal.setSensorId(plotJson.optInt("sensor_id", 0));
        retVal.setyScalePos(plotJson.optInt("y_scale_position", -1));
        return retVal;
    }

    /**
     * Copies logger settings as plain integers with defaults: 0 for sampling unit, rate, sample
     * count, trigger mode and level, and -1 for trigger channel. The line-graph builder adds
     * sensor ids afterwards.
     */
    private ExperimentProperties getExpPropsAccordingToJson(JSONObject logValsJson) {
        ExperimentProperties retVal = new ExperimentProperties();
        retVal.setSamplingRateType(logValsJson.optInt("sample_time_unit", 0));
        retVal.setSamplingPerRate(logValsJson.optInt("sample_rate", 0));
        retVal.setNumOfSamples(logValsJson.optInt("number_of_samples", 0));

        retVal.setTriggerMode(logValsJson.optInt("trigger_mode", 0));
        retVal.setTriggerChannel(logValsJson.optInt("trigger_channel", -1));
        retVal.setTriggerLevel(logValsJson.optInt("trigger_level", 0));
        return retVal;
    }

    /**
     * Reads the file as UTF-8 text and parses it as one JSON object. A missing file, a read error
     * or invalid JSON is printed and returns null, which callers treat as no data.
     */
    private JSONObject loadJSONFromFile(String filePath) {
        String json = null;
        try (FileInputStream fis = new FileInputStream(filePath)) {
            int size = fis.available();
            byte[] buffer = new byte[size];
            fis.read(buffer);
            fis.close();
            json = new String(buffer, "UTF-8");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        try {
            JSONObject retJson = new JSONObject(json);
            return retJson;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }


    // sets the folder that holds the activity json and its resources
    public static void setPathToJson(String pathToJson) {
        // Static, so it outlives release and serves every instance; it must be set before any
        // service call, since the path helpers call endsWith on it.
        mPathToJson = pathToJson;
    }

    /**
     * Joins folder and file name, adding a separator only when missing: "/data/act" and
     * "/data/act/" both give "/data/act/activity.json".
     */
    private static String getJsonFileFullpath() {
        if (mPathToJson.endsWith(File.separator)) {
            return mPathToJson + activityJsonFileName;
        }
        else {
            return mPathToJson + File.separator + activityJsonFileName;
        }
    }

    /**
     * Same joining rule, for the slides subfolder.
     */
    private static String getSlidesImagesDirectorypath() {
        if (mPathToJson.endsWith(File.separator)) {
            return mPathToJson + activitySlidesFolderName;
        }
        else {
            return mPathToJson + File.separator + activitySlidesFolderName;
        }
    }
    /**
     * Returns the folder path ending in exactly the one separator it needs, used as the prefix for
     * media file urls.
     */
    private static String getResourceMountRoot(){
        if (mPathToJson.endsWith(File.separator)) {
            return mPathToJson;
        }
        else {
            return mPathToJson + File.separator ;
        }
    }

    /**
     * Builds one entry per plain file in the slides folder, holding the file's full path and its
     * name passed through Utils.removeExtension.
     */
    ArrayList<SlideNavigationData> getSlidesNavigationData(int gpId) {
        ArrayList<SlideNavigationData> retVal = new ArrayList<>();

        String slidesFolderName = getSlidesImagesDirectorypath();
        File directory = new File(slidesFolderName);
        File[] files = directory.listFiles();
        // listFiles returns null when the folder does not exist or is not a directory, which gives
        // an empty list.
        if (files == null)
            return retVal;
        for (File curFile : files)
        {
            // Subfolders are skipped; the listing is not recursive.
            if (curFile.isDirectory())
                continue;
            String curFileName = curFile.getName();
            String path = curFile.getPath();
            curFileName = Utils.removeExtension(curFileName);
            SlideNavigationData curData = new SlideNavigationData(path, curFileName);
            retVal.add(curData);
        }
        // listFiles gives no guaranteed order, so the list is sorted by SlideNavigationData's own
        // ordering.
        Collections.sort(retVal);
        return retVal;
    }
}
