// Part of the stand-in for the app's API server: the /v7/sdk calls and the pages and images they name.
package server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import server.ApiServer.ApiError;
import server.ApiServer.Reply;
import server.ApiServer.Req;

/**
 * Every answer is computed from the catalogue and the state. Error codes: 1102/1103 session
 * (ResponseAPIListener), 1100 bad sign-in token, 2000 nothing to show, 2001 no such video or
 * category, 2002 sign in first, 2004 no such quiz or voting page, 2005 already answered,
 * 2006 bad answer, 2007 not on schedule, 2008 time is up, 2010 password, 2011 unknown email,
 * 2012 not your comment, 2013 missing value, 2015 nothing live now; 1107 as reason_code on
 * question pages and upload precheck when the session has ended.
 */
final class Api {

    private static final String SESSION_ENDED = "Your session has ended, please sign in again";

    private final Catalog catalog;
    private final State state;
    private final Uploads uploads;
    private final byte[] clip;
    private final Map<String, byte[]> pngCache = new LinkedHashMap<String, byte[]>();

    Api(Catalog catalog, State state, Uploads uploads, byte[] clip) {
        this.catalog = catalog;
        this.state = state;
        this.uploads = uploads;
        this.clip = clip;
    }

    Reply handle(Req req) {
        synchronized (state) {
            try {
                return Reply.ok(route(req, req.segments.subList(2, req.segments.size())));
            } catch (ApiError e) {
                return e.reply();
            }
        }
    }

    // ---- callers ------------------------------------------------------------------------------

    /** The signed-in caller, or null when the request carries no session; 1103 for an unknown or ended one. */
    private State.User caller(Req req) throws ApiError {
        String sessionId = req.param("session_id");
        if (sessionId.isEmpty()) {
            return null;
        }
        State.User user = state.sessionUser(sessionId);
        if (user == null) {
            throw new ApiError(1103, SESSION_ENDED);
        }
        return user;
    }

    private State.User signedIn(Req req) throws ApiError {
        State.User user = caller(req);
        if (user == null) {
            throw new ApiError(2002, "Please sign in first");
        }
        return user;
    }

    private Catalog.Ctx ctx(Req req, String wl, State.User user) {
        return new Catalog.Ctx(req.base, wl == null ? catalog.whiteLabelId : wl, user);
    }

    private static int number(String text, int code, String what) throws ApiError {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new ApiError(code, "Unknown " + what + ": " + text);
        }
    }

    /** A list page number; pages count from 1, and page 0 means page 1. */
    private static int page(String text) throws ApiError {
        return Math.max(1, number(text, 2000, "page"));
    }

    private static void need(List<String> p, int count) throws ApiError {
        if (p.size() != count) {
            throw notFound();
        }
        for (String segment : p) {
            if (segment.isEmpty()) {
                throw notFound();
            }
        }
    }

    private static ApiError notFound() {
        return new ApiError(404, 404, "Unknown endpoint");
    }

    // ---- routes -------------------------------------------------------------------------------

    private Object route(Req req, List<String> p) throws ApiError {
        String name = p.isEmpty() ? "" : p.get(0);
        int n = p.size();
        if (name.equals("menu") && (n == 2 || n == 3)) {
            need(p, n);
            return home(req, p.get(1), n == 3 ? page(p.get(2)) : 1);
        } else if (name.equals("menu-humberger")) {
            need(p, 2);
            return drawer(req, p.get(1));
        } else if (name.equals("point")) {
            need(p, 1);
            return points(signedIn(req));
        } else if (name.equals("ads-interstitial-event")) {
            need(p, 3);
            caller(req);
            return Json.obj("event", p.get(2), "data_primary", catalog.interstitial());
        } else if (name.equals("content-mix-list") && (n == 3 || n == 4)) {
            need(p, n);
            return mixList(req, p.get(1), page(p.get(2)), n == 4 ? p.get(3) : null);
        } else if (name.equals("multitab")) {
            need(p, 3);
            return multitab(req, p.get(1), p.get(2));
        } else if (name.equals("multitab-tab")) {
            need(p, 5);
            return multitabPage(req, p.get(1), p.get(2), p.get(3), page(p.get(4)));
        } else if (name.equals("quiz-list") || name.equals("voting-list")) {
            need(p, 4);
            return questionList(req, name.startsWith("quiz") ? "quiz" : "voting", p.get(1), p.get(2),
                    page(p.get(3)));
        } else if (name.equals("quiz-question") || name.equals("voting-question")) {
            need(p, 3);
            return questionPage(req, name.startsWith("quiz") ? "quiz" : "voting", p.get(1),
                    number(p.get(2), 2004, "page"));
        } else if (name.equals("quiz-submit-answer") || name.equals("voting-submit-answer")) {
            need(p, 3);
            return submitAnswer(req, name.startsWith("quiz") ? "quiz" : "voting", p.get(1),
                    number(p.get(2), 2004, "page"));
        } else if (name.equals("related-content")) {
            need(p, 4);
            return related(req, p.get(1), p.get(2), p.get(3));
        } else if (name.equals("push-open-menu")) {
            need(p, 3);
            return pushMenu(req, p.get(1), p.get(2));
        } else if (name.equals("upload-slot")) {
            need(p, 3);
            return uploadSlot(req, p.get(1), p.get(2));
        } else if (name.equals("upload-precheck")) {
            need(p, 3);
            return precheck(req, p.get(1), p.get(2));
        } else if (name.equals("video-category-list") && (n == 1 || n == 2)) {
            need(p, n);
            return categoryList(req, n == 2 ? p.get(1) : null);
        } else if (name.equals("video-category")) {
            need(p, 3);
            return category(req, p.get(1), p.get(2));
        } else if (name.equals("video-list")) {
            need(p, 4);
            return videoList(req, p.get(1), p.get(2), page(p.get(3)));
        } else if (name.equals("video-search") && (n == 3 || n == 4)) {
            need(p, n);
            return search(req, p.get(1), p.get(2), n == 4 ? page(p.get(3)) : 1);
        } else if (name.equals("video-detail")) {
            need(p, 3);
            return videoDetail(req, p.get(1), p.get(2));
        } else if (name.equals("deeplink-detail")) {
            need(p, 3);
            return deeplink(req, p.get(1), p.get(2));
        } else if (name.equals("video-comment-list") && (n == 2 || n == 3)) {
            need(p, n);
            return comments(req, p.get(1), n == 3 ? page(p.get(2)) : 1);
        } else if (name.equals("video-submit-comment-text")) {
            need(p, 1);
            return postComment(req);
        } else if (name.equals("video-comment-edit") || name.equals("video-comment-delete")) {
            need(p, 2);
            return changeComment(req, name.endsWith("edit"), p.get(1));
        } else if (name.equals("video-submit-comment-like") || name.equals("video-submit-comment-unlike")) {
            need(p, 1);
            return like(req, name.endsWith("-like"));
        } else if (name.equals("my-favorite-video")) {
            need(p, 1);
            return favorites(req);
        } else if (name.equals("login-by-facebook") || name.equals("login-by-google")) {
            need(p, 1);
            return socialLogin(req, name.endsWith("facebook") ? "facebook" : "google");
        } else if (name.equals("login-by-session")) {
            need(p, 1);
            return sessionLogin(req);
        } else if (name.equals("logout")) {
            need(p, 1);
            return logout(req);
        } else if (name.equals("profile")) {
            need(p, 1);
            return profile(req, signedIn(req));
        } else if (name.equals("profile-modify")) {
            need(p, 1);
            return modifyProfile(req);
        } else if (name.equals("upload-photo-profile")) {
            need(p, 1);
            return uploadPhoto(req);
        } else if (name.equals("password-change")) {
            need(p, 1);
            return changePassword(req);
        } else if (name.equals("password-forgot")) {
            need(p, 1);
            return forgotPassword(req);
        } else if (name.equals("update-token")) {
            need(p, 1);
            return updateToken(req);
        }
        throw notFound();
    }

    // ---- feeds and lists ----------------------------------------------------------------------

    private Map<String, Object> pageOf(Catalog.Ctx ctx, List<Object> refs, int page, int size,
                                       Map<String, Object> next, int emptyCode, String emptyMessage) throws ApiError {
        List<Object> slice = catalog.page(refs, page, size);
        if (slice == null || (page == 1 && refs.isEmpty() && emptyCode != 0)) {
            throw new ApiError(emptyCode == 0 ? 2000 : emptyCode, emptyMessage);
        }
        return Json.obj("page", page, "list", catalog.items(ctx, slice),
                "next_page", catalog.hasPageAfter(refs, page, size) ? next : null);
    }

    private Object home(Req req, String wl, int page) throws ApiError {
        Catalog.Ctx ctx = ctx(req, wl, caller(req));
        Map<String, Object> next = Catalog.endpoint("LISTMENU", ctx.sdk() + "/menu/" + wl + "/" + (page + 1), false);
        return pageOf(ctx, Json.list(catalog.data, "home"), page, catalog.pageSize, next, 0, "No more content");
    }

    private Object drawer(Req req, String wl) throws ApiError {
        Catalog.Ctx ctx = ctx(req, wl, caller(req));
        List<Object> list = new ArrayList<Object>();
        for (Object entry : Json.list(catalog.data, "drawer")) {
            list.add(catalog.drawerEntry(ctx, entry, "MENU"));
        }
        return Json.obj("list", list);
    }

    private Object points(State.User user) {
        return new ArrayList<Object>(java.util.Arrays.asList(
                Json.obj("point_id", 0, "title", "Total", "total_point", String.valueOf(user.quizPoints + user.votingPoints)),
                Json.obj("point_id", 1, "title", "Quiz", "total_point", String.valueOf(user.quizPoints)),
                Json.obj("point_id", 2, "title", "Voting", "total_point", String.valueOf(user.votingPoints))));
    }

    private Object mixList(Req req, String wl, int page, String listId) throws ApiError {
        Catalog.Ctx ctx = ctx(req, wl, caller(req));
        Map<String, Object> list = listId == null ? catalog.lists.values().iterator().next()
                : catalog.record(catalog.lists, listId);
        if (list == null) {
            throw new ApiError(2000, "This list does not exist");
        }
        List<Object> refs = new ArrayList<Object>();
        boolean live = Json.bool(list, "live");
        for (Object ref : Json.list(list, "items")) {
            String kind = Catalog.kind((String) ref);
            if (!live || (kind.equals("video") && Json.bool(catalog.record(catalog.videos, Catalog.id((String) ref)), "live"))) {
                refs.add(ref);
            }
        }
        Map<String, Object> next = Catalog.endpoint("LISTMENU",
                ctx.sdk() + "/content-mix-list/" + wl + "/" + (page + 1) + "/" + Json.str(list, "id"), false);
        Map<String, Object> results = pageOf(ctx, refs, page, catalog.pageSize, next,
                live ? 2015 : 2000, live ? "Nothing is on air right now" : "No content yet");
        results.put("title", Json.str(list, "title"));
        return results;
    }

    private Object multitab(Req req, String wl, String id) throws ApiError {
        Catalog.Ctx ctx = ctx(req, wl, caller(req));
        Map<String, Object> multitab = catalog.record(catalog.multitabs, id);
        if (multitab == null) {
            throw new ApiError(2000, "This page does not exist");
        }
        List<Object> tabs = new ArrayList<Object>();
        for (Object tab : Json.list(multitab, "tabs")) {
            @SuppressWarnings("unchecked")
            Map<String, Object> tabRecord = (Map<String, Object>) tab;
            List<Object> refs = tabRefs(tabRecord);
            Map<String, Object> item = Json.obj("type_item", Json.str(tab, "type"), "type_menu", "TABMENU",
                    "item_id", Json.num(tab, "id", 0), "title", Json.str(tab, "title"), "page", 1);
            if (Json.str(tab, "category") != null) {
                item.put("category_id", Json.str(tab, "category"));
            }
            item.put("list", catalog.items(ctx, catalog.page(refs, 1, catalog.pageSize)));
            item.put("next_page", catalog.hasPageAfter(refs, 1, catalog.pageSize) ? tabEndpoint(ctx, multitab, tab, 2) : null);
            item.put("first_page", tabEndpoint(ctx, multitab, tab, 1));
            tabs.add(item);
        }
        return Json.obj("type_item", "MULTITAB", "item_id", Json.num(multitab, "id", 0),
                "title", Json.str(multitab, "title"), "default_tab_number", Json.num(multitab, "default_tab", 1),
                "list", tabs);
    }

    private List<Object> tabRefs(Map<String, Object> tab) {
        if (Json.str(tab, "category") != null) {
            return catalog.videoRefs(Json.str(tab, "category"), false);
        }
        return Json.list(tab, "items");
    }

    private Map<String, Object> tabEndpoint(Catalog.Ctx ctx, Map<String, Object> multitab, Object tab, int page) {
        return Catalog.endpoint(Json.str(tab, "type"), ctx.sdk() + "/multitab-tab/" + ctx.wl + "/"
                + Json.str(multitab, "id") + "/" + Json.str(tab, "id") + "/" + page, false);
    }

    private Object multitabPage(Req req, String wl, String multitabId, String tabId, int page) throws ApiError {
        Catalog.Ctx ctx = ctx(req, wl, caller(req));
        Map<String, Object> multitab = catalog.record(catalog.multitabs, multitabId);
        Object tab = null;
        if (multitab != null) {
            for (Object t : Json.list(multitab, "tabs")) {
                if (Json.str(t, "id").equals(tabId)) {
                    tab = t;
                }
            }
        }
        if (tab == null) {
            throw new ApiError(2000, "This tab does not exist");
        }
        @SuppressWarnings("unchecked")
        List<Object> refs = tabRefs((Map<String, Object>) tab);
        return pageOf(ctx, refs, page, catalog.pageSize, tabEndpoint(ctx, multitab, tab, page + 1), 0, "No more content");
    }

    private Object questionList(Req req, String kind, String wl, String listId, int page) throws ApiError {
        Catalog.Ctx ctx = ctx(req, wl, caller(req));
        List<Object> refs = new ArrayList<Object>();
        String title;
        if (listId.equals("-1") || listId.equals("0")) {
            for (Integer id : (kind.equals("quiz") ? catalog.quizzes : catalog.votings).keySet()) {
                refs.add(kind + ":" + id);
            }
            title = kind.equals("quiz") ? "Quiz" : "Voting";
        } else {
            Map<String, Object> list = catalog.record(catalog.lists, listId);
            if (list == null) {
                throw new ApiError(2000, "This list does not exist");
            }
            for (Object ref : Json.list(list, "items")) {
                String itemKind = Catalog.kind((String) ref);
                if (itemKind.equals(kind) || itemKind.equals("ad")) {
                    refs.add(ref);
                }
            }
            title = Json.str(list, "title");
        }
        Map<String, Object> next = Catalog.endpoint(kind.equals("quiz") ? "LISTQUIZ" : "LISTVOTING",
                ctx.sdk() + "/" + kind + "-list/" + wl + "/" + listId + "/" + (page + 1), false);
        Map<String, Object> results = pageOf(ctx, refs, page, catalog.pageSize, next, 2000,
                "There is no " + kind + " yet");
        results.put("title", title);
        return results;
    }

    // ---- quizzes and votings ------------------------------------------------------------------

    private Map<String, Object> questionRecord(String kind, String id, int page) throws ApiError {
        Map<String, Object> record = catalog.record(kind.equals("quiz") ? catalog.quizzes : catalog.votings, id);
        if (record == null || page < 1 || page > Json.list(record, "pages").size()) {
            throw new ApiError(2004, "This " + kind + " is not available");
        }
        return record;
    }

    private static String answerKey(String kind, String id, int page, State.User user) {
        return kind + "|" + id + "|" + page + "|" + user.id;
    }

    private Object questionPage(Req req, String kind, String id, int page) throws ApiError {
        Map<String, Object> record = questionRecord(kind, id, page);
        State.User user;
        boolean sessionEnded = false;
        try {
            user = caller(req);
        } catch (ApiError e) {
            user = null;
            sessionEnded = true;
        }
        Catalog.Ctx ctx = ctx(req, null, user);
        int pages = Json.list(record, "pages").size();
        Object pageRecord = Json.list(record, "pages").get(page - 1);
        List<Object> questionRecords = kind.equals("quiz") ? Collections.singletonList(pageRecord)
                : Json.list(pageRecord, "questions");
        Map<String, Object> submit = Catalog.endpoint(kind.equals("quiz") ? "LISTQUESTIONQUIZ" : "LISTQUESTIONVOTING",
                ctx.sdk() + "/" + kind + "-submit-answer/" + id + "/" + page, true);

        List<Object> questions = new ArrayList<Object>();
        for (int q = 0; q < questionRecords.size(); q++) {
            questions.add(question(ctx, kind, id, page, q + 1, questionRecords.get(q), submit));
        }

        boolean open = Catalog.onSchedule(record);
        boolean answered = user != null && state.answers.containsKey(answerKey(kind, id, page, user));
        Map<String, Object> results = Json.obj("title", Json.str(record, "title"), "list", questions, "page", page);
        Catalog.schedule(results, record);
        long timer = Json.num(record, "timer", 0);
        results.put("use_timer", timer > 0);
        results.put("max_timer", timer);
        results.put("session_valid", user != null);
        results.put("type_question", pages > 1 ? "MULTIPLEQUESTION" : "SINGLEQUESTION");
        results.put("answer_ticket_id", kind + "-" + id + "-" + page + "-" + (user == null ? "guest" : user.id));
        if (sessionEnded) {
            results.put("allowed_submit_answer", false);
            results.put("reason_code", 1107);
            results.put("reason_not_allowed", SESSION_ENDED);
        } else if (!open) {
            results.put("allowed_submit_answer", false);
            results.put("reason_code", 2007);
            results.put("reason_not_allowed", "This " + kind + " is closed");
        } else if (answered) {
            results.put("allowed_submit_answer", false);
            results.put("reason_code", 2005);
            results.put("reason_not_allowed", "You have already answered this " + kind);
        } else {
            results.put("allowed_submit_answer", true);
        }
        if (user != null && open && !answered) {
            state.tickets.put(answerKey(kind, id, page, user), System.currentTimeMillis());
        }
        if (!Json.list(record, "related").isEmpty()) {
            results.put("related_content_url", ctx.sdk() + "/related-content/" + ctx.wl + "/" + kind + "/" + id);
        }
        results.put("share_url", ctx.base + "/share/" + kind + "/view/" + ctx.wl + "/" + id);
        if ("1".equals(req.query.get("adsinterstitial")) && catalog.interstitial() != null) {
            results.put("ads_interstitial", Json.obj("data_primary", catalog.interstitial()));
        }
        if (page < pages) {
            results.put("next_page", Json.obj("url", ctx.sdk() + "/" + kind + "-question/" + id + "/" + (page + 1),
                    "method", "POST"));
        }
        return results;
    }

    private Map<String, Object> question(Catalog.Ctx ctx, String kind, String id, int page, int number,
                                         Object record, Map<String, Object> submit) {
        List<Object> parts = new ArrayList<Object>();
        parts.add(part("TEXT", "PLAIN", "text/plain", Json.str(record, "text")));
        if (Json.str(record, "image") != null) {
            parts.add(part("IMAGE", "URL", "image/png", Catalog.image(ctx, Json.str(record, "image"), "medium")));
        }
        List<Object> answers = new ArrayList<Object>();
        List<Object> answerRecords = Json.list(record, "answers");
        List<Object> stats = new ArrayList<Object>();
        List<Integer> counts = new ArrayList<Integer>();
        int total = 0;
        for (int a = 0; a < answerRecords.size(); a++) {
            String answerId = kind.equals("quiz") ? Catalog.quizAnswerId(Integer.parseInt(id), page, a + 1)
                    : Catalog.votingAnswerId(Integer.parseInt(id), page, number, a + 1);
            Object answer = answerRecords.get(a);
            List<Object> answerParts = new ArrayList<Object>();
            answerParts.add(part("TEXT", "PLAIN", "text/plain", Json.str(answer, "text")));
            if (Json.str(answer, "image") != null) {
                answerParts.add(part("IMAGE", "URL", "image/png", Catalog.image(ctx, Json.str(answer, "image"), "medium")));
            }
            answers.add(Json.obj("answer_id", answerId, "answer_no", String.valueOf((char) ('A' + a)),
                    "type_datapart_answer", answerParts.size() > 1 ? "MULTIPART" : "SINGLEPART",
                    "list_datapart_answer", answerParts));
            counts.add(state.tally(answerId));
            total += state.tally(answerId);
        }
        Map<String, Object> question = Json.obj("title", Json.str(record, "title"),
                "type_datapart_question", parts.size() > 1 ? "MULTIPART" : "SINGLEPART",
                "type_answer", Json.str(record, "type"), "list_datapart_question", parts, "list_answer", answers,
                "answer_multiplechoice_max", Json.num(record, "max", 1), "next_submit_answer", submit);
        if (kind.equals("voting")) {
            int[] percentages = percentages(counts, total);
            for (int a = 0; a < answerRecords.size(); a++) {
                stats.add(Json.obj("answer_id", Catalog.votingAnswerId(Integer.parseInt(id), page, number, a + 1),
                        "counter_vote", counts.get(a), "percentage", percentages[a]));
            }
            question.put("statistic_result", Json.obj("total_vote", total,
                    "pie_chart", Json.obj("image_svg", Json.obj("image_medium",
                            ctx.base + "/chart/voting/" + id + "/" + page + "/" + number + ".svg")),
                    "data_raw", stats));
        }
        return question;
    }

    /** Whole percentages that add up to 100 (largest remainders get the leftover points). */
    private static int[] percentages(final List<Integer> counts, int total) {
        int[] result = new int[counts.size()];
        if (total == 0) {
            return result;
        }
        final double[] remainders = new double[counts.size()];
        int given = 0;
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < counts.size(); i++) {
            double exact = counts.get(i) * 100.0 / total;
            result[i] = (int) Math.floor(exact);
            remainders[i] = exact - result[i];
            given += result[i];
            order.add(i);
        }
        Collections.sort(order, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return Double.compare(remainders[b], remainders[a]);
            }
        });
        for (int i = 0; given < 100 && i < order.size(); i++, given++) {
            result[order.get(i)]++;
        }
        return result;
    }

    private static Map<String, Object> part(String type, String format, String contentType, String value) {
        return Json.obj("data_type", type, "data_format", format, "data_content_type", contentType, "data_value", value);
    }

    private Object submitAnswer(Req req, String kind, String id, int page) throws ApiError {
        Map<String, Object> record = questionRecord(kind, id, page);
        State.User user = signedIn(req);
        if (!Catalog.onSchedule(record)) {
            throw new ApiError(2007, "This " + kind + " is closed");
        }
        String key = answerKey(kind, id, page, user);
        if (state.answers.containsKey(key)) {
            throw new ApiError(2005, "You have already answered this " + kind);
        }
        long timer = Json.num(record, "timer", 0);
        Long handedOut = state.tickets.get(key);
        if (timer > 0 && handedOut != null && System.currentTimeMillis() - handedOut > (timer + 3) * 1000L) {
            throw new ApiError(2008, "Time is up for this question");
        }

        List<String> picked = new ArrayList<String>();
        Object given = req.json.get("answer_id");
        if (given instanceof List) {
            for (Object answer : (List<?>) given) {
                picked.add(String.valueOf(answer));
            }
        } else if (given != null && !String.valueOf(given).isEmpty()) {
            picked.add(String.valueOf(given));
        }
        if (picked.isEmpty()) {
            throw new ApiError(2006, "Please choose an answer");
        }

        Object pageRecord = Json.list(record, "pages").get(page - 1);
        List<Object> questions = kind.equals("quiz") ? Collections.singletonList(pageRecord)
                : Json.list(pageRecord, "questions");
        int number = Integer.parseInt(id);
        Set<String> pickedSet = new HashSet<String>(picked);
        if (pickedSet.size() != picked.size()) {
            throw new ApiError(2006, "The same answer was sent twice");
        }
        Set<String> known = new HashSet<String>();
        boolean allCorrect = true;
        StringBuilder rightAnswers = new StringBuilder();
        for (int q = 0; q < questions.size(); q++) {
            List<Object> answers = Json.list(questions.get(q), "answers");
            int chosen = 0;
            for (int a = 0; a < answers.size(); a++) {
                String answerId = kind.equals("quiz") ? Catalog.quizAnswerId(number, page, a + 1)
                        : Catalog.votingAnswerId(number, page, q + 1, a + 1);
                known.add(answerId);
                boolean isPicked = pickedSet.contains(answerId);
                boolean correct = Json.bool(answers.get(a), "correct");
                if (isPicked) {
                    chosen++;
                }
                if (isPicked != correct) {
                    allCorrect = false;
                }
                if (correct) {
                    rightAnswers.append(rightAnswers.length() == 0 ? "" : ", ").append(Json.str(answers.get(a), "text"));
                }
            }
            long max = "MULTIPLECHOICE".equals(Json.str(questions.get(q), "type")) ? Json.num(questions.get(q), "max", 1) : 1;
            if (chosen > max) {
                throw new ApiError(2006, "Choose at most " + max + " answer" + (max > 1 ? "s" : "")
                        + " for \"" + Json.str(questions.get(q), "title") + "\"");
            }
        }
        for (String answerId : picked) {
            if (!known.contains(answerId)) {
                throw new ApiError(2006, "Unknown answer: " + answerId);
            }
        }

        state.answers.put(key, picked);
        String message;
        long earned;
        if (kind.equals("quiz")) {
            earned = allCorrect ? Json.num(pageRecord, "points", 0) : 0;
            user.quizPoints += earned;
            message = allCorrect
                    ? "Correct! You earned " + earned + " points. Your total is " + (user.quizPoints + user.votingPoints) + " points."
                    : "Sorry, that is not right. The answer is " + rightAnswers + ".";
        } else {
            for (String answerId : picked) {
                state.tallies.put(answerId, state.tally(answerId) + 1);
            }
            earned = Json.num(record, "points", 0);
            user.votingPoints += earned;
            message = "Thank you for voting! You earned " + earned + " points.";
        }
        return Json.obj("message", message, "correct", kind.equals("quiz") ? allCorrect : null,
                "point", earned, "total_point", user.quizPoints + user.votingPoints);
    }

    // ---- related, push menus, uploads ---------------------------------------------------------

    private Object related(Req req, String wl, String kind, String id) throws ApiError {
        Catalog.Ctx ctx = ctx(req, wl, caller(req));
        Map<String, Object> record = null;
        if (kind.equals("video")) {
            record = catalog.record(catalog.videos, id);
        } else if (kind.equals("quiz")) {
            record = catalog.record(catalog.quizzes, id);
        } else if (kind.equals("voting")) {
            record = catalog.record(catalog.votings, id);
        }
        if (record == null) {
            throw new ApiError(2000, "Nothing related");
        }
        Map<String, List<Object>> lists = new LinkedHashMap<String, List<Object>>();
        String[][] keys = {{"quiz", "list_quiz"}, {"voting", "list_voting"}, {"upload", "list_upload"},
                {"video", "list_video"}, {"deeplink", "list_deeplink"}, {"menu", "list_content_text"}};
        for (String[] pair : keys) {
            lists.put(pair[1], new ArrayList<Object>());
        }
        for (Object ref : Json.list(record, "related")) {
            String refKind = Catalog.kind((String) ref);
            for (String[] pair : keys) {
                if (pair[0].equals(refKind)) {
                    lists.get(pair[1]).add(catalog.item(ctx, (String) ref));
                }
            }
        }
        return new LinkedHashMap<String, Object>(lists);
    }

    private Object pushMenu(Req req, String wl, String menuId) throws ApiError {
        Catalog.Ctx ctx = ctx(req, wl, caller(req));
        String ref = Json.str(Json.map(catalog.data, "push_menus"), menuId);
        if (ref == null) {
            throw new ApiError(2000, "This menu does not exist");
        }
        String kind = Catalog.kind(ref);
        if (kind.equals("upload") || kind.equals("video") || kind.equals("category") || kind.equals("deeplink")) {
            return catalog.item(ctx, ref);
        } else if (kind.equals("quiz") || kind.equals("voting")) {
            return Json.obj("title", catalog.title(ref), "next_question", catalog.open(ctx, ref));
        }
        return Json.obj("title", catalog.title(ref), "next_menu", catalog.open(ctx, ref));
    }

    private Map<String, Object> slot(String id) throws ApiError {
        Map<String, Object> slot = catalog.record(catalog.uploads, id);
        if (slot == null) {
            throw new ApiError(2000, "This upload is not available");
        }
        return slot;
    }

    private Object uploadSlot(Req req, String wl, String id) throws ApiError {
        return catalog.uploadItem(ctx(req, wl, caller(req)), slot(id));
    }

    private Object precheck(Req req, String wl, String id) throws ApiError {
        Map<String, Object> slot = slot(id);
        Map<String, Object> results = new LinkedHashMap<String, Object>();
        State.User user;
        try {
            user = caller(req);
        } catch (ApiError e) {
            results.put("allowed_submit_answer", false);
            results.put("reason_code", 1107);
            results.put("reason_not_allowed", SESSION_ENDED);
            return results;
        }
        if (user == null) {
            throw new ApiError(2002, "Please sign in first");
        }
        long quota = Json.num(slot, "quota", 0);
        if (!Catalog.onSchedule(slot)) {
            results.put("allowed_submit_answer", false);
            results.put("reason_code", 3003);
            results.put("reason_not_allowed", "Uploads for \"" + Json.str(slot, "title") + "\" are closed now ("
                    + Json.str(slot, "schedule") + ")");
        } else if (quota > 0 && uploads.completedCount(user.id, Json.str(slot, "id")) >= quota) {
            results.put("allowed_submit_answer", false);
            results.put("reason_code", 3002);
            results.put("reason_not_allowed", "You have already sent " + quota + " videos here");
        } else {
            results.put("allowed_submit_answer", true);
        }
        if ("1".equals(req.query.get("adsinterstitial")) && catalog.interstitial() != null) {
            results.put("ads_interstitial", Json.obj("data_primary", catalog.interstitial()));
        }
        return results;
    }

    // ---- videos -------------------------------------------------------------------------------

    private Object categoryList(Req req, String wl) throws ApiError {
        Catalog.Ctx ctx = ctx(req, wl, caller(req));
        List<Object> list = new ArrayList<Object>();
        for (Map<String, Object> category : catalog.categories.values()) {
            list.add(catalog.categoryItem(ctx, category));
        }
        if (list.isEmpty()) {
            throw new ApiError(2000, "No categories yet");
        }
        return Json.obj("title", "Video", "list", list);
    }

    private Map<String, Object> categoryRecord(String id) throws ApiError {
        Map<String, Object> category = catalog.record(catalog.categories, id);
        if (category == null) {
            throw new ApiError(2001, "This category does not exist");
        }
        return category;
    }

    private Object category(Req req, String wl, String id) throws ApiError {
        return catalog.categoryItem(ctx(req, wl, caller(req)), categoryRecord(id));
    }

    private Object videoList(Req req, String wl, String categoryId, int page) throws ApiError {
        Catalog.Ctx ctx = ctx(req, wl, caller(req));
        String title = "Video";
        if (!categoryId.equals("0")) {
            Map<String, Object> category = categoryRecord(categoryId);
            if (Json.bool(category, "members_only") && ctx.user == null) {
                throw new ApiError(2002, "Please sign in to watch " + Json.str(category, "title"));
            }
            title = Json.str(category, "title");
        }
        List<Object> refs = catalog.videoRefs(categoryId, ctx.user != null);
        Map<String, Object> next = Catalog.endpoint("LISTVIDEO",
                ctx.sdk() + "/video-list/" + wl + "/" + categoryId + "/" + (page + 1), false);
        Map<String, Object> results = pageOf(ctx, refs, page, catalog.pageSize, next, 0, "No more videos");
        results.put("title", title);
        return results;
    }

    private Object search(Req req, String wl, String categoryId, int page) throws ApiError {
        Catalog.Ctx ctx = ctx(req, wl, caller(req));
        String term = req.param("search");
        if (term.isEmpty()) {
            term = req.param("q");
        }
        String category = categoryId.equals("null") ? "0" : categoryId;
        if (!category.equals("0")) {
            categoryRecord(category);
        }
        List<Object> refs = new ArrayList<Object>();
        for (Object ref : catalog.videoRefs(category, ctx.user != null)) {
            String title = Json.str(catalog.record(catalog.videos, Catalog.id((String) ref)), "title");
            if (!term.trim().isEmpty() && title.toLowerCase().contains(term.trim().toLowerCase())) {
                refs.add(ref);
            }
        }
        if (refs.isEmpty()) {
            throw new ApiError(2000, "No video found for \"" + term + "\"");
        }
        Map<String, Object> next;
        try {
            next = Catalog.endpoint("LISTVIDEO", ctx.sdk() + "/video-search/" + wl + "/" + categoryId + "/" + (page + 1)
                    + "?q=" + java.net.URLEncoder.encode(term, "UTF-8"), true);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        Map<String, Object> results = pageOf(ctx, refs, page, catalog.pageSize, next, 0, "No more videos");
        results.put("title", "Search: " + term);
        return results;
    }

    private Map<String, Object> videoRecord(String idOrContentId) throws ApiError {
        Map<String, Object> video = idOrContentId == null || idOrContentId.isEmpty() ? null : catalog.video(idOrContentId);
        if (video == null) {
            throw new ApiError(2001, "This video does not exist");
        }
        return video;
    }

    /** The video a comment or favourite call names: video_id, or content_id when video_id is -1 or absent. */
    private Map<String, Object> videoOf(Req req) throws ApiError {
        String videoId = req.param("video_id");
        return videoRecord(videoId.isEmpty() || videoId.equals("-1") ? req.param("content_id") : videoId);
    }

    private Object videoDetail(Req req, String wl, String contentId) throws ApiError {
        Catalog.Ctx ctx = ctx(req, wl, caller(req));
        Map<String, Object> video = videoRecord(contentId);
        if (catalog.membersOnly(video) && ctx.user == null) {
            throw new ApiError(2002, "Please sign in to watch this video");
        }
        state.addView((int) Json.num(video, "id", 0));
        return catalog.videoItem(ctx, video);
    }

    private Object deeplink(Req req, String wl, String id) throws ApiError {
        Map<String, Object> link = catalog.record(catalog.deeplinks, id);
        if (link == null) {
            throw new ApiError(2000, "This link does not exist");
        }
        return catalog.deeplinkItem(ctx(req, wl, caller(req)), link);
    }

    // ---- comments and favourites --------------------------------------------------------------

    private Map<String, Object> comment(Catalog.Ctx ctx, State.Comment comment) {
        State.User author = state.users.get(comment.userId);
        boolean mine = ctx.user != null && ctx.user.id.equals(comment.userId);
        Map<String, Object> item = Json.obj("comment_id", comment.id,
                "comment_date_utc", String.valueOf(comment.time),
                "comment_date_string", Catalog.timeText(comment.time),
                "user_fullname", author == null ? "" : displayName(author),
                "user_url_picture", author == null ? "" : picture(ctx, author),
                "comment_text", comment.text, "is_me", mine, "has_edited", comment.edited, "edited_by_admin", false);
        if (mine) {
            item.put("next_edit", Catalog.endpoint("VIDEOSTREAMING", ctx.sdk() + "/video-comment-edit/" + comment.id, true));
            item.put("next_delete", Catalog.endpoint("VIDEOSTREAMING", ctx.sdk() + "/video-comment-delete/" + comment.id, true));
        }
        return item;
    }

    private Object comments(Req req, String wl, int page) throws ApiError {
        Catalog.Ctx ctx = ctx(req, wl, caller(req));
        int video = (int) Json.num(videoOf(req), "id", 0);
        final boolean oldest = req.param("sort_by").equalsIgnoreCase("oldest");
        List<State.Comment> found = new ArrayList<State.Comment>();
        for (State.Comment comment : state.comments) {
            if (comment.video == video) {
                found.add(comment);
            }
        }
        Collections.sort(found, new Comparator<State.Comment>() {
            @Override
            public int compare(State.Comment a, State.Comment b) {
                int byTime = Long.compare(a.time, b.time);
                int order = byTime != 0 ? byTime : Long.compare(a.id, b.id);
                return oldest ? order : -order;
            }
        });
        List<State.Comment> slice = catalog.page(found, page, catalog.commentPageSize);
        if (slice == null) {
            throw new ApiError(2000, "No more comments");
        }
        List<Object> list = new ArrayList<Object>();
        for (State.Comment comment : slice) {
            list.add(comment(ctx, comment));
        }
        Map<String, Object> next = catalog.hasPageAfter(found, page, catalog.commentPageSize)
                ? Catalog.endpoint("VIDEOSTREAMING", ctx.sdk() + "/video-comment-list/" + wl + "/" + (page + 1), true)
                : null;
        return Json.obj("total_comment", found.size(), "sort_by", oldest ? "oldest" : "newest", "page", page,
                "list", list, "next_page", next);
    }

    private Object postComment(Req req) throws ApiError {
        State.User user = signedIn(req);
        Map<String, Object> video = videoOf(req);
        String text = req.param("comment").trim();
        if (text.isEmpty()) {
            throw new ApiError(2013, "Please write a comment");
        }
        State.Comment comment = state.addComment((int) Json.num(video, "id", 0), user, text);
        return comment(ctx(req, null, user), comment);
    }

    private Object changeComment(Req req, boolean edit, String commentId) throws ApiError {
        State.User user = signedIn(req);
        State.Comment comment = null;
        try {
            comment = state.comment(Long.parseLong(commentId));
        } catch (NumberFormatException e) {
            // no such comment
        }
        if (comment == null || !comment.userId.equals(user.id)) {
            throw new ApiError(2012, "You can only change your own comments");
        }
        if (!edit) {
            state.comments.remove(comment);
            return Json.obj("comment_id", comment.id, "total_comment", state.commentCount(comment.video));
        }
        String text = req.param("comment").trim();
        if (text.isEmpty()) {
            throw new ApiError(2013, "Please write a comment");
        }
        comment.text = text;
        comment.edited = true;
        return comment(ctx(req, null, user), comment);
    }

    private Object like(Req req, boolean add) throws ApiError {
        State.User user = signedIn(req);
        int video = (int) Json.num(videoOf(req), "id", 0);
        if (add) {
            user.favorites.add(video);
        } else {
            user.favorites.remove(video);
        }
        return Json.obj("video_id", video, "has_like", add, "total_like", state.likeCount(video));
    }

    private Object favorites(Req req) throws ApiError {
        State.User user = signedIn(req);
        Catalog.Ctx ctx = ctx(req, null, user);
        List<Object> list = new ArrayList<Object>();
        List<Integer> newestFirst = new ArrayList<Integer>(user.favorites);
        Collections.reverse(newestFirst);
        for (Integer video : newestFirst) {
            Map<String, Object> record = catalog.videos.get(video);
            if (record != null) {
                list.add(catalog.videoItem(ctx, record));
            }
        }
        return Json.obj("title", "My favourites", "list", list);
    }

    // ---- accounts -----------------------------------------------------------------------------

    private static String displayName(State.User user) {
        return user.fullname != null && !user.fullname.isEmpty() ? user.fullname : user.username;
    }

    private static String picture(Catalog.Ctx ctx, State.User user) {
        if (user.photo != null) {
            return ctx.base + "/photos/" + user.id + "/" + user.photoVersion + ".jpg";
        }
        return Catalog.image(ctx, "avatar-" + user.id, "icon");
    }

    /** The sign-in answer: only keys with values, so the app never stores the text "null". */
    private Map<String, Object> signInResult(Req req, State.User user, String sessionId) {
        if (!req.param("device_id").isEmpty()) {
            // Sign-ins register the device as update-token does (push token, campaign_code).
            state.devices.put(req.param("device_id"), new LinkedHashMap<String, Object>(req.json));
        }
        Catalog.Ctx ctx = ctx(req, null, user);
        Map<String, Object> profile = new LinkedHashMap<String, Object>();
        putIfSet(profile, "email", user.email);
        putIfSet(profile, "fullname", user.fullname);
        profile.put("url_picture", picture(ctx, user));
        putIfSet(profile, "phone_number", user.phoneNumber);
        putIfSet(profile, "country_code", user.countryCode);
        putIfSet(profile, "province", user.province);
        putIfSet(profile, "birth_date", user.birthDate);
        putIfSet(profile, "gender", user.gender);
        return Json.obj("username", user.username, "user_id", user.id, "session_id", sessionId,
                "nickname", user.nickname != null ? user.nickname : displayName(user), "profile", profile);
    }

    private static void putIfSet(Map<String, Object> map, String key, String value) {
        if (value != null && !value.isEmpty()) {
            map.put(key, value);
        }
    }

    private Object socialLogin(Req req, String provider) throws ApiError {
        String prefix = provider.equals("facebook") ? "fb-token-" : "google-token-";
        String token = req.param("oauth_token");
        String socialId = token.startsWith(prefix) ? token.substring(prefix.length()) : "";
        if (!socialId.matches("[0-9]+")) {
            throw new ApiError(1100, "The " + (provider.equals("facebook") ? "Facebook" : "Google")
                    + " sign-in could not be verified");
        }
        State.User user = null;
        for (State.User candidate : state.users.values()) {
            if (socialId.equals(provider.equals("facebook") ? candidate.facebookId : candidate.googleId)) {
                user = candidate;
            }
        }
        if (user == null) {
            String name = (provider.equals("facebook") ? "Facebook" : "Google") + " User " + socialId;
            String email = (provider.equals("facebook") ? "fb" : "google") + socialId + "@example.com";
            for (Object identity : Json.list(catalog.data, provider)) {
                if (socialId.equals(Json.str(identity, "id"))) {
                    name = Json.str(identity, "name");
                    email = Json.str(identity, "email");
                }
            }
            user = state.userByEmail(email);
            if (user == null) {
                user = state.newUser(email.substring(0, email.indexOf('@')));
                user.fullname = name;
                user.nickname = name.split(" ")[0];
                user.email = email;
            }
            if (provider.equals("facebook")) {
                user.facebookId = socialId;
            } else {
                user.googleId = socialId;
            }
        }
        return signInResult(req, user, state.openSession(user));
    }

    private Object sessionLogin(Req req) throws ApiError {
        String sessionId = req.param("session_id");
        State.User user = state.sessionUser(sessionId);
        if (user == null || !user.username.equalsIgnoreCase(req.param("username"))) {
            throw new ApiError(1103, "This sign-in link is no longer valid");
        }
        return signInResult(req, user, sessionId);
    }

    private Object logout(Req req) throws ApiError {
        if (req.param("session_id").isEmpty()) {
            throw new ApiError(1102, "Username at session is empty, not allowed");
        }
        State.User user = signedIn(req);
        state.endSession(req.param("session_id"));
        return Json.obj("message", "Goodbye, " + displayName(user));
    }

    private Map<String, Object> profile(Req req, State.User user) {
        Catalog.Ctx ctx = ctx(req, null, user);
        return Json.obj("user_id", user.id, "username", user.username, "fullname", displayName(user),
                "email", user.email == null ? "" : user.email, "gender", user.gender, "birth_date", user.birthDate,
                "phone_number", user.phoneNumber, "address", user.address, "city", user.city,
                "province", user.province, "country_name", user.countryName,
                "country_code", user.countryCode == null ? "62" : user.countryCode, "url_picture", picture(ctx, user));
    }

    private Object modifyProfile(Req req) throws ApiError {
        State.User user = signedIn(req);
        String fullname = req.param("fullname").trim();
        if (fullname.isEmpty()) {
            throw new ApiError(2013, "Please enter your name");
        }
        user.fullname = fullname;
        user.gender = blankToNull(req.param("gender"));
        String birthDate = req.param("birth_date");
        user.birthDate = birthDate.matches("\\d{4}-\\d{2}-\\d{2}") ? birthDate : null;
        user.countryCode = blankToNull(req.param("country_code"));
        user.phoneNumber = blankToNull(req.param("phone_number"));
        user.address = blankToNull(req.param("address"));
        user.city = blankToNull(req.param("city"));
        user.province = blankToNull(req.param("province"));
        user.countryName = blankToNull(req.param("country_name"));
        return profile(req, user);
    }

    private static String blankToNull(String text) {
        return text == null || text.trim().isEmpty() ? null : text.trim();
    }

    private Object uploadPhoto(Req req) throws ApiError {
        State.User user = signedIn(req);
        byte[] photo = req.files.get("photo");
        if (photo == null || photo.length == 0) {
            throw new ApiError(2013, "No photo was sent");
        }
        user.photo = photo;
        user.photoVersion++;
        return Json.obj("url_picture", picture(ctx(req, null, user), user));
    }

    private Object changePassword(Req req) throws ApiError {
        State.User user = signedIn(req);
        String newPassword = req.param("password_new");
        if (user.password == null) {
            throw new ApiError(2010, "This account signs in with Facebook or Google and has no password");
        } else if (!user.password.equals(req.param("password_old"))) {
            throw new ApiError(2010, "The old password is wrong");
        } else if (!newPassword.equals(req.param("password_confirm"))) {
            throw new ApiError(2010, "The new passwords do not match");
        } else if (!newPassword.matches("[a-zA-Z0-9]{6,30}")) {
            throw new ApiError(2010, "The new password must be 6 to 30 letters or digits");
        }
        user.password = newPassword;
        return Json.obj("message", "Your password has been changed");
    }

    private Object forgotPassword(Req req) throws ApiError {
        String email = req.param("username").trim();
        State.User user = state.userByEmail(email);
        if (user == null) {
            user = state.userByName(email);
        }
        if (user == null || user.email == null) {
            throw new ApiError(2011, "There is no account with " + email);
        }
        return Json.obj("message", "We have sent a link to reset your password to " + user.email);
    }

    private Object updateToken(Req req) throws ApiError {
        String deviceId = req.param("device_id");
        if (deviceId.isEmpty()) {
            throw new ApiError(2013, "device_id is missing");
        }
        Map<String, Object> device = new LinkedHashMap<String, Object>(req.json);
        state.devices.put(deviceId, device);
        return Json.obj("device_id", deviceId, "user_id", req.param("user_id"));
    }

    // ---- pages and images ---------------------------------------------------------------------

    /** Everything outside /v7/sdk: placeholder images, profile photos, web pages. */
    Reply page(Req req) {
        List<String> p = req.segments;
        String first = p.get(0);
        synchronized (state) {
            Catalog.Ctx ctx = new Catalog.Ctx(req.base, catalog.whiteLabelId, null);
            if (first.equals("images") && p.size() == 3 && p.get(2).endsWith(".png")) {
                String size = p.get(2).substring(0, p.get(2).length() - 4);
                int[] dimensions = Media.imageSize(size);
                if (dimensions != null && !p.get(1).isEmpty()) {
                    String key = p.get(1) + "/" + size;
                    byte[] png = pngCache.get(key);
                    if (png == null) {
                        png = Media.placeholderPng(p.get(1), dimensions[0], dimensions[1]);
                        pngCache.put(key, png);
                    }
                    return new Reply(200, "image/png", png);
                }
            } else if (first.equals("media") && p.size() == 2 && p.get(1).endsWith(".mp4") && clip != null) {
                // A video's file_content_url: every video in the catalogue plays the same clip.
                if (catalog.video(p.get(1).substring(0, p.get(1).length() - 4)) != null) {
                    return new Reply(200, "video/mp4", clip);
                }
            } else if (first.equals("photos") && p.size() == 3) {
                State.User user = state.users.get(p.get(1));
                if (user != null && user.photo != null) {
                    return new Reply(200, "image/jpeg", user.photo);
                }
            } else if (first.equals("ads") && p.size() == 2) {
                Map<String, Object> ad = catalog.record(catalog.ads, p.get(1));
                if (ad != null) {
                    State.User user = state.sessionUser(req.query.get("session_id"));
                    String greeting = user == null ? "" : "<p>Hello " + Media.html(displayName(user)) + "!</p>";
                    return Reply.html(Media.page(Json.str(ad, "title"), Catalog.image(ctx, "ad-" + p.get(1), "medium"),
                            greeting + "<p>" + Media.html(Json.str(ad, "text")) + "</p>"));
                }
            } else if (first.equals("page") && p.size() == 2) {
                Map<String, Object> page = Json.map(Json.map(catalog.data, "pages"), p.get(1));
                if (page != null) {
                    return Reply.html(Media.page(Json.str(page, "title"), null,
                            "<p>" + Media.html(Json.str(page, "text")) + "</p>"));
                }
            }
        }
        return Reply.error(404, 404, "Not found");
    }
}
