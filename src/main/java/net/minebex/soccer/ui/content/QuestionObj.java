/*
 * Turns one question JSON object into a QuestionObj with its parts and answers. parseFrom first
 * collects any statistics into a map keyed by answer id. It then parses each answer and copies the
 * matching vote count and percentage onto it, so the map must be filled before the answer loop.
 * The answer endpoint, the multiple-choice limit and the pie chart image are set after
 * construction through setters.
 */
package net.minebex.soccer.ui.content;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.minebex.soccer.ui.helper.EndpointAPI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionObj {

    private String title;
    private String questionType;
    private String answerType;
    private List<QuestionPart> questionParts;
    private List<AnswerObj> answerObjs;

    private EndpointAPI answerEndpoint;
    /**
     * Upper bound on the number of answers chosen. parseFrom sets it on every object it builds,
     * with a default of 1.
     */
    private int maxMultipleChoice;
    /**
     * Holds only the medium pie chart SVG string taken from statistic_result, not the statistics
     * object itself.
     */
    private String statisticResult;

    public QuestionObj(String title, String questionType, String answerType,
                       List<QuestionPart> questionParts, List<AnswerObj> answerObjs) {
        this.title = title;
        this.questionType = questionType;
        this.answerType = answerType;
        this.questionParts = questionParts;
        this.answerObjs = answerObjs;
    }


    public String getTitle() {
        return title;
    }

    public String getQuestionType() {
        return questionType;
    }

    public String getAnswerType() {
        return answerType;
    }

    public List<QuestionPart> getQuestionParts() {
        return questionParts;
    }

    public List<AnswerObj> getAnswerObjs() {
        return answerObjs;
    }

    public EndpointAPI getAnswerEndpoint() {
        return answerEndpoint;
    }

    public void setAnswerEndpoint(EndpointAPI answerEndpoint) {
        this.answerEndpoint = answerEndpoint;
    }

    public int getMaxMultipleChoice() {
        return maxMultipleChoice;
    }

    public void setMaxMultipleChoice(int maxMultipleChoice) {
        this.maxMultipleChoice = maxMultipleChoice;
    }

    public String getStatisticResult() {
        return statisticResult;
    }

    public void setStatisticResult(String statisticResult) {
        this.statisticResult = statisticResult;
    }

    public static QuestionObj parseFrom(JSONObject json) throws JSONException {
        if (json == null)
            throw new JSONException("null object");

        // Both arrays are required; an empty array gives an empty list rather than an error.
        JSONArray arrayAnswerObj = json.getJSONArray("list_answer");
        JSONArray arrayQuestionPart = json.getJSONArray("list_datapart_question");
        JSONObject statisticResult = null;
        // statistic_result is optional. Once it is present, pie_chart.image_svg.image_medium and
        // data_raw are required, and a missing one throws JSONException.
        if (json.has("statistic_result")) {
            statisticResult = json.getJSONObject("statistic_result");
        }
        List<AnswerObj> listAnswerObj = new ArrayList<>();
        List<QuestionPart> listQuestionPart = new ArrayList<>();
        String pieChartSVGMedium = null;
        HashMap<String, JSONObject> statisticsRaw = new HashMap<>();
        if (statisticResult != null) {
            JSONObject pieChartObj = statisticResult.getJSONObject("pie_chart");
            JSONObject pieChartSVGObj = pieChartObj.getJSONObject("image_svg");
            pieChartSVGMedium = pieChartSVGObj.getString("image_medium");
            JSONArray dataRaw = statisticResult.getJSONArray("data_raw");
            if (dataRaw != null) {
                for (int i = 0; i < dataRaw.length(); i++) {
                    JSONObject raw = dataRaw.getJSONObject(i);
                    String id = raw.getString("answer_id");
                    // A repeated answer_id overwrites the earlier entry, so the last row in
                    // data_raw wins.
                    statisticsRaw.put(id, raw);
                }
            }
        }

        JSONObject submitAnswerObj = null;
        if (json.has("next_submit_answer")) {
            // Only an object value counts; a JSON null or a string here leaves the answer endpoint
            // null.
            if (json.get("next_submit_answer") instanceof JSONObject) {
                submitAnswerObj = json.getJSONObject("next_submit_answer");
            }
        }

        int maxMultipleChoice = 1;
        if (json.has("answer_multiplechoice_max")) {
            // The value must be held as an Integer; any other type, such as a quoted number, keeps
            // the default of 1.
            if (json.get("answer_multiplechoice_max") instanceof Integer) {
                maxMultipleChoice = json.getInt("answer_multiplechoice_max");
            }
        }

        if (arrayAnswerObj.length() != 0) {
            for (int i = 0; i < arrayAnswerObj.length(); i++) {
                JSONObject answerObj = arrayAnswerObj.getJSONObject(i);
                AnswerObj obj = AnswerObj.parseFrom(answerObj);
                // An answer with no matching statistics row keeps the vote values
                // AnswerObj.parseFrom gave it.
                if (statisticsRaw.get(obj.getId()) != null) {
                    JSONObject statObj = statisticsRaw.get(obj.getId());
                    int counterVote = statObj.getInt("counter_vote");
                    int percentage = statObj.getInt("percentage");
                    obj.setCounterVote(counterVote);
                    obj.setPercentage(percentage);
                }
                listAnswerObj.add(obj);
            }
        }

        if (arrayQuestionPart.length() != 0) {
            for (int i = 0; i < arrayQuestionPart.length(); i++) {
                JSONObject questionPart = arrayQuestionPart.getJSONObject(i);
                QuestionPart part = QuestionPart.parseFrom(questionPart);
                listQuestionPart.add(part);
            }
        }

        // title, type_datapart_question and type_answer are required. They are read only after
        // both lists are parsed, so a missing one still throws, but only after that work is done.
        QuestionObj questionObj = new QuestionObj(json.getString("title"), json.getString("type_datapart_question"),
                json.getString("type_answer"), listQuestionPart, listAnswerObj);

        if (submitAnswerObj != null) {
            EndpointAPI answerEndpoint = EndpointAPI.parseFrom(submitAnswerObj);
            questionObj.setAnswerEndpoint(answerEndpoint);

        }
        if (pieChartSVGMedium != null) {
            questionObj.setStatisticResult(pieChartSVGMedium);
        }
        questionObj.setMaxMultipleChoice(maxMultipleChoice);

        return questionObj;
    }


}
