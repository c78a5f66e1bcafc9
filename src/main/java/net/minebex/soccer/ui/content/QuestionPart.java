/*
 * Holds one part of a question's content: its type, format, content type and value, read by
 * parseFrom as four required strings.
 */
package net.minebex.soccer.ui.content;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestionPart {
    private String type;
    private String format;
    private String contentType;
    private String value;

    public QuestionPart(String type, String format, String contentType, String value) {
        this.type = type;
        this.format = format;
        this.contentType = contentType;
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public String getFormat() {
        return format;
    }

    public String getContentType() {
        return contentType;
    }

    public String getValue() {
        return value;
    }

    /**
     * If any of data_type, data_format, data_content_type or data_value is missing, JSONException
     * is thrown to the caller and no part is built.
     */
    public static QuestionPart parseFrom(JSONObject json) throws JSONException {
        if (json == null)
            throw new JSONException("null object");

        return new QuestionPart(json.getString("data_type"), json.getString("data_format"),
                json.getString("data_content_type"), json.getString("data_value"));
    }

}
