/*
 * Models one quiz entry in a content list: title, description, schedule text and times, a live
 * flag, three image URLs, the question type and the endpoint for its next question. parse reads
 * every field up front, builds the object through the constructor, then sets the images through
 * setImage because the constructor takes none. TabObj.parse uses it for list_question_quiz items.
 */
package net.minebex.soccer.ui.content;

import net.minebex.soccer.ui.helper.EndpointAPI;

import org.json.JSONException;
import org.json.JSONObject;

public class QuizObj extends BaseContent {
    private String title;
    private String description;
    private String schedule;
    private long scheduleStartTime;
    private long scheduleEndTime;
    /**
     * Read from onschedule_now by parse.
     */
    private boolean isLiveNow;
    private String imageSmallUrl;
    private String imageMediumUrl;
    private String imageBigUrl;

    private EndpointAPI questionEndpoint;
    private String typeQuestion;


    public QuizObj(String title, String description, String schedule, long scheduleStartTime, long scheduleEndTime,
                   boolean isOnLive, String typeQuestion, EndpointAPI questionEndpoint) {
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
     * Takes small, medium and big URLs in that order; parse passes image_large as the big URL.
     */
    public void setImage(String imageSmallUrl, String imageMediumUrl, String imageBigUrl) {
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

    public EndpointAPI getQuestionEndpoint() {
        return questionEndpoint;
    }

    public String getTypeQuestion() {
        return typeQuestion;
    }

    /**
     * Every key is required except the two schedule times, which default to 0. A missing key
     * throws JSONException. Because all values are read before anything is built, no partly filled
     * QuizObj is ever returned.
     */
    public static QuizObj parse(JSONObject json) throws JSONException {
        if (json == null)
            throw new JSONException("null object");
        // next_question must be a JSON object; getJSONObject throws otherwise.
        JSONObject question = json.getJSONObject("next_question");
        String typeQuestion = json.getString("type_question");
        String title = json.getString("title");
        String desc = json.getString("description");
        String imageSmall = json.getString("image_small");
        String imageMedium = json.getString("image_medium");
        String imageLarge = json.getString("image_large");
        String programSchedule = json.getString("program_schedule");
        boolean isLiveNow = json.getBoolean("onschedule_now");

        EndpointAPI questionUrl = EndpointAPI.parseFrom(question);
        QuizObj quizObj = new QuizObj(title, desc, programSchedule,
                json.has("schedule_datetime_start") ? json.getLong("schedule_datetime_start") : 0L,
                json.has("schedule_datetime_end") ? json.getLong("schedule_datetime_end") : 0L,
                isLiveNow, typeQuestion,
                questionUrl);
        quizObj.setImage(imageSmall, imageMedium, imageLarge);
        return quizObj;
    }


}
