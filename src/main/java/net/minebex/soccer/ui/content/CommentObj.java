/*
 * Holds one comment read from a JSON object and exposes it through getters; the message and the
 * three data fields can also be changed by setters. The static parseFrom reads the required
 * author, text, date and ownership keys, converts the UTC timestamp to milliseconds, parses the
 * optional edit and delete endpoints, builds the object, and only then fills the optional data
 * fields. Keys that are absent or JSON null leave their field null or false.
 */
package net.minebex.soccer.ui.content;

import java.util.Date;

import net.minebex.soccer.ui.helper.EndpointAPI;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentObj extends BaseContent{
    private String name;
    private String avatarUrl;
    private String message;
    /**
     * Built from comment_date_utc after it is scaled to milliseconds; whenString is kept
     * separately as the server's text and is not derived from this Date.
     */
    private Date when;
    private String whenString;
    private boolean isMe;
    private boolean isEdited;
    /**
     * Both stay null when the matching key is missing or JSON null, so callers must check them
     * before use.
     */
    private EndpointAPI nextEdit, nextDelete;

    private String dataUrl = null;
    private String dataScreenshot = null;
    private String dataAdditionalInfo = null;
    private boolean editedByAdmin;

    public CommentObj(String name, String avatarUrl, String message, Date when, String whenString, boolean isMe, boolean isEdited, boolean editedByAdmin, EndpointAPI nextEdit, EndpointAPI nextDelete) {
        this.name = name;
        this.avatarUrl = avatarUrl;
        this.message = message;
        this.when = when;
        this.whenString = whenString;
        this.editedByAdmin = editedByAdmin;
        this.isMe = isMe;
        this.isEdited = isEdited;
        this.nextEdit = nextEdit;
        this.nextDelete = nextDelete;
    }

    /**
     * Overwrites all three data fields at once, so passing null for one of them clears any value
     * set earlier.
     */
    public void setDataURLInfo(String url, String screenshot, String additional){
        this.dataUrl = url;
        this.dataScreenshot = screenshot;
        this.dataAdditionalInfo = additional;
    }

    public String getName() {
        return name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public Date getWhen() {
        return when;
    }

    public String getWhenString() {
        return whenString;
    }

    public boolean isMe() {
        return isMe;
    }

    public EndpointAPI getNextEdit() {
        return nextEdit;
    }

    public EndpointAPI getNextDelete() {
        return nextDelete;
    }

    public void setDataUrl(String dataUrl) {
        this.dataUrl = dataUrl;
    }

    public void setDataScreenshot(String dataScreenshot) {
        this.dataScreenshot = dataScreenshot;
    }

    public void setDataAdditionalInfo(String dataAdditionalInfo) {
        this.dataAdditionalInfo = dataAdditionalInfo;
    }

    public String getDataUrl() {
        return dataUrl;
    }

    public String getDataScreenshot() {
        return dataScreenshot;
    }

    public String getDataAdditionalInfo() {
        return dataAdditionalInfo;
    }

    public boolean isEditedByAdmin() {
        return editedByAdmin;
    }

    public boolean isEdited() {
        return isEdited;
    }

    /**
     * Throws JSONException when obj is null or when a required key is missing: user_fullname,
     * user_url_picture, comment_text, comment_date_string, is_me or comment_date_utc.
     */
    public static CommentObj parseFrom(JSONObject obj) throws JSONException {
        if (obj==null)
            throw new JSONException("null object");
        long temp = 0;

        // The timestamp arrives as a string, so a non-numeric value fails here with
        // NumberFormatException rather than JSONException. Values below 10^12 are taken as
        // seconds, so 1600000000 becomes 1600000000000 ms, while 1600000000000 is left as it is
        // because it is already in milliseconds.
        temp = Long.parseLong(obj.getString("comment_date_utc"));
        if (temp < 1000000000000L){
            temp*=1000;
        }

        Date utc = new Date(temp);
        EndpointAPI nextEdit = null;
        EndpointAPI nextDelete = null;

        if (obj.has("next_edit") && !obj.isNull("next_edit")){
            nextEdit = EndpointAPI.parseFrom(obj.getJSONObject("next_edit"));
        }

        if (obj.has("next_delete") && !obj.isNull("next_delete")){
            nextDelete = EndpointAPI.parseFrom(obj.getJSONObject("next_delete"));
        }

        boolean hasEditedByAdmin = false;
        // Only presence is checked, so a missing key keeps the default false; has_edited below
        // works the same way.
        if (obj.has("edited_by_admin")){
            hasEditedByAdmin = obj.getBoolean("edited_by_admin");
        }

        boolean isEdited = false;
        if (obj.has("has_edited")){
            isEdited = obj.getBoolean("has_edited");
        }

        CommentObj commentObj = new CommentObj(obj.getString("user_fullname"),
                obj.getString("user_url_picture"),
                obj.getString("comment_text"),
                utc,
                obj.getString("comment_date_string"),
                obj.getBoolean("is_me"),
                isEdited,
                hasEditedByAdmin,
                nextEdit,
                nextDelete);

        // The data fields are set after construction because the constructor takes none of them;
        // the has and isNull pair skips keys that are absent or explicitly null.
        if (obj.has("data_url") && !obj.isNull("data_url")){
            String url = obj.getString("data_url");
            commentObj.setDataUrl(url);
        }

        if (obj.has("data_screenshot") && !obj.isNull("data_screenshot")){
            String screenshot = obj.getString("data_screenshot");
            commentObj.setDataScreenshot(screenshot);
        }

        if (obj.has("data_additional_info") && !obj.isNull("data_additional_info")){
            String additional = obj.getString("data_additional_info");
            commentObj.setDataAdditionalInfo(additional);
        }

        return commentObj;
    }

}
