// Stand-in for the app's web API: the social side of the local replacement server (friends and
// friend requests, toplist, stream, challenges with results, comments and invitations, private
// messages and notifications).
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import server.LocalServer.Api;
import server.LocalServer.ApiError;
import server.LocalServer.Req;
import server.State.Challenge;
import server.State.Comment;
import server.State.Entry;
import server.State.Message;
import server.State.Notification;
import server.State.Participant;
import server.State.User;

class Social {

    private final State s;

    Social(State s) {
        this.s = s;
    }

    void register(Map<String, Api> routes) {
        routes.put("/friend/search", this::search);
        routes.put("/friend/searchFacebookContacts", this::facebookContacts);
        routes.put("/friend/getlist", this::friendList);
        routes.put("/friend/toplist", this::toplist);
        routes.put("/friend/sendFriendRequest", this::sendFriendRequest);
        routes.put("/friend/removeFriend", this::removeFriend);
        routes.put("/v2/streamitem", this::streamList);
        routes.put("/stream/getItems", this::streamList);
        routes.put("/stream/getItem", r -> s.streamOut(item(r), r.user));
        routes.put("/stream/togglePepp", this::streamPepp);
        routes.put("/stream/saveComment", this::streamComment);
        routes.put("/challenge/getUserChallenges", this::userChallenges);
        routes.put("/challenge/getChallenges", this::findChallenges);
        routes.put("/challenge/getChallenge", this::getChallenge);
        routes.put("/challenge/getResults", this::results);
        routes.put("/challenge/getComments", this::challengeComments);
        routes.put("/challenge/saveComment", this::saveChallengeComment);
        routes.put("/challenge/join", this::join);
        routes.put("/challenge/leave", this::leave);
        routes.put("/challenge/updateTextgoal", this::updateTextgoal);
        routes.put("/challenge/sendInvitation", this::invite);
        routes.put("/privatemessages/getInbox", this::inbox);
        routes.put("/privatemessages/getConversation", this::conversation);
        routes.put("/privatemessages/send", this::sendMessage);
        routes.put("/notification/getList", this::notifications);
        routes.put("/notification/getNumberOfUnreadNotifications", this::unread);
    }

    private User userParam(Req r) throws ApiError {
        User u = s.user(r.id("user_id"));
        if (u == null) {
            throw new ApiError(5, "Incorrect user_id param");
        }
        return u;
    }

    // ---- friends ----

    private JSONObject search(Req r) throws Exception {
        String text = r.req("searchstring").toLowerCase(Locale.ROOT);
        return State.obj("users", others(r, u -> (u.username + " " + u.firstname + " " + u.lastname)
                .toLowerCase(Locale.ROOT).contains(text)));
    }

    /** Facebook's friend lists can't be had here: the other users with Facebook connected are the contacts. */
    private JSONObject facebookContacts(Req r) throws Exception {
        return State.obj("brirelor_users", others(r, u -> "true".equals(u.prefs.optString("facebook"))));
    }

    /** The other users that match, each with its friendship to the asking user. */
    private JSONArray others(Req r, Predicate<User> match) throws JSONException {
        JSONArray users = new JSONArray();
        for (User u : s.users.values()) {
            if (u != r.user && match.test(u)) {
                users.put(s.userRef(u).put("friendship", s.friendship(r.user, u)));
            }
        }
        return users;
    }

    private JSONObject friendList(Req r) throws Exception {
        JSONArray users = new JSONArray();
        for (int id : r.user.friends) {
            users.put(s.userRef(s.user(id)));
        }
        return State.obj("users", users);
    }

    /** Friends and the user ranked by minutes trained this week. */
    private JSONObject toplist(Req r) throws Exception {
        List<User> people = new ArrayList<>();
        people.add(r.user);
        for (int id : r.user.friends) {
            people.add(s.user(id));
        }
        LocalDate monday = State.monday(State.today());
        Map<User, Double> minutes = new LinkedHashMap<>();
        for (User u : people) {
            minutes.put(u, s.metric(u, "minutes", monday, monday.plusDays(6), null));
        }
        people.sort((a, b) -> Double.compare(minutes.get(b), minutes.get(a)));
        JSONArray users = new JSONArray();
        for (int i = 0; i < people.size(); i++) {
            User u = people.get(i);
            JSONObject row = s.userRef(u);
            row.put("user_id", u.id);
            row.put("value", State.round(minutes.get(u)));
            row.put("unit", "min");
            row.put("position", i + 1);
            users.put(row);
        }
        return State.obj("users", users);
    }

    /** Sends a request, accepts one the other user sent, or reminds of one already sent. */
    private JSONObject sendFriendRequest(Req r) throws Exception {
        User me = r.user, other = userParam(r);
        if (other == me) {
            throw new ApiError(4, "Incorrect user_id param");
        }
        if (me.friends.contains(other.id)) {
            return State.obj("friendship", "is_friend");
        }
        if (other.requested.remove(me.id)) {
            me.friends.add(other.id);
            other.friends.add(me.id);
            me.requested.remove(other.id);
            s.post(me, "friend", other.id);
            s.notify(other, me, "accepted your friend request", "user", String.valueOf(me.id), "");
        } else if (me.requested.contains(other.id)) {
            s.notify(other, me, "reminds you of the friend request", "user", String.valueOf(me.id), "");
        } else {
            me.requested.add(other.id);
            s.notify(other, me, "wants to be your friend", "user", String.valueOf(me.id), "");
        }
        return State.obj("friendship", s.friendship(me, other));
    }

    /** Removes a friend, withdraws a sent request or denies a received one. */
    private JSONObject removeFriend(Req r) throws Exception {
        User me = r.user, other = userParam(r);
        me.friends.remove(other.id);
        other.friends.remove(me.id);
        me.requested.remove(other.id);
        other.requested.remove(me.id);
        return State.obj("friendship", "none");
    }

    // ---- stream ----

    /** Newest first: the user's own items, plus the friends' unless onlyOwn. */
    static List<Entry> streamItems(State s, User u, boolean onlyOwn) {
        List<Entry> out = new ArrayList<>();
        for (Entry item : s.stream.values()) {
            if (item.userId == u.id || !onlyOwn && u.friends.contains(item.userId)) {
                out.add(item);
            }
        }
        Collections.reverse(out);
        return out;
    }

    private JSONObject streamList(Req r) throws Exception {
        int userId = r.integer("user_id", 0);
        User whose = userId != 0 ? userParam(r) : r.user;
        List<String> types = r.str("types") != null ? Arrays.asList(r.str("types").split(",")) : null;
        int lastId = r.integer("last_id", 0), limit = r.integer("limit", 20);
        JSONArray items = new JSONArray();
        for (Entry item : streamItems(s, whose, userId != 0 || r.bool("user_items"))) {
            if ((lastId == 0 || item.id < lastId) && (types == null || types.contains(item.kind))
                    && items.length() < limit) {
                items.put(s.streamOut(item, r.user));
                lastId = item.id;
            }
        }
        return State.obj("items", items, "last_id", lastId);
    }

    private Entry item(Req r) throws ApiError {
        Entry item = s.stream.get(r.id("streamitem_id"));
        if (item == null) {
            throw new ApiError(5, "Incorrect streamitem_id param");
        }
        return item;
    }

    private String targetType(Entry item) {
        return item.kind.equals("workout") ? "workout" : item.kind.equals("image") ? "imagenotation" : "stream_item";
    }

    private JSONObject streamPepp(Req r) throws Exception {
        Entry item = item(r), target = s.target(item);
        if (r.bool("pepp")) {
            if (target.pepps.add(r.user.id)) {
                s.notify(s.user(item.userId), r.user, "likes your post", targetType(item),
                        String.valueOf(target.id), "");
            }
        } else {
            target.pepps.remove(r.user.id);
        }
        return State.obj("pepped", target.pepps.contains(r.user.id), "pepp_count", target.pepps.size());
    }

    private JSONObject streamComment(Req r) throws Exception {
        Entry item = item(r), target = s.target(item);
        Comment c = s.addComment(r, target.comments);
        s.notify(s.user(item.userId), r.user, "commented on your post", targetType(item), String.valueOf(target.id), "");
        return State.obj("id", c.id);
    }

    // ---- challenges ----

    private Challenge challenge(Req r) throws ApiError {
        Challenge c = s.challenges.get(r.id("challenge_id"));
        if (c == null) {
            throw new ApiError(5, "Incorrect challenge_id param");
        }
        return c;
    }

    private Participant participant(Req r, Challenge c) throws ApiError {
        Participant p = c.participants.get(r.user.id);
        if (p == null) {
            throw new ApiError(21, "You have not joined this challenge");
        }
        return p;
    }

    static boolean ended(Challenge c) {
        return c.end != null && c.end.isBefore(State.today());
    }

    static List<Integer> activities(Challenge c, Participant p) throws JSONException {
        if (!p.activities.isEmpty()) {
            return p.activities;
        }
        List<Integer> ids = new ArrayList<>();
        JSONArray list = c.def.getJSONArray("activities");
        for (int i = 0; i < list.length(); i++) {
            ids.add(list.getInt(i));
        }
        return ids;
    }

    /** A participant's result: metric sum, days made it (multiple text goal) or 1/0 (single). */
    static double value(State s, Challenge c, Participant p) throws JSONException {
        if (c.def.getString("type").equals("textgoal")) {
            return "single".equals(c.def.optString("textgoal_type")) ? (p.achieved ? 1 : 0) : p.madeIt.size();
        }
        LocalDate to = p.end.isBefore(State.today()) ? p.end : State.today();
        return to.isBefore(p.start) ? 0 : s.metric(s.user(p.userId), c.def.getString("metric"), p.start, to, activities(c, p));
    }

    static String status(Challenge c, Participant p) {
        if (p.achieved) {
            return "achieved";
        } else if (State.today().isBefore(p.start)) {
            return "not_started";
        } else if (State.today().isAfter(p.end)) {
            return c.def.optString("type").equals("challenge") ? "finished" : "failed";
        }
        return "active";
    }

    /** Marks goals reached and posts goal_achieved once. */
    static void checkAchievements(State s, User u) throws JSONException {
        for (Challenge c : s.challenges.values()) {
            Participant p = c.participants.get(u.id);
            if (p != null && !p.achieved && c.def.getString("type").equals("goal")
                    && value(s, c, p) >= c.def.getDouble("target")) {
                p.achieved = true;
                s.post(u, "goal_achieved", c.id);
            }
        }
    }

    /** Participants with their results, best first. */
    private List<Object[]> ranking(Challenge c) throws JSONException {
        List<Object[]> rows = new ArrayList<>();
        for (Participant p : c.participants.values()) {
            rows.add(new Object[]{p, value(s, c, p)});
        }
        rows.sort((a, b) -> Double.compare((Double) b[1], (Double) a[1]));
        return rows;
    }

    private int position(Challenge c, Participant p) throws JSONException {
        List<Object[]> rows = ranking(c);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i)[0] == p) {
                return i + 1;
            }
        }
        return 0;
    }

    private JSONObject dateInfo(Challenge c) throws JSONException {
        return c.start == null ? new JSONObject() : State.obj("start_date", c.start.toString(), "end_date", c.end.toString());
    }

    private JSONObject summary(Challenge c) throws JSONException {
        return State.obj("id", c.id, "name", c.def.getString("name"), "type", c.def.getString("type"),
                "badge", s.img(c.def.getString("badge")), "participants", String.valueOf(c.participants.size()),
                "recommended", c.def.optBoolean("recommended"), "date_info", dateInfo(c));
    }

    private JSONObject userChallenges(Req r) throws Exception {
        boolean active = "active".equals(r.str("active"));
        int page = Math.max(1, r.integer("page", 1)), size = 10;
        List<Challenge> mine = new ArrayList<>();
        for (Challenge c : s.challenges.values()) {
            Participant p = c.participants.get(r.user.id);
            if (p != null && active != State.today().isAfter(p.end)) {
                mine.add(c);
            }
        }
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * size; i < mine.size() && i < page * size; i++) {
            Challenge c = mine.get(i);
            JSONObject row = summary(c);
            row.put("data", listData(c, c.participants.get(r.user.id)));
            list.put(row);
        }
        return State.obj("challenges", list);
    }

    /** The row of a joined challenge: layout, values, units, texts and status icon. */
    private JSONObject listData(Challenge c, Participant p) throws JSONException {
        String type = c.def.getString("type"), unit = c.def.getString("unit");
        double value = value(s, c, p), target = c.def.optDouble("target", 0);
        long daysLeft = Math.max(0, p.end.toEpochDay() - State.today().toEpochDay());
        String status = status(c, p);
        JSONObject d = new JSONObject();
        int percent = target > 0 ? (int) Math.min(100, Math.round(100 * value / target)) : 0;
        if (type.equals("challenge")) {
            int position = position(c, p);
            d.put("layout", "1");
            d.put("value_1", String.valueOf(State.round(value)));
            d.put("unit_1", unit);
            d.put("text_1", "so far");
            d.put("value_2", "#" + position);
            d.put("text_2", "of " + c.participants.size() + " participants");
            if (status.equals("finished")) {
                status = position == 1 ? "achieved" : "failed";
            } else if (status.equals("active")) {
                status = value == 0 ? "grey_thumb" : position == 1 ? "arrow_right_green" : "arrow_right_red";
            }
        } else if ("single".equals(c.def.optString("textgoal_type"))) {
            d.put("layout", "1");
            d.put("text_1", p.achieved ? "You made it!" : "Not yet");
            if (status.equals("active")) {
                status = "grey_thumb";
            }
        } else {
            long elapsed = Math.max(1, Math.min(p.end.toEpochDay(), State.today().toEpochDay()) - p.start.toEpochDay() + 1);
            long total = p.end.toEpochDay() - p.start.toEpochDay() + 1;
            boolean onTrack = value / target >= (double) elapsed / total;
            d.put("layout", "3");
            d.put("value_1", String.valueOf(State.round(value)));
            d.put("unit_1", type.equals("textgoal") ? "days" : unit);
            d.put("text_1", "of " + State.round(target) + " " + (type.equals("textgoal") ? "days" : unit));
            d.put("value_2", String.valueOf(percent));
            d.put("text_2", type.equals("textgoal") ? State.round(value) + " of " + State.round(target) + " days"
                    : percent + "% done");
            if (status.equals("active")) {
                status = value == 0 ? "grey_thumb" : onTrack ? "arrow_right_green" : "arrow_right_red";
            }
        }
        if (!State.today().isAfter(p.end)) {
            d.put("value_3", String.valueOf(daysLeft));
            d.put("unit_3", "days left");
        }
        d.put("icon", status.equals("not_started") ? "timer" : status);
        return d;
    }

    private JSONObject findChallenges(Req r) throws Exception {
        String text = r.str("string", "").toLowerCase(Locale.ROOT);
        int page = Math.max(1, r.integer("page", 1)), size = 5;
        List<Challenge> found = new ArrayList<>();
        for (Challenge c : s.challenges.values()) {
            String words = (c.def.getString("name") + " " + c.def.getString("description")).toLowerCase(Locale.ROOT);
            if (words.contains(text) && !ended(c)) {
                found.add(c);
            }
        }
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * size; i < found.size() && i < page * size; i++) {
            list.put(summary(found.get(i)));
        }
        return State.obj("challenges", list);
    }

    private JSONObject getChallenge(Req r) throws Exception {
        Challenge c = challenge(r);
        Participant p = c.participants.get(r.user.id);
        JSONArray matches = new JSONArray();
        JSONArray acts = c.def.getJSONArray("activities");
        for (int i = 0; i < acts.length(); i++) {
            // the app highlights the activities in its picker by name
            matches.put(s.activity(acts.getString(i), null).getString("name"));
        }
        JSONObject info = State.obj("mobile_stats_url", s.base + "/challenge/stats/" + c.id + "/" + r.user.id,
                "joinable", p == null && !ended(c), "join_params", c.def.getJSONArray("join_params"),
                "match_activities", matches, "missing_days", 0, "status", p == null ? "not_joined" : status(c, p));
        if (p != null) {
            info.put("start_date", p.start.toString());
            info.put("end_date", p.end.toString());
            info.put("value", State.round(value(s, c, p)));
            info.put("unit", c.def.getString("unit"));
            info.put("position", position(c, p));
            if ("multiple".equals(c.def.optString("textgoal_type")) && status(c, p).equals("active")) {
                LocalDate last = p.madeIt.isEmpty() ? p.start.minusDays(1) : LocalDate.parse(p.madeIt.last());
                info.put("missing_days", Math.max(0, State.today().toEpochDay() - last.toEpochDay()));
            }
        }
        return State.obj("id", c.id, "type", c.def.getString("type"), "title", c.def.getString("name"),
                "name", c.def.getString("name"), "description", c.def.getString("description"),
                "rules", c.def.getJSONArray("rules"), "badge", s.img(c.def.getString("badge")),
                "textgoal_type", c.def.optString("textgoal_type", ""), "participants", c.participants.size(),
                "date_info", dateInfo(c), "participant_info", info);
    }

    private JSONObject results(Req r) throws Exception {
        Challenge c = challenge(r);
        List<Object[]> rows = ranking(c);
        int offset = r.integer("offset", 0);
        boolean single = "single".equals(c.def.optString("textgoal_type"));
        JSONArray results = new JSONArray();
        for (int i = offset; i < rows.size() && i < offset + 25; i++) {
            Participant p = (Participant) rows.get(i)[0];
            double value = (Double) rows.get(i)[1];
            User u = s.user(p.userId);
            results.put(State.obj("position", i + 1,
                    "value", single ? String.valueOf(p.achieved) : String.valueOf(State.round(value)),
                    "unit", c.def.getString("type").equals("textgoal") && !single ? "days" : c.def.getString("unit"),
                    "user", State.obj("id", u.id, "username", u.username, "image", s.img("avatar_" + u.id))));
        }
        return State.obj("results", results);
    }

    private JSONObject challengeComments(Req r) throws Exception {
        Challenge c = challenge(r);
        int lastId = r.integer("last_id", 0);
        List<Comment> list = new ArrayList<>();
        for (int i = c.comments.size() - 1; i >= 0; i--) {
            if ((lastId == 0 || c.comments.get(i).id < lastId) && list.size() < 20) {
                list.add(c.comments.get(i));
            }
        }
        return State.obj("comments", s.comments(list));
    }

    private JSONObject saveChallengeComment(Req r) throws Exception {
        Challenge c = challenge(r);
        return State.obj("id", s.addComment(r, c.comments).id);
    }

    private JSONObject join(Req r) throws Exception {
        Challenge c = challenge(r);
        if (c.participants.containsKey(r.user.id)) {
            throw new ApiError(20, "You have already joined this challenge");
        }
        if (ended(c)) {
            throw new ApiError(22, "The challenge has ended");
        }
        Participant p = new Participant();
        p.userId = r.user.id;
        p.start = c.start != null ? c.start : State.date(r.str("start_date", ""), State.today());
        p.end = c.end != null ? c.end : p.start.plusDays(c.def.getInt("days") - 1);
        JSONArray acts = State.array(r.str("activities"));
        for (int i = 0; i < acts.length(); i++) {
            p.activities.add((int) State.num(acts.get(i)));
        }
        p.joinedAt = State.now();
        c.participants.put(p.userId, p);
        String type = c.def.getString("type");
        s.post(r.user, "join_" + type, c.id);
        checkAchievements(s, r.user);
        return State.obj("status", status(c, p));
    }

    private JSONObject leave(Req r) throws Exception {
        Challenge c = challenge(r);
        participant(r, c);
        c.participants.remove(r.user.id);
        return new JSONObject();
    }

    private JSONObject updateTextgoal(Req r) throws Exception {
        Challenge c = challenge(r);
        Participant p = participant(r, c);
        if (!c.def.getString("type").equals("textgoal")) {
            throw new ApiError(4, "Incorrect challenge_id param: not a text goal");
        }
        String date = State.date(r.str("date", ""), State.today()).toString();
        if (r.bool("achieved")) {
            p.madeIt.add(date);
        } else {
            p.madeIt.remove(date);
        }
        boolean reached = "single".equals(c.def.optString("textgoal_type")) ? !p.madeIt.isEmpty()
                : p.madeIt.size() >= c.def.getInt("target");
        if (reached && !p.achieved) {
            s.post(r.user, "textgoal_achieved", c.id);
        }
        p.achieved = reached;
        return State.obj("status", status(c, p));
    }

    private JSONObject invite(Req r) throws Exception {
        Challenge c = challenge(r);
        int invited = 0;
        JSONArray ids = State.array(r.str("user_ids"));
        for (int i = 0; i < ids.length(); i++) {
            User u = s.user((int) State.num(ids.get(i)));
            if (u == null) {
                throw new ApiError(5, "Incorrect user_ids param");
            }
            s.notify(u, r.user, "invited you to the challenge", "challenge", String.valueOf(c.id), c.def.getString("name"));
            invited++;
        }
        JSONArray emails = State.array(r.str("emails"));
        for (int i = 0; i < emails.length(); i++) {
            if (!Accounts.EMAIL.matcher(emails.getString(i)).matches()) {
                throw new ApiError(12, "Invalid email");
            }
            c.emails.add(emails.getString(i));
            invited++;
        }
        return State.obj("invited", invited);
    }

    /** The page the challenge screen shows in its web view. */
    String statsPage(int challengeId, int userId) {
        Challenge c = s.challenges.get(challengeId);
        if (c == null) {
            return "<html><body><p>No such challenge</p></body></html>";
        }
        StringBuilder html = new StringBuilder("<html><head><meta name=\"viewport\" content=\"width=device-width\">"
                + "</head><body style=\"font-family:sans-serif\"><h3>");
        try {
            html.append(escape(c.def.getString("name"))).append("</h3><table>");
            int position = 1;
            for (Object[] row : ranking(c)) {
                Participant p = (Participant) row[0];
                String style = p.userId == userId ? " style=\"font-weight:bold\"" : "";
                html.append("<tr").append(style).append("><td>#").append(position++).append("</td><td>")
                        .append(escape(s.user(p.userId).username)).append("</td><td>")
                        .append(State.round((Double) row[1])).append(' ').append(escape(c.def.getString("unit")))
                        .append("</td></tr>");
            }
            if (c.participants.isEmpty()) {
                html.append("<tr><td>No participants yet</td></tr>");
            }
        } catch (JSONException e) {
            html.append("</h3><table>");
        }
        return html.append("</table></body></html>").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---- messages ----

    private JSONObject messageOut(Message m) throws JSONException {
        return State.obj("id", m.id, "timestamp", m.ts, "subject", m.subject, "message", m.text,
                "sender", s.userRef(s.user(m.from)), "receiver", s.userRef(s.user(m.to)), "read", m.read);
    }

    private JSONObject inbox(Req r) throws Exception {
        Map<Integer, Message> last = new LinkedHashMap<>();
        Map<Integer, Integer> unread = new LinkedHashMap<>();
        for (Message m : s.messages) {
            if (m.from == r.user.id || m.to == r.user.id) {
                int other = m.from == r.user.id ? m.to : m.from;
                last.put(other, m);
                if (m.to == r.user.id && !m.read) {
                    unread.merge(other, 1, Integer::sum);
                }
            }
        }
        List<Message> conversations = new ArrayList<>(last.values());
        conversations.sort((a, b) -> Integer.compare(b.id, a.id));
        int start = Math.max(0, r.integer("start", 0)), size = 20;
        JSONArray list = new JSONArray();
        for (int i = start; i < conversations.size() && i < start + size; i++) {
            Message m = conversations.get(i);
            int other = m.from == r.user.id ? m.to : m.from;
            int count = unread.containsKey(other) ? unread.get(other) : 0;
            list.put(State.obj("user", s.userRef(s.user(other)), "unread_messages", count > 0, "unread_count", count,
                    "last_message", messageOut(m)));
        }
        JSONObject result = State.obj("conversations", list);
        if (start + size < conversations.size()) {
            result.put("next_start", start + size);
        }
        return result;
    }

    private JSONObject conversation(Req r) throws Exception {
        User other = userParam(r);
        List<Message> thread = new ArrayList<>();
        for (Message m : s.messages) {
            if (m.from == r.user.id && m.to == other.id || m.from == other.id && m.to == r.user.id) {
                thread.add(0, m);
            }
        }
        int start = Math.max(0, r.integer("start", 0)), size = 20;
        JSONArray list = new JSONArray();
        for (int i = start; i < thread.size() && i < start + size; i++) {
            list.put(messageOut(thread.get(i)));
            if (thread.get(i).to == r.user.id) {
                thread.get(i).read = true;
            }
        }
        JSONObject result = State.obj("messages", list, "user", s.userRef(other));
        if (start + size < thread.size()) {
            result.put("next_start", start + size);
        }
        return result;
    }

    private JSONObject sendMessage(Req r) throws Exception {
        User to = userParam(r);
        Message m = new Message();
        m.id = s.id();
        m.from = r.user.id;
        m.to = to.id;
        m.subject = r.str("subject", "");
        m.text = r.req("message");
        m.ts = State.now();
        s.messages.add(m);
        s.notify(to, r.user, "sent you a message", "user", String.valueOf(r.user.id), "");
        return State.obj("id", m.id, "timestamp", m.ts);
    }

    // ---- notifications ----

    private JSONObject notifications(Req r) throws Exception {
        int lastId = r.integer("last_id", 0);
        JSONObject coach = s.catalogue.getJSONObject("coach_program").getJSONObject("coach");
        JSONArray list = new JSONArray();
        for (int i = s.notifications.size() - 1; i >= 0; i--) {
            Notification n = s.notifications.get(i);
            if (n.to != r.user.id || lastId != 0 && n.id >= lastId || list.length() >= 20) {
                continue;
            }
            User from = s.user(n.from);
            JSONObject sender = from != null ? s.userRef(from)
                    : State.obj("id", 0, "name", coach.getString("first_name") + " " + coach.getString("last_name"),
                    "image", s.img(coach.getString("image")));
            list.put(State.obj("id", n.id, "new", !n.read, "timestamp", n.ts, "string", n.text, "sender", sender,
                    "target", State.obj("type", n.targetType, "id", n.targetId, "string", n.targetText)));
            n.read = true;
        }
        if (lastId == 0) {
            for (Notification n : s.notifications) {
                if (n.to == r.user.id) {
                    n.read = true;
                }
            }
        }
        return State.obj("notifications", list);
    }

    private JSONObject unread(Req r) throws Exception {
        int notifications = 0, messages = 0;
        for (Notification n : s.notifications) {
            notifications += n.to == r.user.id && !n.read ? 1 : 0;
        }
        for (Message m : s.messages) {
            messages += m.to == r.user.id && !m.read ? 1 : 0;
        }
        return State.obj("new_notifications_count", notifications, "new_messages_count", messages);
    }
}
