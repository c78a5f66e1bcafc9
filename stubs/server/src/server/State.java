// Part of the stand-in for the app's API server: what it keeps between requests.
package server;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Users, sessions, comments, favourites, answers, vote tallies, points, views and push tokens,
 * seeded from the data file. Callers hold the instance's monitor while they use it.
 */
final class State {

    static final class User {
        String id, username, password, nickname, fullname, email, gender, birthDate, phoneNumber,
                countryCode, address, city, province, countryName, facebookId, googleId;
        byte[] photo;
        int photoVersion;
        final Set<Integer> favorites = new LinkedHashSet<Integer>();
        int quizPoints, votingPoints;
    }

    static final class Comment {
        long id;
        int video;
        String userId;
        String text;
        long time;
        boolean edited;
    }

    final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, String> sessions = new HashMap<String, String>();
    final List<Comment> comments = new ArrayList<Comment>();
    private long lastCommentId;
    /** "kind|id|page|userId" to the answer ids given. */
    final Map<String, List<String>> answers = new HashMap<String, List<String>>();
    /** "kind|id|page|userId" to the time (ms) the page was handed to that user. */
    final Map<String, Long> tickets = new HashMap<String, Long>();
    /** Voting answer id to its vote count. */
    final Map<String, Integer> tallies = new HashMap<String, Integer>();
    private final Map<Integer, Integer> views = new HashMap<Integer, Integer>();
    final Map<String, Map<String, Object>> devices = new LinkedHashMap<String, Map<String, Object>>();
    private final SecureRandom random = new SecureRandom();

    State(Catalog catalog) {
        for (Object o : Json.list(catalog.data, "users")) {
            User user = new User();
            user.id = Json.str(o, "user_id");
            user.username = Json.str(o, "username");
            user.password = Json.str(o, "password");
            user.nickname = Json.str(o, "nickname");
            user.fullname = Json.str(o, "fullname");
            user.email = Json.str(o, "email");
            user.gender = Json.str(o, "gender");
            user.birthDate = Json.str(o, "birth_date");
            user.phoneNumber = Json.str(o, "phone_number");
            user.countryCode = Json.str(o, "country_code");
            user.address = Json.str(o, "address");
            user.city = Json.str(o, "city");
            user.province = Json.str(o, "province");
            user.countryName = Json.str(o, "country_name");
            for (Object video : Json.list(o, "favorites")) {
                user.favorites.add(((Number) video).intValue());
            }
            users.put(user.id, user);
            for (Object session : Json.list(o, "sessions")) {
                sessions.put((String) session, user.id);
            }
        }
        for (Object o : Json.list(catalog.data, "comments")) {
            Comment comment = new Comment();
            comment.id = ++lastCommentId;
            comment.video = (int) Json.num(o, "video", 0);
            comment.userId = Json.str(o, "user");
            comment.text = Json.str(o, "text");
            comment.time = Catalog.time(Json.str(o, "time"));
            comments.add(comment);
        }
        for (Map<String, Object> voting : catalog.votings.values()) {
            int id = (int) Json.num(voting, "id", 0);
            List<Object> pages = Json.list(voting, "pages");
            for (int p = 0; p < pages.size(); p++) {
                List<Object> questions = Json.list(pages.get(p), "questions");
                for (int q = 0; q < questions.size(); q++) {
                    List<Object> answerList = Json.list(questions.get(q), "answers");
                    for (int a = 0; a < answerList.size(); a++) {
                        tallies.put(Catalog.votingAnswerId(id, p + 1, q + 1, a + 1),
                                (int) Json.num(answerList.get(a), "votes", 0));
                    }
                }
            }
        }
    }

    /** The user of an open session, or null for an unknown or ended one. */
    User sessionUser(String sessionId) {
        String userId = sessionId == null ? null : sessions.get(sessionId);
        return userId == null ? null : users.get(userId);
    }

    boolean isOpen(String sessionId) {
        return sessionId != null && sessions.containsKey(sessionId);
    }

    String openSession(User user) {
        StringBuilder id = new StringBuilder("sess-");
        for (int i = 0; i < 12; i++) {
            id.append(Integer.toHexString(random.nextInt(16)));
        }
        sessions.put(id.toString(), user.id);
        return id.toString();
    }

    void endSession(String sessionId) {
        sessions.remove(sessionId);
    }

    User userByName(String username) {
        for (User user : users.values()) {
            if (user.username != null && user.username.equalsIgnoreCase(username)) {
                return user;
            }
        }
        return null;
    }

    User userByEmail(String email) {
        for (User user : users.values()) {
            if (user.email != null && user.email.equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    /** A new user with the next free numeric id and a username made unique from the wanted one. */
    User newUser(String wantedUsername) {
        long max = 3000000;
        for (String id : users.keySet()) {
            try {
                max = Math.max(max, Long.parseLong(id));
            } catch (NumberFormatException e) {
                // ids that are not numbers take no part in the count
            }
        }
        User user = new User();
        user.id = String.valueOf(max + 1);
        String username = wantedUsername;
        for (int n = 2; userByName(username) != null; n++) {
            username = wantedUsername + n;
        }
        user.username = username;
        users.put(user.id, user);
        return user;
    }

    Comment addComment(int video, User user, String text) {
        Comment comment = new Comment();
        comment.id = ++lastCommentId;
        comment.video = video;
        comment.userId = user.id;
        comment.text = text;
        comment.time = System.currentTimeMillis() / 1000L;
        comments.add(comment);
        return comment;
    }

    Comment comment(long id) {
        for (Comment comment : comments) {
            if (comment.id == id) {
                return comment;
            }
        }
        return null;
    }

    int commentCount(int video) {
        int count = 0;
        for (Comment comment : comments) {
            if (comment.video == video) {
                count++;
            }
        }
        return count;
    }

    int likeCount(int video) {
        int count = 0;
        for (User user : users.values()) {
            if (user.favorites.contains(video)) {
                count++;
            }
        }
        return count;
    }

    int views(int video) {
        Integer count = views.get(video);
        return count == null ? 0 : count;
    }

    void addView(int video) {
        views.put(video, views(video) + 1);
    }

    int tally(String answerId) {
        Integer count = tallies.get(answerId);
        return count == null ? 0 : count;
    }
}
