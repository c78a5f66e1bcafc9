/*
 * Models one answer option as an id, a number, a type and an ordered list of AnswerPart values
 * parsed from list_datapart_answer. The vote count and percentage are not read from JSON and stay
 * -1 until set.
 */
package net.minebex.soccer.ui.content;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnswerObj {
	private String id;
	private String no;
	private String answerType;
	private List<AnswerPart> answerParts;
	/**
	 * -1 marks a vote count that has not been set; the same holds for percentage below.
	 */
	private int counterVote = -1;
	private int percentage = -1;

	public AnswerObj(String id, String no, String answerType, List<AnswerPart> answerParts){
		this.id = id;
		this.no = no;
		this.answerType = answerType;
		this.answerParts = answerParts;
	}

	public String getId() {
		return id;
	}

	public String getNo() {
		return no;
	}

	public String getAnswerType() {
		return answerType;
	}

	public int getCounterVote() {
		return counterVote;
	}
	
	public void setCounterVote(int counter){
		this.counterVote = counter;
	}

	public int getPercentage() {
		return percentage;
	}

	public void setPercentage(int percentage) {
		this.percentage = percentage;
	}

	public List<AnswerPart> getAnswerParts() {
		return answerParts;
	}
	
	/**
	 * list_datapart_answer, answer_id, answer_no and type_datapart_answer are required and a
	 * missing one throws JSONException. An empty array gives an empty list, not null, and parts
	 * keep the array order.
	 */
	public static AnswerObj parseFrom(JSONObject json) throws JSONException {
		JSONArray arrayAnswer = json.getJSONArray("list_datapart_answer");
		List<AnswerPart> listAnswer = new ArrayList<AnswerPart>();
		if(arrayAnswer.length()!=0){
			for(int i=0;i<arrayAnswer.length();i++){
				JSONObject answerObj = arrayAnswer.getJSONObject(i);
				AnswerPart part = AnswerPart.parseFrom(answerObj);
				listAnswer.add(part);
			}
		}
		return new AnswerObj(json.getString("answer_id"), json.getString("answer_no"), 
				json.getString("type_datapart_answer"), listAnswer);
	}
}
