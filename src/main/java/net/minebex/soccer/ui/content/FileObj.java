/*
 * Describes an upload slot: its texts, images, schedule, live flag, upload and precheck endpoints,
 * request parameters, allowed file types, and size and duration limits. parse reads the JSON and
 * builds the object with the constructor. It then calls setImage, setParameters, setWhiteLists and
 * setDescription2, because the constructor takes none of those values. An object made with the
 * constructor alone therefore has null images, parameters and whitelist until those setters run.
 * Most keys are required, and any missing one aborts the whole parse with JSONException.
 */
package net.minebex.soccer.ui.content;

import java.util.ArrayList;
import java.util.List;

import net.minebex.soccer.ui.helper.EndpointAPI;
import net.minebex.soccer.ui.helper.FileExtension;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileObj extends BaseContent{
    /**
     * description2 is optional and stays null when the JSON lacks it.
     */
    private String title,description, description2;
    private EndpointAPI uploadEndpoint;
    private EndpointAPI nextPrecheck;
    private String typeUpload;
    /**
     * Copied from the nested parameter_upload object and set only through setParameters.
     */
    private String paramUploadId, paramCategoryId, paramUploadType
            , paramWhiteLabelId;
    private String schedule;
    /**
     * Read with getLong and stored unchanged, or 0 when the key is absent; no unit conversion is
     * applied here.
     */
    private long scheduleStartTime, scheduleEndTime;
    private String imageSmallUrl, imageMediumUrl,imageBigUrl;
    /**
     * Filled from onschedule_now in the JSON.
     */
    private boolean isLiveNow;
    /**
     * After parse this list is never null, though it may be empty; on an object made only with the
     * constructor it is null until setWhiteLists runs.
     */
    private List<FileExtension> whiteLists;
    /**
     * Both limits are 0 when parse does not find their key.
     */
    private int sizeMaxKB;
    private int durationMaxSeconds;
    private String shareUrl;

    public FileObj(String title,
            String description,
            String schedule,
            long scheduleStartTime,
            long scheduleEndTime,
            boolean isOnLive,
            String typeUpload,
            int sizeKB,
            int durationSeconds,
            EndpointAPI nextPrecheck,
            EndpointAPI uploadEndpoint,
            String shareUrl) {
        this.title = title;
        this.description = description;
        this.schedule = schedule;
        this.scheduleStartTime = scheduleStartTime;
        this.scheduleEndTime = scheduleEndTime;
        this.isLiveNow = isOnLive;
        this.uploadEndpoint = uploadEndpoint;
        this.typeUpload = typeUpload;
        this.sizeMaxKB = sizeKB;
        this.durationMaxSeconds = durationSeconds;
        this.nextPrecheck = nextPrecheck;
        this.shareUrl = shareUrl;
    }

    public void setImage(String smallUrl, String mediumUrl, String bigUrl) {
        this.imageBigUrl = bigUrl;
        this.imageMediumUrl = mediumUrl;
        this.imageSmallUrl = smallUrl;
    }

    public void setParameters(String uploadId, String categoryId, String uploadType, String whiteLabelId) {
        this.paramUploadId = uploadId;
        this.paramCategoryId = categoryId;
        this.paramUploadType = uploadType;
        this.paramWhiteLabelId = whiteLabelId;
    }

    public void setWhiteLists(List<FileExtension> fileExtensionList) {
        this.whiteLists = fileExtensionList;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getSchedule() {
        return schedule;
    }

    public long getScheduleStartTime() {
        return scheduleStartTime;
    }

    public long getScheduleEndTime() {
        return scheduleEndTime;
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

    public boolean isLiveNow() {
        return isLiveNow;
    }

    public EndpointAPI getUploadEndpoint() {
        return uploadEndpoint;
    }

    public String getTypeUpload() {
        return typeUpload;
    }

    public String getParamUploadId() {
        return paramUploadId;
    }

    public String getParamCategoryId() {
        return paramCategoryId;
    }

    public String getParamUploadType() {
        return paramUploadType;
    }

    public String getParamWhiteLabelId() {
        return paramWhiteLabelId;
    }

    public EndpointAPI getNextPrecheck() {
        return nextPrecheck;
    }

    public int getSizeMaxKB() {
        return sizeMaxKB;
    }

    public int getDurationMaxSeconds() {
        return durationMaxSeconds;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public String getDescription2() {
        return description2;
    }

    public void setDescription2(String description2) {
        this.description2 = description2;
    }

    /**
     * Throws JSONException when the object is null or a required key is missing: next_upload,
     * type_upload, title, description, the three image keys, onschedule_now, parameter_upload and
     * its four keys, file_extension, or next_precheck.
     */
    public static FileObj parse(JSONObject obj) throws JSONException {
        if (obj==null)
            throw new JSONException("null object");
        // next_upload is fetched first, so a payload without it fails before any other key is
        // read.
        JSONObject nextUploadObj = obj.getJSONObject("next_upload");
        String typeUpload = obj.getString("type_upload");
        String title = obj.getString("title");
        String description = obj.getString("description");


        String description2 = null;
        if (obj.has("description2") && !obj.isNull("description2")){
            description2 = obj.getString("description2");
        }

        String imageSmallUrl = obj.getString("image_small");
        String imageMediumUrl = obj.getString("image_medium");
        // image_large feeds imageBigUrl.
        String imageBigUrl = obj.getString("image_large");
        String schedule=null;
        // isNull also covers a missing key, so program_schedule may be absent or null, and either
        // way schedule stays null.
        if (!obj.isNull("program_schedule")){
            schedule = obj.getString("program_schedule");
        }
        boolean isOnSchedule = obj.getBoolean("onschedule_now");
        EndpointAPI uploadEndpoint = EndpointAPI.parseFrom(nextUploadObj);
        JSONObject parameterObj = obj.getJSONObject("parameter_upload");
        String uploadId = parameterObj.getString("upload_id");
        String uploadCategoryId = parameterObj.getString("upload_category_id");
        String uploadType = parameterObj.getString("upload_type");
        String whiteLabelId = parameterObj.getString("white_label_id");
        JSONArray extensionArray = obj.getJSONArray("file_extension");
        List<FileExtension> extensionList = new ArrayList<>();
        // Each entry needs both extension and mime_type. There is no catch for individual items
        // here, unlike the submenu parsing, so one bad entry fails the whole parse. An empty array
        // gives an empty list.
        if (extensionArray.length()!=0) {
            for (int i = 0; i < extensionArray.length(); i++) {
                JSONObject obj_ex = extensionArray.getJSONObject(i);
                String extension = obj_ex.getString("extension");
                String mime_type = obj_ex.getString("mime_type");
                FileExtension fileExtension = new FileExtension(extension, mime_type);
                extensionList.add(fileExtension);

            }
        }

        int sizeKb = 0;
        // Only presence is checked, so an absent key keeps 0; duration_max_seconds and the two
        // schedule times passed to the constructor work the same way.
        if (obj.has("size_max_kb")){
            sizeKb = obj.getInt("size_max_kb");
        }

        int durationSeconds = 0;
        if (obj.has("duration_max_seconds")){
            durationSeconds = obj.getInt("duration_max_seconds");
        }

        // next_precheck is required, unlike share_url just below, which may be absent or null and
        // then leaves shareUrl null.
        EndpointAPI precheckURL =
                EndpointAPI.parseFrom(obj.getJSONObject("next_precheck"));


        String shareUrl = null;
        if (obj.has("share_url") && !obj.isNull("share_url")){
            shareUrl = obj.getString("share_url");
        }

        FileObj fileObj = new FileObj(title,
                description,
                schedule,
                obj.has("schedule_datetime_start")?obj.getLong("schedule_datetime_start"):0,
                obj.has("schedule_datetime_end")?obj.getLong("schedule_datetime_end"):0,
                isOnSchedule,
                typeUpload,
                sizeKb,
                durationSeconds,
                precheckURL,
                uploadEndpoint,
                shareUrl);

        fileObj.setImage(imageSmallUrl,imageMediumUrl,imageBigUrl);
        fileObj.setParameters(uploadId,uploadCategoryId,uploadType,whiteLabelId);
        fileObj.setWhiteLists(extensionList);

        if (description2!=null)
            fileObj.setDescription2(description2);

        return fileObj;
    }
}
