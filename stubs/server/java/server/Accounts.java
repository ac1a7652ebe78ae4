// Stand-in for the app's web API: accounts (register, log in, Facebook log-in, usernames,
// passwords), users and profiles, preferences, devices, external connections, resources and
// coach programs of the local replacement server.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import server.LocalServer.Api;
import server.LocalServer.ApiError;
import server.LocalServer.Req;
import server.State.Entry;
import server.State.Program;
import server.State.Planned;
import server.State.User;

class Accounts {

    static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private final State s;

    Accounts(State s) {
        this.s = s;
    }

    void register(Map<String, Api> routes) {
        routes.put("/user/register", this::registerUser);
        routes.put("/auth/requiretoken", this::login);
        routes.put("/auth/loginWithFacebook", this::loginWithFacebook);
        routes.put("/user/suggestUsername", this::suggestUsername);
        routes.put("/user/requestNewPassword", this::requestNewPassword);
        routes.put("/user/get", this::getUser);
        routes.put("/user/getProfile", this::getProfile);
        routes.put("/user/updatePreferences", this::updatePreferences);
        routes.put("/user/subscribeAndroidDevice", this::subscribe);
        routes.put("/user/removeExternalConnection", this::removeConnection);
        routes.put("/user/getResources", this::resources);
        routes.put("GET /v2/coach", this::coaches);
        routes.put("DELETE /v2/coach/{id}", this::leaveProgram);
    }

    private JSONObject registerUser(Req r) throws Exception {
        String username = r.req("username").trim();
        if (s.byName(username) != null) {
            throw new ApiError(10, "Username is already taken");
        }
        String email = r.str("email");
        String facebookId = r.str("facebook_id");
        if (email != null || facebookId == null) {
            if (email == null || !EMAIL.matcher(email.trim()).matches()) {
                throw new ApiError(12, "Invalid email");
            }
            if (s.byEmail(email.trim()) != null) {
                throw new ApiError(11, "email adress is allready registered");
            }
        }
        if (facebookId != null) {
            for (User other : s.users.values()) {
                if (facebookId.equals(other.facebookId)) {
                    throw new ApiError(15, "facebook id is allready registered");
                }
            }
        } else if (r.str("password") == null) {
            throw new ApiError(4, "Incorrect password param");
        }
        User u = new User();
        u.id = s.id();
        u.username = username;
        u.password = r.str("password", "");
        u.email = email != null ? email.trim() : null;
        u.firstname = r.str("firstname", "");
        u.lastname = r.str("lastname", "");
        u.sex = r.str("sex", "male");
        u.facebookId = facebookId;
        u.createdAt = State.now();
        String[][] defaults = {{"language", r.str("culture", "en")}, {"reports", "weekly"}, {"show_name", "all"},
                {"show_age", "all"}, {"show_sex", "all"}, {"show_maps", "all"}, {"show_training", "all"},
                {"unit_distance", "km"}, {"unit_weight", "kg"}, {"unit_measures", "cm"}, {"goal_workouts", "3"},
                {"goal_time", "120"}, {"goal_distance", "50"}, {"goal_weight", "10000"}, {"goal_steps", "50000"}};
        for (String[] kv : defaults) {
            u.prefs.put(kv[0], kv[1]);
        }
        for (String key : new String[]{"show_profile", "newsletters", "notification_emails", "android_notifications"}) {
            u.prefs.put(key, true);
        }
        for (int i = 0; i < State.SERVICES.length; i++) {
            u.prefs.put(State.SERVICES[i], "false");
            JSONObject prefs = new JSONObject();
            for (String key : State.SERVICE_PREFS[i]) {
                prefs.put(key, false);
            }
            JSONObject conn = State.obj("connected", false, "preferences", prefs);
            if (i == 0) {
                conn.put("posting_enabled", false);
            }
            u.connections.put(State.SERVICES[i], conn);
        }
        s.users.put(u.id, u);
        s.giveProgram(u);
        return State.obj("token", s.login(u), "user_id", u.id, "username", u.username);
    }

    private JSONObject login(Req r) throws Exception {
        String name = r.req("username");
        User u = s.byName(name);
        if (u == null) {
            u = s.byEmail(name);
        }
        if (u == null || u.password.isEmpty() || !u.password.equals(r.str("password", ""))) {
            throw new ApiError(13, "Wrong username or password");
        }
        return State.obj("token", s.login(u), "user_id", u.id, "username", u.username);
    }

    private JSONObject loginWithFacebook(Req r) throws Exception {
        String facebookId = r.req("facebook_id");
        for (User u : s.users.values()) {
            if (facebookId.equals(u.facebookId)) {
                return State.obj("token", s.login(u), "user_id", u.id, "username", u.username);
            }
        }
        throw new ApiError(14, "No user found with this facebook id");
    }

    private JSONObject suggestUsername(Req r) throws Exception {
        String wanted = r.str("username", "user").trim();
        String name = wanted;
        for (int i = 1; s.byName(name) != null; i++) {
            name = wanted + i;
        }
        return State.obj("username", name, "available", name.equals(wanted));
    }

    private JSONObject requestNewPassword(Req r) throws Exception {
        String email = r.str("email", "").trim();
        if (!EMAIL.matcher(email).matches()) {
            throw new ApiError(12, "Invalid email");
        }
        if (s.byEmail(email) == null) {
            throw new ApiError(16, "No user found with this email");
        }
        return new JSONObject();
    }

    /** The own user with preferences and connections, or another user's public part. */
    JSONObject userOut(User u, User viewer) throws JSONException {
        JSONObject o = s.userRef(u);
        o.put("created_at", u.createdAt);
        o.put("culture", u.prefs.getString("language"));
        o.put("goldmember", false);
        o.put("friendship", u == viewer ? "none" : s.friendship(viewer, u));
        if (u == viewer) {
            o.put("email", u.email != null ? u.email : "");
            o.put("sex", u.sex);
            o.put("preferences", State.copy(u.prefs));
            o.put("external_connections", State.copy(u.connections));
        }
        return o;
    }

    private User other(Req r) throws ApiError {
        if (r.str("user_id") == null) {
            return r.user;
        }
        User u = s.user(r.id("user_id"));
        if (u == null) {
            throw new ApiError(5, "Incorrect user_id param");
        }
        return u;
    }

    private JSONObject getUser(Req r) throws Exception {
        if (r.str("gcm_key") != null) {
            r.user.gcmKey = r.str("gcm_key");
        }
        return State.obj("user", userOut(other(r), r.user));
    }

    private JSONObject getProfile(Req r) throws Exception {
        User u = other(r);
        JSONArray items = new JSONArray();
        for (Entry item : Social.streamItems(s, u, true)) {
            if (items.length() < 20) {
                items.put(s.streamOut(item, r.user));
            }
        }
        int active = 0, finished = 0;
        for (State.Challenge c : s.challenges.values()) {
            State.Participant p = c.participants.get(u.id);
            if (p != null) {
                if (p.end.isBefore(State.today())) {
                    finished++;
                } else {
                    active++;
                }
            }
        }
        JSONObject stats = State.obj("friends", u.friends.size(), "challenges", active + finished, "contests", 0,
                "equipment", 0, "workouts", s.performed(u).size(), "groups", 0);
        return State.obj("user", userOut(u, r.user), "stream_items", State.obj("items", items),
                "stat_weeks", s.weeks(u, "minutes"), "stats", stats,
                "challenges", State.obj("active", active, "finished", finished));
    }

    private JSONObject updatePreferences(Req r) throws Exception {
        User u = r.user;
        if (r.str("gcm_key") != null) {
            u.gcmKey = r.str("gcm_key");
        }
        for (JSONObject pref : State.list(State.array(r.str("preferences")))) {
            String key = pref.getString("key");
            String text = String.valueOf(pref.has("value") ? pref.get("value") : "");
            if (key.equals("firstname")) {
                u.firstname = text;
            } else if (key.equals("lastname")) {
                u.lastname = text;
            } else if (key.equals("email")) {
                if (!text.isEmpty() && !EMAIL.matcher(text).matches()) {
                    throw new ApiError(12, "Invalid email");
                }
                User owner = text.isEmpty() ? null : s.byEmail(text);
                if (owner != null && owner != u) {
                    throw new ApiError(11, "email adress is allready registered");
                }
                if (!text.isEmpty()) {
                    u.email = text;
                }
            } else if (connectionPrefs(u, key) != null) {
                connectionPrefs(u, key).put(key, "true".equalsIgnoreCase(text));
            } else if (u.prefs.opt(key) instanceof Boolean) {
                u.prefs.put(key, "true".equalsIgnoreCase(text));
            } else {
                u.prefs.put(key, text);
            }
        }
        return new JSONObject();
    }

    private static JSONObject connectionPrefs(User u, String key) throws JSONException {
        for (Iterator<String> it = u.connections.keys(); it.hasNext(); ) {
            JSONObject prefs = u.connections.getJSONObject(it.next()).getJSONObject("preferences");
            if (prefs.has(key)) {
                return prefs;
            }
        }
        return null;
    }

    private JSONObject subscribe(Req r) throws Exception {
        r.user.gcmKey = r.req("gcm_key");
        r.user.pushNotifications = r.bool("notifications");
        return new JSONObject();
    }

    private JSONObject removeConnection(Req r) throws Exception {
        String service = r.req("connection");
        JSONObject conn = r.user.connections.optJSONObject(service);
        if (conn == null) {
            throw new ApiError(4, "Incorrect connection param");
        }
        conn.put("connected", false);
        if (conn.has("posting_enabled")) {
            conn.put("posting_enabled", false);
        }
        r.user.prefs.put(service, "false");
        return new JSONObject();
    }

    private JSONObject resources(Req r) throws Exception {
        User u = r.user;
        JSONArray activities = new JSONArray();
        List<Entry> workouts = s.performed(u);
        java.util.Set<String> recent = new java.util.LinkedHashSet<>();
        for (int i = workouts.size() - 1; i >= 0 && recent.size() < 3; i--) {
            String id = workouts.get(i).data.optString("activity_id", "");
            if (!id.isEmpty() && s.activity(id, u) != null) {
                recent.add(id);
            }
        }
        for (String id : recent) {
            activities.put(activityOut(s.activity(id, u), true));
        }
        for (JSONObject a : State.list(s.catalogue.getJSONArray("activities"))) {
            activities.put(activityOut(a, false));
        }
        for (JSONObject a : u.activities) {
            activities.put(activityOut(a, false));
        }
        JSONArray measures = new JSONArray();
        List<Entry> measureNotations = s.entries(u, "measure");
        for (JSONObject m : State.list(s.catalogue.getJSONArray("measures"))) {
            JSONObject out = State.obj("id", m.getInt("id"), "name", m.getString("name"));
            for (Entry e : measureNotations) {
                for (JSONObject value : State.list(e.data.optJSONArray("measures"))) {
                    if (value.optString("measure_id").equals(m.getString("id"))) {
                        out.put("recent_notation", State.obj("date", e.data.optString("date"), "value", value.opt("value")));
                    }
                }
            }
            measures.put(out);
        }
        JSONObject exercises = new JSONObject();
        JSONObject all = s.catalogue.getJSONObject("strength_exercises");
        for (JSONObject g : State.list(s.catalogue.getJSONArray("muscle_groups"))) {
            String raw = g.getString("raw_name");
            JSONArray list = new JSONArray();
            List<JSONObject> source = State.list(all.optJSONArray(raw));
            if (u.exercises.containsKey(raw)) {
                source.addAll(u.exercises.get(raw));
            }
            for (JSONObject e : source) {
                JSONObject out = State.copy(e);
                out.put("group_id", g.getInt("id"));
                out.put("group_name", g.getString("name"));
                JSONObject last = lastWorkout(workouts, e.getString("id"));
                if (last != null) {
                    out.put("last_workout", last);
                }
                list.put(out);
            }
            exercises.put(raw, list);
        }
        return State.obj("activities", activities, "tracks", s.catalogue.getJSONArray("tracks"), "measures", measures,
                "strength_exercises", exercises, "templates", s.catalogue.getJSONArray("templates"),
                "burn_levels", s.catalogue.getJSONArray("burn_levels"));
    }

    private static JSONObject activityOut(JSONObject a, boolean recent) throws JSONException {
        return State.obj("id", a.getInt("id"), "name", a.getString("name"), "type", a.getString("type"),
                "icon_id", a.getInt("icon_id"), "is_recent", recent ? "true" : "false");
    }

    /** {date, sets[{weight, reps}]} of the newest strength workout that has this exercise. */
    private static JSONObject lastWorkout(List<Entry> workouts, String exerciseId) throws JSONException {
        for (int i = workouts.size() - 1; i >= 0; i--) {
            JSONArray sets = new JSONArray();
            collectSets(workouts.get(i).data.optJSONArray("workout_order"), exerciseId, sets);
            if (sets.length() > 0) {
                return State.obj("date", workouts.get(i).data.optString("date"), "sets", sets);
            }
        }
        return null;
    }

    private static void collectSets(JSONArray order, String exerciseId, JSONArray sets) throws JSONException {
        for (JSONObject o : State.list(order)) {
            JSONObject d = o.optJSONObject("data");
            if (d == null) {
                continue;
            }
            if ("lap".equals(o.optString("type"))) {
                collectSets(d.optJSONArray("lap_order"), exerciseId, sets);
            } else if (exerciseId.equals(d.optString("exercise_id"))) {
                sets.put(State.obj("weight", d.optString("weight", "0"), "reps", d.optString("reps", "0"),
                        "duration", d.optString("duration", "0"), "execution_type", d.optString("execution_type", "reps")));
            }
        }
    }

    JSONObject coach(User u, Program p) throws JSONException {
        JSONObject def = s.catalogue.getJSONObject("coach_program");
        JSONObject c = def.getJSONObject("coach");
        JSONArray workouts = new JSONArray(), tasks = new JSONArray(), nutrition = new JSONArray(),
                instructions = new JSONArray();
        for (Planned it : p.items) {
            if (!it.status.equals("deleted")) {
                (it.kind.equals("task") ? tasks : workouts).put(s.plannedOut(u, p, it));
            }
        }
        for (int id : p.nutrition) {
            if (s.entries.containsKey(id)) {
                nutrition.put(s.notationOut(s.entries.get(id), u));
            }
        }
        for (JSONObject in : State.list(def.getJSONArray("instructions"))) {
            LocalDate day = p.start.plusDays(in.getInt("day"));
            if (!day.isAfter(State.today())) {
                instructions.put(State.obj("text", in.getString("text"), "timestamp", day + " " + in.getString("time")));
            }
        }
        String name = c.getString("first_name") + " " + c.getString("last_name");
        return State.obj("unique_id", String.valueOf(p.schemeId), "id", p.schemeId, "product", def.getString("product"),
                "type", def.getString("type"), "header_image", s.img(def.getString("header_image")),
                "logo_image", s.img(def.getString("logo_image")),
                "user", State.obj("first_name", c.getString("first_name"), "last_name", c.getString("last_name"),
                        "name", name, "image", s.img(c.getString("image"))),
                "workouts", workouts, "task_notations", tasks, "image_notations", new JSONArray(),
                "nutrition_notations", nutrition, "instructions", instructions);
    }

    private JSONObject coaches(Req r) throws Exception {
        JSONArray list = new JSONArray();
        for (Program p : r.user.programs) {
            list.put(coach(r.user, p));
        }
        return State.obj("coaches", list);
    }

    private JSONObject leaveProgram(Req r) throws Exception {
        for (Program p : r.user.programs) {
            if (String.valueOf(p.schemeId).equals(r.pathId)) {
                r.user.programs.remove(p);
                for (int id : p.nutrition) {
                    s.entries.remove(id);
                }
                return new JSONObject();
            }
        }
        throw new ApiError(5, "Incorrect id param");
    }
}
