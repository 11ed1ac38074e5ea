/*
 * Reads a slide-formation JSON file and turns each slide's widget list into property objects that
 * the viewer's fragments later use to build the real views. setPathAndNameToActivityContents must
 * run first, because it stores the formation path and opens the gallery and main zip archives in
 * static fields shared by every instance. getSlideProperties reloads and reparses the whole file
 * on each call, maps each widget's type string to a per-type builder, substitutes a bare
 * placeholder when a builder returns null, and sorts the collected elements. Media files and
 * gallery thumbnails are copied out of the zip archives into the app cache directory, but only
 * when the entry name resolves to a path inside that directory. Several public static fields are
 * overwritten as a side effect of parsing: the PDF-report flag, the open-question counters, the
 * answer count and the text direction. They reflect the most recently parsed slide or widget.
 */
package com.talvatra.einsteindesktop.activityViewer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.talvatra.einsteindesktop.activityViewer.slideUiElements.Fragment_UI_Audio.UI_Element_AudioView_Properties;
import com.talvatra.einsteindesktop.activityViewer.slideUiElements.Fragment_UI_Element_Ancestor;
import com.talvatra.einsteindesktop.activityViewer.slideUiElements.Fragment_UI_Element_Ancestor.EN_elementType;
import com.talvatra.einsteindesktop.activityViewer.slideUiElements.Fragment_UI_Element_Ancestor.UI_Element_Properties;
import com.talvatra.einsteindesktop.activityViewer.slideUiElements.Fragment_UI_Image.UI_Element_ImageView_Properties;
import com.talvatra.einsteindesktop.activityViewer.slideUiElements.Fragment_UI_PlaceHolder.UI_Element_PlaceHolder_Properties;
import com.talvatra.einsteindesktop.activityViewer.slideUiElements.Fragment_UI_QnAMatrix.FalseTrueQuestion;
import com.talvatra.einsteindesktop.activityViewer.slideUiElements.Fragment_UI_QnAMatrix.RadioButtonProps;
import com.talvatra.einsteindesktop.activityViewer.slideUiElements.Fragment_UI_QnAMatrix.UI_Element_QnAMatrix_Properties;
import com.talvatra.einsteindesktop.activityViewer.slideUiElements.Fragment_UI_QnAMultipleChoice.ButtonModuleProps;
import com.talvatra.einsteindesktop.activityViewer.slideUiElements.Fragment_UI_QnAMultipleChoice.MultipleChoiceAnswerProps;
import com.talvatra.einsteindesktop.activityViewer.slideUiElements.Fragment_UI_QnAMultipleChoice.UI_Element_QnAMultipleChoice_Properties;
import com.talvatra.einsteindesktop.activityViewer.slideUiElements.Fragment_UI_QnAOpenQuestion.TextModuleProps;
import com.talvatra.einsteindesktop.activityViewer.slideUiElements.Fragment_UI_QnAOpenQuestion.UI_Element_QnAOpenQuestion_Properties;
import com.talvatra.einsteindesktop.activityViewer.slideUiElements.Fragment_UI_Shape.EN_SimpleShapeType;
import com.talvatra.einsteindesktop.activityViewer.slideUiElements.Fragment_UI_Shape.UI_Element_Shape_Properties;
import com.talvatra.einsteindesktop.activityViewer.slideUiElements.Fragment_UI_TextView.UI_Element_TextView_Properties;
import com.talvatra.einsteindesktop.activityViewer.slideUiElements.Fragment_UI_abstractVideo.UI_Element_VideoView_Properties;
import com.talvatra.einsteindesktop.slideUiElements.graph.ExperimentProperties;
import com.talvatra.einsteindesktop.slideUiElements.graph.Fragment_UI_BarGraph.UI_Element_BarGraph_Properties;
import com.talvatra.einsteindesktop.slideUiElements.graph.Fragment_UI_BarGraph.UI_Element_BarGraph_Properties.Bar;
import com.talvatra.einsteindesktop.slideUiElements.graph.Fragment_UI_BarGraph.UI_Element_BarGraph_Properties.enCalculationMode;
import com.talvatra.einsteindesktop.slideUiElements.graph.Fragment_UI_LineGraph.UI_Element_LineGraph_Properties;
import com.talvatra.einsteindesktop.slideUiElements.graph.Fragment_UI_LineGraph.UI_Element_LineGraph_Properties.Plot;
import com.talvatra.einsteindesktop.utils.StringUtils;
import com.talvatra.einsteindesktop.utils.Utils;
import com.talvatra.libUiFragments.navigationBar.Fragment_UI_NavigationBar;
import com.albeBex.FileUtils;
import com.albeBex.decryption.Decryption_XorRotation;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  parser based on json
 */
public class UiJsonParser extends JsonParserKeysHolder {

    /**
     * Set to the length of the "answers" array of the most recently parsed multiple-choice widget.
     * Each such widget overwrites it, so on a slide with two of them only the later count
     * survives.
     */
    public static int answersAmount;
    /**
     * Reset to zero at the start of each getSlideProperties call and incremented once per
     * QA_openQuestion widget before that widget is parsed. It therefore counts the open questions
     * on the current slide even when one of them fails to parse.
     */
    public static int CounterQnA_openQuestion;
    /**
     * Cleared before the widget loop of getSlideProperties and set to true by every graph and
     * question widget type. After the call it tells whether the current slide held at least one
     * such widget. The flag is raised before the widget's builder runs, so a widget that then
     * fails to parse still counts.
     */
    public static boolean canCreatePdfReport;
    /**
     * Reset and incremented at the same points as CounterQnA_openQuestion, so both start each
     * slide with the same value.
     */
    public static int answerCountDown;

    /**
     * Created lazily by getInstance. release clears only this reference; the path and zip fields
     * below are static and carry over to the next instance.
     */
    private static UiJsonParser m_instance = null;
    /**
     * Fixed key handed to every Decryption_XorRotation built when media and thumbnails are
     * extracted from the zip archives.
     */
    private static final String m_decryptKey = "PLACEHOLDER_DECRYPT_KEY";
    /**
     * Formation JSON path stored by setPathAndNameToActivityContents. Every slide query reopens
     * and reparses this file, so it must be set before getSlidesCount or getSlideProperties is
     * called.
     */
    private static String mPathAndNameOfFormationFile;
    /**
     * Archive of gallery thumbnails. getSlidesNavigationData returns an empty list while it is
     * null.
     */
    private static ZipResourceFile galleryResourceFile;
    /**
     * Archive holding the image, audio and video files. While it is null, the media builders skip
     * extraction and return their properties without a file path.
     */
    private static ZipResourceFile mainResourceFile;
    /**
     * Direction of the most recently parsed matrix or multiple-choice widget, shared by those two
     * builders. Each builder sets it from "widget_direction" before reading any side-dependent
     * margin, so a value left by an earlier widget is never used for the next one. It starts at
     * LTR.
     */
    public static int chosen_direction = 4;
    private static final int LTR = 4;
    private static final int RTL = 3;
    /**
     * Multiplier that folds the slide index into element ids. For example, widget id 7 on slide 3
     * becomes 7 + 3 * 100 = 307. Ids from different slides stay apart as long as each widget id is
     * below 100.
     */
    private static final int ID_BUILDER = 100;
    /**
     * Rotation value meaning no rotation. A widget whose "rotation_degrees" is missing defaults to
     * this value and is then marked not rotatable.
     */
    private static final float noRotatioVal = 0f;

    /**
     * The first call creates the parser; later calls return that same object until release is
     * called.
     */
    public static UiJsonParser getInstance() {
        if (m_instance == null)
            m_instance = new UiJsonParser();
        return m_instance;
    }

    /**
     * After this, the next getInstance call builds a new parser. The static formation path and zip
     * archives are left as they were, so setPathAndNameToActivityContents does not need to be
     * called again.
     */
    public static void release() {
        //lets null the instance
        m_instance = null;
    }

    /**
     * Private, so instances come only from getInstance.
     */
    private UiJsonParser() {}


    /**
     * get the number of slides in formation
     *
     * @return number of slides in formation
     */
    int getSlidesCount() {
        // Reads and parses the whole formation file just to count the slides. A missing or
        // unreadable file, or invalid JSON, makes loadJSONFromFile return null, and the count is
        // then 0.
        JSONObject formationJSON = loadJSONFromFile(mPathAndNameOfFormationFile);

        if (formationJSON == null)
            return 0;

        try {
            // A formation without a "slides" array throws here, and the method falls through to
            // return 0, the same result as an empty array.
            JSONArray slidesListJSON = formationJSON.getJSONArray("slides");

            return slidesListJSON.length();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return 0;
    }


    /**
     * get very abstract information of a specific slide (hold  only properties, actual objects will be loaded by fragments)
     *
     * @param slideIndex the slides index in formation
     * @return returns an instance of slide properties of the slide located in the parameter index
     */
    SlideProperties getSlideProperties(Context context, int slideIndex) {
        // The per-slide counters restart here so that they describe only the slide being loaded.
        CounterQnA_openQuestion = 0;
        answerCountDown = 0;
        // The file is reloaded on every call rather than kept in memory, so each slide request
        // reads the file's current contents.
        JSONObject formationFile = loadJSONFromFile(mPathAndNameOfFormationFile);

        if (formationFile == null) {
            return null;
        }

        try {
            SlideProperties slideProps = new SlideProperties();
            JSONArray slidesList = formationFile.getJSONArray("slides");
            // An index outside the array throws JSONException, which is caught below and turns
            // into a null result.
            JSONObject slideJSON = slidesList.getJSONObject(slideIndex);

            // The formation's design size is stored with every slide. Both keys are required, and
            // a missing one makes the whole slide null.
            slideProps.setSlideOrigianlWidth(formationFile.getInt("screenWidth"));
            slideProps.setSlideOrigianlHeight(formationFile.getInt("screenHeight"));
            String bgColor = slideJSON.optString("bgColor");
            // An absent or empty "bgColor" leaves the SlideProperties default background
            // untouched.
            if (!bgColor.isEmpty())
                slideProps.setSlideBackgroundColor(Color.parseColor(bgColor));

            JSONArray widgetsListJSON = slideJSON.getJSONArray("widgets");
            // Cleared here and raised again by getUiElementProperties for each graph or question
            // widget met in the loop below.
            canCreatePdfReport=false;

            for (int i = 0; i < widgetsListJSON.length(); i++) {
                // Each widget is parsed on its own. A JSONException inside one widget's builder is
                // caught there and yields null instead of aborting the whole slide.
                UI_Element_Properties uiElementProps = getUiElementProperties(context, widgetsListJSON.getJSONObject(i), slideIndex);

                if (uiElementProps == null) {
                    //can contain placeholders which are irrelevant to viewer or invalid element

                    UI_Element_PlaceHolder_Properties placeHolderProps = getUiElementProperties_placeHolder(context, widgetsListJSON.getJSONObject(i));
                    // The placeholder keeps only the bounding box and z-index, so an unknown or
                    // broken widget still occupies its area. If even those keys are missing, the
                    // widget is dropped entirely.
                    if (placeHolderProps != null) {
                        slideProps.addUiElementProperties(placeHolderProps);
                    }
                }
                else {
                    slideProps.addUiElementProperties(uiElementProps);
                }
            }

            // Sorting happens once, after every element and placeholder has been added, so the
            // final order does not depend on the order of the JSON array.
            slideProps.sortUiElementsList();

            return slideProps;
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * get the specific ui element properties according to its ui type
     *
     * @param slideIndex the slides index in formation
     * @return returns an instance of ui element properties according to its need(e.g uiElement_textView_properties)
     */
    private UI_Element_Properties getUiElementProperties(Context context, JSONObject widgetJSON, int slideIndex) {
        try {
            // A missing "type" key throws JSONException, which is caught below. The null result
            // then makes the caller try a placeholder.
            EN_widgetType elementType = getWidgetType(widgetJSON.getString("type"));

            // Type strings that getWidgetType does not recognise come back as null and are treated
            // by the caller like broken widgets.
            if (elementType == null) {
                return null;
            }

            switch (elementType) {
                // The four shape cases share one builder and differ only in the EN_SimpleShapeType
                // they pass. A JSON "ellipse" reaches this point as oval.
                case oval:
                    return getUiElementProperties_shape(widgetJSON, EN_SimpleShapeType.oval);
                case rect:
                    return getUiElementProperties_shape(widgetJSON, EN_SimpleShapeType.rect);
                case triangle:
                    return getUiElementProperties_shape(widgetJSON, EN_SimpleShapeType.isosceles_triangle);
                case arrow:
                    return getUiElementProperties_shape(widgetJSON, EN_SimpleShapeType.arrow);
                case lineGraph:
                    // The report flag is raised before the builder runs, so it stays true even if
                    // this graph then fails to parse. The same holds for every question type
                    // below.
                    canCreatePdfReport=true;
                    return getUiElementProperties_lineGraph(widgetJSON,slideIndex);
                case barGraph:
                    canCreatePdfReport=true;
                    return getUiElementProperties_barGraph(widgetJSON ,slideIndex);
                case text:
                    return getUiElementProperties_textView(widgetJSON);
                case image:
                    return getUiElementProperties_ImageView(context, widgetJSON);
                case audio:
                    return getUiElementProperties_AudioView(context, widgetJSON);
                case video:
                    return getUiElementProperties_VideoView(context, widgetJSON);
                case QnA_multiple:
                    canCreatePdfReport=true;
                    return getUiElementProperties_QnAMultipleChoice(context, widgetJSON,slideIndex);
                case QnA_openQuestion:
                    canCreatePdfReport=true;
                    // Both open-question counters are bumped before parsing, so they count the
                    // widgets attempted, not the ones parsed successfully.
                    CounterQnA_openQuestion++;
                    answerCountDown++;
                    return getUiElementProperties_QnAOpenQuestion(context, widgetJSON,slideIndex);
                case QnA_matrix:{
                    canCreatePdfReport=true;
                    return getUiElementProperties_QnAMatrix(context, widgetJSON,slideIndex);
                }
             }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Maps the JSON type string to EN_widgetType by exact, case-sensitive comparison. The JSON
     * uses names such as "ellipse", "line_graph", "bar_graph" and the "QA_" prefix where the enum
     * uses different ones. Any other string yields null.
     */
    private EN_widgetType getWidgetType(String widgetTypeStr) {
        if (widgetTypeStr.equals("ellipse"))
            return EN_widgetType.oval;

        if (widgetTypeStr.equals("rect"))
            return EN_widgetType.rect;

        if (widgetTypeStr.equals("triangle"))
            return EN_widgetType.triangle;

        if (widgetTypeStr.equals("arrow"))
            return EN_widgetType.arrow;

        if (widgetTypeStr.equals("line_graph"))
            return EN_widgetType.lineGraph;

        if (widgetTypeStr.equals("bar_graph"))
            return EN_widgetType.barGraph;

        if (widgetTypeStr.equals("text"))
            return EN_widgetType.text;

        if (widgetTypeStr.equals("image"))
            return EN_widgetType.image;

        if (widgetTypeStr.equals("audio"))
            return EN_widgetType.audio;

        if (widgetTypeStr.equals("video"))
            return EN_widgetType.video;

        if (widgetTypeStr.equals("QA_multiple"))
            return EN_widgetType.QnA_multiple;

        if (widgetTypeStr.equals("QA_openQuestion"))
            return EN_widgetType.QnA_openQuestion;

        if (widgetTypeStr.equals("QA_matrix"))
            return EN_widgetType.QnA_matrix;

        return null;
    }

    /**
     * fill the ui element properties basic fields
     * @return Returns boolean value. True if filling the data was successful.
     */
    private boolean fillAncestorElementProps(UI_Element_Properties elementProps, JSONObject widgetJSON)
    {
        try {
            // Four integer keys are required. If any is missing, the JSONException is caught below
            // and false is returned, which makes every builder return null.
            int left = widgetJSON.getInt("left");
            int top = widgetJSON.getInt("top");
            // The JSON gives a position plus a size, while the bounding rect takes edges. For
            // example, left 10 and width 200 give right 210.
            int right = left + widgetJSON.getInt("width");
            int bottom = top + widgetJSON.getInt("height");
            elementProps.setBoundingRect_ScreenRelative(left, top, right, bottom);
            // Elements without "zIndex" default to 0, and their relative order is settled by the
            // later sort.
            elementProps.setInitial_Z_Index(widgetJSON.optInt("zIndex", 0));
            return true;
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds properties for ellipse, rectangle, triangle and arrow widgets. Only the bounding box
     * is required; every other key has a default.
     */
    private UI_Element_Shape_Properties getUiElementProperties_shape(JSONObject widgetJSON, EN_SimpleShapeType shapeType) {

        UI_Element_Shape_Properties out_shapeProps = new UI_Element_Shape_Properties();

        if (!fillAncestorElementProps(out_shapeProps, widgetJSON))
            return null;

        out_shapeProps.setShapeType(shapeType);
        out_shapeProps.setElementType(EN_elementType.shape);

        // An exact comparison with 0 decides rotatability. A value of 0 or a missing key means a
        // fixed shape; any other angle, positive or negative, is stored.
        float rotationAngle = (float) widgetJSON.optDouble("rotation_degrees", noRotatioVal);
        if (rotationAngle == noRotatioVal)
            out_shapeProps.setRotatable(false);
        else {
            out_shapeProps.setRotatable(true);
            out_shapeProps.setRotationAngle(rotationAngle);
        }
        // The arrow-head angle is stored for every shape type and defaults to 45 degrees.
        out_shapeProps.setArrowHeadAngle((float) widgetJSON.optDouble("arrow_head_angle", 45));
        // A missing "fill_color" falls back to black. Color.parseColor throws
        // IllegalArgumentException for text it cannot parse, and the JSONException handlers in
        // this class do not catch it.
        out_shapeProps.setShapeColor(Color.parseColor(widgetJSON.optString("fill_color", "#000000")));

        return out_shapeProps;
    }


    /**
     * Fallback for widgets that getUiElementProperties could not turn into properties. It needs
     * only the four bounds keys plus the optional z-index, and it is never rotatable.
     */
    private UI_Element_PlaceHolder_Properties getUiElementProperties_placeHolder(Context context, JSONObject widgetJSON) {
        UI_Element_PlaceHolder_Properties outPlaceHolderProp = new UI_Element_PlaceHolder_Properties();

        if (!fillAncestorElementProps(outPlaceHolderProp, widgetJSON))
            return null;
        outPlaceHolderProp.setElementType(EN_elementType.placeHolder);
        outPlaceHolderProp.setRotatable(false);

        return outPlaceHolderProp;
    }

    /**
     * Text widgets need the bounds, "defaultFontSize" and three padding keys. The text itself
     * defaults to an empty string, and rotation follows the same zero rule as shapes.
     */
    private UI_Element_TextView_Properties getUiElementProperties_textView(JSONObject widgetJSON) {
        UI_Element_TextView_Properties out_textViewProperties = new UI_Element_TextView_Properties();

        if (!fillAncestorElementProps(out_textViewProperties, widgetJSON))
            return null;
        out_textViewProperties.setElementType(EN_elementType.text);

        float rotationAngle = (float) widgetJSON.optDouble("rotation_degrees", noRotatioVal);
        if (rotationAngle == noRotatioVal)
            out_textViewProperties.setRotatable(false);
        else {
            out_textViewProperties.setRotatable(true);
            out_textViewProperties.setRotationAngle(rotationAngle);
        }
        TextModuleProps textProps = new TextModuleProps();
        textProps.setText(widgetJSON.optString("text", ""));

        try {
            // A missing font size or padding discards the whole text widget. The caller then
            // substitutes a placeholder of the same size.
            textProps.setFontSize(widgetJSON.getInt("defaultFontSize"));
            textProps.setPaddingLeft(widgetJSON.getInt("paddingLeft"));
            textProps.setPaddingTop(widgetJSON.getInt("paddingTop"));
            textProps.setPaddingRight(widgetJSON.getInt("paddingRight"));
            out_textViewProperties.setTextProps(textProps);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return out_textViewProperties;
    }

    /**
     * Image widgets return their properties as soon as the bounds are read. The image path is set
     * only when the file was extracted from the main archive.
     */
    private UI_Element_ImageView_Properties getUiElementProperties_ImageView(Context context, JSONObject widgetJSON) {
        final String KEY_STRING_WIDGET_FILE_URL = "fileUrl";

        UI_Element_ImageView_Properties imageViewProps = new UI_Element_ImageView_Properties();

        if (!fillAncestorElementProps(imageViewProps, widgetJSON))
            return null;
        imageViewProps.setElementType(EN_elementType.image);

        float rotationAngle = (float) widgetJSON.optDouble("rotation_degrees", noRotatioVal);
        if (rotationAngle == noRotatioVal)
            imageViewProps.setRotatable(false);
        else {
            imageViewProps.setRotatable(true);
            imageViewProps.setRotationAngle(rotationAngle);
        }

        String fileName = widgetJSON.optString(KEY_STRING_WIDGET_FILE_URL);

        // The entry is copied only when a main archive is open and the name resolves to a file
        // inside the app cache directory; otherwise no path is set.
        if (fileName != null && mainResourceFile != null && isInCacheDir(context, fileName)) {

            try {
                // Copies the zip entry into the cache directory under the same relative name,
                // through a Decryption_XorRotation built from the fixed key and 1024. Images,
                // local video and thumbnails pass 1024, while audio passes -1.
                File fileToWrite = FileUtils.writeInputStreamToFile(mainResourceFile.getInputStream(fileName),
                                                                    context.getCacheDir().getAbsolutePath(),
                                                                    fileName,
                                                                    new Decryption_XorRotation(m_decryptKey, 1024));

                if (fileToWrite != null) {
                    // The extracted absolute path is passed with the flag set to true. The video
                    // builder passes false when it stores a URL for a YouTube video.
                    imageViewProps.setImagePath(fileToWrite.getAbsolutePath(), true);
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        return imageViewProps;
    }

    /**
     * @return audioView properties OR null if fails
     */
    private UI_Element_AudioView_Properties getUiElementProperties_AudioView(Context context, JSONObject widgetJSON) {
        final String KEY_STRING_WIDGET_FILE_URL = "fileUrl";

        UI_Element_AudioView_Properties audioViewProps = new UI_Element_AudioView_Properties();

        if (!fillAncestorElementProps(audioViewProps, widgetJSON))
            return null;
        audioViewProps.setElementType(EN_elementType.audio);
        //audio cant be rotated
        audioViewProps.setRotatable(false);

        String fileName = widgetJSON.optString(KEY_STRING_WIDGET_FILE_URL);

        // Same extraction rules as for images, except that the Decryption_XorRotation gets -1
        // instead of 1024.
        if (fileName != null && mainResourceFile != null && isInCacheDir(context, fileName)) {

            try {
                File fileToWrite = FileUtils.writeInputStreamToFile(mainResourceFile.getInputStream(fileName),
                                                                    context.getCacheDir().getAbsolutePath(),
                                                                    fileName,
                                                                    new Decryption_XorRotation(m_decryptKey, -1)); //rotated differently than image

                if (fileToWrite != null) {
                    audioViewProps.setFilePath(fileToWrite.getAbsolutePath(), true);
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Returned even when no file could be extracted, so the file path may be unset.
        return audioViewProps;
    }

    /**
     * Video comes from one of two sources: a YouTube id, or a file in the main archive that is
     * extracted to the cache the way an image is.
     */
    private UI_Element_VideoView_Properties getUiElementProperties_VideoView(Context context, JSONObject widgetJSON) {
        UI_Element_VideoView_Properties videoViewProps = new UI_Element_VideoView_Properties();

        if (!fillAncestorElementProps(videoViewProps, widgetJSON))
            return null;
        videoViewProps.setElementType(EN_elementType.video);
        //video cant be rotated
        videoViewProps.setRotatable(false);
        String youtubeID = widgetJSON.optString("youtube_id");

        // A local file is looked for only when StringUtils.isEmpty reports that no YouTube id was
        // given.
        if (StringUtils.isEmpty(youtubeID))
        {
            String fileName = widgetJSON.optString("fileUrl");
            if (fileName != null && mainResourceFile != null && isInCacheDir(context, fileName)) {

                try {
                    File fileToWrite = FileUtils.writeInputStreamToFile(mainResourceFile.getInputStream(fileName),
                                                                        context.getCacheDir().getAbsolutePath(),
                                                                        fileName,
                                                                        new Decryption_XorRotation(m_decryptKey, 1024));

                    if (fileToWrite != null) {
                        videoViewProps.setFilePath(fileToWrite.getAbsolutePath(), true);

                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        else
        {
            // With a YouTube id, "fileUrl" is stored as given with the false flag, and nothing is
            // extracted. A missing "fileUrl" becomes an empty path.
            videoViewProps.setFilePath(widgetJSON.optString("fileUrl", ""), false);
        }
        // The id is stored in both branches, so for local videos it holds whatever optString
        // returned.
        videoViewProps.setYoutubeId(youtubeID);
        return videoViewProps;
    }

    /**
     * Builds a true/false question grid. Every key is required except the check button's margins
     * and vertical padding. Any missing key, including a per-question one, discards the whole
     * widget through the catch at the end.
     */
    private UI_Element_QnAMatrix_Properties getUiElementProperties_QnAMatrix(Context context,
                                                                                       JSONObject widgetJSON,
                                                                                       int slideIndex) {
        UI_Element_QnAMatrix_Properties out_multipleChoiceProperty = new UI_Element_QnAMatrix_Properties();

        if (!fillAncestorElementProps(out_multipleChoiceProperty, widgetJSON))
            return null;

        // Uses the same id scheme as the other question and graph widgets. A widget without "id"
        // gets slideIndex * 100.
        out_multipleChoiceProperty.setElementIdForObject(widgetJSON.optInt("id", 0) + slideIndex * ID_BUILDER);
        out_multipleChoiceProperty.setElementType(EN_elementType.QnAMatrix);
        try {

            // The direction must be set before any margin is read, because every later left/right
            // pair is swapped for right-to-left. A missing key or "ltr" gives LTR; any other value
            // gives RTL.
            if (widgetJSON.has("widget_direction")) {
                if (widgetJSON.getString("widget_direction").equals("ltr"))
                    chosen_direction = LTR;
                else
                    chosen_direction = RTL;
            } else
                chosen_direction = LTR;
            // The grid line colour is read once and shared by every question row below.
            int GRID_LINE_COLOR = Color.parseColor(widgetJSON.getString("gridLineColor"));
            TextModuleProps falseElementProps = new TextModuleProps();
            falseElementProps.setText(widgetJSON.getString("falseText"));
            TextModuleProps trueElementProps = new TextModuleProps();
            trueElementProps.setText(widgetJSON.getString("trueText"));
            // The title height sets the minimum height of the true header. Half of it becomes the
            // top margin of both headers; for example, 41 gives 20 through integer division.
            int heightAnswer = widgetJSON.getInt("titleElementHeight");
            trueElementProps.setMinumumHeight(heightAnswer);
            JSONObject trueFalseElementSettings = widgetJSON.getJSONObject("trueFalseElementSettings");
            falseElementProps.setTextColor(Color.parseColor(trueFalseElementSettings.getString("trueTextColor")));
            // For RTL the JSON left and right margins swap sides. For example, marginLeft 5 and
            // marginRight 20 become left 20 and right 5, so the layout is mirrored without
            // separate JSON values.
            if (chosen_direction == LTR) {
                falseElementProps.setMarginLeft(trueFalseElementSettings.getInt("marginLeft"));
                falseElementProps.setMarginRight(trueFalseElementSettings.getInt("marginRight"));
                trueElementProps.setMarginLeft(trueFalseElementSettings.getInt("marginLeft"));
                trueElementProps.setMarginRight(trueFalseElementSettings.getInt("marginRight"));
            } else {
                falseElementProps.setMarginLeft(trueFalseElementSettings.getInt("marginRight"));
                falseElementProps.setMarginRight(trueFalseElementSettings.getInt("marginLeft"));
                trueElementProps.setMarginLeft(trueFalseElementSettings.getInt("marginRight"));
                trueElementProps.setMarginRight(trueFalseElementSettings.getInt("marginLeft"));
            }
            falseElementProps.setFontSize(trueFalseElementSettings.getInt("fontSize"));
            falseElementProps.setMarginTop(heightAnswer / 2);
            trueElementProps.setTextColor(Color.parseColor(trueFalseElementSettings.getString("trueTextColor")));
            trueElementProps.setFontSize(trueFalseElementSettings.getInt("fontSize"));
            trueElementProps.setMarginTop(heightAnswer / 2);
            out_multipleChoiceProperty.setTrueElementProps(trueElementProps);
            out_multipleChoiceProperty.setFalseElementProps(falseElementProps);

            TextModuleProps questionProps = new TextModuleProps();
            // Question settings come from "questionsSettings" (plural) here, while the
            // multiple-choice builder reads "questionSettings".
            JSONObject questionSettings = widgetJSON.getJSONObject("questionsSettings");
            final int HEIGHT_QUESTION = questionSettings.getInt("questionHeight");
            questionProps.setMinumumHeight(HEIGHT_QUESTION);
            // The feedback top margin also serves as the question's top margin. The feedback left
            // margin is applied below to the feedback texts of every row.
            final int FEEDBACK_TEXT_TOP_MARGIN = questionSettings.getInt("questionFeedbackMarginTop");
            final int FEEDBACK_TEXT_LEFT_MARGIN = questionSettings.getInt("questionFeedbackMarginLeft");
            questionProps.setMarginTop(FEEDBACK_TEXT_TOP_MARGIN);
            if (chosen_direction == LTR) {
                questionProps.setPaddingLeft(questionSettings.getInt("questionTextPaddingLeft"));
                questionProps.setPaddingRight(questionSettings.getInt("questionTextPaddingRight"));
            } else {
                questionProps.setPaddingLeft(questionSettings.getInt("questionTextPaddingRight"));
                questionProps.setPaddingRight(questionSettings.getInt("questionTextPaddingLeft"));
            }
            questionProps.setFontSize(questionSettings.getInt("questionFontSize"));
            out_multipleChoiceProperty.setQuestionProps(questionProps);

            // The button's left/right paddings and font size are required. Its margins use optInt
            // and default to 0, while its top and bottom padding default to 10.
            ButtonModuleProps btnCheckAnswerProps = new ButtonModuleProps();
            JSONObject checkButtonSettings = widgetJSON.getJSONObject("checkButtonSettings");
            if (chosen_direction == LTR) {
                btnCheckAnswerProps.setPaddingLeft(checkButtonSettings.getInt("checkAnswerBtnPaddingLeft"));
                btnCheckAnswerProps.setPaddingRight(checkButtonSettings.getInt("checkAnswerBtnPaddingRight"));
                btnCheckAnswerProps.setMarginLeft(checkButtonSettings.optInt("checkAnswerBtnMarginLeft"));
                btnCheckAnswerProps.setMarginRight(checkButtonSettings.optInt("checkAnswerBtnMarginRight"));
            } else {
                btnCheckAnswerProps.setPaddingLeft(checkButtonSettings.getInt("checkAnswerBtnPaddingRight"));
                btnCheckAnswerProps.setPaddingRight(checkButtonSettings.getInt("checkAnswerBtnPaddingLeft"));
                btnCheckAnswerProps.setMarginLeft(checkButtonSettings.optInt("checkAnswerBtnMarginRight"));
                btnCheckAnswerProps.setMarginRight(checkButtonSettings.optInt("checkAnswerBtnMarginLeft"));
            }

            btnCheckAnswerProps.setPaddingTop(checkButtonSettings.optInt("checkAnswerBtnPaddingTop", 10));
            btnCheckAnswerProps.setPaddingBottom(checkButtonSettings.optInt("checkAnswerBtnPaddingBottom", 10));

            btnCheckAnswerProps.setMarginTop(checkButtonSettings.optInt("checkAnswerBtnMarginTop"));
            btnCheckAnswerProps.setMarginBottom(checkButtonSettings.optInt("checkAnswerBtnMarginBottom"));

            btnCheckAnswerProps.setFontSize(checkButtonSettings.getInt("checkAnswerBtnFontSize"));

            // Colours and border values for the three button states are read first, so each
            // drawable below is built from one consistent set.
            final int CHECK_BTN_BORDER_RADIUS = checkButtonSettings.getInt("checkAnswerBtnBorderRadius");
            final int CHECK_BTN_BORDER_WIDTH = checkButtonSettings.getInt("checkAnswerBtnBorderWidth");
            final int CHECK_BTN_BORDER_COLOR_NORMAL = Color.parseColor(checkButtonSettings.getString("checkAnswerBtnBorderAnswerNormal"));
            final int CHECK_BTN_BORDER_COLOR_PRESSED = Color.parseColor(checkButtonSettings.getString("checkAnswerBtnBorderPressed"));
            final int CHECK_BTN_BORDER_COLOR_DISABLED = Color.parseColor(checkButtonSettings.getString("checkAnswerBtnBorderDisabled"));
            final int CHECK_BTN_BG_COLOR_NORMAL = Color.parseColor(checkButtonSettings.getString("checkAnswerBtnAnswerNormal"));
            final int CHECK_BTN_BG_COLOR_PRESSED = Color.parseColor(checkButtonSettings.getString("checkAnswerBtnPressed"));
            final int CHECK_BTN_BG_COLOR_DISABLED = Color.parseColor(checkButtonSettings.getString("checkAnswerBtnDisabled"));

            // One rounded rectangle is built per state, all with the same radius and border width
            // but with their own fill and border colours. setStates receives them in normal,
            // pressed, disabled order.
            Drawable normalDrawable = Fragment_UI_Element_Ancestor.getDrawableRoundedRect(context, CHECK_BTN_BG_COLOR_NORMAL, (float) CHECK_BTN_BORDER_RADIUS, CHECK_BTN_BORDER_WIDTH, CHECK_BTN_BORDER_COLOR_NORMAL);
            Drawable pressedDrawable = Fragment_UI_Element_Ancestor.getDrawableRoundedRect(context, CHECK_BTN_BG_COLOR_PRESSED, (float) CHECK_BTN_BORDER_RADIUS, CHECK_BTN_BORDER_WIDTH, CHECK_BTN_BORDER_COLOR_PRESSED);
            Drawable disabledDrawable = Fragment_UI_Element_Ancestor.getDrawableRoundedRect(context, CHECK_BTN_BG_COLOR_DISABLED, (float) CHECK_BTN_BORDER_RADIUS, CHECK_BTN_BORDER_WIDTH, CHECK_BTN_BORDER_COLOR_DISABLED);
            btnCheckAnswerProps.setStates(normalDrawable, pressedDrawable, disabledDrawable);
            btnCheckAnswerProps.setTextColor(Color.parseColor(checkButtonSettings.getString("checkAnswerBtnTextAnswerNormal")));
            btnCheckAnswerProps.setTextColorDisabled(Color.parseColor(checkButtonSettings.getString("checkAnswerBtnTextDisabled")));
            btnCheckAnswerProps.setText(checkButtonSettings.getString("checkAnswerBtnText"));

            out_multipleChoiceProperty.setBtnCheckAnswerProps(btnCheckAnswerProps);

            // Each entry of "questions" becomes one FalseTrueQuestion row, added in array order.
            JSONArray options = widgetJSON.getJSONArray("questions");

            for (int i = 0, size = options.length(); i < size; i++) {
                JSONObject elemJson = (JSONObject) options.get(i);

                FalseTrueQuestion questionElement = new FalseTrueQuestion();
                questionElement.setBorderLineColor(GRID_LINE_COLOR);

                questionElement.setText(elemJson.getString("questionText"));
                // The correct answer is a required JSON boolean for each row.
                questionElement.setAnswer(elemJson.getBoolean("answer"));
                questionElement.setBackgroundColor(Color.parseColor(elemJson.getString("bgColor")));
                questionElement.setTextColor(Color.parseColor(elemJson.getString("TextColor")));

                //feedback
                TextModuleProps feedbackTextPropsCorrect = new TextModuleProps();
                TextModuleProps feedbackTextPropstxtIncorrect = new TextModuleProps();
                feedbackTextPropsCorrect.setText(elemJson.getString("feedBackTextCorrect"));
                feedbackTextPropsCorrect.setTextColor(Color.parseColor(elemJson.getString("feedBackColorCorrect")));
                feedbackTextPropsCorrect.setFontSize(elemJson.getInt("feedBackFontSizeCorrect"));
                feedbackTextPropstxtIncorrect.setText(elemJson.getString("feedBackTextInCorrect"));
                feedbackTextPropstxtIncorrect.setTextColor(Color.parseColor(elemJson.getString("feedBackColorWrong")));
                feedbackTextPropstxtIncorrect.setFontSize(elemJson.getInt("feedBackFontSizeWrong"));
                // Only one side gets the feedback indent: the left for LTR, the right for RTL. The
                // other margin keeps its default.
                if (chosen_direction == LTR) {
                    feedbackTextPropstxtIncorrect.setMarginLeft(FEEDBACK_TEXT_LEFT_MARGIN);
                    feedbackTextPropsCorrect.setMarginLeft(FEEDBACK_TEXT_LEFT_MARGIN);
                } else {
                    feedbackTextPropstxtIncorrect.setMarginRight(FEEDBACK_TEXT_LEFT_MARGIN);
                    feedbackTextPropsCorrect.setMarginRight(FEEDBACK_TEXT_LEFT_MARGIN);
                }
                // Both feedback texts of a row share the single "isFeedbackItalic" flag.
                feedbackTextPropsCorrect.setItalic(elemJson.getBoolean("isFeedbackItalic"));
                feedbackTextPropstxtIncorrect.setItalic(elemJson.getBoolean("isFeedbackItalic"));
                questionElement.setFeedbackPropsNagative(feedbackTextPropstxtIncorrect);
                questionElement.setFeedbackPropsPositive(feedbackTextPropsCorrect);

                //radio button
                JSONObject answerRadioBtnSettings = widgetJSON.getJSONObject("answerRadioBtnSettings");
                RadioButtonProps radioButtonProps = new RadioButtonProps();
                final int ANSWER_BUTTON_WIDTH = answerRadioBtnSettings.getInt("width");
                final int ANSWER_BUTTON_HEIGHT = answerRadioBtnSettings.getInt("height");
                radioButtonProps.setWidth(ANSWER_BUTTON_WIDTH);
                radioButtonProps.setHeight(ANSWER_BUTTON_HEIGHT);
                // The off and on images are named per row and loaded through getCommonResDrawable.
                radioButtonProps.setIsOff(getCommonResDrawable(context, elemJson.getString("radioBtnOff_imageUrl")));
                radioButtonProps.setIsOn(getCommonResDrawable(context, elemJson.getString("radioBtnOn_imageUrl")));
                // the position is required, although its value is not used
                answerRadioBtnSettings.getString("position");
                questionElement.setRadioButtonProps(radioButtonProps);
                out_multipleChoiceProperty.addTrueFalseProps(questionElement);
            }

            out_multipleChoiceProperty.add();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        // Rotatability is set only after a successful parse, because every failure returns before
        // this point.
        out_multipleChoiceProperty.setRotatable(false);

        return out_multipleChoiceProperty;
    }

    /**
     * Builds an open-question widget made of a question text block and an answer block. Every key
     * is required, and a missing one discards the widget.
     */
    private UI_Element_QnAOpenQuestion_Properties getUiElementProperties_QnAOpenQuestion(Context context, JSONObject widgetJSON, int slideIndex) {
        UI_Element_QnAOpenQuestion_Properties outQuestionProperties = new UI_Element_QnAOpenQuestion_Properties();

        if (!fillAncestorElementProps(outQuestionProperties, widgetJSON))
            return null;
        outQuestionProperties.setElementIdForObject(widgetJSON.optInt("id", 0) + slideIndex * ID_BUILDER);
        outQuestionProperties.setElementType(EN_elementType.QnAOpenQuestion);

        try {
            TextModuleProps questionProps = new TextModuleProps();
            final int QUESTION_MARGIN_RIGHT = widgetJSON.getInt("questionMarginRight");
            final int QUESTION_MARGIN_LEFT = widgetJSON.getInt("questionMarginLeft");
            final int QUESTION_MARGIN_TOP = widgetJSON.getInt("questionMarginTop");
            questionProps.setMarginRight(QUESTION_MARGIN_RIGHT);
            questionProps.setMarginLeft(QUESTION_MARGIN_LEFT);
            questionProps.setMarginTop(QUESTION_MARGIN_TOP);
            questionProps.setText(widgetJSON.getString("question"));
            questionProps.setBackgroundColor(Color.parseColor(widgetJSON.getString("questionBgColor")));
            questionProps.setTextColor(Color.parseColor(widgetJSON.getString("questionTextColor")));
            // One "layOutType" value drives the gravity of both the question and the answer.
            final String CHOSEN_ALIGENT_QUESTION = widgetJSON.getString("layOutType");
            final int GRAVITY_QUESTION = getGravity(CHOSEN_ALIGENT_QUESTION);
            questionProps.setGravity(GRAVITY_QUESTION);
            final int FONT_SIZE_QUESTION = widgetJSON.getInt("questionFontSize");
            questionProps.setFontSize(FONT_SIZE_QUESTION);

            TextModuleProps answerProps = new TextModuleProps();
            final int ANSWER_MARGIN_LEFT = widgetJSON.getInt("answerMarginLeft");
            final int ANSWER_MARGIN_RIGHT = widgetJSON.getInt("answerMarginRight");
            final int ANSWER_MARGIN_TOP_ELEMENT = widgetJSON.getInt("answerMarginTop");
            final int ANSWER_MARGIN_BOTTOM = widgetJSON.getInt("answerMarginBottom");
            final String CHOSEN_ALIGENT_ANSWER = widgetJSON.getString("layOutType");
            final int GRAVITY_ANSWER = getGravity(CHOSEN_ALIGENT_ANSWER);
            answerProps.setMarginLeft(ANSWER_MARGIN_LEFT);
            answerProps.setMarginRight(ANSWER_MARGIN_RIGHT);
            answerProps.setMarginTop(ANSWER_MARGIN_TOP_ELEMENT);
            answerProps.setMarginBottom(ANSWER_MARGIN_BOTTOM);
            answerProps.setGravity(GRAVITY_ANSWER);

            answerProps.setBackgroundColor(Color.parseColor(widgetJSON.getString("answerBgColor")));
            answerProps.setTextColor(Color.parseColor(widgetJSON.getString("answerTextColor")));

            // The container height becomes the question's minimum height. It is set before both
            // blocks are handed to the properties object.
            final int QUESTION_CONTAINER_HEIGHT = widgetJSON.getInt("questionContainerHeight");
            questionProps.setMinumumHeight(QUESTION_CONTAINER_HEIGHT);

            outQuestionProperties.setQuestionProps(questionProps);
            outQuestionProperties.setAnswerProps(answerProps);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        outQuestionProperties.setRotatable(false);

        return outQuestionProperties;
    }

    /**
     * Only "alignRight" and "alignCenter" are recognised; anything else gives START. END and START
     * are relative gravities, so in a right-to-left layout "alignRight" and the default trade
     * sides on screen.
     */
    private int getGravity(final String key) {
        if (key.equals("alignRight"))
            return Gravity.END;
        else if (key.equals("alignCenter"))
            return Gravity.CENTER_HORIZONTAL;
        return Gravity.START;
    }

    /**
     * Builds a multiple-choice question. The answer height defaults to 50; the "iconVerified"
     * image and the button's margins and vertical paddings are optional. Any other missing key
     * discards the widget.
     */
    private UI_Element_QnAMultipleChoice_Properties getUiElementProperties_QnAMultipleChoice(Context context, JSONObject widgetJSON, int slideIndex) {
        UI_Element_QnAMultipleChoice_Properties outMultipleChoiceProperty = new UI_Element_QnAMultipleChoice_Properties();

        if (!fillAncestorElementProps(outMultipleChoiceProperty, widgetJSON))
            return null;
        outMultipleChoiceProperty.setElementIdForObject(widgetJSON.optInt("id", 0) + slideIndex * ID_BUILDER);
        outMultipleChoiceProperty.setElementType(EN_elementType.QnAMultipleChoice);

        //This controls the rotatable bool variable
        outMultipleChoiceProperty.setRotatable(false);

        try {
            // Same direction rule as the matrix builder: a missing key or "ltr" gives LTR,
            // anything else RTL.
            if (widgetJSON.has("widget_direction")) {
                if (widgetJSON.getString("widget_direction").equals("ltr"))
                    chosen_direction = LTR;
                else
                    chosen_direction = RTL;
            } else
                chosen_direction = LTR;
            TextModuleProps questionProps = new TextModuleProps();
            JSONObject questionSettings = widgetJSON.getJSONObject("questionSettings");
            questionProps.setText(questionSettings.getString("questionText"));
            // In RTL the value goes only to the right margin, and the left margin stays at its
            // default. The button settings below, by contrast, swap their two values.
            final int TEXT_MARGIN_LEFT = questionSettings.getInt("questionTextMarginLeft");
            if (chosen_direction == LTR)
                questionProps.setMarginLeft(TEXT_MARGIN_LEFT);
            else
                questionProps.setMarginRight(TEXT_MARGIN_LEFT);

            final int TEXT_MARGIN_TOP = questionSettings.getInt("questionTextMarginTop");
            questionProps.setMarginTop(TEXT_MARGIN_TOP);
            questionProps.setBackgroundColor(Color.parseColor(questionSettings.getString("questionBgColor")));
            questionProps.setTextColor(Color.parseColor(questionSettings.getString("questionTextColor")));

            final int FONT_SIZE = questionSettings.getInt("questionFontSize");
            questionProps.setFontSize(FONT_SIZE);

            final int HEIGHT_QUESTION = questionSettings.getInt("questionHeight");
            questionProps.setMinumumHeight(HEIGHT_QUESTION);

            outMultipleChoiceProperty.setQuestionProps(questionProps);


            // The grid line colour is read from "lineColor" here, a different key than the matrix
            // widget uses.
            final int GRID_LINE_COLOR = Color.parseColor(widgetJSON.getString("lineColor"));

            final JSONObject answerSettings = widgetJSON.getJSONObject("answerSettings");

            // These layout values are read once before the loop and applied to every answer.
            final int ANSWER_ICON_MARGIN_LEFT = answerSettings.getInt("answerIconMarginLeft");
            final int ANSWER_ICON_MARGIN_TOP = answerSettings.getInt("answerIconMarginTop");
            final int ANSWER_TEXT_MARGIN_LEFT = answerSettings.getInt("answerTextMarginLeft");
            final int ANSWER_TEXT_MARGIN_TOP = answerSettings.getInt("answerTextMarginTop");

            final int ANSWER_FEEDBACK_MARGIN_LEFT = answerSettings.getInt("answerFeedbackMarginLeft");
            final int ANSWER_FEEDBACK_MARGIN_TOP = answerSettings.getInt("answerFeedbackMarginTop");
            final int HEIGTH_ANSWER = answerSettings.optInt("answerHeight", 50);
            final int FONT_SIZE_ANSWER = answerSettings.getInt("answerFontSize");

            JSONArray options = widgetJSON.getJSONArray("answers");

            // Stored before the loop, so it holds the array length even if a later answer fails
            // and the widget is discarded.
            answersAmount = options.length();

            for (int i = 0, size = options.length(); i < size; i++) {
                JSONObject elemJson = (JSONObject) options.get(i);

                MultipleChoiceAnswerProps answerElement = new MultipleChoiceAnswerProps();
                answerElement.setBorderLineColor(GRID_LINE_COLOR);

                answerElement.setText(elemJson.getString("text"));
                answerElement.setTextColor(Color.parseColor(elemJson.getString("textColor")));
                answerElement.setBackgroundColor(Color.parseColor(elemJson.getString("bgColor")));
                answerElement.setBackgroundColorWhenChosen(Color.parseColor(elemJson.getString("bgAnswerChosenColor")));
                answerElement.setFontSize(FONT_SIZE_ANSWER);
                answerElement.setCorrect(elemJson.getBoolean("isCorrect"));
                answerElement.setBackgroundColorWhenChosen(Color.parseColor(elemJson.getString("bgAnswerChosenColor")));

                // Each answer has three state icons. The unchecked and checked names are required;
                // the verified one is optional.
                answerElement.setDrawableUncheckedAnswer(getCommonResDrawable(context, elemJson.getString("iconUnChecked")));
                answerElement.setDrawableCheckedAnswer(getCommonResDrawable(context, elemJson.getString("iconChecked")));
                answerElement.setDrawableVerifiedAnswer(getCommonResDrawable(context, elemJson.optString("iconVerified")));

                // Text and icon indents go to the left side for LTR and to the right side for RTL,
                // using the same JSON values.
                if (chosen_direction == LTR) {
                    answerElement.setMarginLeft(ANSWER_TEXT_MARGIN_LEFT);
                    answerElement.setImageStateMarginLeft(ANSWER_ICON_MARGIN_LEFT);
                } else {
                    answerElement.setMarginRight(ANSWER_TEXT_MARGIN_LEFT);
                    answerElement.setImageStateMarginRight(ANSWER_ICON_MARGIN_LEFT);
                }
                answerElement.setMarginTop(ANSWER_TEXT_MARGIN_TOP);
                answerElement.setImageStateMarginTop(ANSWER_ICON_MARGIN_TOP);

                answerElement.setMinumumHeight(HEIGTH_ANSWER);

                TextModuleProps feedbackTextProps = new TextModuleProps();
                feedbackTextProps.setText(elemJson.getString("feedBackText"));
                // Correctness decides which feedback colour key is read. A correct answer needs
                // only "feedBackColorCorrect", and a wrong one only "feedBackColorWrong".
                if (answerElement.isCorrect()) {
                    feedbackTextProps.setTextColor(Color.parseColor(elemJson.getString("feedBackColorCorrect")));
                } else
                    feedbackTextProps.setTextColor(Color.parseColor(elemJson.getString("feedBackColorWrong")));
                feedbackTextProps.setFontSize(elemJson.getInt("feedBackFontSize"));
                feedbackTextProps.setItalic(elemJson.getBoolean("isFeedbackItalic"));
                if (chosen_direction == LTR)
                    feedbackTextProps.setMarginLeft(ANSWER_FEEDBACK_MARGIN_LEFT);
                else
                    feedbackTextProps.setMarginRight(ANSWER_FEEDBACK_MARGIN_LEFT);
                feedbackTextProps.setMarginTop(ANSWER_FEEDBACK_MARGIN_TOP);
                answerElement.setFeedbackProps(feedbackTextProps);

                outMultipleChoiceProperty.addAnswerProps(answerElement);
            }

            // The check button follows the same rules as in the matrix builder, except that the
            // radius is passed without a float cast.
            ButtonModuleProps btnCheckAnswerProps = new ButtonModuleProps();
            JSONObject checkButtonSettings = widgetJSON.getJSONObject("checkButtonSettings");

            btnCheckAnswerProps.setPaddingTop(checkButtonSettings.optInt("checkAnswerBtnPaddingTop", 10));
            btnCheckAnswerProps.setPaddingBottom(checkButtonSettings.optInt("checkAnswerBtnPaddingBottom", 10));

            if (chosen_direction == LTR) {
                btnCheckAnswerProps.setMarginLeft(checkButtonSettings.optInt("checkAnswerBtnMarginLeft"));
                btnCheckAnswerProps.setMarginRight(checkButtonSettings.optInt("checkAnswerBtnMarginRight"));
                btnCheckAnswerProps.setPaddingLeft(checkButtonSettings.getInt("checkAnswerBtnPaddingLeft"));
                btnCheckAnswerProps.setPaddingRight(checkButtonSettings.getInt("checkAnswerBtnPaddingRight"));
            } else {
                btnCheckAnswerProps.setMarginLeft(checkButtonSettings.optInt("checkAnswerBtnMarginRight"));
                btnCheckAnswerProps.setMarginRight(checkButtonSettings.optInt("checkAnswerBtnMarginLeft"));
                btnCheckAnswerProps.setPaddingLeft(checkButtonSettings.getInt("checkAnswerBtnPaddingRight"));
                btnCheckAnswerProps.setPaddingRight(checkButtonSettings.getInt("checkAnswerBtnPaddingLeft"));
            }

            btnCheckAnswerProps.setMarginTop(checkButtonSettings.optInt("checkAnswerBtnMarginTop"));
            btnCheckAnswerProps.setMarginBottom(checkButtonSettings.optInt("checkAnswerBtnMarginBottom"));

            btnCheckAnswerProps.setFontSize(checkButtonSettings.getInt("checkAnswerBtnFontSize"));

            final int CHECK_BTN_BORDER_RADIUS = checkButtonSettings.getInt("checkAnswerBtnBorderRadius");
            final int CHECK_BTN_BORDER_WIDTH = checkButtonSettings.getInt("checkAnswerBtnBorderWidth");
            final int CHECK_BTN_BORDER_COLOR_NORMAL = Color.parseColor(checkButtonSettings.getString("checkAnswerBtnBorderAnswerNormal"));
            final int CHECK_BTN_BORDER_COLOR_PRESSED = Color.parseColor(checkButtonSettings.getString("checkAnswerBtnBorderPressed"));
            final int CHECK_BTN_BORDER_COLOR_DISABLED = Color.parseColor(checkButtonSettings.getString("checkAnswerBtnBorderDisabled"));
            final int CHECK_BTN_BG_COLOR_NORMAL = Color.parseColor(checkButtonSettings.getString("checkAnswerBtnAnswerNormal"));
            final int CHECK_BTN_BG_COLOR_PRESSED = Color.parseColor(checkButtonSettings.getString("checkAnswerBtnPressed"));
            final int CHECK_BTN_BG_COLOR_DISABLED = Color.parseColor(checkButtonSettings.getString("checkAnswerBtnDisabled"));

            Drawable normalDrawable = Fragment_UI_Element_Ancestor.getDrawableRoundedRect(context, CHECK_BTN_BG_COLOR_NORMAL, CHECK_BTN_BORDER_RADIUS, CHECK_BTN_BORDER_WIDTH, CHECK_BTN_BORDER_COLOR_NORMAL);
            Drawable pressedDrawable = Fragment_UI_Element_Ancestor.getDrawableRoundedRect(context, CHECK_BTN_BG_COLOR_PRESSED, CHECK_BTN_BORDER_RADIUS, CHECK_BTN_BORDER_WIDTH, CHECK_BTN_BORDER_COLOR_PRESSED);
            Drawable disabledDrawable = Fragment_UI_Element_Ancestor.getDrawableRoundedRect(context, CHECK_BTN_BG_COLOR_DISABLED, CHECK_BTN_BORDER_RADIUS, CHECK_BTN_BORDER_WIDTH, CHECK_BTN_BORDER_COLOR_DISABLED);
            btnCheckAnswerProps.setStates(normalDrawable, pressedDrawable, disabledDrawable);
            btnCheckAnswerProps.setTextColor(Color.parseColor(checkButtonSettings.getString("checkAnswerBtnTextAnswerNormal")));
            btnCheckAnswerProps.setTextColorDisabled(Color.parseColor(checkButtonSettings.getString("checkAnswerBtnTextDisabled")));
            btnCheckAnswerProps.setText(checkButtonSettings.getString("checkAnswerBtnText"));

            outMultipleChoiceProperty.setBtnCheckAnswerProps(btnCheckAnswerProps);

            outMultipleChoiceProperty.add();

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return outMultipleChoiceProperty;
    }

    /**
     * Prepends the common resource directory from Utils to the file name and decodes it with
     * Drawable.createFromPath. That call returns null when no drawable can be made from the path,
     * so callers may receive null.
     */
    private Drawable getCommonResDrawable(Context context, String imageName) {
        String imagePathName = Utils.getCommonResourcePath(context) + imageName;
        return Drawable.createFromPath(imagePathName);
    }

    /**
     * @return barGraph properties OR null on fail,
     */
    private UI_Element_BarGraph_Properties getUiElementProperties_barGraph(JSONObject widgetJSON,int slideIndex) {
        UI_Element_BarGraph_Properties barGraphProperties = new UI_Element_BarGraph_Properties();

        if (!fillAncestorElementProps(barGraphProperties, widgetJSON))
            return null;

        barGraphProperties.setElementIdForObject(widgetJSON.optInt("id", 0) + slideIndex * ID_BUILDER);

        barGraphProperties.setElementType(EN_elementType.barGraph);
        barGraphProperties.setGraphTitleText(widgetJSON.optString("title", ""));

        String yBgColor = widgetJSON.optString("y_axis_bg_color");
        // A colour without a leading '#' gets one prepended, so "ff0000" becomes "#ff0000". Text
        // that still cannot be parsed falls back to black instead of failing the graph.
        if (yBgColor.indexOf('#') != 0)
            yBgColor = "#" + yBgColor;
        if (!yBgColor.isEmpty()) {
            int color = Color.BLACK;
            try {
                color = Color.parseColor(yBgColor);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            barGraphProperties.setyAxisBgColor(color);
        }

        barGraphProperties.setyAxisTitleText(widgetJSON.optString("y_axis_title", ""));

        // Logger values are required. A graph without them returns null, and the caller
        // substitutes a placeholder.
        JSONObject logParams = widgetJSON.optJSONObject("logger_values");

        if (logParams == null)
            return null;
        ExperimentProperties eProps = getExpPropsAccordingToJson(logParams);
        barGraphProperties.setExpProps(eProps);

        try {
            // Bars are added in array order. A missing "bars" array or a non-object entry discards
            // the whole graph.
            JSONArray bars = widgetJSON.getJSONArray("bars");

            for (int i = 0, size = bars.length(); i < size; i++) {
                JSONObject barJObject = bars.getJSONObject(i);
                barGraphProperties.addBar(initBar(barJObject));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return barGraphProperties;
    }

    /**
     * Every bar key is optional. The scale defaults to 0..10, colours keep the Bar defaults when
     * absent, the channel defaults to -1 and the sensor id to 0.
     */
    private UI_Element_BarGraph_Properties.Bar initBar(JSONObject barJson) {
        Bar bar = new Bar();

        bar.setBarTitleText(barJson.optString("title"));
        bar.setyScaleMin(barJson.optDouble("y_scale_min", 0));
        bar.setyScaleMax(barJson.optDouble("y_scale_max", 10));

        String color = barJson.optString("bar_color");
        if (!color.isEmpty())
            bar.setBarColor(Color.parseColor(color));

        color = barJson.optString("bar_predict_color");
        if (!color.isEmpty())
            bar.setPredictionColor(Color.parseColor(color));

        // Codes 0 to 3 select the last, highest, lowest and average sample. A missing key reads as
        // 0 and so selects lastSample; any other number leaves the Bar's own default mode.
        int calcMode = barJson.optInt("calculation_mode");
        switch (calcMode) {
            case 0:
                bar.setCalcMode(enCalculationMode.lastSample);
                break;
            case 1:
                bar.setCalcMode(enCalculationMode.HighestSample);
                break;
            case 2:
                bar.setCalcMode(enCalculationMode.LowestSample);
                break;
            case 3:
                bar.setCalcMode(enCalculationMode.Average);
                break;
        }

        // Prediction is off unless "has_predict" is present and true.
        bar.setHasPrediction(barJson.optBoolean("has_predict", false));
        bar.setSensorChannel(barJson.optInt("sensor_channel", -1));
        bar.setSensorId(barJson.optInt("sensor_id", 0));

        return bar;
    }



    /**
     * @return lineGraph properties OR null on fail,
     */
    private UI_Element_LineGraph_Properties getUiElementProperties_lineGraph(JSONObject widgetJSON,int slideIndex) {
        UI_Element_LineGraph_Properties lineGraphProperties = new UI_Element_LineGraph_Properties();

        if (!fillAncestorElementProps(lineGraphProperties, widgetJSON))
            return null;

        lineGraphProperties.setElementIdForObject(widgetJSON.optInt("id", 0) + slideIndex * ID_BUILDER);
        lineGraphProperties.setElementType(EN_elementType.lineGraph);

        lineGraphProperties.setGraphTitleText(widgetJSON.optString("title", ""));

        // Unlike the bar graph's y-axis colour, the x-axis colour is parsed exactly as given, with
        // no '#' added.
        String xAxisColor = widgetJSON.optString("x_axis_bg_color");
        if (!xAxisColor.isEmpty())
            lineGraphProperties.setBottomScale_bgColor(Color.parseColor(xAxisColor));

        lineGraphProperties.setBottomScale_headerText(widgetJSON.optString("x_axis_title"));
        // The shared x scale defaults to 0..10 and, unlike the y scales built in initPlot, is not
        // widened.
        lineGraphProperties.setxScaleMin(widgetJSON.optDouble("x_scale_min", 0));
        lineGraphProperties.setxScaleMax(widgetJSON.optDouble("x_scale_max", 10));

        JSONObject logParams = widgetJSON.optJSONObject("logger_values");
        if (logParams == null)
            return null;
        ExperimentProperties eProps = getExpPropsAccordingToJson(logParams);

        try {
            JSONArray plots = widgetJSON.getJSONArray("plots");
            ArrayList<Integer> sensorIds = new ArrayList<>();

            for (int i = 0, size = plots.length(); i < size; i++) {
                JSONObject plotJObject = plots.getJSONObject(i);
                // Empty plot objects are skipped, so the JSON can keep unused plot slots without
                // adding plots or sensor ids.
                if (plotJObject.length() == 0) {
                    continue;
                }
                Plot plot = initPlot(plotJObject);
                lineGraphProperties.addPlot(plot);
                // Sensor ids are collected in plot order and later handed to the experiment
                // properties as an int array.
                sensorIds.add(plot.getSensorId());
            }
            // When no plot claims a left or right y scale, the first two plots get positions 0 and
            // 1 as a fallback. getPlot results are checked for null, so graphs with fewer than two
            // plots pass through this step.
            if (lineGraphProperties.getLeftScalePlot() == null && lineGraphProperties.getRightScalePlot() == null) {
                Plot plot = lineGraphProperties.getPlot(0);
                if (plot != null)
                    plot.setyScalePos(0);
                plot = lineGraphProperties.getPlot(1);
                if (plot != null)
                    plot.setyScalePos(1);
            }
            // The sensor ids are stored in the experiment properties before those properties are
            // attached to the graph.
            eProps.setSensorIds(Utils.convertIntegers(sensorIds));
            lineGraphProperties.setExpProps(eProps);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return lineGraphProperties;
    }

    /**
     * Reads one plot; every key is optional and has a default.
     */
    private Plot initPlot(JSONObject plotJson) {
        Plot plot = new Plot();
        plot.setPlotHeaderText(plotJson.optString("y_axis_title"));
        double min = plotJson.optDouble("y_scale_min", 0);
        double max = plotJson.optDouble("y_scale_max", 10);
        // widen the scale by 5% of its range on each side
        double scale = (max - min) * 0.05;
        // For y_scale_min 0 and y_scale_max 10 the margin is 0.5, giving a range of -0.5 to 10.5.
        // With the default keys the result is the same.
        plot.setyScaleMin(min - scale);
        plot.setyScaleMax(max + scale);

        String color = plotJson.optString("plot_color");
        if (!color.isEmpty())
            plot.setPlotColor(Color.parseColor(color));

        plot.setSensorChannel(plotJson.optInt("sensor_channel", -1));
        plot.setSensorId(plotJson.optInt("sensor_id", 0));
        // Defaults to -1 when absent. The line-graph builder may replace it with 0 or 1 for the
        // first two plots.
        plot.setyScalePos(plotJson.optInt("y_scale_position", -1));

        return plot;
    }

    /**
     * Copies six logger settings into a new ExperimentProperties. Missing values default to 0,
     * except the trigger channel, which defaults to -1.
     */
    private ExperimentProperties getExpPropsAccordingToJson(JSONObject logParams) {
        ExperimentProperties expProps = new ExperimentProperties();
        expProps.setSamplingRateType(logParams.optInt("sample_time_unit", 0));
        expProps.setSamplingPerRate(logParams.optInt("sample_rate", 0));
        expProps.setNumOfSamples(logParams.optInt("number_of_samples", 0));
        expProps.setTriggerMode(logParams.optInt("trigger_mode", 0));
        expProps.setTriggerChannel(logParams.optInt("trigger_channel", -1));
        expProps.setTriggerLevel(logParams.optInt("trigger_level", 0));

        return expProps;
    }

    /**
     * Reads the file into a byte array sized by available(), decodes it as UTF-8 and parses it. A
     * missing file, a read error or invalid JSON each return null.
     */
    private JSONObject loadJSONFromFile(String pathAndNameOfFile) {
        String jsonString;
        // try-with-resources closes the stream before the JSON parsing starts.
        try (FileInputStream fIn = new FileInputStream(pathAndNameOfFile)) {

            // estimate the needed buffer capacity
            int size = fIn.available();
            byte[] buffer = new byte[size];

            fIn.read(buffer);

            // The bytes are decoded as UTF-8 explicitly rather than with the platform default
            // charset.
            jsonString = new String(buffer, "UTF-8");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        try {
            JSONObject j = new JSONObject(jsonString);
            return j;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Stores the formation path and opens both archives; it must be called before any slide is
     * loaded. Both archives are opened in one try block. If the gallery archive fails to open, the
     * main archive is not reassigned and keeps its previous value.
     */
    public static void setPathAndNameToActivityContents(String pathAndNameOfFile, String galleryResourceFilePath, String mainResourceFilePath) {
        mPathAndNameOfFormationFile = pathAndNameOfFile;

        try {
            galleryResourceFile = new ZipResourceFile(galleryResourceFilePath);
            mainResourceFile = new ZipResourceFile(mainResourceFilePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }



    /**
     * Create slide name list for the gallery navigation bar
     * Iterates over all entries in the zip and adding slide name for every slide
     * @return a List of slide name for nav bar
     */
    ArrayList<Fragment_UI_NavigationBar.SlideNavigationData> getSlidesNavigationData(Context context, int slideIndex) {
        ArrayList<Fragment_UI_NavigationBar.SlideNavigationData> slidesNavigationData = new ArrayList<>();
        // A null gallery archive skips the loop and yields an empty list.
        if (galleryResourceFile == null != true) {
            for (ZipResourceFile.ZipEntryRO entry : galleryResourceFile.getAllEntries()) {
                String thumbFileName = null;
                try {
                    // Entries whose names resolve outside the cache directory are not extracted,
                    // but they still get a navigation entry with a null thumbnail path.
                    if (isInCacheDir(context, entry.mFileName)) {
                        // Thumbnails are extracted with the same 1024 argument as images and are
                        // read through a BufferedInputStream.
                        File fileToWrite = FileUtils.writeInputStreamToFile(new BufferedInputStream(galleryResourceFile.getInputStream(entry.mFileName)),
                                                                            context.getCacheDir().getAbsolutePath(),
                                                                            entry.mFileName,
                                                                            new Decryption_XorRotation(m_decryptKey, 1024));

                        if (fileToWrite != null) {
                            thumbFileName = fileToWrite.getAbsolutePath();
                        }
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                }

                // The display name is derived from the entry's file name by Utils.removeExtension.
                String slideName = Utils.removeExtension(entry.mFileName);

                slidesNavigationData.add(new Fragment_UI_NavigationBar.SlideNavigationData(thumbFileName, slideName));
            }
        }
        // Entries arrive in archive order, so the list is sorted by SlideNavigationData's natural
        // ordering before it is returned.
        Collections.sort(slidesNavigationData);
        return slidesNavigationData;
    }

    /**
     * Resolves the name against the canonical cache directory and accepts it only if the canonical
     * result lies strictly below that directory. "thumbs/a.png" passes, while "../a.png" resolves
     * to the cache's parent and fails. A name that resolves to the directory itself also fails,
     * because the prefix must include the trailing separator. An IOException while resolving
     * counts as outside.
     */
    private static boolean isInCacheDir(Context context, String fileName) {
        try {
            File cacheDir = context.getCacheDir().getCanonicalFile();
            File target = new File(cacheDir, fileName).getCanonicalFile();
            return target.getPath().startsWith(cacheDir.getPath() + File.separator);
        }
        catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

}
