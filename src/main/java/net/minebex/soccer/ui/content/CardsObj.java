/*
 * Builds a card holding a list of mixed content items. parse accepts only an object whose
 * type_item is cardview, then sends each entry of "list" to the parser chosen by that entry's own
 * type_item and collects the results in order. An optional next_menu becomes an EndpointAPI for
 * the card.
 */
package net.minebex.soccer.ui.content;

import java.util.ArrayList;
import java.util.List;

import net.minebex.soccer.ui.helper.DataType;
import net.minebex.soccer.ui.helper.EndpointAPI;
import net.minebex.soccer.ui.helper.TypeContent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardsObj extends BaseContent {
	
	private int id;
	private String title;
	private String templateMode;
	private List<BaseContent> contentList;
	/**
	 * Stays null unless next_menu is present and not JSON null.
	 */
	private EndpointAPI nextMenu;
	
	public CardsObj(int id, String title, String templateMode){
		this.id=id;
		this.title=title;
		this.templateMode=templateMode;
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getTemplateMode() {
		return templateMode;
	}
	
	public EndpointAPI getNextMenu() {
		return nextMenu;
	}

	public void setNextMenu(EndpointAPI nextMenu) {
		this.nextMenu = nextMenu;
	}

	public List<BaseContent> getContentList() {
		return contentList;
	}

	public void setContentList(List<BaseContent> contentList) {
		this.contentList = contentList;
	}
	
	/**
	 * Returns null for any type_item other than cardview and for any exception, so one malformed
	 * child entry drops the whole card. A null argument throws JSONException.
	 */
	public static CardsObj parse(JSONObject obj) throws JSONException {
		CardsObj cardsObj = null;
		if (obj != null) {
			try {
				TypeContent typeContent = TypeContent.getTypeContent(obj.getString("type_item"));
				if(typeContent == TypeContent.cardview){
					// Used when template_mode is absent.
					String templateMode = DataType.DEFAULT_TEMPLATE;
					if(obj.has("template_mode"))
						templateMode = obj.getString("template_mode");
					cardsObj = new CardsObj(obj.getInt("item_id"), obj.getString("title"), templateMode);
					JSONArray listArray = obj.getJSONArray("list");
					List<BaseContent> l = new ArrayList<BaseContent>();
					if(listArray.length() > 0){
						for (int i = 0; i < listArray.length(); i++) {
							JSONObject objItem = listArray.getJSONObject(i);
							TypeContent tc = TypeContent.getTypeContent(objItem.getString("type_item"));
							BaseContent b = null;
							if (tc == TypeContent.deeplink) {
								b = DeeplinkObj.parse(objItem);
							} else if (tc == TypeContent.video_streaming) {
								b = VideoObj.parse(objItem);
							} else if (tc == TypeContent.video_category) {
								b = VideoObj.parse(objItem);
							} else if (tc == TypeContent.list_menu) {
								b = MenuObj.parse(objItem);
							} else if (tc == TypeContent.list_question_voting) {
								b = VotingObj.parse(objItem);
							} else if (tc == TypeContent.list_question_quiz) {
								b = QuizObj.parse(objItem);
							} else if (tc == TypeContent.upload_menu) {
								b = FileObj.parse(objItem);
							}
							// Entries with an unhandled type_item leave b null and are skipped, as
							// are null results from a child parser, so the list can be shorter
							// than the array.
							if(b!=null)
								l.add(b);
						}
					}
					// An empty "list" array still sets an empty list, so getContentList is
					// non-null for any card built here.
					cardsObj.setContentList(l);
					if(obj.has("next_menu")&&!obj.isNull("next_menu")){
						JSONObject nextMenuObj = obj.getJSONObject("next_menu");
						EndpointAPI nextMenu = EndpointAPI.parseFrom(nextMenuObj);
						cardsObj.setNextMenu(nextMenu);
					}
				}		
			} catch (Exception e) {
				e.printStackTrace();
				cardsObj = null;
			}
		} else {
			throw new JSONException("null object");
		}
		return cardsObj;
	}
}
