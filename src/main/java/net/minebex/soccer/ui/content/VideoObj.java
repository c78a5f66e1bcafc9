/*
 * Models one video-related item, either a playable streaming video or a category or listing entry,
 * plus optional advertising attached to it. The static parse reads the type_item string and picks
 * a branch. Streaming items go through the long constructor with many optional fields defaulted,
 * while video_category and every other type share the constructor carrying category, tags, sorting
 * and owner data. Each constructor fills only its own group of fields and leaves the rest at Java
 * defaults, so which getters return meaningful values depends on how the object was built.
 */
package net.minebex.soccer.ui.content;

import net.minebex.soccer.ui.helper.DataType;
import net.minebex.soccer.ui.helper.TypeContent;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoObj extends BaseContent {
    /**
     * Stays -1 only for objects built by the three-argument constructor; the other two
     * constructors assign it from their id argument.
     */
    private int id = -1;
    private TypeContent typeItem;
    /**
     * The streaming constructor never sets categoryId, tags, sortBy, ownerCode, ownerName,
     * contentUrl or promoUrl, so these stay null on streaming items.
     */
    private String title, desc, imageSmall, imageMedium, imageLarge, categoryId, contentSourceId,
            contentSourceName, channel, tags, sortBy, ownerCode, ownerName, contentUrl, promoUrl;
    private String templateMode;

    //more Video Streaming data
    private String videoType, fileContentType, fileContentUrl, contentId;
    /**
     * Taken from the required private_status key in the streaming branch; false for every
     * non-streaming item.
     */
    private boolean privateStatus;
    private String privateId;
    /**
     * For streaming items built by parse, totalRelated is the computed sum of non-video related
     * counts, not a raw JSON value.
     */
    private int totalComment, totalLike, totalView, totalRelated;
    /**
     * Set to 0 by parse when created_time_utc is absent.
     */
    private long createdTimeUtc;
    private String relatedContentUrl;
    /**
     * duration_seconds, has_like, promo and onair are optional in the streaming JSON and default
     * to 0 or false when the key is absent.
     */
    private int durationSeconds;
    private boolean hasLike;
    private boolean isPromo, isOnair;
    /**
     * Set to an empty string by parse when detail_url is absent or JSON null, whereas shareUrl
     * becomes null in the same situation.
     */
    private String detailUrl;
    private String shareUrl;

    //ads data
    private AdObj adObj, adVideoObj;
    /**
     * No constructor sets the ad objects. parse fills them only in the streaming branch, and only
     * when the matching JSON section parses without error, so they are null for category items.
     */
    private AdPartnerObj adPartnerPrimaryObj;

    /**
     * Used by parse for video_category and any other non-streaming type. Streaming-only fields
     * such as videoType, the counters, privateStatus, detailUrl and shareUrl keep their Java
     * defaults of null, 0 or false.
     */
    public VideoObj(int id,
                    TypeContent typeItem,
                    String title,
                    String desc,
                    String imageSmall,
                    String imageMedium,
                    String imageLarge,

                    String categoryId,
                    String contentSourceId,
                    String contentSourceName,
                    String channel,
                    String tags,
                    String sortBy,

                    String ownerCode,
                    String ownerName,
                    String contentUrl,
                    String promoUrl,
                    String templateMode) {
        this.id = id;
        this.typeItem = typeItem;
        this.title = title;
        this.desc = desc;
        this.imageSmall = imageSmall;
        this.imageMedium = imageMedium;
        this.imageLarge = imageLarge;

        this.categoryId = categoryId;
        this.contentSourceId = contentSourceId;
        this.contentSourceName = contentSourceName;
        this.channel = channel;
        this.tags = tags;
        this.sortBy = sortBy;

        this.ownerCode = ownerCode;
        this.ownerName = ownerName;
        this.contentUrl = contentUrl;
        this.promoUrl = promoUrl;
        this.templateMode = templateMode;
    }

    /**
     * Used by parse for video_streaming items. It takes no categoryId, tags, sortBy, owner data,
     * contentUrl or promoUrl, so those stay null.
     */
    public VideoObj(int id,
                    TypeContent typeItem,
                    String title,
                    String desc,
                    String imageSmall,
                    String imageMedium,
                    String imageLarge,

                    String contentSourceId,
                    String contentSourceName,
                    String channel,

                    String videoType,
                    String fileContentType,
                    String fileContentUrl,
                    String contentId,
                    boolean privateStatus,
                    String privateId,
                    int totalComment,
                    int totalLike,
                    int totalView,
                    int totalRelated,
                    long createdTimeUtc,
                    int durationSeconds,
                    boolean hasLike,
                    String relatedContentUrl,

                    boolean isPromo,
                    boolean isOnair,
                    String detailUrl,
                    String shareUrl,
                    String templateMode
    ) {
        this.id = id;
        this.typeItem = typeItem;
        this.title = title;
        this.desc = desc;
        this.imageSmall = imageSmall;
        this.imageMedium = imageMedium;
        this.imageLarge = imageLarge;

        this.contentSourceId = contentSourceId;
        this.contentSourceName = contentSourceName;
        this.channel = channel;

        this.videoType = videoType;
        this.fileContentType = fileContentType;
        this.fileContentUrl = fileContentUrl;
        this.contentId = contentId;
        this.privateStatus = privateStatus;
        this.privateId = privateId;
        this.totalComment = totalComment;
        this.totalLike = totalLike;
        this.totalView = totalView;
        this.totalRelated = totalRelated;
        this.createdTimeUtc = createdTimeUtc;
        this.relatedContentUrl = relatedContentUrl;
        this.durationSeconds = durationSeconds;
        this.hasLike = hasLike;

        this.isPromo = isPromo;
        this.isOnair = isOnair;
        this.detailUrl = detailUrl;
        this.shareUrl = shareUrl;
        this.templateMode = templateMode;
    }

    /**
     * Minimal form: id stays at -1 and every field other than the three given keeps its default,
     * so most getters return null, 0 or false.
     */
    public VideoObj(TypeContent typeItem,
                    String title,
                    String contentUrl) {
        this.typeItem = typeItem;
        this.title = title;
        this.contentUrl = contentUrl;
    }

    public int getId() {
        return id;
    }

    public TypeContent getTypeItem() {
        return typeItem;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getImageSmall() {
        return imageSmall;
    }

    public String getImageMedium() {
        return imageMedium;
    }

    public String getImageLarge() {
        return imageLarge;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getContentSourceId() {
        return contentSourceId;
    }

    public String getContentSourceName() {
        return contentSourceName;
    }

    public String getChannel() {
        return channel;
    }

    public String getTags() {
        return tags;
    }

    public String getSortBy() {
        return sortBy;
    }

    public String getVideoType() {
        return videoType;
    }

    public String getFileContentType() {
        return fileContentType;
    }

    public String getFileContentUrl() {
        return fileContentUrl;
    }

    public String getContentId() {
        return contentId;
    }

    public boolean isPrivateStatus() {
        return privateStatus;
    }

    public String getPrivateId() {
        return privateId;
    }

    public int getTotalComment() {
        return totalComment;
    }

    /**
     * totalRelated can be overwritten after parsing; the value parse stores counts deeplinks,
     * quizzes, texts, uploads and votings but not related videos.
     */
    public void setTotalRelated(int totalRelated) {
        this.totalRelated = totalRelated;
    }

    public int getTotalLike() {
        return totalLike;
    }

    public long getCreatedTimeUtc() {
        return createdTimeUtc;
    }

    public String getRelatedContentUrl() {
        return relatedContentUrl;
    }

    public int getDurationSeconds() {
        return durationSeconds;
    }

    public boolean isHasLike() {
        return hasLike;
    }

    public String getOwnerCode() {
        return ownerCode;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public String getPromoUrl() {
        return promoUrl;
    }

    public int getTotalView() {
        return totalView;
    }

    public int getTotalRelated() {
        return totalRelated;
    }

    public boolean isPromo() {
        return isPromo;
    }

    public boolean isOnair() {
        return isOnair;
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public AdObj getAdObj() {
        return adObj;
    }

    public void setAdObj(AdObj adObj) {
        this.adObj = adObj;
    }

    public AdObj getAdVideoObj() {
        return adVideoObj;
    }

    public void setAdVideoObj(AdObj adVideoObj) {
        this.adVideoObj = adVideoObj;
    }

    public AdPartnerObj getAdPartnerPrimaryObj() {
        return adPartnerPrimaryObj;
    }

    public void setAdPartnerPrimaryObj(AdPartnerObj adPartnerPrimaryObj) {
        this.adPartnerPrimaryObj = adPartnerPrimaryObj;
    }

    public String getTemplateMode() {
        return templateMode;
    }

    /**
     * Besides totalRelated and the ad objects, only the view, comment and like counters, title,
     * description and hasLike can change after construction; every other field is fixed once a
     * constructor runs.
     */
    public void setTotalView(int totalView) {
        this.totalView = totalView;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setTotalComment(int totalComment) {
        this.totalComment = totalComment;
    }

    public void setTotalLike(int totalLike) {
        this.totalLike = totalLike;
    }

    public void setHasLike(boolean hasLike) {
        this.hasLike = hasLike;
    }

    /**
     * Throws JSONException on null input or when a required key is missing. The streaming branch
     * requires item_id, type_item, title, description, the three image keys, content_source_name,
     * channel, file_content_type, file_content_url and private_status. The other branches require
     * category_id, content_source_id, tags and sort_by instead of the file and private keys, and
     * treat channel as optional.
     */
    public static VideoObj parse(JSONObject obj) throws JSONException {
        if (obj == null) {
            throw new JSONException("null object");
        }

        VideoObj videoObj;
        TypeContent typeContent = TypeContent.getTypeContent(obj.getString("type_item"));
        if (typeContent == TypeContent.video_streaming) {
            int totalView = 0;
            if (obj.has("total_view")) {
                totalView = obj.getInt("total_view");
            }

            JSONObject totalRelated = null;
            {
                // total_related_content is used only when it holds a JSON object. A number, string
                // or JSON null there is ignored instead of making getJSONObject throw, and the
                // non-video total then stays 0.
                if (obj.has("total_related_content") && obj.get("total_related_content") instanceof JSONObject) {
                    totalRelated = obj.getJSONObject("total_related_content");
                }
            }

            int durationSeconds = 0;
            if (obj.has("duration_seconds")) {
                durationSeconds = obj.getInt("duration_seconds");
            }

            boolean hasLike = false;
            if (obj.has("has_like")) {
                hasLike = obj.getBoolean("has_like");
            }

            boolean isPromo = false;
            if (obj.has("promo")) {
                isPromo = obj.getBoolean("promo");
            }

            boolean isOnair = false;
            if (obj.has("onair")) {
                isOnair = obj.getBoolean("onair");
            }

            // An absent or JSON-null video_type, content_id or content_source_id becomes an empty
            // string, while share_url becomes null, so readers of these getters must handle both
            // conventions.
            String videoType = "";
            if (obj.has("video_type") && !obj.isNull("video_type")) {
                videoType = obj.getString("video_type");
            }

            String shareUrl = null;
            if (obj.has("share_url") && !obj.isNull("share_url")) {
                shareUrl = obj.getString("share_url");
            }

            // template_mode falls back to DataType.DEFAULT_TEMPLATE when the key is absent; the
            // same fallback is repeated in the other two branches.
            String templateMode = DataType.DEFAULT_TEMPLATE;
            if (obj.has("template_mode")) {
                templateMode = obj.getString("template_mode");
            }

            //calculate total related non Video Streaming
            int totalRelatedContentNonVideo = 0;

            // Each of the five counts defaults to 0 when its key is missing, and any video count
            // in the object is never read. For example
            // {"deeplink":1,"quiz":2,"upload":3,"voting":1,"video":5} gives 1+2+0+3+1 = 7.
            if (totalRelated != null) {
                int deeplink = 0;
                if (totalRelated.has("deeplink")) {
                    deeplink = totalRelated.getInt("deeplink");
                }

                int quiz = 0;
                if (totalRelated.has("quiz")) {
                    quiz = totalRelated.getInt("quiz");
                }

                int text = 0;
                if (totalRelated.has("text")) {
                    text = totalRelated.getInt("text");
                }

                int upload = 0;
                if (totalRelated.has("upload")) {
                    upload = totalRelated.getInt("upload");
                }

                int voting = 0;
                if (totalRelated.has("voting")) {
                    voting = totalRelated.getInt("voting");
                }

                //included : deeplink, quiz, text, upload, voting
                //not included : video
                totalRelatedContentNonVideo = deeplink+quiz+text+upload+voting;
            }

            String contentId = "";
            if (obj.has("content_id") && !obj.isNull("content_id")) {
                contentId = obj.getString("content_id");
            }

            String contentSourceId = "";
            if (obj.has("content_source_id") && !obj.isNull("content_source_id")) {
                contentSourceId = obj.getString("content_source_id");
            }

            // type_item is read again here and yields the same value that chose this branch.
            // private_id becomes null when it is absent or JSON null, since isNull covers both
            // cases. A missing total_comment, total_like or created_time_utc defaults to 0.
            videoObj = new VideoObj(obj.getInt("item_id"),
                    TypeContent.getTypeContent(obj.getString("type_item")),
                    obj.getString("title"),
                    obj.getString("description"),
                    obj.getString("image_small"),
                    obj.getString("image_medium"),
                    obj.getString("image_large"),

                    contentSourceId,
                    obj.getString("content_source_name"),
                    obj.getString("channel"),

                    videoType,
                    obj.getString("file_content_type"),
                    obj.getString("file_content_url"),
                    contentId,
                    obj.getBoolean("private_status"),
                    !obj.isNull("private_id") ? obj.getString("private_id") : null,
                    obj.has("total_comment") ? obj.getInt("total_comment") : 0,
                    obj.has("total_like") ? obj.getInt("total_like") : 0,
                    totalView,
                    totalRelatedContentNonVideo,
                    obj.has("created_time_utc") ? obj.getLong("created_time_utc") : 0L,
                    durationSeconds,
                    hasLike,
                    obj.has("related_content_url") ? obj.getString("related_content_url") : null,
                    isPromo,
                    isOnair,
                    obj.has("detail_url") && !obj.isNull("detail_url") ? obj.getString("detail_url") : "",
                    shareUrl,
                    templateMode
            );

            // Each ad section is parsed inside its own try block. A malformed ads, ads_video or
            // ads_interstitial value only prints a stack trace and leaves that ad field null, and
            // the video itself is still returned.
            if (obj.has("ads") && !obj.isNull("ads")) {
                try {
                    JSONObject adsJsonObject = obj.getJSONObject("ads");
                    AdObj adObj = AdObj.parseFromDetails(adsJsonObject);
                    videoObj.setAdObj(adObj);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (obj.has("ads_video") && !obj.isNull("ads_video")) {
                try {
                    JSONObject adsJsonObject = obj.getJSONObject("ads_video");
                    AdObj adVideoObj = AdObj.parseVideo(adsJsonObject);
                    videoObj.setAdVideoObj(adVideoObj);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (obj.has("ads_interstitial") && !obj.isNull("ads_interstitial")) {
                try {
                    JSONObject adsJsonObject = obj.getJSONObject("ads_interstitial");

                    // Only the data_primary entry of ads_interstitial is read; when it is missing
                    // or null, adPartnerPrimaryObj stays null.
                    if (adsJsonObject.has("data_primary") && !adsJsonObject.isNull("data_primary")) {
                        AdPartnerObj adPartnerPrimaryObj = AdPartnerObj.parse(adsJsonObject.getJSONObject("data_primary"));
                        videoObj.setAdPartnerPrimaryObj(adPartnerPrimaryObj);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } else if (typeContent == TypeContent.video_category) {
            // Owner code, owner screen name, content URL and promo URL are optional and become
            // null when the key is absent; channel is also optional, while category_id, tags and
            // sort_by must be present.
            String ownerCode = obj.has("owner_code") ? obj.getString("owner_code") : null;
            String ownerName = obj.has("owner_screenname") ? obj.getString("owner_screenname") : null;
            String contentUrl = obj.has("content_url") ? obj.getString("content_url") : null;
            String promoUrl = obj.has("promo_url") ? obj.getString("promo_url") : null;

            String templateMode = DataType.DEFAULT_TEMPLATE;
            if (obj.has("template_mode")) {
                templateMode = obj.getString("template_mode");
            }

            videoObj = new VideoObj(obj.getInt("item_id"),
                    TypeContent.getTypeContent(obj.getString("type_item")),
                    obj.getString("title"),
                    obj.getString("description"),
                    obj.getString("image_small"),
                    obj.getString("image_medium"),
                    obj.getString("image_large"),

                    obj.getString("category_id"),
                    obj.getString("content_source_id"),
                    obj.getString("content_source_name"),
                    (obj.has("channel") && !obj.isNull("channel")) ? obj.getString("channel") : null,
                    obj.getString("tags"),
                    obj.getString("sort_by"),

                    ownerCode,
                    ownerName,
                    contentUrl,
                    promoUrl,
                    templateMode
            );
        } else {
            // Any type other than video_streaming and video_category is parsed exactly like a
            // category, with the same required keys and the same defaults.
            String ownerCode = obj.has("owner_code") ? obj.getString("owner_code") : null;
            String ownerName = obj.has("owner_screenname") ? obj.getString("owner_screenname") : null;
            String contentUrl = obj.has("content_url") ? obj.getString("content_url") : null;
            String promoUrl = obj.has("promo_url") ? obj.getString("promo_url") : null;

            String templateMode = DataType.DEFAULT_TEMPLATE;
            if (obj.has("template_mode")) {
                templateMode = obj.getString("template_mode");
            }

            videoObj = new VideoObj(obj.getInt("item_id"),
                    TypeContent.getTypeContent(obj.getString("type_item")),
                    obj.getString("title"),
                    obj.getString("description"),
                    obj.getString("image_small"),
                    obj.getString("image_medium"),
                    obj.getString("image_large"),

                    obj.getString("category_id"),
                    obj.getString("content_source_id"),
                    obj.getString("content_source_name"),
                    (obj.has("channel") && !obj.isNull("channel")) ? obj.getString("channel") : null,
                    obj.getString("tags"),
                    obj.getString("sort_by"),

                    ownerCode,
                    ownerName,
                    contentUrl,
                    promoUrl,
                    templateMode
            );
        }

        // The result is never null, because each branch assigns videoObj and every failure outside
        // the ad sections ends in an exception instead.
        return videoObj;
    }

}
