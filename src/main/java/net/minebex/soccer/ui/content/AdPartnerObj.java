/*
 * Models a content item that carries up to two partner ad configurations, a primary and a
 * secondary, each parsed by the nested AdPartner into an id, name, placement and optional target
 * and setting maps. parse reads the item's required fields, then fills the primary from
 * sdk_partner_primary or sdk_partner and the secondary from sdk_partner_secondary.
 */
package net.minebex.soccer.ui.content;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import net.minebex.soccer.ui.helper.TypeContent;
import net.minebex.soccer.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdPartnerObj extends BaseContent {
	private String itemId;
	private String title;
	private String templateMode;

	/**
	 * Package-visible and left at 0 by parse, so it changes only through setSkipDelay or code in
	 * this package.
	 */
	int skipDelay;
	private TypeContent typeItem;

	private AdPartner primaryAd;
	private AdPartner secondaryAd;

	public AdPartnerObj(String itemId, TypeContent typeItem, String title, String templateMode, AdPartner primaryAd,
			AdPartner secondaryAd) {
		this.itemId = itemId;
		this.typeItem = typeItem;
		this.title = title;
		this.templateMode = templateMode;

		this.primaryAd = primaryAd;
		this.secondaryAd = secondaryAd;
	}

	public String getItemId() {
		return itemId;
	}

	public String getTitle() {
		return title;
	}

	public String getTemplateMode() {
		return templateMode;
	}
	
	public int getSkipDelay() {
		return skipDelay;
	}

	public void setSkipDelay(int skipDelay) {
		this.skipDelay = skipDelay;
	}
	
	public AdPartner getPrimaryAd() {
		return primaryAd;
	}

	public AdPartner getSecondaryAd() {
		return secondaryAd;
	}

	public TypeContent getTypeItem() {
		return typeItem;
	}

	/**
	 * Any failure, including a missing required key or a nested AdPartner.parse failure, is
	 * printed and returns null; only a null argument throws JSONException.
	 */
	public static AdPartnerObj parse(JSONObject obj) throws JSONException {
		AdPartnerObj adPartnerObj = null;
		if (obj != null) {
			try {
				String itemId = obj.getString("item_id");
				TypeContent typeItem = TypeContent.getTypeContent(obj.getString("type_item"));
				String title = obj.getString("title");
				String templateMode = obj.getString("template_mode");
				AdPartner primaryAd = null;
				AdPartner secondaryAd = null;

				if (obj.has("sdk_partner_primary") && !obj.isNull("sdk_partner_primary")) {
					JSONObject dataObj = obj.getJSONObject("sdk_partner_primary");
					primaryAd = AdPartner.parse(dataObj);
				}
				// Checked after sdk_partner_primary, so when both keys exist this value replaces
				// the primary ad.
				if (obj.has("sdk_partner") && !obj.isNull("sdk_partner")) {
					JSONObject dataObj = obj.getJSONObject("sdk_partner");
					primaryAd = AdPartner.parse(dataObj);
				}
				if (obj.has("sdk_partner_secondary") && !obj.isNull("sdk_partner_secondary")) {
					JSONObject dataObj = obj.getJSONObject("sdk_partner_secondary");
					secondaryAd = AdPartner.parse(dataObj);
				}

				adPartnerObj = new AdPartnerObj(itemId, typeItem, title, templateMode, primaryAd, secondaryAd);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			throw new JSONException("null object");
		}
		return adPartnerObj;
	}
	
	public static class AdPartner implements Serializable {
		private String partnerId;
		private String partnerName;
		private String placementId;
		private Map<String, String> targets;
		private Map<String, String> settings;

		public AdPartner(String partnerId, String partnerName, String placementId, Map<String, String> settings, Map<String, String> targets) {
			this.partnerId = partnerId;
			this.partnerName = partnerName;
			this.placementId = placementId;
			this.targets = targets;
			this.settings = settings;
		}

		public String getPartnerId() {
			return partnerId;
		}

		public String getPartnerName() {
			return partnerName;
		}

		public String getPlacementId() {
			return placementId;
		}
		
		public Map<String, String> getSettings() {
			return settings;
		}

		public Map<String, String> getTargets() {
			return targets;
		}

		/**
		 * partner_id, partner_name and placement_id are required and their JSONException reaches
		 * the caller. Target and setting arrays become maps keyed by parameter, with case kept and
		 * later duplicates winning, and each stays null when absent, JSON null, not an array or
		 * empty.
		 */
		public static AdPartner parse(JSONObject json) throws JSONException {
			String partnerId = json.getString("partner_id");
			String partnerName = json.getString("partner_name");
			String placementId = json.getString("placement_id");
			Log.d(AdPartnerObj.class.getSimpleName(),
					"partnerId: " + partnerId + " partnerName: " + partnerName + " placementId: " + placementId);

			Map<String, String> targets = null;
			Map<String, String> settings = null;
			// A failure partway through an array is only printed: pairs read before it stay in the
			// map, and when targets fail, settings stay null.
			try {
				if (json.has("target") && !json.isNull("target")) {
					if (json.get("target") instanceof JSONArray) {
						JSONArray array = json.getJSONArray("target");
						if (array.length() != 0) {
							targets = new HashMap<String, String>();
							for (int i = 0; i < array.length(); i++) {
								JSONObject obj = array.getJSONObject(i);
								String parameter = obj.getString("parameter");
								String value = obj.getString("value");
								targets.put(parameter, value);
							}
						}
					}
				}
				if (json.has("setting") && !json.isNull("setting")) {
					if (json.get("setting") instanceof JSONArray) {
						JSONArray array = json.getJSONArray("setting");
						if (array.length() != 0) {
							settings = new HashMap<String, String>();
							for (int i = 0; i < array.length(); i++) {
								JSONObject obj = array.getJSONObject(i);
								String parameter = obj.getString("parameter");
								String value = obj.getString("value");
								settings.put(parameter, value);
							}
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			return new AdPartner(partnerId, partnerName, placementId, settings, targets);
		}
	}
}
