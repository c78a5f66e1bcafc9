// Part of the stand-in for the app's API server: the data file and the JSON shapes built from it.
package server;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Content named in data.json by plain records and "kind:id" references. Every URL handed out is
 * built here from the base the request came to, so it points back at this server.
 */
final class Catalog {

    /** What a request sees: the base URL it came to, the white label and the caller (null: signed out). */
    static final class Ctx {
        final String base;
        final String wl;
        final State.User user;

        Ctx(String base, String wl, State.User user) {
            this.base = base;
            this.wl = wl;
            this.user = user;
        }

        String sdk() {
            return base + "/v7/sdk";
        }
    }

    final Map<String, Object> data;
    final String whiteLabelId;
    final int pageSize;
    final int commentPageSize;
    final int chunkSize;
    final Map<Integer, Map<String, Object>> menus, lists, multitabs, cards, categories, videos, quizzes,
            votings, uploads, deeplinks, ads, partnerAds;
    State state;

    Catalog(Map<String, Object> data) {
        this.data = data;
        whiteLabelId = Json.str(data, "white_label_id");
        pageSize = (int) Json.num(data, "page_size", 6);
        commentPageSize = (int) Json.num(data, "comment_page_size", 10);
        chunkSize = (int) Json.num(data, "upload_chunk_size", 65536);
        menus = index("menus");
        lists = index("lists");
        multitabs = index("multitabs");
        cards = index("cards");
        categories = index("categories");
        videos = index("videos");
        quizzes = index("quizzes");
        votings = index("votings");
        uploads = index("uploads");
        deeplinks = index("deeplinks");
        ads = index("ads");
        partnerAds = index("partner_ads");
    }

    @SuppressWarnings("unchecked")
    private Map<Integer, Map<String, Object>> index(String key) {
        Map<Integer, Map<String, Object>> byId = new LinkedHashMap<Integer, Map<String, Object>>();
        for (Object o : Json.list(data, key)) {
            byId.put((int) Json.num(o, "id", 0), (Map<String, Object>) o);
        }
        return byId;
    }

    /** "yyyy-MM-dd HH:mm:ss" in UTC to epoch seconds. */
    static long time(String text) {
        try {
            return format().parse(text).getTime() / 1000L;
        } catch (ParseException e) {
            throw new IllegalArgumentException("bad time in data: " + text);
        }
    }

    static String timeText(long seconds) {
        return format().format(new java.util.Date(seconds * 1000L));
    }

    private static SimpleDateFormat format() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    static boolean onSchedule(Map<String, Object> record) {
        long now = System.currentTimeMillis() / 1000L;
        return Json.str(record, "start") == null
                || (time(Json.str(record, "start")) <= now && now <= time(Json.str(record, "end")));
    }

    static String quizAnswerId(int quiz, int page, int answer) {
        return "q" + quiz + "-" + page + "-" + answer;
    }

    static String votingAnswerId(int voting, int page, int question, int answer) {
        return "v" + voting + "-" + page + "-" + question + "-" + answer;
    }

    static Map<String, Object> endpoint(String type, String url, boolean post) {
        return Json.obj("type_item", type, "url", url, "method", post ? "POST" : "GET", "use_session", post);
    }

    static String kind(String ref) {
        int colon = ref.indexOf(':');
        return colon < 0 ? ref : ref.substring(0, colon);
    }

    static String id(String ref) {
        int colon = ref.indexOf(':');
        return colon < 0 ? null : ref.substring(colon + 1);
    }

    Map<String, Object> record(Map<Integer, Map<String, Object>> table, String id) {
        Map<String, Object> record = null;
        try {
            record = table.get(Integer.valueOf(id));
        } catch (NumberFormatException e) {
            // not a number: no such record
        }
        return record;
    }

    private Map<String, Object> need(Map<Integer, Map<String, Object>> table, String ref) {
        Map<String, Object> record = record(table, id(ref));
        if (record == null) {
            throw new IllegalStateException("data.json names a missing record: " + ref);
        }
        return record;
    }

    Map<String, Object> video(String idOrContentId) {
        Map<String, Object> video = record(videos, idOrContentId);
        if (video == null) {
            for (Map<String, Object> v : videos.values()) {
                if (idOrContentId.equals(Json.str(v, "content_id"))) {
                    return v;
                }
            }
        }
        return video;
    }

    boolean membersOnly(Map<String, Object> video) {
        Map<String, Object> category = record(categories, Json.str(video, "category"));
        return category != null && Json.bool(category, "members_only");
    }

    // ---- endpoints -------------------------------------------------------------------------

    /** The endpoint that opens what a reference names, typed for ActivityManager. */
    Map<String, Object> open(Ctx ctx, String ref) {
        String kind = kind(ref);
        String id = id(ref);
        String sdk = ctx.sdk();
        if (kind.equals("list")) {
            need(lists, ref);
            return endpoint("LISTMENU", sdk + "/content-mix-list/" + ctx.wl + "/1/" + id, false);
        } else if (kind.equals("mix")) {
            need(lists, ref);
            return endpoint("CONTENTMIX", sdk + "/content-mix-list/" + ctx.wl + "/1/" + id, false);
        } else if (kind.equals("multitab")) {
            need(multitabs, ref);
            return endpoint("MULTITAB", sdk + "/multitab/" + ctx.wl + "/" + id, false);
        } else if (kind.equals("quizzes")) {
            return endpoint("LISTQUIZ", sdk + "/quiz-list/" + ctx.wl + "/" + (id == null ? "-1" : id) + "/1", false);
        } else if (kind.equals("votings")) {
            return endpoint("LISTVOTING", sdk + "/voting-list/" + ctx.wl + "/" + (id == null ? "-1" : id) + "/1", false);
        } else if (kind.equals("quiz")) {
            need(quizzes, ref);
            return endpoint("LISTQUESTIONQUIZ", sdk + "/quiz-question/" + id + "/1", true);
        } else if (kind.equals("voting")) {
            need(votings, ref);
            return endpoint("LISTQUESTIONVOTING", sdk + "/voting-question/" + id + "/1", true);
        } else if (kind.equals("upload")) {
            need(uploads, ref);
            return endpoint("UPLOADMENU", sdk + "/upload-slot/" + ctx.wl + "/" + id, false);
        } else if (kind.equals("category")) {
            need(categories, ref);
            return endpoint("VIDEOCATEGORY", sdk + "/video-category/" + ctx.wl + "/" + id, false);
        } else if (kind.equals("categories")) {
            return endpoint("LISTCATEGORYVIDEO", sdk + "/video-category-list/" + ctx.wl, false);
        } else if (kind.equals("videos")) {
            return endpoint("LISTVIDEO", sdk + "/video-list/" + ctx.wl + "/" + (id == null ? "0" : id) + "/1", false);
        } else if (kind.equals("video")) {
            return endpoint("VIDEOSTREAMING", detailUrl(ctx, need(videos, ref)), false);
        } else if (kind.equals("deeplink")) {
            need(deeplinks, ref);
            return endpoint("DEEPLINK", sdk + "/deeplink-detail/" + ctx.wl + "/" + id, false);
        } else if (kind.equals("page")) {
            return endpoint("OPENBROWSER", ctx.base + "/page/" + id, false);
        }
        throw new IllegalStateException("data.json names an unknown target: " + ref);
    }

    String title(String ref) {
        String kind = kind(ref);
        Map<String, Object> record = null;
        if (kind.equals("list") || kind.equals("mix")) {
            record = need(lists, ref);
        } else if (kind.equals("multitab")) {
            record = need(multitabs, ref);
        } else if (kind.equals("quizzes") || kind.equals("votings")) {
            record = id(ref) == null ? null : record(lists, id(ref));
            if (record == null) {
                return kind.equals("quizzes") ? "Quiz" : "Voting";
            }
        } else if (kind.equals("categories")) {
            return "Video";
        } else if (kind.equals("videos")) {
            record = id(ref) == null ? null : record(categories, id(ref));
            if (record == null) {
                return "Video";
            }
        } else if (kind.equals("page")) {
            return Json.str(Json.map(Json.map(data, "pages"), id(ref)), "title");
        } else {
            record = need(tableOf(kind), ref);
        }
        return Json.str(record, "title");
    }

    private Map<Integer, Map<String, Object>> tableOf(String kind) {
        if (kind.equals("quiz")) {
            return quizzes;
        } else if (kind.equals("voting")) {
            return votings;
        } else if (kind.equals("upload")) {
            return uploads;
        } else if (kind.equals("category")) {
            return categories;
        } else if (kind.equals("video")) {
            return videos;
        } else if (kind.equals("deeplink")) {
            return deeplinks;
        } else if (kind.equals("menu")) {
            return menus;
        } else if (kind.equals("card")) {
            return cards;
        } else if (kind.equals("ad")) {
            return ads;
        } else if (kind.equals("partner")) {
            return partnerAds;
        }
        throw new IllegalStateException("data.json names an unknown kind: " + kind);
    }

    String detailUrl(Ctx ctx, Map<String, Object> video) {
        return ctx.sdk() + "/video-detail/" + ctx.wl + "/" + Json.str(video, "content_id");
    }

    // ---- list items -------------------------------------------------------------------------

    List<Object> items(Ctx ctx, List<?> refs) {
        List<Object> items = new ArrayList<Object>();
        for (Object ref : refs) {
            items.add(item(ctx, (String) ref));
        }
        return items;
    }

    /** One list entry as the app's parsers read it. */
    Map<String, Object> item(Ctx ctx, String ref) {
        String kind = kind(ref);
        Map<String, Object> record = need(tableOf(kind), ref);
        if (kind.equals("menu")) {
            return menuItem(ctx, record);
        } else if (kind.equals("video")) {
            return videoItem(ctx, record);
        } else if (kind.equals("category")) {
            return categoryItem(ctx, record);
        } else if (kind.equals("quiz")) {
            return questionItem(ctx, record, "LISTQUESTIONQUIZ", "quiz");
        } else if (kind.equals("voting")) {
            return questionItem(ctx, record, "LISTQUESTIONVOTING", "voting");
        } else if (kind.equals("upload")) {
            return uploadItem(ctx, record);
        } else if (kind.equals("deeplink")) {
            return deeplinkItem(ctx, record);
        } else if (kind.equals("card")) {
            return cardItem(ctx, record);
        } else if (kind.equals("ad")) {
            return adItem(ctx, record);
        }
        return partnerItem(record);
    }

    private void images(Ctx ctx, Map<String, Object> item, String name) {
        item.put("image_small", image(ctx, name, "small"));
        item.put("image_medium", image(ctx, name, "medium"));
        item.put("image_large", image(ctx, name, "large"));
    }

    static String image(Ctx ctx, String name, String size) {
        return ctx.base + "/images/" + name + "/" + size + ".png";
    }

    private static String template(Map<String, Object> record) {
        String template = Json.str(record, "template");
        return template == null ? "DEFAULT" : template;
    }

    Map<String, Object> menuItem(Ctx ctx, Map<String, Object> menu) {
        Map<String, Object> item = Json.obj("item_id", Json.num(menu, "id", 0), "type_item", "LISTMENU",
                "type_menu", "CONTENT", "title", Json.str(menu, "title"), "description", Json.str(menu, "description"));
        images(ctx, item, Json.str(menu, "image"));
        item.put("template_mode", template(menu));
        item.put("next_menu", open(ctx, Json.str(menu, "open")));
        return item;
    }

    Map<String, Object> videoItem(Ctx ctx, Map<String, Object> video) {
        int id = (int) Json.num(video, "id", 0);
        Map<String, Object> category = record(categories, Json.str(video, "category"));
        boolean live = Json.bool(video, "live");
        boolean membersOnly = membersOnly(video);
        Map<String, Object> item = Json.obj("item_id", id, "type_item", "VIDEOSTREAMING",
                "title", Json.str(video, "title"), "description", Json.str(video, "description"));
        images(ctx, item, Json.str(video, "image"));
        item.put("content_source_id", "local");
        item.put("content_source_name", "LOCAL");
        item.put("content_id", Json.str(video, "content_id"));
        item.put("channel", category == null ? "" : Json.str(category, "channel"));
        item.put("video_type", live ? "live" : "vod");
        item.put("file_content_type", "video/mp4");
        item.put("file_content_url", ctx.base + "/media/" + Json.str(video, "content_id") + ".mp4");
        item.put("private_status", membersOnly);
        if (membersOnly) {
            item.put("private_id", "members");
        }
        item.put("total_comment", state.commentCount(id));
        item.put("total_like", state.likeCount(id));
        item.put("total_view", Json.num(video, "views", 0) + state.views(id));
        item.put("duration_seconds", Json.num(video, "duration", 0));
        item.put("created_time_utc", time(Json.str(video, "created")));
        item.put("has_like", ctx.user != null && ctx.user.favorites.contains(id));
        item.put("promo", Json.bool(video, "promo"));
        item.put("onair", live);
        item.put("related_content_url", ctx.sdk() + "/related-content/" + ctx.wl + "/video/" + id);
        item.put("detail_url", detailUrl(ctx, video));
        item.put("share_url", ctx.base + "/share/video/view/" + ctx.wl + "/" + Json.str(video, "content_id"));
        item.put("template_mode", template(video));
        item.put("total_related_content", relatedCounts(Json.list(video, "related")));
        if (Json.str(video, "ad") != null) {
            Map<String, Object> ad = need(ads, "ad:" + Json.str(video, "ad"));
            item.put("ads", Json.obj("position", "BOTTOM", "data", adItem(ctx, ad)));
        }
        return item;
    }

    private static Map<String, Object> relatedCounts(List<Object> refs) {
        int deeplink = 0, quiz = 0, text = 0, upload = 0, voting = 0;
        for (Object ref : refs) {
            String kind = kind((String) ref);
            if (kind.equals("deeplink")) {
                deeplink++;
            } else if (kind.equals("quiz")) {
                quiz++;
            } else if (kind.equals("menu")) {
                text++;
            } else if (kind.equals("upload")) {
                upload++;
            } else if (kind.equals("voting")) {
                voting++;
            }
        }
        return Json.obj("deeplink", deeplink, "quiz", quiz, "text", text, "upload", upload, "voting", voting);
    }

    Map<String, Object> categoryItem(Ctx ctx, Map<String, Object> category) {
        String id = Json.str(category, "id");
        Map<String, Object> item = Json.obj("item_id", Json.num(category, "id", 0), "type_item", "VIDEOCATEGORY",
                "title", Json.str(category, "title"), "description", Json.str(category, "description"));
        images(ctx, item, Json.str(category, "image"));
        item.put("category_id", id);
        item.put("content_source_id", "local");
        item.put("content_source_name", "LOCAL");
        item.put("channel", Json.str(category, "channel"));
        item.put("tags", Json.str(category, "tags"));
        item.put("sort_by", Json.str(category, "sort_by"));
        item.put("owner_code", "category-" + id);
        item.put("owner_screenname", Json.str(category, "channel"));
        item.put("content_url", ctx.sdk() + "/video-list/" + ctx.wl + "/" + id + "/1");
        item.put("template_mode", template(category));
        return item;
    }

    /** A quiz or a voting as a list entry. */
    Map<String, Object> questionItem(Ctx ctx, Map<String, Object> record, String type, String kind) {
        String id = Json.str(record, "id");
        Map<String, Object> item = Json.obj("item_id", Json.num(record, "id", 0), "type_item", type,
                "type_question", Json.list(record, "pages").size() > 1 ? "MULTIPLEQUESTION" : "SINGLEQUESTION",
                "title", Json.str(record, "title"), "description", Json.str(record, "description"));
        images(ctx, item, Json.str(record, "image"));
        schedule(item, record);
        item.put("next_question", open(ctx, kind + ":" + id));
        item.put("share_url", ctx.base + "/share/" + kind + "/view/" + ctx.wl + "/" + id);
        return item;
    }

    static void schedule(Map<String, Object> item, Map<String, Object> record) {
        item.put("program_schedule", Json.str(record, "schedule"));
        item.put("onschedule_now", onSchedule(record));
        if (Json.str(record, "start") != null) {
            item.put("schedule_datetime_start", time(Json.str(record, "start")));
            item.put("schedule_datetime_end", time(Json.str(record, "end")));
        }
    }

    Map<String, Object> uploadItem(Ctx ctx, Map<String, Object> slot) {
        String id = Json.str(slot, "id");
        Map<String, Object> item = Json.obj("item_id", Json.num(slot, "id", 0), "type_item", "UPLOADMENU",
                "type_upload", Json.str(slot, "type_upload"), "title", Json.str(slot, "title"),
                "description", Json.str(slot, "description"));
        if (Json.str(slot, "description2") != null) {
            item.put("description2", Json.str(slot, "description2"));
        }
        images(ctx, item, Json.str(slot, "image"));
        schedule(item, slot);
        item.put("size_max_kb", Json.num(slot, "size_max_kb", 0));
        item.put("duration_max_seconds", Json.num(slot, "duration_max_seconds", 0));
        item.put("share_url", ctx.base + "/share/upload/view/" + ctx.wl + "/" + id);
        item.put("next_upload", endpoint("UPLOADMENU", ctx.base + "/sdk/user_upload", true));
        item.put("next_precheck", endpoint("UPLOADMENU", ctx.sdk() + "/upload-precheck/" + ctx.wl + "/" + id, true));
        item.put("parameter_upload", Json.obj("upload_id", id,
                "upload_category_id", Json.str(slot, "upload_category_id"),
                "upload_type", Json.str(slot, "upload_type"), "white_label_id", ctx.wl));
        item.put("file_extension", Json.list(slot, "extensions"));
        return item;
    }

    Map<String, Object> deeplinkItem(Ctx ctx, Map<String, Object> link) {
        String id = Json.str(link, "id");
        String pkg = Json.str(link, "package");
        Map<String, Object> item = Json.obj("item_id", Json.num(link, "id", 0), "type_item", "DEEPLINK",
                "title", Json.str(link, "title"), "description", Json.str(link, "description"));
        images(ctx, item, Json.str(link, "image"));
        item.put("deeplink_id", id);
        item.put("deeplink_name", Json.str(link, "name"));
        item.put("helper_deeplink_url", ctx.base + "/deeplink/" + id);
        item.put("template_mode", template(link));
        if (Json.str(link, "viewers") != null) {
            item.put("total_viewer", Json.str(link, "viewers"));
        }
        if (Json.str(link, "location") != null) {
            item.put("location", Json.str(link, "location"));
        }
        item.put("android", Json.obj("app_deeplink_uri", Json.str(link, "uri"), "app_package_name", pkg,
                "app_image_icon", image(ctx, Json.str(link, "image"), "icon"),
                "googleplay_app_url", "https://play.google.com/store/apps/details?id=" + pkg,
                "googleplay_deeplink_uri", "market://details?id=" + pkg));
        return item;
    }

    Map<String, Object> cardItem(Ctx ctx, Map<String, Object> card) {
        Map<String, Object> item = Json.obj("item_id", Json.num(card, "id", 0), "type_item", "CARDVIEW",
                "title", Json.str(card, "title"), "template_mode", template(card),
                "list", items(ctx, Json.list(card, "items")));
        if (Json.str(card, "more") != null) {
            item.put("next_menu", open(ctx, Json.str(card, "more")));
        }
        return item;
    }

    Map<String, Object> adItem(Ctx ctx, Map<String, Object> ad) {
        return Json.obj("item_id", Json.num(ad, "id", 0), "type_item", "ADS", "title", Json.str(ad, "title"),
                "next_url", ctx.base + "/ads/" + Json.str(ad, "id"));
    }

    Map<String, Object> partnerItem(Map<String, Object> ad) {
        Map<String, Object> item = Json.obj("item_id", Json.str(ad, "id"), "type_item", Json.str(ad, "type"),
                "title", Json.str(ad, "title"), "template_mode", template(ad),
                "sdk_partner_primary", Json.map(ad, "primary"));
        if (Json.map(ad, "secondary") != null) {
            item.put("sdk_partner_secondary", Json.map(ad, "secondary"));
        }
        return item;
    }

    /** The interstitial the data file names, as AdPartnerObj reads it, or null. */
    Map<String, Object> interstitial() {
        String id = Json.str(data, "interstitial");
        return id == null ? null : partnerItem(need(partnerAds, "partner:" + id));
    }

    Map<String, Object> drawerEntry(Ctx ctx, Object entry, String typeMenu) {
        List<Object> submenu = Json.list(entry, "submenu");
        String open = Json.str(entry, "open");
        Map<String, Object> next = open == null ? null : open(ctx, open);
        Map<String, Object> item = Json.obj("item_id", Json.num(entry, "id", 0),
                "type_item", next == null ? "LISTMENU" : next.get("type_item"), "type_menu", typeMenu,
                "title", Json.str(entry, "title"), "description", Json.str(entry, "description"),
                "image_icon", image(ctx, Json.str(entry, "icon"), "icon"), "next_menu", next);
        List<Object> children = null;
        if (!submenu.isEmpty()) {
            children = new ArrayList<Object>();
            for (Object child : submenu) {
                children.add(drawerEntry(ctx, child, "SUBMENU"));
            }
        }
        item.put("list_submenu", children);
        return item;
    }

    // ---- computed lists -----------------------------------------------------------------------

    /** References of the videos in a category ("0": all), sorted by the category's sort_by. */
    List<Object> videoRefs(String categoryId, boolean includeMembersOnly) {
        Map<String, Object> category = record(categories, categoryId);
        final boolean popular = category != null && "popular".equals(Json.str(category, "sort_by"));
        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> video : videos.values()) {
            boolean inCategory = category == null || Json.str(video, "category").equals(categoryId);
            if (inCategory && (includeMembersOnly || !membersOnly(video))) {
                found.add(video);
            }
        }
        Collections.sort(found, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                if (popular) {
                    return Long.compare(totalViews(b), totalViews(a));
                }
                return Long.compare(time(Json.str(b, "created")), time(Json.str(a, "created")));
            }
        });
        List<Object> refs = new ArrayList<Object>();
        for (Map<String, Object> video : found) {
            refs.add("video:" + Json.str(video, "id"));
        }
        return refs;
    }

    private long totalViews(Map<String, Object> video) {
        return Json.num(video, "views", 0) + state.views((int) Json.num(video, "id", 0));
    }

    /** Items [from, to) of a list, where page is 1-based; null past the end. */
    <T> List<T> page(List<T> all, int page, int size) {
        int from = (page - 1) * size;
        if (page < 1 || (from >= all.size() && page > 1)) {
            return null;
        }
        return new ArrayList<T>(all.subList(Math.min(from, all.size()), Math.min(from + size, all.size())));
    }

    boolean hasPageAfter(List<?> all, int page, int size) {
        return page * size < all.size();
    }
}
