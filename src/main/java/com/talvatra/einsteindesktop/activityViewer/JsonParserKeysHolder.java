/*
 * Holds the string keys used to read a JSON activity description, plus the widget type names and
 * the bar calculation codes that appear as values in it. The keys are grouped by what they
 * describe: the activity and screen size, slides, widgets in general, then shape, graph, text,
 * media and question widgets. Every key is a protected static final String, so a subclass or a
 * class in this package can read it without an instance. Many literals repeat across groups, so a
 * key names a field only within the JSON object it is looked up in.
 */
package com.talvatra.einsteindesktop.activityViewer;

/**
 * Declares no constructor, so the implicit public one lets it be instantiated or subclassed; from
 * outside the package, subclassing is the only way to reach the non-static widget type names.
 */
public class JsonParserKeysHolder {

    //region keys vars for top section
    protected static final String jsonKey_activityProperties = "activity_1";
    /**
     * Screen size keys; this class gives no unit for the values read under them.
     */
    protected static final String jsonKey_screenHeight = "screenHeight";
    protected static final String jsonKey_screenWidth = "screenWidth";

    /**
     * Key of the slides array; bgColor, the next key, is also the literal for the multiple choice
     * answer background and the matrix background keys.
     */
    protected static final String jsonKey_slidesArray = "slides";
    protected static final String jsonKey_slideBgColor = "bgColor";
    protected static final String jsonKey_titleElementHeight = "titleElementHeight";
    protected static final String jsonKey_titleElementBgColor = "titleElementBgColor";

    /**
     * The widgets array key and the keys below it are shared by every widget type; type-specific
     * keys follow in their own groups.
     */
    protected static final String jsonKey_widgetsArray = "widgets";
    protected static final String jsonKey_widgetsId = "id";
    protected static final String jsonKey_widgetType = "type";
    /**
     * The width and height literals are also the matrix radio button size keys, and height is also
     * the open question height key, so they differ only by the object they are looked up in.
     */
    protected static final String jsonKey_widgetLeft = "left";
    protected static final String jsonKey_widgetTop = "top";
    protected static final String jsonKey_widgetWidth = "width";
    protected static final String jsonKey_widgetHeight = "height";
    /**
     * The literal carries the unit, so the rotation angle is read in degrees.
     */
    protected static final String jsonKey_widgetRotationAngle = "rotation_degrees";
    protected static final String jsonKey_direction = "widget_direction";
    protected static final String jsonKey_zIndex = "zIndex";
    /**
     * falseText and trueText sit with the general widget keys, while the matrix true/false text
     * colors and font size have their own group further down.
     */
    protected static final String jsonKey_falseText = "falseText";
    protected static final String jsonKey_trueText = "trueText";
    //endregion keys vars for top section

    //region keys for shape widgets
    protected static final String jsonKey_shapeBgColor = "fill_color";
    /**
     * The arrow head angle key sits with the shape keys, next to fill_color, which is the shape
     * background color.
     */
    protected static final String jsonKey_widgetArrowHeadAngle = "arrow_head_angle";
    //endregion keys for shape widgets

    //region widget type section
    //indicates the type of widget to be created, possible values for the key "type":
    protected final String widgetType_oval = "ellipse";
    /**
     * Unlike the keys, these type names are instance fields, so static code cannot name them and
     * each instance holds its own reference to the same literals.
     */
    protected final String widgetType_rect = "rect";
    protected final String widgetType_triangle = "triangle";
    protected final String widgetType_arrow = "arrow";
    protected final String widgetType_lineGraph = "line_graph";
    protected final String widgetType_barGraph = "bar_graph";
    /**
     * The literal text is also the value of the text view key and the multiple choice answer text
     * key; here it is a value of the type key, not a key.
     */
    protected final String widgetType_text = "text";
    protected final String widgetType_image = "image";
    protected final String widgetType_audio = "audio";
    protected final String widgetType_video = "video";

    /**
     * The question types use mixed case, so a case-sensitive String.equals against the type value
     * must match QA_ exactly.
     */
    protected final String widgetType_QnAMultiple = "QA_multiple";
    protected final String widgetType_QnAOpenQuestion = "QA_openQuestion";
    protected final String widgetType_QnAMatrix = "QA_matrix";



    /**
     * Lists 13 kinds in the same order as the 13 type strings above, but nothing in this class
     * links a string to its constant, so reordering either side breaks no code shown here. A
     * nested enum is implicitly static.
     */
    enum EN_widgetType {
        oval, rect, triangle, arrow,
        lineGraph, barGraph,
        text, image, audio, video,
        QnA_multiple, QnA_openQuestion, QnA_matrix
    }
    //endregion widget type section

    //region keys vars for graph widget
    protected static final String jsonKey_Graph_title = "title";
    /**
     * The literals differ from the constant names: rateType reads sample_time_unit and
     * samplesPerRate reads sample_rate; only the literal has to match the JSON.
     */
    protected static final String jsonKey_Graph_rateType = "sample_time_unit";
    protected static final String jsonKey_Graph_samplesPerRate = "sample_rate";
    protected static final String jsonKey_Graph_numOfSamples = "number_of_samples";
    /**
     * Key for the logger values of a graph; it belongs to the keys shared by line and bar graphs.
     */
    protected static final String jsonKey_Graph_logger_values = "logger_values";
    /**
     * The three trigger keys give the trigger channel, level and mode.
     */
    protected static final String jsonKey_Graph_triggerChannel = "trigger_channel";
    protected static final String jsonKey_Graph_triggerLevel = "trigger_level";
    protected static final String jsonKey_Graph_triggerMode = "trigger_mode";
    //endregion keys vars for graph widget

    //region keys for line graph
    protected static final String jsonKey_Line_Graph_bottomScale_text = "x_axis_title";
    /**
     * The line graph names its bottom scale keys x_axis, so its title key is x_axis_title, while
     * the bar graph uses y_axis_title for its scale.
     */
    protected static final String jsonKey_Line_Graph_bottomScale_bgColor = "x_axis_bg_color";
    protected static final String jsonKey_Line_Graph_plotArray = "plots";

    /**
     * x scale bounds are line graph keys with no plot_ prefix, while the y scale bounds below
     * carry it; the y literals are the same as the bar keys' y_scale_min and y_scale_max.
     */
    protected static final String jsonKey_Line_Graph_xScaleMin = "x_scale_min";
    protected static final String jsonKey_Line_Graph_xScaleMax = "x_scale_max";

    protected static final String jsonKey_Line_Graph_plot_yScaleMax = "y_scale_max";
    protected static final String jsonKey_Line_Graph_plot_yScaleMin = "y_scale_min";
    protected static final String jsonKey_Line_Graph_plot_color = "plot_color";
    /**
     * sensor_id and sensor_channel are also the bar keys' literals.
     */
    protected static final String jsonKey_Line_Graph_plot_sensorId = "sensor_id";
    protected static final String jsonKey_Line_Graph_plot_sensorChannel = "sensor_channel";
    protected static final String jsonKey_Line_Graph_plot_yScale_position = "y_scale_position";
    /**
     * headerText reads y_axis_title, the same literal as the bar graph's yScale_title key.
     */
    protected static final String jsonKey_Line_Graph_plot_headerText = "y_axis_title";
    //endregion keys for line graph

    //region keys for bar graph
    protected static final String jsonKey_Bar_Graph_yScale_title = "y_axis_title";
    protected static final String jsonKey_Bar_Graph_yScale_bgColor = "y_axis_bg_color";
    /**
     * Key of the bars array; the title, sensor and scale keys below share literals with the graph
     * and plot keys.
     */
    protected static final String jsonKey_Bar_Graph_barArray = "bars";

    protected static final String jsonKey_Bar_Graph_bar_title = "title";
    protected static final String jsonKey_Bar_Graph_bar_sensorId = "sensor_id";
    protected static final String jsonKey_Bar_Graph_bar_sensorChannel = "sensor_channel";
    protected static final String jsonKey_Bar_Graph_bar_yScaleMin = "y_scale_min";
    protected static final String jsonKey_Bar_Graph_bar_yScaleMax = "y_scale_max";
    protected static final String jsonKey_Bar_Graph_bar_color = "bar_color";
    /**
     * A bar has a predict color and a has_predict key next to its normal bar_color.
     */
    protected static final String jsonKey_Bar_Graph_bar_predict_color = "bar_predict_color";
    protected static final String jsonKey_Bar_Graph_bar_has_predict = "has_predict";
    protected static final String jsonKey_Bar_Graph_bar_calculation_mode = "calculation_mode";

    /**
     * Four distinct codes, 0 through 3, so a switch on an int read from the data can tell last,
     * highest, lowest and average apart.
     */
    protected static final int BAR_CALCULATION_MODE_LAST = 0;
    protected static final int BAR_CALCULATION_MODE_HIGHEST = 1;
    protected static final int BAR_CALCULATION_MODE_LOWEST = 2;
    protected static final int BAR_CALCULATION_MODE_AVERAGE = 3;
    //endregion keys for bar graph

    //region keys for textView
    protected static final String jsonKey_textView_text = "text";
    /**
     * Text view padding keys cover left, right and top.
     */
    protected static final String jsonKey_textView_text_paddingLeft = "paddingLeft";
    protected static final String jsonKey_textView_text_paddingRight = "paddingRight";
    protected static final String jsonKey_textView_text_paddingTop = "paddingTop";
    /**
     * Key for the text view's default font size.
     */
    protected static final String jsonKey_textView_text_defaultFontSize = "defaultFontSize";
    //endregion keys for textView

    //region keys for imageView
    protected static final String jsonKey_imageView_fileUrl = "fileUrl";
    //endregion keys for imageView

    //region keys for audioView
    protected static final String jsonKey_audioView_fileUrl = "fileUrl";
    //endregion keys for audioView

    //region keys for videoView
    protected static final String jsonKey_videoView_youtubeId = "youtube_id";
    /**
     * A video can be given by youtube_id or by fileUrl; fileUrl is also the image and audio key.
     */
    protected static final String jsonKey_videoView_fileUrl = "fileUrl";
    //endregion keys for videoView

    //region keys vars for QnA widgets
        //region keys for Multiple choice
        protected static final String jsonKey_multipleChoice_questionMarginTop = "questionTextMarginTop";
        /**
         * The multiple choice question keys cover margins, height, text, font size, colors and
         * background; questionFontSize is also the open question and matrix literal.
         */
        protected static final String jsonKey_multipleChoice_questionMarginLeft = "questionTextMarginLeft";
        protected static final String jsonKey_multipleChoice_questionHeight = "questionHeight";
        protected static final String jsonKey_multipleChoice_questionText = "questionText";
        protected static final String jsonKey_multipleChoice_questionFontSize = "questionFontSize";
        protected static final String jsonKey_multipleChoice_questionTextColor = "questionTextColor";
        protected static final String jsonKey_multipleChoice_questionBgColor = "questionBgColor";


        /**
         * Key of the answers array; each answer reads isCorrect and the per-answer text and color
         * keys further down.
         */
        protected static final String jsonKey_multipleChoice_answerArr = "answers";
        protected static final String jsonKey_multipleChoice_lineColor = "lineColor";
        /**
         * Key of the answerSettings object, which the answer height, icon, text and feedback
         * margin keys below belong to.
         */
        protected static final String jsonKey_multipleChoice_answer_settings = "answerSettings";
        protected static final String jsonKey_multipleChoice_answer_isCorrect = "isCorrect";

        protected static final String jsonKey_multipleChoice_answer_settings_answerHeight = "answerHeight";

        protected static final String jsonKey_multipleChoice_answer_settings_answerIconMarginTop = "answerIconMarginTop";
        protected static final String jsonKey_multipleChoice_answer_settings_answerIconMarginLeft = "answerIconMarginLeft";

        protected static final String jsonKey_multipleChoice_answer_settings_answerTextMarginTop = "answerTextMarginTop";
        protected static final String jsonKey_multipleChoice_answer_settings_answerTextMarginLeft = "answerTextMarginLeft";
        protected static final String jsonKey_multipleChoice_answer_settings_answerFontSize = "answerFontSize";

        protected static final String jsonKey_multipleChoice_answer_settings_answerFeedbackMarginTop = "answerFeedbackMarginTop";
        protected static final String jsonKey_multipleChoice_answer_settings_answerFeedbackMarginLeft = "answerFeedbackMarginLeft";


        /**
         * Key of the check button settings object; the 22 literals of this group are identical to
         * the 22 in the matrix check button group.
         */
        protected static final String jsonKey_multipleChoice_btn_check_answer_settings = "checkButtonSettings";
        protected static final String jsonKey_multipleChoice_btn_check_answer_text = "checkAnswerBtnText";
        protected static final String jsonKey_multipleChoice_btn_check_answer_padding_top = "checkAnswerBtnPaddingTop";
        protected static final String jsonKey_multipleChoice_btn_check_answer_padding_right = "checkAnswerBtnPaddingRight";

        /**
         * Fill, border and text each have a normal, pressed and disabled key; the normal literals
         * contain Answer while the pressed and disabled ones do not, so the three cannot be built
         * from one pattern.
         */
        protected static final String jsonKey_multipleChoice_btn_check_answer_checkAnswerBtnNormal = "checkAnswerBtnAnswerNormal";
        protected static final String jsonKey_multipleChoice_btn_check_answer_checkAnswerBtnPressed = "checkAnswerBtnPressed";
        protected static final String jsonKey_multipleChoice_btn_check_answer_checkAnswerBtnDisabled = "checkAnswerBtnDisabled";

        protected static final String jsonKey_multipleChoice_btn_check_answer_checkAnswerBtnBorderNormal = "checkAnswerBtnBorderAnswerNormal";
        protected static final String jsonKey_multipleChoice_btn_check_answer_checkAnswerBtnBorderPressed = "checkAnswerBtnBorderPressed";
        protected static final String jsonKey_multipleChoice_btn_check_answer_checkAnswerBtnBorderDisabled = "checkAnswerBtnBorderDisabled";
        /**
         * Border width and radius have no state variant and apply to all three button states.
         */
        protected static final String jsonKey_multipleChoice_btn_check_answer_checkAnswerBtnBorderWidth = "checkAnswerBtnBorderWidth";
        protected static final String jsonKey_multipleChoice_btn_check_answer_checkAnswerBtnBorderRadius = "checkAnswerBtnBorderRadius";

        protected static final String jsonKey_multipleChoice_btn_check_answer_checkAnswerBtnTextNormal = "checkAnswerBtnTextAnswerNormal";
        protected static final String jsonKey_multipleChoice_btn_check_answer_checkAnswerBtnTextPressed = "checkAnswerBtnTextPressed";
        protected static final String jsonKey_multipleChoice_btn_check_answer_checkAnswerBtnTextDisabled = "checkAnswerBtnTextDisabled";
        protected static final String jsonKey_multipleChoice_btn_check_answer_checkAnswerBtnFontSize = "checkAnswerBtnFontSize";

        /**
         * Four margin keys here; the four padding keys are split, with top and right above and
         * bottom and left below.
         */
        protected static final String jsonKey_multipleChoice_btn_check_answer_margin_left = "checkAnswerBtnMarginLeft";
        protected static final String jsonKey_multipleChoice_btn_check_answer_margin_right = "checkAnswerBtnMarginRight";
        protected static final String jsonKey_multipleChoice_btn_check_answer_margin_top = "checkAnswerBtnMarginTop";
        protected static final String jsonKey_multipleChoice_btn_check_answer_margin_bottom = "checkAnswerBtnMarginBottom";

        protected static final String jsonKey_multipleChoice_btn_check_answer_padding_bottom = "checkAnswerBtnPaddingBottom";
        protected static final String jsonKey_multipleChoice_btn_check_answer_padding_left = "checkAnswerBtnPaddingLeft";


        /**
         * The per-answer keys; text and bgColor repeat literals used elsewhere.
         */
        protected static final String jsonKey_multipleChoice_answer_text = "text";
        protected static final String jsonKey_multipleChoice_answer_textColor = "textColor";
        protected static final String jsonKey_multipleChoice_answer_bgColor = "bgColor";
        protected static final String jsonKey_multipleChoice_answer_bgAnswerChosenColor = "bgAnswerChosenColor";
        protected static final String jsonKey_multipleChoice_answer_isFeedbackItalic = "isFeedbackItalic";
        /**
         * feedBackText and feedBackFontSize spell B in capitals while isFeedbackItalic does not;
         * keys match case-sensitively.
         */
        protected static final String jsonKey_multipleChoice_answer_feedBackText = "feedBackText";
        protected static final String jsonKey_multipleChoice_answer_feedBackFontSize = "feedBackFontSize";
        protected static final String jsonKey_multipleChoice_answer_feedBackColorCorrect = "feedBackColorCorrect";
        protected static final String jsonKey_multipleChoice_answer_feedBackColorWrong = "feedBackColorWrong";
        /**
         * Three icon keys give the unchecked, checked and verified states of an answer.
         */
        protected static final String jsonKey_multipleChoice_answer_image_state_unchecked = "iconUnChecked";
        protected static final String jsonKey_multipleChoice_answer_image_state_checked = "iconChecked";
        protected static final String jsonKey_multipleChoice_answer_image_state_verified = "iconVerified";

        //endregion keys for Multiple choice


        //region keys for open question
        protected static final String jsonKey_openQuestion_questionText = "question";
        /**
         * Open question keys for the question margins, font size, colors and background.
         */
        protected static final String jsonKey_openQuestion_questionMarginLeft = "questionMarginLeft";
        protected static final String jsonKey_openQuestion_questionMarginRight = "questionMarginRight";
        protected static final String jsonKey_openQuestion_questionMarginTop = "questionMarginTop";
        protected static final String jsonKey_openQuestion_questionFontSize = "questionFontSize";
        protected static final String jsonKey_openQuestion_questionTextColor = "questionTextColor";
        protected static final String jsonKey_openQuestion_questionBgColor = "questionBgColor";
        /**
         * questionFixedHeight reads questionContainerHeight, while question_height reads the plain
         * height literal that the general widget height key also uses.
         */
        protected static final String jsonKey_openQuestion_questionFixedHeight = "questionContainerHeight";

        protected static final String jsonKey_openQuestion_question_height = "height";

        /**
         * Answer margins cover all four sides, unlike the question margins, which have no bottom.
         */
        protected static final String jsonKey_openQuestion_answerMarginLeft = "answerMarginLeft";
        protected static final String jsonKey_openQuestion_answerMarginRight = "answerMarginRight";
        protected static final String jsonKey_openQuestion_answerMarginTop = "answerMarginTop";
        protected static final String jsonKey_openQuestion_answerMarginBottom = "answerMarginBottom";

        protected static final String jsonKey_openQuestion_answerTextColor = "answerTextColor";
        protected static final String jsonKey_openQuestion_answerBgColor = "answerBgColor";

        /**
         * answerGravity reads layOutType; the literal, with its capital O, is what must match.
         */
        protected static final String jsonKey_openQuestion_answerGravity = "layOutType";

        //endregion keys for open question


        //region keys for matrix question
            //region matrix question section
            protected static final String jsonKey_matrix_questionText = "questionText";
            /**
             * The matrix question margins use the unprefixed literals marginLeft and marginRight.
             */
            protected static final String jsonKey_matrix_questionMarginLeft = "marginLeft";
            protected static final String jsonKey_matrix_questionMarginRight = "marginRight";
            protected static final String jsonKey_matrix_questionFeedbackMarginTop = "questionFeedbackMarginTop";
            protected static final String jsonKey_matrix_questionFeedbackMarginLeft = "questionFeedbackMarginLeft";
            protected static final String jsonKey_matrix_questionFontSize = "questionFontSize";
            /**
             * TextColor starts with a capital T, unlike the other color literals.
             */
            protected static final String jsonKey_matrix_TextColor = "TextColor";
            protected static final String jsonKey_matrix_questionFontFamily = "fontFamily";
            protected static final String jsonKey_matrix_questionTextPaddingLeft = "questionTextPaddingLeft";
            protected static final String jsonKey_matrix_questionTextPaddingRight = "questionTextPaddingRight";

            /**
             * position is also the literal of the answer radio button position key.
             */
            protected static final String jsonKey_matrix_questionPosition = "position";
            protected static final String jsonKey_matrix_questionHeight = "questionHeight";
            //endregion matrix question section

            //region matrix feedback section
            protected static final String jsonKey_matrix_feedBackFontSizeCorrect = "feedBackFontSizeCorrect";
            /**
             * Feedback keys come in correct and wrong pairs for font size, text and color, plus
             * italic and font family keys shared by both.
             */
            protected static final String jsonKey_matrix_feedBackFontSizeWrong = "feedBackFontSizeWrong";
            protected static final String jsonKey_matrix_feedBackTextCorrect = "feedBackTextCorrect";
            /**
             * The literal is feedBackTextInCorrect, with a capital C.
             */
            protected static final String jsonKey_matrix_feedBackTextInCorrect = "feedBackTextInCorrect";
            protected static final String jsonKey_matrix_feedBackColorCorrect = "feedBackColorCorrect";
            protected static final String jsonKey_matrix_feedBackColorWrong = "feedBackColorWrong";
            protected static final String jsonKey_matrix_isFeedbackItalic = "isFeedbackItalic";
            protected static final String jsonKey_matrix_feedBackFontFamily = "feedBackFontFamily";
            //endregion matrix feedback section

            //region matrix bitmap radioBtns section
            protected static final String jsonKey_matrix_radioBtnOn_imageUrl = "radioBtnOn_imageUrl";
            /**
             * Keys for the image URLs of the on and off radio buttons.
             */
            protected static final String jsonKey_matrix_radioBtnOff_imageUrl = "radioBtnOff_imageUrl";
            //endregion matrix bitmap radioBtns section

            //region matrix bg & line colors section
            protected static final String jsonKey_matrix_bgColor = "bgColor";
            /**
             * The matrix grid line reads gridLineColor, while the multiple choice line color reads
             * lineColor.
             */
            protected static final String jsonKey_matrix_lineColor = "gridLineColor";
            //endregion matrix bg & line colors section


            //region matrix true false section
            protected static final String jsonKey_matrix_questionTrueTextColor = "trueTextColor";
            protected static final String jsonKey_matrix_questionFalseTextColor = "falseTextColor";
            /**
             * One fontSize key applies to both the true and the false text.
             */
            protected static final String jsonKey_matrix_falseTrueFontSize = "fontSize";
            //endregion matrix true false section


            //region matrix answer text & position section
            protected static final String jsonKey_matrix_answerText = "answer";
            /**
             * The radio button keys reuse position, width and height.
             */
            protected static final String jsonKey_matrix_answerRadioBtnSettings_position = "position";
            protected static final String jsonKey_matrix_answerRadioBtnSettings_width = "width";
            protected static final String jsonKey_matrix_answerRadioBtnSettings_height = "height";
            //endregion matrix answer text & position section


            //region matrix check answer button section
            protected static final String jsonKey_matrix_btn_check_answer_settings = "checkButtonSettings";
            /**
             * Same 22 literals as the multiple choice check button group, so a button is
             * configured the same way under either question type.
             */
            protected static final String jsonKey_matrix_btn_check_answer_text = "checkAnswerBtnText";
            protected static final String jsonKey_matrix_btn_check_answer_padding_top = "checkAnswerBtnPaddingTop";
            protected static final String jsonKey_matrix_btn_check_answer_padding_right = "checkAnswerBtnPaddingRight";

            protected static final String jsonKey_matrix_btn_check_answer_checkAnswerBtnNormal = "checkAnswerBtnAnswerNormal";
            protected static final String jsonKey_matrix_btn_check_answer_checkAnswerBtnPressed = "checkAnswerBtnPressed";
            protected static final String jsonKey_matrix_btn_check_answer_checkAnswerBtnDisabled = "checkAnswerBtnDisabled";

            protected static final String jsonKey_matrix_btn_check_answer_checkAnswerBtnBorderNormal = "checkAnswerBtnBorderAnswerNormal";
            protected static final String jsonKey_matrix_btn_check_answer_checkAnswerBtnBorderPressed = "checkAnswerBtnBorderPressed";
            protected static final String jsonKey_matrix_btn_check_answer_checkAnswerBtnBorderDisabled = "checkAnswerBtnBorderDisabled";
            protected static final String jsonKey_matrix_btn_check_answer_checkAnswerBtnBorderWidth = "checkAnswerBtnBorderWidth";
            protected static final String jsonKey_matrix_btn_check_answer_checkAnswerBtnBorderRadius = "checkAnswerBtnBorderRadius";

            protected static final String jsonKey_matrix_btn_check_answer_checkAnswerBtnTextNormal = "checkAnswerBtnTextAnswerNormal";
            protected static final String jsonKey_matrix_btn_check_answer_checkAnswerBtnTextPressed = "checkAnswerBtnTextPressed";
            protected static final String jsonKey_matrix_btn_check_answer_checkAnswerBtnTextDisabled = "checkAnswerBtnTextDisabled";
            protected static final String jsonKey_matrix_btn_check_answer_checkAnswerBtnFontSize = "checkAnswerBtnFontSize";

            protected static final String jsonKey_matrix_btn_check_answer_margin_left = "checkAnswerBtnMarginLeft";
            protected static final String jsonKey_matrix_btn_check_answer_margin_right = "checkAnswerBtnMarginRight";
            protected static final String jsonKey_matrix_btn_check_answer_margin_top = "checkAnswerBtnMarginTop";
            protected static final String jsonKey_matrix_btn_check_answer_margin_bottom = "checkAnswerBtnMarginBottom";

            protected static final String jsonKey_matrix_btn_check_answer_padding_bottom = "checkAnswerBtnPaddingBottom";
            protected static final String jsonKey_matrix_btn_check_answer_padding_left = "checkAnswerBtnPaddingLeft";
            //endregion matrix check answer button section

        //endregion keys for matrix question
    //endregion keys vars for QnA widgets
}
