// Stand-in for the app's web API: the in-memory state of the local replacement server (users,
// notations, workouts, stream, challenges, messages, notifications, coach programs), the shapes
// the app reads, and the statistics computed from them.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

class State {

    static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final String[] SERVICES = {"facebook", "twitter", "runkeeper", "fitbit", "withings", "jawbone",
            "suunto", "garmin", "mapmyfitness"};
    static final String[][] SERVICE_PREFS = {{"facebook_autoshare_workouts", "facebook_autoshare_challenges"},
            {"twitter_autoshare_workouts", "twitter_autoshare_challenges"},
            {"runkeeper_autosync_workouts", "runkeeper_autosync_weight", "runkeeper_autosync_nutrition"},
            {"fitbit_autosync_steps", "fitbit_autosync_weight"}, {"withings_autosync_steps", "withings_autosync_weight"},
            {"jawbone_autosync_steps"}, {"suunto_autosync_workouts"}, {"garmin_autosync_workouts"},
            {"mapmyfitness_autosync_workouts"}};

    static class User {
        int id;
        String username, password, email, firstname = "", lastname = "", sex, facebookId, gcmKey, createdAt;
        boolean pushNotifications;
        JSONObject prefs = new JSONObject();
        JSONObject connections = new JSONObject();
        Set<Integer> friends = new LinkedHashSet<>();
        /** Users this user has sent a friend request that is still open. */
        Set<Integer> requested = new LinkedHashSet<>();
        List<JSONObject> activities = new ArrayList<>();
        Map<String, List<JSONObject>> exercises = new HashMap<>();
        List<Program> programs = new ArrayList<>();
        /** Per outside service, what it holds for the user; an entry gets its id when imported into the diary. */
        Map<String, List<Entry>> held = new HashMap<>();
    }

    /** A notation of any kind, a workout (kind "workout") or a stream item (kind = item type). */
    static class Entry {
        int id, userId, ref;
        String kind, createdAt;
        JSONObject data = new JSONObject();
        List<Comment> comments = new ArrayList<>();
        Set<Integer> pepps = new LinkedHashSet<>();
    }

    static class Comment {
        int id, userId;
        String text, createdAt;
    }

    /** A coach program given to one user: its planned workouts and tasks. */
    static class Program {
        int schemeId;
        LocalDate start;
        List<Planned> items = new ArrayList<>();
        List<Integer> nutrition = new ArrayList<>();
    }

    static class Planned {
        int dayId, id;
        String kind, date, status = "planned";
        JSONObject def;
        Integer workoutId;
    }

    static class Challenge {
        int id;
        JSONObject def;
        LocalDate start, end;
        Map<Integer, Participant> participants = new LinkedHashMap<>();
        List<Comment> comments = new ArrayList<>();
        List<String> emails = new ArrayList<>();
    }

    static class Participant {
        int userId;
        LocalDate start, end;
        String joinedAt;
        List<Integer> activities = new ArrayList<>();
        TreeSet<String> madeIt = new TreeSet<>();
        boolean achieved;
    }

    static class Message {
        int id, from, to;
        String subject, text, ts;
        boolean read;
    }

    static class Notification {
        int id, to, from;
        String text, targetType, targetId, targetText, ts;
        boolean read;
    }

    final String base;
    final JSONObject catalogue;
    final LocalDate day0 = LocalDate.now();
    int nextId = 1000;
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, User> tokens = new HashMap<>();
    final Map<Integer, Entry> entries = new LinkedHashMap<>();
    final Map<Integer, Entry> stream = new LinkedHashMap<>();
    final Map<Integer, Challenge> challenges = new LinkedHashMap<>();
    final List<Message> messages = new ArrayList<>();
    final List<Notification> notifications = new ArrayList<>();
    final Map<Integer, byte[]> images = new HashMap<>();

    State(String base, JSONObject catalogue) throws JSONException {
        this.base = base;
        this.catalogue = catalogue;
        JSONArray list = catalogue.getJSONArray("challenges");
        for (int i = 0; i < list.length(); i++) {
            JSONObject def = list.getJSONObject(i);
            Challenge c = new Challenge();
            c.id = def.getInt("id");
            c.def = def;
            if (def.has("start_offset")) {
                c.start = day0.plusDays(def.getInt("start_offset"));
                c.end = c.start.plusDays(def.getInt("days") - 1);
            }
            challenges.put(c.id, c);
        }
    }

    int id() {
        return nextId++;
    }

    /** The asking user's comment, with the request's text, added to the list. */
    Comment addComment(LocalServer.Req r, List<Comment> comments) throws LocalServer.ApiError {
        Comment c = new Comment();
        c.id = id();
        c.userId = r.user.id;
        c.text = r.req("comment");
        c.createdAt = now();
        comments.add(c);
        return c;
    }

    static String now() {
        return LocalDateTime.now().format(TS);
    }

    static LocalDate today() {
        return LocalDate.now();
    }

    static LocalDate monday(LocalDate d) {
        return d.with(DayOfWeek.MONDAY);
    }

    static LocalDate date(String s, LocalDate fallback) {
        try {
            return LocalDate.parse(s.length() > 10 ? s.substring(0, 10) : s);
        } catch (Exception e) {
            return fallback;
        }
    }

    static double num(Object o) {
        if (o instanceof Number) {
            return ((Number) o).doubleValue();
        }
        try {
            return Double.parseDouble(String.valueOf(o).trim().replace(',', '.'));
        } catch (Exception e) {
            return 0;
        }
    }

    static Object round(double v) {
        if (v == Math.rint(v) && Math.abs(v) < 1e9) {
            return (long) v;
        }
        return Math.round(v * 100) / 100.0;
    }

    static JSONObject copy(JSONObject o) throws JSONException {
        return new JSONObject(o.toString());
    }

    static JSONObject obj(Object... kv) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.put((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    static List<JSONObject> list(JSONArray a) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            if (a.opt(i) instanceof JSONObject) {
                out.add(a.getJSONObject(i));
            }
        }
        return out;
    }

    static JSONArray array(Object raw) throws JSONException {
        if (raw == null || raw.toString().trim().isEmpty()) {
            return new JSONArray();
        }
        return raw instanceof JSONArray ? (JSONArray) raw : new JSONArray(raw.toString());
    }

    String img(String name) {
        return base + "/static/" + name + ".png";
    }

    // ---- users ----

    User user(int id) {
        return users.get(id);
    }

    User byName(String name) {
        for (User u : users.values()) {
            if (u.username.equalsIgnoreCase(name)) {
                return u;
            }
        }
        return null;
    }

    User byEmail(String email) {
        for (User u : users.values()) {
            if (u.email != null && u.email.equalsIgnoreCase(email)) {
                return u;
            }
        }
        return null;
    }

    String login(User u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u);
        return token;
    }

    void connect(User u, String service) {
        try {
            u.connections.getJSONObject(service).put("connected", true);
            if (service.equals("facebook")) {
                u.connections.getJSONObject(service).put("posting_enabled", true);
            }
            u.prefs.put(service, "true");
        } catch (JSONException e) {
            throw new IllegalArgumentException("Unknown service " + service);
        }
    }

    String friendship(User me, User other) {
        if (me.friends.contains(other.id)) {
            return "is_friend";
        } else if (me.requested.contains(other.id)) {
            return "friend_request_sent";
        } else if (other.requested.contains(me.id)) {
            return "friend_request_received";
        }
        return "none";
    }

    /** The short user object every list shows (all name spellings the screens read). */
    JSONObject userRef(User u) throws JSONException {
        String name = (u.firstname + " " + u.lastname).trim();
        // An unset name is left out (null), as the app falls back to the username only for null.
        return obj("id", u.id, "username", u.username, "firstname", u.firstname.isEmpty() ? null : u.firstname,
                "lastname", u.lastname.isEmpty() ? null : u.lastname,
                "first_name", u.firstname, "last_name", u.lastname, "name", name.isEmpty() ? u.username : name,
                "image", img("avatar_" + u.id));
    }

    // ---- catalogue ----

    JSONObject activity(String id, User u) throws JSONException {
        for (JSONObject a : list(catalogue.getJSONArray("activities"))) {
            if (a.getString("id").equals(id)) {
                return a;
            }
        }
        for (JSONObject a : u != null ? u.activities : new ArrayList<JSONObject>()) {
            if (a.getString("id").equals(id)) {
                return a;
            }
        }
        return null;
    }

    JSONObject group(String raw) throws JSONException {
        for (JSONObject g : list(catalogue.getJSONArray("muscle_groups"))) {
            if (g.getString("raw_name").equals(raw)) {
                return g;
            }
        }
        return null;
    }

    /** An exercise from the catalogue or the user's own, with its group. */
    JSONObject exercise(String id, User u) throws JSONException {
        JSONObject all = catalogue.getJSONObject("strength_exercises");
        for (Iterator<String> it = all.keys(); it.hasNext(); ) {
            String raw = it.next();
            List<JSONObject> exercises = new ArrayList<>(list(all.getJSONArray(raw)));
            if (u != null && u.exercises.containsKey(raw)) {
                exercises.addAll(u.exercises.get(raw));
            }
            for (JSONObject e : exercises) {
                if (e.getString("id").equals(id)) {
                    JSONObject out = copy(e);
                    JSONObject g = group(raw);
                    out.put("group", obj("name", g.getString("name"), "raw_name", raw, "id", g.getInt("id")));
                    return out;
                }
            }
        }
        return null;
    }

    // ---- entries ----

    Entry add(String kind, User u) {
        Entry e = new Entry();
        e.id = id();
        e.kind = kind;
        e.userId = u.id;
        e.createdAt = now();
        entries.put(e.id, e);
        return e;
    }

    Entry entry(String kind, int id) {
        Entry e = entries.get(id);
        return e != null && e.kind.equals(kind) ? e : null;
    }

    List<Entry> entries(User u, String kind) {
        List<Entry> out = new ArrayList<>();
        for (Entry e : entries.values()) {
            if (e.userId == u.id && e.kind.equals(kind)) {
                out.add(e);
            }
        }
        out.sort((a, b) -> {
            int c = a.data.optString("date").compareTo(b.data.optString("date"));
            return c != 0 ? c : Integer.compare(a.id, b.id);
        });
        return out;
    }

    /** Workouts the user has performed (planned ones left out), oldest first. */
    List<Entry> performed(User u) {
        List<Entry> out = new ArrayList<>();
        for (Entry e : entries(u, "workout")) {
            if (!"planned".equals(e.data.optString("status"))) {
                out.add(e);
            }
        }
        return out;
    }

    JSONArray comments(List<Comment> list) throws JSONException {
        JSONArray out = new JSONArray();
        for (Comment c : list) {
            User u = user(c.userId);
            out.put(obj("id", c.id, "comment", c.text, "created_at", c.createdAt, "date", c.createdAt,
                    "user", userRef(u)));
        }
        return out;
    }

    JSONArray pepps(Set<Integer> ids) throws JSONException {
        JSONArray out = new JSONArray();
        for (int id : ids) {
            out.put(obj("user", userRef(user(id))));
        }
        return out;
    }

    void social(JSONObject d, Entry e, User viewer) throws JSONException {
        d.put("comments", comments(e.comments));
        d.put("pepps", pepps(e.pepps));
        d.put("comment_count", e.comments.size());
        d.put("pepp_count", e.pepps.size());
        d.put("pepped", viewer != null && e.pepps.contains(viewer.id));
    }

    static int seconds(JSONObject w) {
        Object d = w.opt("duration");
        if (d == null || d.toString().isEmpty()) {
            d = w.opt("seconds");
        }
        return (int) num(d);
    }

    /** Distance in km; a cardio gym workout adds up its machines. */
    static double km(JSONObject w) throws JSONException {
        double sum = num(w.opt("distance"));
        if (sum == 0) {
            for (JSONObject a : list(w.optJSONArray("cardiogym_activities"))) {
                sum += num(a.opt("distance"));
            }
        }
        return sum;
    }

    /** Lifted weight in kg: reps x weight of every exercise, laps counted their iterations. */
    static double lifted(JSONArray order, int times) throws JSONException {
        double sum = 0;
        for (JSONObject o : list(order)) {
            JSONObject d = o.optJSONObject("data");
            if (d == null) {
                continue;
            }
            if ("lap".equals(o.optString("type"))) {
                sum += lifted(d.optJSONArray("lap_order"), Math.max(1, (int) num(d.opt("iterations"))));
            } else if ("exercise".equals(o.optString("type")) && "reps".equals(d.optString("execution_type", "reps"))) {
                sum += num(d.opt("reps")) * num(d.opt("weight"));
            }
        }
        return sum * times;
    }

    static boolean matches(JSONObject w, Collection<Integer> activities) throws JSONException {
        if (activities == null || activities.isEmpty()) {
            return true;
        }
        if (activities.contains((int) num(w.opt("activity_id")))) {
            return true;
        }
        for (JSONObject a : list(w.optJSONArray("cardiogym_activities"))) {
            if (activities.contains((int) num(a.opt("activity_id")))) {
                return true;
            }
        }
        return false;
    }

    int kcalPerMinute(JSONObject w, User u) throws JSONException {
        JSONObject a = activity(w.optString("activity_id"), u);
        return a != null ? a.optInt("kcal_per_minute", 6) : 6;
    }

    /** A workout as the app reads it (list items, details, stream objects). */
    JSONObject workoutOut(Entry w, User viewer) throws JSONException {
        User owner = user(w.userId);
        JSONObject d = copy(w.data);
        d.put("id", w.id);
        d.put("user_id", w.userId);
        d.put("created_at", w.createdAt);
        int secs = seconds(d);
        d.put("duration", secs);
        d.put("distance_unit", "km");
        d.put("weight_unit", "kg");
        String kcal = d.optString("kcal", "").trim();
        boolean auto = kcal.isEmpty() || num(kcal) == 0;
        d.put("kcal_calculated", auto);
        d.put("kcal", auto ? String.valueOf(secs / 60 * kcalPerMinute(d, owner)) : kcal);
        double km = km(d);
        if (km > 0 && secs > 0) {
            d.put("speed", round(km / (secs / 3600.0)));
            int pace = (int) Math.round(secs / km);
            if (pace < 3600) {
                d.put("pace", String.format(Locale.ROOT, "%02d:%02d", pace / 60, pace % 60));
            }
        }
        strengthExercises(d, owner);
        d.put("posted_to_facebook", d.optBoolean("posted_to_facebook", false));
        d.put("posted_to_twitter", d.optBoolean("posted_to_twitter", false));
        d.remove("route_points");
        social(d, w, viewer);
        return d;
    }

    /** Completes strength_exercises with every exercise the workout order refers to. */
    void strengthExercises(JSONObject d, User owner) throws JSONException {
        if (!d.has("workout_order") && !"strength".equals(d.optString("type"))) {
            return;
        }
        JSONArray exercises = d.optJSONArray("strength_exercises");
        if (exercises == null) {
            exercises = new JSONArray();
        }
        Set<String> known = new LinkedHashSet<>();
        for (JSONObject e : list(exercises)) {
            known.add(e.optString("id"));
        }
        List<JSONObject> order = new ArrayList<>(list(d.optJSONArray("workout_order")));
        for (int i = 0; i < order.size(); i++) {
            JSONObject data = order.get(i).optJSONObject("data");
            if (data == null) {
                continue;
            }
            order.addAll(list(data.optJSONArray("lap_order")));
            String id = data.optString("exercise_id", "");
            if (!id.isEmpty() && known.add(id)) {
                JSONObject e = exercise(id, owner);
                if (e != null) {
                    exercises.put(e);
                }
            }
        }
        d.put("strength_exercises", exercises);
        if (!d.has("workout_order")) {
            d.put("workout_order", new JSONArray());
        }
    }

    static final Map<String, Integer> ICONS = new HashMap<>();

    static {
        ICONS.put("weight", 81);
        ICONS.put("steps", 131);
        ICONS.put("feeling", 188);
        ICONS.put("pulse", 85);
        ICONS.put("measure", 80);
        ICONS.put("injury", 185);
        ICONS.put("rest", 186);
        ICONS.put("sick", 187);
    }

    /** A notation (weight, steps, pulse, feeling, injury, measure, image, nutrition). */
    JSONObject notationOut(Entry n, User viewer) throws JSONException {
        JSONObject d = copy(n.data);
        d.put("id", n.id);
        d.put("user_id", n.userId);
        d.put("created_at", n.createdAt);
        String icon = n.kind.equals("injury") ? d.optString("type", "injury") : n.kind;
        if (!d.has("icon_id") && ICONS.containsKey(icon)) {
            d.put("icon_id", ICONS.get(icon));
        }
        Entry previous = null;
        if (n.kind.equals("weight") || n.kind.equals("steps") || n.kind.equals("pulse") || n.kind.equals("measure")) {
            for (Entry e : entries(user(n.userId), n.kind)) {
                if (e == n) {
                    break;
                }
                previous = e;
            }
        }
        if (n.kind.equals("weight") || n.kind.equals("steps") || n.kind.equals("pulse")) {
            d.put("change", round(previous == null ? 0 : num(d.opt("value")) - num(previous.data.opt("value"))));
            if (n.kind.equals("weight")) {
                d.put("unit", "kg");
            }
        } else if (n.kind.equals("injury")) {
            d.put("value", d.optString("type"));
            LocalDate start = date(d.optString("start_date"), today());
            LocalDate end = date(d.optString("end_date"), start);
            d.put("days", (int) (end.toEpochDay() - start.toEpochDay()) + 1);
        } else if (n.kind.equals("measure")) {
            JSONArray measures = new JSONArray();
            for (JSONObject m : list(d.optJSONArray("measures"))) {
                JSONObject out = copy(m);
                out.put("measure_id", (int) num(m.opt("measure_id")));
                out.put("measure", measureName(m.optString("measure_id")));
                out.put("comment", m.optString("comment", ""));
                out.put("unit", "cm");
                double change = 0;
                for (JSONObject pm : list(previous != null ? previous.data.optJSONArray("measures") : null)) {
                    if (pm.optString("measure_id").equals(m.optString("measure_id"))) {
                        change = num(m.opt("value")) - num(pm.opt("value"));
                    }
                }
                out.put("change", round(change));
                measures.put(out);
            }
            d.put("measures", measures);
        } else if (n.kind.equals("image")) {
            JSONArray images = new JSONArray();
            JSONArray ids = d.optJSONArray("image_ids");
            for (int i = 0; ids != null && i < ids.length(); i++) {
                String url = base + "/images/" + ids.getInt(i) + ".jpg";
                images.put(obj("id", ids.getInt(i), "large_url", url, "url", url));
            }
            d.remove("image_ids");
            d.put("images", images);
        }
        social(d, n, viewer);
        return d;
    }

    String measureName(String id) throws JSONException {
        for (JSONObject m : list(catalogue.getJSONArray("measures"))) {
            if (m.getString("id").equals(id)) {
                return m.getString("name");
            }
        }
        return "Measure " + id;
    }

    // ---- coach programs ----

    Program giveProgram(User u) throws JSONException {
        JSONObject def = catalogue.getJSONObject("coach_program");
        Program p = new Program();
        p.schemeId = id();
        p.start = today();
        for (String kind : new String[]{"workout", "task"}) {
            for (JSONObject item : list(def.getJSONArray(kind.equals("workout") ? "workouts" : "tasks"))) {
                Planned it = new Planned();
                it.kind = kind;
                it.dayId = item.getInt("day_id");
                it.id = id();
                it.date = p.start.plusDays(item.getInt("day")).toString();
                it.def = item;
                p.items.add(it);
            }
        }
        for (JSONObject item : list(def.getJSONArray("nutrition"))) {
            Entry e = add("nutrition", u);
            e.data = copy(item);
            e.data.remove("day");
            e.data.put("date", p.start.plusDays(item.getInt("day")).toString());
            e.data.put("status", "planned");
            e.data.put("scheduled_notation_info", obj("scheduled_diaryscheme_id", p.schemeId));
            p.nutrition.add(e.id);
        }
        u.programs.add(p);
        for (JSONObject in : list(def.getJSONArray("instructions"))) {
            if (in.getInt("day") <= 0) {
                notify(u, null, "Your coach has a new instruction for you", "coachinstruction",
                        String.valueOf(p.schemeId), def.getString("product"));
            }
        }
        return p;
    }

    Planned planned(User u, int schemeId, int dayId) {
        for (Program p : u.programs) {
            for (Planned it : p.items) {
                if (p.schemeId == schemeId && it.dayId == dayId) {
                    return it;
                }
            }
        }
        return null;
    }

    Program programOf(User u, Planned it) {
        for (Program p : u.programs) {
            if (p.items.contains(it)) {
                return p;
            }
        }
        return null;
    }

    /** A planned workout or task of a program, as the diary and the coach screens read it. */
    JSONObject plannedOut(User u, Program p, Planned it) throws JSONException {
        JSONObject def = catalogue.getJSONObject("coach_program");
        if (it.workoutId != null && entries.containsKey(it.workoutId)) {
            JSONObject w = workoutOut(entries.get(it.workoutId), u);
            w.put("coachinfo", obj("product", def.getString("product")));
            return w;
        }
        JSONObject d = copy(it.def);
        d.remove("day");
        d.remove("day_id");
        d.put("date", it.date);
        d.put("status", it.status);
        d.put("created_at", it.date + " 00:00:00");
        d.put("user_id", u.id);
        JSONObject info = obj("scheduled_day_id", it.dayId, "scheduled_diaryscheme_id", p.schemeId);
        if (it.kind.equals("task")) {
            d.put("id", it.id);
            d.put("scheduled_notation_info", info);
            d.put("image", obj("large_url", img(it.def.optString("image", "task"))));
            JSONArray media = new JSONArray();
            for (JSONObject m : list(it.def.optJSONArray("media"))) {
                JSONObject mo = copy(m);
                JSONObject data = mo.getJSONObject("data");
                if (data.has("url") && data.getString("url").startsWith("/")) {
                    data.put("url", base + data.getString("url"));
                }
                media.put(mo);
            }
            d.put("media", media);
        } else {
            JSONObject a = activity(d.getString("activity_id"), u);
            d.put("activity", a.getString("name"));
            d.put("type", d.optString("type", a.getString("type")));
            d.put("icon_id", a.getInt("icon_id"));
            d.put("duration", seconds(d));
            d.put("distance_unit", "km");
            d.put("weight_unit", "kg");
            d.put("planned_workout_info", info);
            d.put("coachinfo", obj("product", def.getString("product")));
            d.put("comment_count", 0);
            d.put("pepp_count", 0);
            strengthExercises(d, u);
        }
        return d;
    }

    // ---- stream and notifications ----

    Entry post(User u, String type, int ref) {
        Entry s = new Entry();
        s.id = id();
        s.kind = type;
        s.userId = u.id;
        s.ref = ref;
        s.createdAt = now();
        stream.put(s.id, s);
        return s;
    }

    void unpost(int ref) {
        stream.values().removeIf(s -> s.ref == ref && (s.kind.equals("workout") || s.kind.equals("image")));
    }

    /** The workout or image a stream item shows; its likes and comments live there. */
    Entry target(Entry s) {
        return s.kind.equals("workout") || s.kind.equals("image") ? entries.get(s.ref) : s;
    }

    JSONObject streamOut(Entry s, User viewer) throws JSONException {
        User poster = user(s.userId);
        JSONObject object;
        if (s.kind.equals("workout")) {
            object = workoutOut(entries.get(s.ref), viewer);
        } else if (s.kind.equals("image")) {
            object = notationOut(entries.get(s.ref), viewer);
        } else if (s.kind.equals("friend")) {
            User other = user(s.ref);
            object = obj("id", other.id, "username", other.username, "image", img("avatar_" + other.id));
        } else {
            Challenge c = challenges.get(s.ref);
            object = obj("id", c.id, "title", c.def.getString("name"), "description", c.def.getString("description"),
                    "badge", img(c.def.getString("badge")));
            social(object, s, viewer);
        }
        return obj("id", s.id, "type", s.kind, "created_at", s.createdAt, "user", userRef(poster),
                "poster_user", userRef(poster), "object", object);
    }

    void notify(User to, User from, String text, String targetType, String targetId, String targetText) {
        if (to == null || to == from) {
            return;
        }
        Notification n = new Notification();
        n.id = id();
        n.to = to.id;
        n.from = from != null ? from.id : 0;
        n.text = text;
        n.targetType = targetType;
        n.targetId = targetId;
        n.targetText = targetText;
        n.ts = now();
        notifications.add(n);
    }

    // ---- statistics ----

    double steps(User u, LocalDate from, LocalDate to) {
        double sum = 0;
        for (Entry e : entries(u, "steps")) {
            LocalDate d = date(e.data.optString("date"), null);
            if (d != null && !d.isBefore(from) && !d.isAfter(to)) {
                sum += num(e.data.opt("value"));
            }
        }
        return sum;
    }

    /** workouts, minutes, distance, lifted_weight, kcal or steps between two days (inclusive). */
    double metric(User u, String metric, LocalDate from, LocalDate to, Collection<Integer> activities)
            throws JSONException {
        if (metric.equals("steps")) {
            return steps(u, from, to);
        }
        double sum = 0;
        for (Entry e : performed(u)) {
            LocalDate d = date(e.data.optString("date"), null);
            if (d == null || d.isBefore(from) || d.isAfter(to) || !matches(e.data, activities)) {
                continue;
            }
            JSONObject w = e.data;
            if (metric.equals("workouts")) {
                sum += 1;
            } else if (metric.equals("minutes")) {
                sum += seconds(w) / 60;
            } else if (metric.equals("distance")) {
                sum += km(w);
            } else if (metric.equals("lifted_weight")) {
                sum += lifted(w.optJSONArray("workout_order"), 1);
            } else if (metric.equals("kcal")) {
                sum += num(workoutOut(e, u).opt("kcal"));
            }
        }
        return sum;
    }

    /** {current_week, average_week, max_week, weeks[8].value} of one metric, oldest week first. */
    JSONObject weeks(User u, String metric) throws JSONException {
        JSONArray weeks = new JSONArray();
        double max = 0, total = 0, current = 0;
        LocalDate monday = monday(today());
        for (int i = 7; i >= 0; i--) {
            LocalDate from = monday.minusWeeks(i);
            current = metric(u, metric, from, from.plusDays(6), null);
            max = Math.max(max, current);
            total += current;
            weeks.put(obj("value", round(current), "start_date", from.toString()));
        }
        return obj("current_week", round(current), "average_week", round(total / 8), "max_week", round(max),
                "weeks", weeks);
    }
}
