/*
 * Collects the string tokens for question, answer, data, format, part and template kinds as static
 * fields shared by the rest of the code.
 */
package net.minebex.soccer.ui.helper;

/**
 * Class for String type object
 * statics String type object
 */
public class DataType {
    public static String TYPE_QUESTION_SINGLE_QUESTION = "SINGLEQUESTION";
    public static String TYPE_QUESTION_MULTIPE_QUESTION = "MULTIPLEQUESTION";

    public static String TYPE_ANSWER_SINGLE_CHOICE = "SINGLECHOICE";
    public static String TYPE_ANSWER_MULTIPLE_CHOICE = "MULTIPLECHOICE";
    public static String TYPE_ANSWER_FREE_TEXT = "FREETEXT";

    public static String DATA_TYPE_TEXT = "TEXT";
    public static String DATA_TYPE_IMAGE = "IMAGE";
    public static String DATA_TYPE_VIDEO = "VIDEO";

    public static String DATA_FORMAT_PLAIN = "PLAIN";
    public static String DATA_FORMAT_HTML = "HTML";
    public static String DATA_FORMAT_URL = "URL";
    public static String DATA_FORMAT_BASE64 = "BASE64";

    /**
     * The question and answer part tokens carry identical text, so a string comparison alone
     * cannot tell which of the two pairs a value came from.
     */
    public static String DATAPART_QUESTION_SINGLEPART = "SINGLEPART";
    public static String DATAPART_QUESTION_MULTIPART = "MULTIPART";

    public static String DATAPART_ANSWER_SINGLEPART = "SINGLEPART";
    public static String DATAPART_ANSWER_MULTIPART = "MULTIPART";

    public static String CONTENT_SOURCE_NAME = "DAILYMOTION";

    /**
     * Template and card view tokens are upper-case words run together without separators; any
     * comparison must use exactly this spelling.
     */
    public static String DEFAULT_TEMPLATE = "DEFAULT";
    public static String ICONTEXT_TEMPLATE = "ICONTEXT";
    public static String THUMBNAIL_CENTER_TEMPLATE = "THUMBNAILCENTER";
    public static String THUMBNAIL_FULL_TEMPLATE = "THUMBNAILFULL";
    public static String THUMBNAIL_TEXT_TEMPLATE = "THUMBNAILTEXT";

    public static String CARDVIEWICONDETAIL = "CARDVIEWICONDETAIL";
    public static String CARDVIEWTHUMBNAILDETAIL = "CARDVIEWTHUMBNAILDETAIL";




}
