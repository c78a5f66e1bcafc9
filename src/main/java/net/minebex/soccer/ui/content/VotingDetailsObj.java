/*
 * Holds one page of a voting session parsed from a server JSON response and exposes it through
 * getters. parseFrom reads required keys with getX calls and fills optional ones with defaults. It
 * then builds the object through the constructor and attaches the interstitial ad and the
 * next-page endpoint through setters, since the constructor takes neither. Each entry of the
 * "list" array becomes one question via QuestionObj.parseFrom. A "next_page" object, when present,
 * becomes an EndpointAPI typed question_voting.
 */
package net.minebex.soccer.ui.content;

import java.util.ArrayList;
import java.util.List;

import net.minebex.soccer.ui.helper.EndpointAPI;
import net.minebex.soccer.ui.helper.TypeContent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VotingDetailsObj extends BaseContent {
    private String title;
    private String schedule;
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
    /**
     * Null unless parseFrom finds a "next_page" object; it is set only through setNextPage, never
     * by the constructor.
     */
    private EndpointAPI nextPage;
    private String relatedContentUrl;
    /**
     * When the response omits them, parseFrom stores false, 0 and an empty string for these three,
     * so a missing reason reads as "" rather than null; shareUrl instead falls back to null.
     */
    private boolean allowedSubmitAnswer;
    private String reasonNotAllowed;
    private int reasonCode;

    private String shareUrl;

    /**
     * Stays null when the response has no "ads_interstitial.data_primary" or when parsing it
     * fails.
     */
    private AdPartnerObj adPartnerPrimaryObj;


    /**
     * Arguments are positional: page comes fifth, before the three booleans, and reasonCode
     * precedes reasonNotAllowed, so swapping neighbours of the same type still compiles. The
     * question list is stored as passed, so getQuestionObjs returns that same list.
     */
    public VotingDetailsObj(String title, String schedule, long scheduleStartTime, long scheduleEndTime, int page, boolean isOnLive, boolean useTimer, boolean sessionValid, int maxTimer, String typeQuestion, String answerTicketId, List<QuestionObj> questionObjs, String relatedContentUrl, boolean allowedSubmitAnswer, int reasonCode, String reasonNotAllowed, String shareUrl) {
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
        this.allowedSubmitAnswer =allowedSubmitAnswer;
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

    public void setNextPage(EndpointAPI nextPageUrl) {
        this.nextPage = nextPageUrl;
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
     * param: data response
     * return : object VotingDetailsObj
     */
    public static VotingDetailsObj parseFrom(JSONObject jsonObject) throws JSONException {
        // A null argument is reported as JSONException, the same type as the other parse failures
        // here, so callers need a single catch.
        if (jsonObject == null)
            throw new JSONException("null object");

        // "list" is required; getJSONArray throws JSONException when it is absent. An empty array
        // gives an empty, non-null question list, and entries keep the array order.
        JSONArray questionArray = jsonObject.getJSONArray("list");
        List<QuestionObj> listQuestion = new ArrayList<>();
        if (questionArray.length() != 0) {
            for (int i = 0; i < questionArray.length(); i++) {
                JSONObject questionJson = questionArray.getJSONObject(i);
                QuestionObj question = QuestionObj.parseFrom(questionJson);
                listQuestion.add(question);
            }
        }

        boolean allowedSubmit;
        // Checking has and isNull together treats an absent key and an explicit JSON null alike,
        // both falling back to the default.
        if(jsonObject.has("allowed_submit_answer") && !jsonObject.isNull("allowed_submit_answer"))
            allowedSubmit = jsonObject.getBoolean("allowed_submit_answer");
        else
            allowedSubmit = false;

        int reasonNotAllowedCode;
        if(jsonObject.has("reason_code") && !jsonObject.isNull("reason_code"))
            reasonNotAllowedCode = jsonObject.getInt("reason_code");
        else
            reasonNotAllowedCode = 0;

        String reasonNotAllowed;
        if(jsonObject.has("reason_not_allowed") && !jsonObject.isNull("reason_not_allowed"))
            reasonNotAllowed = jsonObject.getString("reason_not_allowed");
        else
            reasonNotAllowed = "";

        String shareUrl;
        if(jsonObject.has("share_url") && !jsonObject.isNull("share_url"))
            shareUrl = jsonObject.getString("share_url");
        else
            shareUrl = null;

        // Keys read with getString, getInt or getBoolean are required and abort the whole parse
        // with JSONException when missing. The schedule times and related_content_url fall back to
        // 0 and null only when the key is absent, since they check has alone.
        VotingDetailsObj votingDetailsObj = new VotingDetailsObj(
                jsonObject.getString("title"),
                jsonObject.getString("program_schedule"),
                jsonObject.has("schedule_datetime_start") ? jsonObject.getLong("schedule_datetime_start") : 0L,
                jsonObject.has("schedule_datetime_end") ? jsonObject.getLong("schedule_datetime_end") : 0L,
                jsonObject.getInt("page"),
                jsonObject.getBoolean("onschedule_now"),
                jsonObject.getBoolean("use_timer"),
                jsonObject.getBoolean("session_valid"),
                jsonObject.getInt("max_timer"),
                jsonObject.getString("type_question"),
                jsonObject.getString("answer_ticket_id"),
                listQuestion,
                jsonObject.has("related_content_url") ? jsonObject.getString("related_content_url") : null,
                allowedSubmit,
                reasonNotAllowedCode,
                reasonNotAllowed,
                shareUrl
        );

        // Ad parsing sits in its own try so that any failure there, including one inside
        // AdPartnerObj.parse, is printed and skipped while the voting data is still returned.
        if(jsonObject.has("ads_interstitial") && !jsonObject.isNull("ads_interstitial")) {
            try {
                JSONObject adsObject = jsonObject.getJSONObject("ads_interstitial");
                if (adsObject.has("data_primary") && !adsObject.isNull("data_primary")) {
                    JSONObject adsPartnerPrimary = adsObject.getJSONObject("data_primary");
                    AdPartnerObj adPartner = AdPartnerObj.parse(adsPartnerPrimary);
                    votingDetailsObj.setAdPartnerPrimaryObj(adPartner);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The instanceof check skips a missing key, a JSON null or any non-object value, leaving
        // nextPage null. Inside the object, "url" and "method" are required, and their absence
        // propagates as JSONException because this block is outside the try.
        if(jsonObject.has("next_page") && jsonObject.get("next_page") instanceof JSONObject) {
            JSONObject nextPageObject = jsonObject.getJSONObject("next_page");
            String endpointUrl = nextPageObject.getString("url");
            int endpointMethod = EndpointAPI.GET;
            // Only a case-insensitive "post" selects POST; any other text, for example "put",
            // keeps GET.
            String strMethod = nextPageObject.getString("method");
            if(strMethod.equalsIgnoreCase("post"))
                endpointMethod = EndpointAPI.POST;

            // The type is fixed to question_voting and useSession to false, whatever the response
            // contains.
            EndpointAPI nextPageEndpoint = new EndpointAPI(TypeContent.question_voting, endpointUrl, endpointMethod, false);
            votingDetailsObj.setNextPage(nextPageEndpoint);
        }

        return votingDetailsObj;
    }

}
