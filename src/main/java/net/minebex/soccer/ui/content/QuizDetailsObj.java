/*
 * Models a quiz detail page read from JSON: schedule and live state, timer settings, session and
 * submit permissions, the questions, a share link, an optional interstitial ad and an optional
 * next-page endpoint. parse reads the questions first through QuestionObj.parseFrom, then the
 * optional permission fields with their defaults, and then calls the constructor. The ad and the
 * next page are attached afterwards through setters. Only the ad block swallows its errors; any
 * other missing required key throws JSONException out of parse.
 */
package net.minebex.soccer.ui.content;

import java.util.ArrayList;
import java.util.List;

import net.minebex.soccer.ui.helper.EndpointAPI;
import net.minebex.soccer.ui.helper.TypeContent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuizDetailsObj extends BaseContent {
    private String title;
    private String schedule;
    /**
     * Start and end times as longs, read from schedule_datetime_start and schedule_datetime_end; 0
     * when a key is absent.
     */
    private long scheduleStartTime;
    private long scheduleEndTime;
    private boolean isOnLive;
    private boolean useTimer;
    private boolean sessionValid;
    private int maxTimer;
    private int page;

    private String typeQuestion;
    private String answerTicketId;
    private List<QuestionObj> questionObjs;
    private String relatedContentUrl;
    private boolean allowedSubmitAnswer;
    /**
     * Read from reason_code; 0 when the key is absent or null.
     */
    private int reasonCode;
    private String reasonNotAllowed;
    private String shareUrl;
    private EndpointAPI nextPage;
    /**
     * Primary interstitial ad partner; null when ads_interstitial or its data_primary is absent or
     * fails to parse.
     */
    private AdPartnerObj adPartnerPrimaryObj;

    public QuizDetailsObj(String title, String schedule, long scheduleStartTime, long scheduleEndTime,
                          int page, boolean isOnLive, boolean useTimer, boolean sessionValid, int maxTimer,
                          String typeQuestion, String answerTicketId, List<QuestionObj> questionObjs,
                          String relatedContentUrl, boolean allowedSubmitAnswer, int reasonCode, String reasonNotAllowed, String shareUrl) {
        this.title = title;
        this.schedule = schedule;
        this.scheduleStartTime = scheduleStartTime;
        this.scheduleEndTime = scheduleEndTime;
        this.isOnLive = isOnLive;
        this.useTimer = useTimer;
        this.sessionValid = sessionValid;
        this.maxTimer = maxTimer;
        this.page = page;
        this.typeQuestion = typeQuestion;
        this.answerTicketId = answerTicketId;
        this.questionObjs = questionObjs;
        this.relatedContentUrl = relatedContentUrl;
        this.allowedSubmitAnswer = allowedSubmitAnswer;
        this.reasonCode = reasonCode;
        this.reasonNotAllowed = reasonNotAllowed;
        this.shareUrl = shareUrl;
    }

    public String getTitle() {
        return title;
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

    public boolean isOnLive() {
        return isOnLive;
    }

    public boolean isUseTimer() {
        return useTimer;
    }

    public boolean isSessionValid() {
        return sessionValid;
    }

    public int getMaxTimer() {
        return maxTimer;
    }

    public String getTypeQuestion() {
        return typeQuestion;
    }

    public String getAnswerTicketId() {
        return answerTicketId;
    }

    public int getPage() {
        return page;
    }

    public List<QuestionObj> getQuestionObjs() {
        return questionObjs;
    }

    public EndpointAPI getNextPage() {
        return nextPage;
    }

    public void setNextPage(EndpointAPI nextPage) {
        this.nextPage = nextPage;
    }

    public String getRelatedContentUrl() {
        return relatedContentUrl;
    }

    public boolean isAllowedSubmitAnswer() {
        return allowedSubmitAnswer;
    }

    public String getReasonNotAllowed() {
        return reasonNotAllowed;
    }

    public int getReasonCode() {
        return reasonCode;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public AdPartnerObj getAdPartnerPrimaryObj() {
        return adPartnerPrimaryObj;
    }

    public void setAdPartnerPrimaryObj(AdPartnerObj adPartnerPrimaryObj) {
        this.adPartnerPrimaryObj = adPartnerPrimaryObj;
    }

    /**
     * Required keys: list, title, program_schedule, page, onschedule_now, use_timer,
     * session_valid, max_timer, type_question and answer_ticket_id. A single question that fails
     * to parse throws and fails the whole page.
     */
    public static QuizDetailsObj parse(JSONObject json) throws JSONException {
        if (json == null)
            throw new JSONException("null object");

        JSONArray questionArray = json.getJSONArray("list");
        List<QuestionObj> listQuestion = new ArrayList<>();
        if (questionArray.length() != 0) {
            for (int i = 0; i < questionArray.length(); i++) {
                JSONObject questionObj = questionArray.getJSONObject(i);
                QuestionObj obj = QuestionObj.parseFrom(questionObj);
                listQuestion.add(obj);
            }
        }

        boolean allowedSubmit;
        // A missing or null allowed_submit_answer means submitting is not allowed.
        if (json.has("allowed_submit_answer") && !json.isNull("allowed_submit_answer")) {
            allowedSubmit = json.getBoolean("allowed_submit_answer");
        } else {
            allowedSubmit = false;
        }

        int reasonNotAllowedCode;
        if (json.has("reason_code") && !json.isNull("reason_code")) {
            reasonNotAllowedCode = json.getInt("reason_code");
        } else {
            reasonNotAllowedCode = 0;
        }

        String reasonNotAllowed;
        if (json.has("reason_not_allowed") && !json.isNull("reason_not_allowed")) {
            reasonNotAllowed = json.getString("reason_not_allowed");
        } else {
            // Uses an empty string rather than null, so a page built by parse never has a null
            // reason text.
            reasonNotAllowed = "";
        }

        String shareUrl;
        if (json.has("share_url") && !json.isNull("share_url")) {
            shareUrl = json.getString("share_url");
        } else {
            // Unlike the reason text, share_url stays null when absent, so callers must check it.
            shareUrl = null;
        }

        // related_content_url is checked with has only, not isNull; both schedule times fall back
        // to 0 when their keys are absent.
        QuizDetailsObj quizDetailsObj = new QuizDetailsObj(
                json.getString("title"),
                json.getString("program_schedule"),
                json.has("schedule_datetime_start") ? json.getLong("schedule_datetime_start") : 0L,
                json.has("schedule_datetime_end") ? json.getLong("schedule_datetime_end") : 0L,
                json.getInt("page"), json.getBoolean("onschedule_now"), json.getBoolean("use_timer"),
                json.getBoolean("session_valid"), json.getInt("max_timer"), json.getString("type_question"),
                json.getString("answer_ticket_id"), listQuestion,
                json.has("related_content_url") ? json.getString("related_content_url") : null, allowedSubmit, reasonNotAllowedCode, reasonNotAllowed, shareUrl
        );
        if (json.has("ads_interstitial") && !json.isNull("ads_interstitial")) {
            // Errors here are caught and logged, so a malformed ad block leaves the ad null
            // instead of failing the page.
            try {
                JSONObject adsInterstitial = json.getJSONObject("ads_interstitial");
                if (adsInterstitial.has("data_primary") && !adsInterstitial.isNull("data_primary")) {
                    AdPartnerObj adPartner = AdPartnerObj.parse(adsInterstitial.getJSONObject("data_primary"));
                    quizDetailsObj.setAdPartnerPrimaryObj(adPartner);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // next_page is used only when it holds an object. Once it does, its url and method strings
        // are required, and an exception from reading them is not caught.
        if (json.has("next_page") && json.get("next_page") instanceof JSONObject) {
            JSONObject nextPage = json.getJSONObject("next_page");
            String url = nextPage.getString("url");
            int method = EndpointAPI.GET;
            // The method is compared ignoring case: "post" or "POST" gives POST, while any other
            // string, such as "put", falls back to GET.
            if (nextPage.getString("method").equalsIgnoreCase("post")) {
                method = EndpointAPI.POST;
            }
            // Built directly instead of through EndpointAPI.parseFrom, with the content type fixed
            // to question_quiz whatever next_page contains.
            EndpointAPI endpointAPI = new EndpointAPI(TypeContent.question_quiz, url, method, false);
            quizDetailsObj.setNextPage(endpointAPI);
        }

        return quizDetailsObj;
    }
}
