/*
 * Describes one voting entry parsed from a JSON object, together with the endpoint of its first
 * question. parse reads every text field as required and delegates "next_question" to
 * EndpointAPI.parseFrom. It builds the object and then adds the three image URLs through setImage,
 * since the constructor does not take them.
 */
package net.minebex.soccer.ui.content;

import net.minebex.soccer.ui.helper.EndpointAPI;

import org.json.JSONException;
import org.json.JSONObject;

public class VotingObj extends BaseContent {
    private String title;
    private String description;
    private String schedule;
    private long scheduleStartTime;
    private long scheduleEndTime;
    private String imageSmallUrl;
    private String imageMediumUrl;
    private String imageBigUrl;
    private boolean isLiveNow;
    private String typeQuestion;
    /**
     * Never null after parse, because a missing or non-object "next_question" throws before
     * construction.
     */
    private EndpointAPI questionEndpoint;

    public VotingObj(String title, String description, String schedule, long scheduleStartTime, long scheduleEndTime, boolean isOnLive, String typeQuestion, EndpointAPI questionEndpoint){
        this.title = title;
        this.description = description;
        this.schedule = schedule;
        this.scheduleStartTime = scheduleStartTime;
        this.scheduleEndTime = scheduleEndTime;
        this.isLiveNow = isOnLive;
        this.questionEndpoint = questionEndpoint;
        this.typeQuestion = typeQuestion;
    }

    /**
     * Argument order is small, medium, big; parse passes "image_large" as the big URL.
     */
    public void setImage(String imageSmallUrl, String imageMediumUrl, String imageBigUrl){
        this.imageBigUrl = imageBigUrl;
        this.imageMediumUrl = imageMediumUrl;
        this.imageSmallUrl = imageSmallUrl;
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

    public String getTypeQuestion() {
        return typeQuestion;
    }

    public EndpointAPI getQuestionEndpoint() {
        return questionEndpoint;
    }

    /**
     * param: data response
     * return : object VotingObj
     */
    public static VotingObj parse(JSONObject jsonObject) throws JSONException{
        // Null input is reported as JSONException, so callers handle it like any other malformed
        // response.
        if (jsonObject == null)
            throw new JSONException("null object");

        // Every key read here is required: getJSONObject, getString and getBoolean throw
        // JSONException when it is absent. EndpointAPI.parseFrom in turn requires type_item, url,
        // method and use_session.
        JSONObject nextQuestion = jsonObject.getJSONObject("next_question");
        String typeQuestion = jsonObject.getString("type_question");
        String title = jsonObject.getString("title");
        String desc = jsonObject.getString("description");
        String imageSmall = jsonObject.getString("image_small");
        String imageMedium = jsonObject.getString("image_medium");
        String imageLarge = jsonObject.getString("image_large");
        String programSchedule = jsonObject.getString("program_schedule");
        boolean isLiveNow = jsonObject.getBoolean("onschedule_now");
        EndpointAPI questionEndpoint = EndpointAPI.parseFrom(nextQuestion);

        // Schedule times default to 0 only when the key is absent; the int literal widens to long.
        VotingObj voting = new VotingObj(title, desc, programSchedule,
                jsonObject.has("schedule_datetime_start") ? jsonObject.getLong("schedule_datetime_start") : 0,
                jsonObject.has("schedule_datetime_end") ? jsonObject.getLong("schedule_datetime_end") : 0,
                isLiveNow,
                typeQuestion,
                questionEndpoint
        );
        voting.setImage(imageSmall, imageMedium, imageLarge);
        return voting;
    }


}
