/*
 * Models an ad entry and builds it from JSON in three ways: parse for a list item,
 * parseFromDetails for a details payload that adds a position, and parseVideo for a video ad. The
 * first two append the stored session id to nextUrl when the account is signed in. parseVideo
 * picks the partner type from data_primary, can chain a secondary ad, and copies the shared timing
 * values onto both. The delay field then decides whether the ad counts as pre-roll, mid-roll or
 * post-roll.
 */
package net.minebex.soccer.ui.content;

import java.util.HashMap;
import java.util.Map;

import net.minebex.soccer.Application;
import net.minebex.soccer.R;
import net.minebex.soccer.data.PropertyTable;
import net.minebex.soccer.ui.helper.TypeContent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdObj extends BaseContent {
	public boolean hasLoad = false;

	// Ad Type
	public static int INTERNAL_AD_TYPE = 1;
	public static int DFP_AD_TYPE = 2;
	public static int INMOBI_AD_TYPE = 3;
	public static int FACEBOOK_AD_TYPE = 4;
	// Ad Position
	public static String TOP = "TOP";
	public static String BOTTOM = "BOTTOM";

	/**
	 * Set only by the internal-ad constructor; video ads built by parseVideo keep the default 0.
	 */
	private int itemId;
	private TypeContent typeItem;
	private String title;
	private String nextUrl;

	private String position;

	/**
	 * One of the *_AD_TYPE codes; it decides which of the partner id fields below holds the ad's
	 * id.
	 */
	private int typeAd;
	private String facebookPlacement;
	private String inMobiPlacement;
	private String inMobiAccount;
	private String vastTag;

	/**
	 * Seconds value read from delay_delivery; 0 means pre-roll, a positive value mid-roll, -1
	 * post-roll, and other negative values match none of the three checks.
	 */
	private int delay;
	private boolean repeatable = false;
	/**
	 * Stays -1 until parseVideo copies repeat_delay in.
	 */
	private int repeatInSec = -1;

	/**
	 * Copied from skip_delay by parseVideo, or -1 when that key is absent or JSON null.
	 */
	private int skipCounter;
	/**
	 * Built from data_secondary in parseVideo, with its delay, repeat and skip values copied from
	 * the primary ad.
	 */
	private AdObj secondaryAd = null;

	/**
	 * Created lazily by setTarget, so this stays null for an ad that has no targeting pairs.
	 */
	private Map<String, String> targets;

	/**
	 * Builds an internal ad that opens nextUrl; none of the partner id fields is set.
	 */
	public AdObj(int itemId, TypeContent typeItem, String title, String nextUrl) {
		this.typeAd = INTERNAL_AD_TYPE;

		this.itemId = itemId;
		this.typeItem = typeItem;
		this.title = title;

		this.nextUrl = nextUrl;
	}

	/**
	 * Stores adId in the field that matches typeAd; any other type code, including the internal
	 * one, leaves all partner id fields null.
	 */
	public AdObj(int typeAd, String adId) {
		this.typeAd = typeAd;

		if (this.typeAd == DFP_AD_TYPE) {
			this.vastTag = adId;
		} else if (this.typeAd == INMOBI_AD_TYPE) {
			this.inMobiPlacement = adId;
		} else if (this.typeAd == FACEBOOK_AD_TYPE) {
			this.facebookPlacement = adId;
		}
	}

	public int getItemId() {
		return itemId;
	}

	public TypeContent getTypeItem() {
		return typeItem;
	}

	public String getTitle() {
		return title;
	}

	public String getNextUrl() {
		return nextUrl;
	}
	
	public void setNextUrl(String url)
	{
		this.nextUrl = url;
	}

	public String getPosition() {
		return position;
	}
	
	public void setPosition(String position) {
		this.position = position;
	}

	public String getVastTag() {
		return vastTag;
	}

	public int getDelay() {
		return delay;
	}

	public boolean isRepeatable() {
		return repeatable;
	}

	public int getRepeatInSec() {
		return repeatInSec;
	}

	public void setDelay(int delay) {
		this.delay = delay;
	}

	public void setRepeatable(boolean repeatable) {
		this.repeatable = repeatable;
	}

	public void setRepeatInSec(int repeatInSec) {
		this.repeatInSec = repeatInSec;
	}

	public int getTypeAd() {
		return typeAd;
	}

	public String getInMobiPlacement() {
		return inMobiPlacement;
	}

	public String getInMobiAccount() {
		return inMobiAccount;
	}

	public void setInMobiAccount(String inMobiAccount) {
		this.inMobiAccount = inMobiAccount;
	}

	public String getFacebookPlacement() {
		return facebookPlacement;
	}

	public int getSkipCounter() {
		return skipCounter;
	}

	public void setSkipCounter(int skipCounter) {
		this.skipCounter = skipCounter;
	}

	public AdObj getSecondaryAd() {
		return secondaryAd;
	}

	public void setSecondaryAd(AdObj adObj) {
		this.secondaryAd = adObj;
	}

	public Map<String, String> getTargets() {
		return targets;
	}

	/**
	 * Keys are lowercased before storing, so "Age" and "age" collide and the later value wins.
	 */
	public void setTarget(String key, String value) {
		if (targets == null) {
			targets = new HashMap<String, String>();
		}

		targets.put(key.toLowerCase(), value);
	}

	/**
	 * Pre-roll exactly when delay is 0, so only one of the three roll checks can be true for a
	 * given delay.
	 */
	public boolean isPreRollVideoAd() {
		boolean result = false;

		try {
			if (delay == 0) {
				result = true;
			}
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * Any positive delay counts as mid-roll; for example delay 30 gives true here and false for
	 * the pre-roll and post-roll checks.
	 */
	public boolean isMidRollVideoAd() {
		boolean result = false;

		try {
			if (delay > 0) {
				result = true;
			}
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * Post-roll only for the exact value -1; a delay of -5 is not pre-, mid- or post-roll.
	 */
	public boolean isPostRollVideoAd() {
		boolean result = false;

		try {
			if (delay == -1) {
				result = true;
			}
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * Missing keys fall back to defaults: title "", item id 0 and nextUrl null, which a JSON null
	 * next_url also gives. A null argument throws JSONException instead of returning null.
	 */
	public static AdObj parse(JSONObject obj) throws JSONException {
		AdObj adObj = null;
		if (obj != null) {
			TypeContent typeItem = TypeContent.ad;
			String title = "";
			if (obj.has("title")
					&& obj.getString("title") != null)
				title = obj.getString("title");
			int itemId = 0;
			if (obj.has("item_id"))
				itemId = obj.getInt("item_id");
			String nextUrl = null;
			if (obj.has("next_url")
					&& !obj.isNull("next_url"))
				nextUrl = obj.getString("next_url");
			
			// Account state is read from the global properties and treated as not signed in when
			// no value is stored.
			String accountState = PropertyTable.getInstance().get(
					PropertyTable.GLOBAL_PROPERTY,
					Application.getInstance().getString(
							R.string.account_state_prop),
							PropertyTable.SIGNIN_NOT_YET_STATE);
			if (accountState.equalsIgnoreCase(PropertyTable.SIGNIN_ALREADY_STATE)) {
				String sessionId = PropertyTable.getInstance().get(
						PropertyTable.GLOBAL_PROPERTY,
						Application.getInstance().getString(
								R.string.account_session_id_prop), "");
				// A URL that already has a query gets "&", otherwise "?": "item?id=5" becomes
				// "item?id=5&session_id=abc". An unset session id still appends "session_id=" with
				// an empty value.
				if(nextUrl!=null){
					nextUrl += (nextUrl.contains("?") ? "&" : "?") + "session_id="+sessionId;
				}
			}
			
			adObj = new AdObj(itemId, typeItem, title, nextUrl);
		} else {
			throw new JSONException("null object");
		}
		return adObj;
	}

	/**
	 * Same steps as parse, but title, item_id and next_url come from the nested "data" object, and
	 * getJSONObject throws when that key is missing. The outer position falls back to TOP when it
	 * is absent or JSON null.
	 */
	public static AdObj parseFromDetails(JSONObject obj) throws JSONException {
		AdObj adObj = null;
		if (obj != null) {
			TypeContent typeItem = TypeContent.ad;
			
			String position = TOP;
			if(obj.has("position")&& !obj.isNull("position")){
				position = obj.getString("position");
			}
					
			JSONObject dataObj = obj.getJSONObject("data");
			String title = "";
			if (dataObj.has("title")
					&& dataObj.getString("title") != null)
				title = dataObj.getString("title");
			int itemId = 0;
			if (dataObj.has("item_id"))
				itemId = dataObj.getInt("item_id");
			
			String nextUrl = null;
			if (dataObj.has("next_url")
					&& !dataObj.isNull("next_url"))
				nextUrl = dataObj.getString("next_url");
			
			String accountState = PropertyTable.getInstance().get(
					PropertyTable.GLOBAL_PROPERTY,
					Application.getInstance().getString(
							R.string.account_state_prop),
							PropertyTable.SIGNIN_NOT_YET_STATE);
			if (accountState.equalsIgnoreCase(PropertyTable.SIGNIN_ALREADY_STATE)) {
				String sessionId = PropertyTable.getInstance().get(
						PropertyTable.GLOBAL_PROPERTY,
						Application.getInstance().getString(
								R.string.account_session_id_prop), "");
				if(nextUrl!=null){
					nextUrl += (nextUrl.contains("?") ? "&" : "?") + "session_id="+sessionId;
				}
			}
			
			adObj = new AdObj(itemId, typeItem, title, nextUrl);
			// Position is set after construction because no constructor takes it.
			adObj.setPosition(position);
		} else {
			throw new JSONException("null object");
		}
		return adObj;
	}

	/**
	 * The timing keys and data_primary are required, but any failure inside the outer try is
	 * printed and gives null, so only a null argument throws. Unless type_item is "ADSSDK" and
	 * partner_name matches one of the three recognized names, no ad is built and the result is
	 * null.
	 */
	public static AdObj parseVideo(JSONObject obj) throws JSONException {
		AdObj result = null;
		if (obj != null) {
			try {
				int delay = obj.getInt("delay_delivery");
				boolean repeatable = obj.getBoolean("ads_repeat");
				int repeatInSec = obj.getInt("repeat_delay");
				// -1 stands for no skip delay when skip_delay is absent or JSON null.
				int skipCounter = -1;
				if (obj.has("skip_delay")
						&& !obj.isNull("skip_delay"))
					skipCounter = obj.getInt("skip_delay");

				JSONObject objFirst = obj.getJSONObject("data_primary");
				String type_item = objFirst.getString("type_item");

				if (type_item.equalsIgnoreCase("ADSSDK")) {
					JSONObject objSdkPartner = objFirst
							.getJSONObject("sdk_partner");
					String partnerName = objSdkPartner.getString("partner_name");

					if (partnerName.equalsIgnoreCase("INMOBI")) {
						String accountId = objSdkPartner.getString("account_id");
						// A JSON null placement_id leaves the placement null rather than throwing.
						String placementId = null;
						if(!objSdkPartner.isNull("placement_id"))
							placementId = objSdkPartner.getString("placement_id");
						
						result = new AdObj(INMOBI_AD_TYPE, placementId);
						result.setInMobiAccount(accountId);
					} else if (partnerName.equalsIgnoreCase("DFP")) {
						String dfpUrl = objSdkPartner
								.getString("dfp_url");
						result = new AdObj(DFP_AD_TYPE, dfpUrl);
					} else if (partnerName.equalsIgnoreCase("FACEBOOK"))
					{
						String placementId = null;
						if(!objSdkPartner.isNull("placement_id"))
							placementId = objSdkPartner.getString("placement_id");
						
						result = new AdObj(FACEBOOK_AD_TYPE, placementId);
					}

					// Targeting failures are caught here, so a malformed target array still
					// returns the primary ad with the pairs added before the failure.
					try {
						if (objSdkPartner.has("target")
								&& !objSdkPartner.isNull("target")) {
							if (objSdkPartner.get("target") instanceof JSONArray) {
								JSONArray arrayTarget = objSdkPartner
										.getJSONArray("target");
								if (arrayTarget.length() != 0) {
									for (int i = 0; i < arrayTarget.length(); i++) {
										JSONObject objTarget = arrayTarget
												.getJSONObject(i);
										String parameter = objTarget
												.getString("parameter");
										String value = objTarget
												.getString("value");
										result.setTarget(parameter, value);
									}
								}
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				// Timing values are applied only after the partner ad exists, and the secondary ad
				// below needs this primary result to attach to.
				if (result != null) {
					result.setDelay(delay);
					result.setRepeatable(repeatable);
					result.setRepeatInSec(repeatInSec);
					result.setSkipCounter(skipCounter);

					// check if has secondary ad parse it
					try {
						if (obj.has("data_secondary")
								&& !obj.isNull(("data_secondary"))) {
							JSONObject objSecond = obj
									.getJSONObject("data_secondary");
							type_item = objSecond
									.getString("type_item");

							if (type_item
									.equalsIgnoreCase("ADSSDK")) {
								AdObj secondaryAd = null;

								JSONObject objSdkPartner = objSecond
										.getJSONObject("sdk_partner");
								String partnerName = objSdkPartner.getString(
										"partner_name");

								if (partnerName
										.equalsIgnoreCase("INMOBI")) {
									String accountId = objSdkPartner.getString("account_id");
									// Unlike the primary branch, placement_id is read without a
									// null check, so a JSON null here ends secondary parsing in
									// the catch below.
									String placementId = objSdkPartner.getString("placement_id");

									secondaryAd = new AdObj(INMOBI_AD_TYPE,
											placementId);
									secondaryAd.setInMobiAccount(accountId);
								} else if (partnerName
										.equalsIgnoreCase("DFP")) {
									String dfpUrl = objSdkPartner
											.getString("dfp_url");
									secondaryAd = new AdObj(DFP_AD_TYPE, dfpUrl);
								} else if (partnerName
										.equalsIgnoreCase("FACEBOOK")) {
									String placementId = objSdkPartner.getString("placement_id");
									secondaryAd = new AdObj(FACEBOOK_AD_TYPE, placementId);
								}

								try {
									if (objSdkPartner.has("target")
											&& !objSdkPartner
													.isNull("target")) {
										if (objSdkPartner.get("target") instanceof JSONArray) {
											JSONArray arrayTarget = objSdkPartner
													.getJSONArray("target");
											if (arrayTarget.length() != 0) {
												for (int i = 0; i < arrayTarget
														.length(); i++) {
													JSONObject objTarget = arrayTarget
															.getJSONObject(i);
													String parameter = objTarget
															.getString("parameter");
													String value = objTarget
															.getString("value");
													secondaryAd.setTarget(
															parameter, value);
												}
											}
										}
									}
								} catch (Exception ex) {
									ex.printStackTrace();
								}

								// The secondary ad gets the same delay, repeat and skip values as
								// the primary, so both play at the same point.
								if (secondaryAd != null) {
									secondaryAd.setDelay(delay);
									secondaryAd.setRepeatable(repeatable);
									secondaryAd.setRepeatInSec(repeatInSec);
									secondaryAd.setSkipCounter(skipCounter);
									
									result.setSecondaryAd(secondaryAd);
								}
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				result = null;
			}
		} else {
			throw new JSONException("null object");
		}
		return result;
	}
	public String toString()
	{
		// A null nextUrl prints as "null", for example "Promo -- null".
		return title + " -- " + nextUrl;
	}
}
