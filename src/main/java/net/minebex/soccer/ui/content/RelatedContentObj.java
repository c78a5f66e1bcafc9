/*
 * Holds the related items attached to a piece of content, split into six typed lists: quizzes,
 * votings, uploaded files, videos, deeplinks and text menu entries. The static parseFrom builds
 * one instance from a JSON object by reading six array keys in turn. It hands each array element
 * to the matching item type's parse method and installs the resulting list through its setter. A
 * key that is absent, JSON null or an empty array leaves that list at its initial empty ArrayList,
 * so callers can iterate any list without a null check unless a setter was given null.
 */
package net.minebex.soccer.ui.content;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RelatedContentObj extends BaseContent {
    /**
     * Every list starts as an empty ArrayList, and that is what remains for any category the JSON
     * leaves out; parseFrom replaces a list wholesale rather than appending to it.
     */
    private List<QuizObj> quizObjList = new ArrayList<>();
    private List<VotingObj> votingObjList = new ArrayList<>();
    private List<FileObj> fileObjList = new ArrayList<>();
    private List<VideoObj> videoObjList = new ArrayList<>();
    private List<DeeplinkObj> deeplinkObjList = new ArrayList<>();
    private List<MenuObj> menuObjList = new ArrayList<>();

    /**
     * Getters return the stored list itself, so changes a caller makes to it are seen by this
     * object and by anyone else holding the same list.
     */
    public List<QuizObj> getQuizObjList() {
        return quizObjList;
    }

    public void setQuizObjList(List<QuizObj> quizObjList) {
        this.quizObjList = quizObjList;
    }

    public List<VotingObj> getVotingObjList() {
        return votingObjList;
    }

    public void setVotingObjList(List<VotingObj> votingObjList) {
        this.votingObjList = votingObjList;
    }

    public List<FileObj> getFileObjList() {
        return fileObjList;
    }

    public void setFileObjList(List<FileObj> fileObjList) {
        this.fileObjList = fileObjList;
    }

    public List<VideoObj> getVideoObjList() {
        return videoObjList;
    }

    public void setVideoObjList(List<VideoObj> videoObjList) {
        this.videoObjList = videoObjList;
    }

    public List<DeeplinkObj> getDeeplinkObjList() {
        return deeplinkObjList;
    }

    public void setDeeplinkObjList(List<DeeplinkObj> deeplinkObjList) {
        this.deeplinkObjList = deeplinkObjList;
    }

    public List<MenuObj> getMenuObjList() {
        return menuObjList;
    }

    /**
     * The parameter name differs from the other setters, but this sets the list that parseFrom
     * fills from the list_content_text key.
     */
    public void setMenuObjList(List<MenuObj> others) {
        this.menuObjList = others;
    }

    /**
     * Throws JSONException on a null argument. Any JSONException from getJSONArray, getJSONObject
     * or an item parser propagates, so one malformed element aborts the whole result rather than
     * being skipped. Items in each list keep the order of the JSON array.
     */
    public static RelatedContentObj parseFrom(JSONObject obj) throws JSONException {
        if (obj == null)
            throw new JSONException("null object");

        RelatedContentObj relatedContentObj = new RelatedContentObj();

        // The has and isNull checks together skip both a missing key and an explicit JSON null.
        // The length test skips an empty array, so a list is replaced only when there is at least
        // one element to put in it. The same pattern repeats for each of the six keys below.
        if (obj.has("list_quiz") && !obj.isNull("list_quiz")) {
            JSONArray arr = obj.getJSONArray("list_quiz");
            List<QuizObj> list;
            QuizObj con;
            if (arr.length() > 0) {
                list = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject jsonObject = arr.getJSONObject(i);
                    con = QuizObj.parse(jsonObject);
                    list.add(con);
                }
                relatedContentObj.setQuizObjList(list);
            }
        }

        if (obj.has("list_voting") && !obj.isNull("list_voting")) {
            JSONArray arr = obj.getJSONArray("list_voting");
            List<VotingObj> list;
            VotingObj con;
            if (arr.length() > 0) {
                list = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject jsonObject = arr.getJSONObject(i);
                    con = VotingObj.parse(jsonObject);
                    list.add(con);
                }
                relatedContentObj.setVotingObjList(list);
            }
        }

        // Upload entries become FileObj items and are stored in the file list.
        if (obj.has("list_upload") && !obj.isNull("list_upload")) {
            JSONArray arr = obj.getJSONArray("list_upload");
            List<FileObj> list;
            FileObj con;
            if (arr.length() > 0) {
                list = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject jsonObject = arr.getJSONObject(i);
                    con = FileObj.parse(jsonObject);
                    list.add(con);
                }
                relatedContentObj.setFileObjList(list);
            }
        }

        if (obj.has("list_video") && !obj.isNull("list_video")) {
            JSONArray arr = obj.getJSONArray("list_video");
            List<VideoObj> list;
            VideoObj con;
            if (arr.length() > 0) {
                list = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject jsonObject = arr.getJSONObject(i);
                    con = VideoObj.parse(jsonObject);
                    list.add(con);
                }
                relatedContentObj.setVideoObjList(list);
            }
        }

        if (obj.has("list_deeplink") && !obj.isNull("list_deeplink")) {
            JSONArray arr = obj.getJSONArray("list_deeplink");
            List<DeeplinkObj> list;
            DeeplinkObj con;
            if (arr.length() > 0) {
                list = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject jsonObject = arr.getJSONObject(i);
                    con = DeeplinkObj.parse(jsonObject);
                    list.add(con);
                }
                relatedContentObj.setDeeplinkObjList(list);
            }
        }

        // Entries under list_content_text are parsed as MenuObj and stored in the menu list.
        if (obj.has("list_content_text") && !obj.isNull("list_content_text")) {
            JSONArray arr = obj.getJSONArray("list_content_text");
            List<MenuObj> list;
            MenuObj con;
            if (arr.length() > 0) {
                list = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject jsonObject = arr.getJSONObject(i);
                    con = MenuObj.parse(jsonObject);
                    list.add(con);
                }
                relatedContentObj.setMenuObjList(list);
            }
        }

        return relatedContentObj;
    }

}
