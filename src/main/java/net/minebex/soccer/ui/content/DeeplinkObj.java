/*
 * Holds a deep-link card: display text, three image sizes, link identifiers, Android app and store
 * links, and an optional viewer count and location. parse reads the top-level keys and a nested
 * android object and passes them to the constructor. Every key is required except template_mode,
 * total_viewer and location. The viewer count and location are applied afterwards through setters,
 * because the constructor does not take them. Each value is kept as a String exactly as read.
 */
package net.minebex.soccer.ui.content;

import net.minebex.soccer.ui.helper.DataType;

import org.json.JSONException;
import org.json.JSONObject;

public class DeeplinkObj extends BaseContent{
    /**
     * imageBigUrl is filled from the JSON key image_large, not image_big.
     */
    private String title, description, imageSmallUrl, imageMediumUrl, imageBigUrl;
    private String deeplinkId, deeplinkName, helperDeeplinkUrl;
    /**
     * All five come from the nested android object in the JSON, not from the top level.
     */
    private String appDeeplinkUri, appPackageName, appImageIcon, googleplayAppUrl, googleplayDeeplinkuri;
    private String templateMode;
    /**
     * The constructor does not set these; they stay null unless parse finds the keys or a caller
     * uses the setters.
     */
    private String totalViewer, location;

    public DeeplinkObj(String title,
            String description,
            String imageSmallUrl,
            String imageMediumUrl,
            String imageBigUrl,
            String deeplinkId,
            String deeplinkName,
            String helperDeeplinkUrl,
            String appDeeplinkUri,
            String appPackageName,
            String appImageIcon,
            String googleplayAppUrl,
            String googleplayDeeplinkuri,
            String templateMode) {
        this.title = title;
        this.description = description;
        this.imageSmallUrl = imageSmallUrl;
        this.imageMediumUrl = imageMediumUrl;
        this.imageBigUrl = imageBigUrl;

        this.deeplinkId = deeplinkId;
        this.deeplinkName = deeplinkName;
        this.helperDeeplinkUrl = helperDeeplinkUrl;

        this.appDeeplinkUri = appDeeplinkUri;
        this.appPackageName = appPackageName;
        this.appImageIcon = appImageIcon;
        this.googleplayAppUrl = googleplayAppUrl;
        this.googleplayDeeplinkuri = googleplayDeeplinkuri;

        this.templateMode = templateMode;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImageSmallUrl() {
        return imageSmallUrl;
    }

    public String getImageMediumUrl() {
        return imageMediumUrl;
    }

    public String getImageBigUrl() {
        return imageBigUrl;
    }

    public String getDeeplinkId() {
        return deeplinkId;
    }

    public String getDeeplinkName() {
        return deeplinkName;
    }

    public String getHelperDeeplinkUrl() {
        return helperDeeplinkUrl;
    }

    public String getAppDeeplinkUri() {
        return appDeeplinkUri;
    }

    public String getAppPackageName() {
        return appPackageName;
    }

    public String getAppImageIcon() {
        return appImageIcon;
    }

    public String getGoogleplayAppUrl() {
        return googleplayAppUrl;
    }

    public String getGoogleplayDeeplinkuri() {
        return googleplayDeeplinkuri;
    }

    public String getTemplateMode() {
        return templateMode;
    }

    public String getTotalViewer() {
        return totalViewer;
    }

    public void setTotalViewer(String totalViewer) {
        this.totalViewer = totalViewer;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * Throws JSONException when the object is null, when any required top-level key is missing,
     * when the android object is missing, or when any of its five keys is missing, so no partly
     * filled object is returned.
     */
    public static DeeplinkObj parse(JSONObject object) throws JSONException {
        if (object==null)
            throw new JSONException("null object");

        String title = object.getString("title");
        String desc = object.getString("description");
        String imgSmall = object.getString("image_small");
        String imgMedium = object.getString("image_medium");
        String imgLarge = object.getString("image_large");
        String deeplinkId = object.getString("deeplink_id");
        String deeplinkName = object.getString("deeplink_name");

        String helperDeeplinkUrl = object.getString("helper_deeplink_url");
        String templateMode;

        // Only presence is tested here, unlike total_viewer and location below. When the key is
        // absent, the template falls back to DataType.DEFAULT_TEMPLATE, so on that path
        // templateMode is not null.
        if (object.has("template_mode")){
            templateMode = object.getString("template_mode");
        }else{
            templateMode = DataType.DEFAULT_TEMPLATE;
        }

        // The app and store links live in this nested object, and because it is required, a
        // payload without an android block cannot be parsed at all.
        JSONObject remainingObjects = object.getJSONObject("android");
        String appDeeplinkUri = remainingObjects.getString("app_deeplink_uri");
        String appPackageName = remainingObjects.getString("app_package_name");
        String appImageIcon = remainingObjects.getString("app_image_icon");
        String googleplayAppUrl = remainingObjects.getString("googleplay_app_url");
        String googleplayDeeplinkuri = remainingObjects.getString("googleplay_deeplink_uri");

        DeeplinkObj obj = new DeeplinkObj(title,
                desc,
                imgSmall,
                imgMedium,
                imgLarge,
                deeplinkId,
                deeplinkName,
                helperDeeplinkUrl,
                appDeeplinkUri,
                appPackageName,
                appImageIcon,
                googleplayAppUrl,
                googleplayDeeplinkuri,
                templateMode);

        // Both optional fields are checked with has and isNull, so a key that is absent or JSON
        // null leaves the field null.
        if (object.has("total_viewer") && !object.isNull("total_viewer")){
            String totalViewer = object.getString("total_viewer");
            obj.setTotalViewer(totalViewer);
        }

        if (object.has("location") && !object.isNull("location")){
            String location = object.getString("location");
            obj.setLocation(location);
        }

        return obj;
    }
}
