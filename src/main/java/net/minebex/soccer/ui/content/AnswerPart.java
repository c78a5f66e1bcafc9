/*
 * Holds one piece of an answer as four strings read from the data_type, data_format,
 * data_content_type and data_value keys.
 */
package net.minebex.soccer.ui.content;

import org.json.JSONException;
import org.json.JSONObject;

public class AnswerPart {
	private String type;
	private String format;
	private String contentType;
	private String value;
	
	public AnswerPart(String type, String format, String contentType, String value){
		this.type = type;
		this.format = format;
		this.contentType = contentType;
		this.value =value;
	}

	public String getType() {
		return type;
	}

	public String getFormat() {
		return format;
	}

	public String getContentType() {
		return contentType;
	}

	public String getValue() {
		return value;
	}
	
	/**
	 * Each of the four keys is required, and a missing one throws JSONException from getString. A
	 * null object throws JSONException("null object") instead of returning null.
	 */
	public static AnswerPart parseFrom(JSONObject obj) throws JSONException{
		AnswerPart answerPart = null;
		if(obj!=null){
			answerPart = new AnswerPart(obj.getString("data_type"), obj.getString("data_format"), 
					obj.getString("data_content_type"), obj.getString("data_value"));
		}else{
			throw new JSONException("null object");
		}
		return answerPart;
	}
}
