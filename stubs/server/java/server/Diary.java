// Stand-in for the app's web API: the diary of the local replacement server (notations of every
// type, images, workouts and routes, comments and likes, planned workouts and tasks of coach
// programs, own activities and exercises, imports, sharing and statistics).
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import server.LocalServer.Api;
import server.LocalServer.ApiError;
import server.LocalServer.Req;
import server.State.Comment;
import server.State.Entry;
import server.State.Planned;
import server.State.Program;
import server.State.User;

class Diary {

    /** Path name and notation kind of every notation type. */
    static final String[][] TYPES = {{"Weight", "weight"}, {"Step", "steps"}, {"Pulse", "pulse"},
            {"Feeling", "feeling"}, {"Injury", "injury"}, {"Measure", "measure"}, {"Image", "image"},
            {"Task", "task"}, {"Nutrition", "nutrition"}};
    static final List<String> ALL = Arrays.asList("workout", "pulse", "image", "weight", "task", "nutrition",
            "measure", "feeling", "injury", "steps");
    /** Keys of a posted workout that are the app's bookkeeping or computed here. */
    static final List<String> IGNORED = Arrays.asList("id", "offline", "from_cache", "sent", "received", "WAS_SYNC",
            "notation_type", "edit_position", "stepping", "stepped", "view_title", "user_image", "username", "comments",
            "pepps", "pepped", "comment_count", "pepp_count", "user_id", "created_at", "posted_to_facebook",
            "posted_to_twitter", "speed", "pace", "kcal_calculated", "delete_all_strength_exercises",
            "planned_workout_info", "coachinfo", "track_changed", "new", "distance_unit", "weight_unit");

    private final State s;

    Diary(State s) {
        this.s = s;
    }

    void register(Map<String, Api> routes) {
        for (String[] t : TYPES) {
            final String kind = t[1];
            final String idParam = (kind.equals("steps") ? "step" : kind) + "_id";
            if (!kind.equals("task") && !kind.equals("nutrition")) {
                routes.put("/diary/save" + t[0] + "Notation", r -> saveNotation(r, kind, idParam));
            }
            routes.put("/diary/get" + t[0] + "Notation", r -> getNotation(r, kind, idParam));
            routes.put("/diary/delete" + t[0] + "Notation", r -> deleteNotation(r, kind, idParam));
        }
        routes.put("POST /v2/workout", this::saveWorkout);
        routes.put("GET /v2/workout", this::listWorkouts);
        routes.put("GET /v2/workout/{id}", r -> s.workoutOut(workout(r.pathId, "workout_id"), r.user));
        routes.put("GET /v2/workout/{id}/route", r -> State.obj("route_points",
                State.array(workout(r.pathId, "workout_id").data.opt("route_points"))));
        routes.put("GET /v2/workout/{id}/sensordata", r -> State.obj("sensordata",
                State.array(workout(r.pathId, "workout_id").data.opt("sensordata"))));
        routes.put("/diary/getWorkout", r -> s.workoutOut(workout(r.str("workout_id"), "workout_id"), r.user));
        routes.put("/diary/deleteWorkout", this::deleteWorkout);
        routes.put("/diary/removePlannedWorkout", this::removePlanned);
        routes.put("/diary/performPlannedWorkout", this::perform);
        routes.put("/diary/getScheduledWorkout", r -> {
            Planned it = planned(r);
            return s.plannedOut(r.user, s.programOf(r.user, it), it);
        });
        routes.put("/diary/saveWorkoutComment", r -> comment(r, workout(r.str("workout_id"), "workout_id"), "workout"));
        routes.put("/diary/saveImageNotationComment", r -> comment(r, notation(r, "image", "image_id"), "imagenotation"));
        routes.put("/diary/toggleWorkoutPepp", r -> pepp(r, workout(r.str("workout_id"), "workout_id"), "workout"));
        routes.put("/diary/toggleImageNotationPepp", r -> pepp(r, notation(r, "image", "image_id"), "imagenotation"));
        routes.put("/diary/shareWorkoutOnFacebook", r -> share(r, "facebook", 31));
        routes.put("/diary/shareWorkoutOnTwitter", r -> share(r, "twitter", 32));
        routes.put("/diary/updateTaskStatus", this::updateTaskStatus);
        routes.put("/diary/saveActivity", this::saveActivity);
        routes.put("/diary/saveStrengthExercise", this::saveExercise);
        routes.put("/diary/triggerImports", this::triggerImports);
        routes.put("/v2/diarynotation", this::diaryNotations);
        routes.put("/statistics/getTrainingSummary", this::trainingSummary);
        routes.put("/statistics/getDays", this::days);
    }

    // ---- lookups ----

    private Entry workout(String id, String param) throws ApiError {
        Entry w = s.entry("workout", (int) State.num(id));
        if (w == null) {
            throw new ApiError(5, "Incorrect " + param + " param");
        }
        return w;
    }

    private Entry notation(Req r, String kind, String param) throws ApiError {
        Entry e = s.entry(kind, (int) State.num(r.str(param)));
        if (e == null) {
            throw new ApiError(5, "Incorrect " + param + " param");
        }
        return e;
    }

    private static Entry own(Req r, Entry e, String param) throws ApiError {
        if (e.userId != r.user.id) {
            throw new ApiError(6, "Incorrect " + param + " param: not your notation");
        }
        return e;
    }

    private Planned task(Req r, int id) throws ApiError {
        for (Program p : r.user.programs) {
            for (Planned it : p.items) {
                if (it.id == id && it.kind.equals("task") && !it.status.equals("deleted")) {
                    return it;
                }
            }
        }
        throw new ApiError(5, "Incorrect task_id param");
    }

    private Planned planned(Req r) throws ApiError {
        Planned it = s.planned(r.user, r.id("diaryscheme_id"), r.id("day_id"));
        if (it == null) {
            throw new ApiError(5, "Incorrect day_id param");
        }
        return it;
    }

    // ---- notations ----

    private JSONObject saveNotation(Req r, String kind, String idParam) throws Exception {
        Entry e = r.str(idParam) != null ? own(r, notation(r, kind, idParam), idParam) : s.add(kind, r.user);
        boolean created = !e.data.has("date");
        JSONObject d = e.data;
        String date = r.str("date", d.optString("date", State.today().toString()));
        for (String key : new String[]{"description", "value", "feeling", "type"}) {
            if (r.p.containsKey(key)) {
                d.put(key, r.p.get(key));
            }
        }
        if (r.str("icon_id") != null) {
            d.put("icon_id", r.integer("icon_id", 0));
        }
        if (kind.equals("injury")) {
            String start = r.str("start_date", d.optString("start_date", date));
            date = start;
            d.put("type", d.optString("type", "injury"));
            d.put("start_date", start);
            d.put("end_date", r.str("end_date", d.optString("end_date", start)));
        } else if (kind.equals("measure")) {
            JSONArray given = State.array(r.str("measures", r.str("measurements")));
            JSONArray measures = created || r.bool("delete_all_measurements") ? new JSONArray()
                    : d.optJSONArray("measures");
            List<String> deleted = new ArrayList<>();
            JSONArray deleteIds = State.array(r.str("delete_measurement_ids"));
            for (int i = 0; i < deleteIds.length(); i++) {
                deleted.add(deleteIds.getString(i));
            }
            JSONArray merged = new JSONArray();
            for (JSONObject m : State.list(measures)) {
                if (!deleted.contains(m.optString("measure_id")) && !contains(given, m.optString("measure_id"))) {
                    merged.put(m);
                }
            }
            for (JSONObject m : State.list(given)) {
                merged.put(State.obj("measure_id", (int) State.num(m.opt("measure_id")), "value",
                        State.round(State.num(m.opt("value"))), "comment", m.optString("comment", "")));
            }
            d.put("measures", merged);
        } else if (kind.equals("image")) {
            JSONArray ids = d.has("image_ids") ? d.getJSONArray("image_ids") : new JSONArray();
            JSONArray deleteIds = State.array(r.str("delete_image_ids"));
            JSONArray kept = new JSONArray();
            for (int i = 0; i < ids.length(); i++) {
                if (!contains(deleteIds, ids.getString(i))) {
                    kept.put(ids.getInt(i));
                }
            }
            for (JSONObject image : State.list(State.array(r.str("images")))) {
                int imageId = s.id();
                s.images.put(imageId, Base64.getMimeDecoder().decode(image.getString("base64_string")));
                kept.put(imageId);
            }
            d.put("image_ids", kept);
        }
        d.put("date", date);
        if (created && kind.equals("image")) {
            s.post(r.user, "image", e.id);
        }
        Social.checkAchievements(s, r.user);
        return State.obj("id", e.id);
    }

    private static boolean contains(JSONArray list, String id) {
        for (int i = 0; i < list.length(); i++) {
            Object o = list.opt(i);
            String value = o instanceof JSONObject ? ((JSONObject) o).optString("measure_id") : String.valueOf(o);
            if (value.equals(id)) {
                return true;
            }
        }
        return false;
    }

    private JSONObject getNotation(Req r, String kind, String idParam) throws Exception {
        if (kind.equals("task")) {
            Planned it = task(r, r.id(idParam));
            return s.plannedOut(r.user, s.programOf(r.user, it), it);
        }
        return s.notationOut(notation(r, kind, idParam), r.user);
    }

    private JSONObject deleteNotation(Req r, String kind, String idParam) throws Exception {
        if (kind.equals("task")) {
            task(r, r.id(idParam)).status = "deleted";
            return new JSONObject();
        }
        Entry e = own(r, notation(r, kind, idParam), idParam);
        s.entries.remove(e.id);
        s.unpost(e.id);
        for (Program p : r.user.programs) {
            p.nutrition.remove((Integer) e.id);
        }
        return new JSONObject();
    }

    // ---- workouts ----

    private JSONObject saveWorkout(Req r) throws Exception {
        JSONObject o = new JSONObject(r.req("object"));
        int id = (int) State.num(o.opt("id"));
        Entry w = id > 0 ? own(r, workout(String.valueOf(id), "id"), "id") : null;
        JSONObject info = o.optJSONObject("planned_workout_info");
        List<String> keys = new ArrayList<>();
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            keys.add(it.next());
        }
        for (String key : keys) {
            if (IGNORED.contains(key) || key.startsWith("_")) {
                o.remove(key);
            }
        }
        boolean created = w == null;
        if (created) {
            w = s.add("workout", r.user);
        } else {
            o.put("posted_to_facebook", w.data.optBoolean("posted_to_facebook", false));
            o.put("posted_to_twitter", w.data.optBoolean("posted_to_twitter", false));
        }
        w.data = complete(o, r.user);
        if (created && info != null) {
            Planned it = s.planned(r.user, (int) State.num(info.opt("scheduled_diaryscheme_id")),
                    (int) State.num(info.opt("scheduled_day_id")));
            if (it != null && it.kind.equals("workout")) {
                it.workoutId = w.id;
                it.status = "performed";
            }
        }
        published(r.user, w);
        return s.workoutOut(w, r.user);
    }

    /** Fills what the app leaves to the server: activity name, icon, type, date, duration, status. */
    private JSONObject complete(JSONObject o, User u) throws JSONException {
        JSONArray gym = o.optJSONArray("cardiogym_activities");
        if (gym != null && gym.length() > 0) {
            int sum = 0;
            for (JSONObject a : State.list(gym)) {
                JSONObject known = s.activity(a.optString("activity_id"), u);
                if (known != null && !a.has("activity")) {
                    a.put("activity", known.getString("name"));
                }
                if (known != null && !a.has("icon_id")) {
                    a.put("icon_id", known.getInt("icon_id"));
                }
                a.put("duration", State.seconds(a));
                sum += State.seconds(a);
            }
            o.put("type", "cardiogym");
            if (State.seconds(o) == 0) {
                o.put("duration", sum);
            }
            if (!o.has("icon_id")) {
                o.put("icon_id", 101);
            }
            if (!o.has("activity_id")) {
                o.put("activity_id", gym.getJSONObject(0).opt("activity_id"));
            }
            if (!o.has("activity")) {
                o.put("activity", "Cardio gym");
            }
        }
        JSONObject a = s.activity(o.optString("activity_id", ""), u);
        if (a != null) {
            if (!o.has("activity")) {
                o.put("activity", a.getString("name"));
            }
            if (!o.has("icon_id")) {
                o.put("icon_id", a.getInt("icon_id"));
            }
            if (!o.has("type")) {
                o.put("type", a.getString("type"));
            }
        }
        if (!o.has("type")) {
            o.put("type", "other");
        }
        if (!o.has("date")) {
            o.put("date", State.today().toString());
        }
        o.put("duration", State.seconds(o));
        o.remove("seconds");
        if (!"planned".equals(o.optString("status"))) {
            o.put("status", "performed");
        }
        return o;
    }

    /** A performed workout appears in the stream once; challenges are checked again. */
    private void published(User u, Entry w) throws JSONException {
        if (!"planned".equals(w.data.optString("status"))) {
            boolean posted = false;
            for (Entry item : s.stream.values()) {
                posted |= item.kind.equals("workout") && item.ref == w.id;
            }
            if (!posted) {
                s.post(u, "workout", w.id);
            }
        }
        Social.checkAchievements(s, u);
    }

    private JSONObject listWorkouts(Req r) throws Exception {
        LocalDate min = State.date(r.str("min_date", ""), LocalDate.MIN);
        LocalDate max = State.date(r.str("max_date", ""), LocalDate.MAX);
        boolean planned = r.bool("planned_workouts");
        List<Entry> list = new ArrayList<>();
        for (Entry w : s.entries(r.user, "workout")) {
            LocalDate d = State.date(w.data.optString("date"), State.today());
            if (!d.isBefore(min) && !d.isAfter(max) && (planned || !"planned".equals(w.data.optString("status")))) {
                list.add(0, w);
            }
        }
        int offset = r.integer("offset", 0), limit = r.integer("limit", 20);
        JSONArray out = new JSONArray();
        for (int i = offset; i < list.size() && i < offset + limit; i++) {
            out.put(s.workoutOut(list.get(i), r.user));
        }
        return State.obj("workouts", out, "total", list.size());
    }

    private JSONObject deleteWorkout(Req r) throws Exception {
        Entry w = own(r, workout(r.str("workout_id"), "workout_id"), "workout_id");
        s.entries.remove(w.id);
        s.unpost(w.id);
        for (Program p : r.user.programs) {
            for (Planned it : p.items) {
                if (it.workoutId != null && it.workoutId == w.id) {
                    it.workoutId = null;
                    it.status = "planned";
                }
            }
        }
        return new JSONObject();
    }

    private JSONObject removePlanned(Req r) throws Exception {
        planned(r).status = "not_performed";
        return new JSONObject();
    }

    private JSONObject perform(Req r) throws Exception {
        Entry w;
        if (r.str("diaryscheme_id") != null) {
            Planned it = planned(r);
            if (!it.kind.equals("workout")) {
                throw new ApiError(5, "Incorrect day_id param");
            }
            if (it.workoutId != null && s.entries.containsKey(it.workoutId)) {
                w = s.entries.get(it.workoutId);
            } else {
                JSONObject d = s.plannedOut(r.user, s.programOf(r.user, it), it);
                for (String key : IGNORED) {
                    d.remove(key);
                }
                d.remove("status");
                w = s.add("workout", r.user);
                w.data = complete(d, r.user);
                it.workoutId = w.id;
                it.status = "performed";
            }
        } else {
            Entry source = own(r, workout(r.str("workout_id"), "workout_id"), "workout_id");
            if ("planned".equals(source.data.optString("status"))) {
                w = source;
                w.data.put("status", "performed");
            } else {
                w = s.add("workout", r.user);
                w.data = State.copy(source.data);
                w.data.put("date", State.today().toString());
                w.data.remove("posted_to_facebook");
                w.data.remove("posted_to_twitter");
            }
        }
        published(r.user, w);
        return State.obj("workout_id", w.id, "performed_workout_id", w.id);
    }

    private JSONObject comment(Req r, Entry target, String type) throws Exception {
        Comment c = s.addComment(r, target.comments);
        s.notify(s.user(target.userId), r.user, "commented on your " + (type.equals("workout") ? "workout" : "image"),
                type, String.valueOf(target.id), target.data.optString("activity", target.data.optString("description")));
        return State.obj("id", c.id);
    }

    private JSONObject pepp(Req r, Entry target, String type) throws Exception {
        if (r.bool("pepp")) {
            if (target.pepps.add(r.user.id)) {
                s.notify(s.user(target.userId), r.user, "likes your " + (type.equals("workout") ? "workout" : "image"),
                        type, String.valueOf(target.id), target.data.optString("activity", target.data.optString("description")));
            }
        } else {
            target.pepps.remove(r.user.id);
        }
        return State.obj("pepped", target.pepps.contains(r.user.id), "pepp_count", target.pepps.size());
    }

    private JSONObject share(Req r, String service, int code) throws Exception {
        Entry w = own(r, workout(r.str("workout_id"), "workout_id"), "workout_id");
        JSONObject conn = r.user.connections.getJSONObject(service);
        boolean connected = "true".equals(r.user.prefs.optString(service)) && conn.optBoolean("connected")
                && (!service.equals("facebook") || conn.optBoolean("posting_enabled"));
        if (!connected) {
            throw new ApiError(code, Character.toUpperCase(service.charAt(0)) + service.substring(1) + " is not connected");
        }
        w.data.put("posted_to_" + service, true);
        return new JSONObject();
    }

    private JSONObject updateTaskStatus(Req r) throws Exception {
        Planned it = r.str("notation_id") != null ? task(r, r.id("notation_id")) : planned(r);
        String status = r.req("status");
        if (!Arrays.asList("performed", "not_performed", "planned").contains(status)) {
            throw new ApiError(4, "Incorrect status param");
        }
        it.status = status;
        return new JSONObject();
    }

    private JSONObject saveActivity(Req r) throws Exception {
        String type = r.req("type");
        int burn = r.integer("burn_level", 2);
        int kcal = 6;
        for (JSONObject level : State.list(s.catalogue.getJSONArray("burn_levels"))) {
            if (level.getInt("id") == burn) {
                kcal = level.getInt("kcal_per_minute");
            }
        }
        JSONObject a = State.obj("id", s.id(), "name", r.req("name"), "type", type, "icon_id",
                r.integer("icon_id", 12), "burn_level", burn, "kcal_per_minute", kcal);
        r.user.activities.add(a);
        return State.obj("id", a.getInt("id"));
    }

    private JSONObject saveExercise(Req r) throws Exception {
        String group = r.req("group");
        if (s.group(group) == null) {
            throw new ApiError(4, "Incorrect group param");
        }
        JSONObject e = State.obj("id", s.id(), "name", r.req("name"), "description", "");
        r.user.exercises.computeIfAbsent(group, k -> new ArrayList<>()).add(e);
        return State.obj("id", e.getInt("id"));
    }

    /**
     * One location per connected service that imports (Facebook and Twitter only share), with what it holds for
     * the user and had not yet imported, now moved into the diary.
     */
    private JSONObject triggerImports(Req r) throws Exception {
        JSONArray locations = new JSONArray();
        for (int i = 2; i < State.SERVICES.length; i++) {
            if (r.user.connections.getJSONObject(State.SERVICES[i]).optBoolean("connected")) {
                JSONObject location = State.obj("name", State.SERVICES[i], "weight_notations", new JSONArray(),
                        "step_notations", new JSONArray(), "nutrition_notations", new JSONArray(), "workouts", new JSONArray());
                for (Entry e : r.user.held.getOrDefault(State.SERVICES[i], new ArrayList<>())) {
                    if (e.id == 0) {
                        String list = e.kind.equals("workout") ? "workouts" : (e.kind.equals("steps") ? "step" : e.kind) + "_notations";
                        location.getJSONArray(list).put(imported(r.user, e));
                    }
                }
                locations.put(location);
            }
        }
        return State.obj("import_locations", locations);
    }

    /** Moves an entry an outside service held into the user's diary; answers it as the diary shows it. */
    private JSONObject imported(User u, Entry e) throws JSONException {
        e.id = s.id();
        e.userId = u.id;
        e.createdAt = State.now();
        s.entries.put(e.id, e);
        if (e.kind.equals("workout")) {
            e.data = complete(e.data, u);
            published(u, e);
            return s.workoutOut(e, u);
        }
        Social.checkAchievements(s, u);
        return s.notationOut(e, u);
    }

    // ---- diary and statistics ----

    private JSONObject diaryNotations(Req r) throws Exception {
        LocalDate min = State.date(r.str("min_date", ""), LocalDate.MIN);
        LocalDate max = State.date(r.str("max_date", ""), LocalDate.MAX);
        List<String> types = r.str("types") != null ? Arrays.asList(r.str("types").split(",")) : ALL;
        List<JSONObject> found = new ArrayList<>();
        for (Entry e : s.entries.values()) {
            if (e.userId != r.user.id || !types.contains(e.kind)) {
                continue;
            }
            LocalDate from = State.date(e.data.optString("date"), State.today());
            LocalDate to = e.kind.equals("injury") ? State.date(e.data.optString("end_date"), from) : from;
            if (!to.isBefore(min) && !from.isAfter(max)) {
                found.add(State.obj("type", e.kind, "data",
                        e.kind.equals("workout") ? s.workoutOut(e, r.user) : s.notationOut(e, r.user)));
            }
        }
        if (r.bool("planned_notations")) {
            for (Program p : r.user.programs) {
                for (Planned it : p.items) {
                    LocalDate d = State.date(it.date, State.today());
                    boolean shown = it.kind.equals("task") ? !it.status.equals("deleted")
                            : it.workoutId == null && it.status.equals("planned");
                    if (shown && types.contains(it.kind) && !d.isBefore(min) && !d.isAfter(max)) {
                        found.add(State.obj("type", it.kind, "data", s.plannedOut(r.user, p, it)));
                    }
                }
            }
        }
        found.sort((a, b) -> {
            JSONObject da = a.optJSONObject("data"), db = b.optJSONObject("data");
            int c = da.optString("date").compareTo(db.optString("date"));
            return c != 0 ? c : da.optString("created_at").compareTo(db.optString("created_at"));
        });
        int offset = r.integer("offset", 0), limit = r.integer("limit", 100);
        JSONArray out = new JSONArray();
        for (int i = offset; i < found.size() && i < offset + limit; i++) {
            out.put(found.get(i));
        }
        return State.obj("diarynotations", out, "total", found.size());
    }

    private JSONObject trainingSummary(Req r) throws Exception {
        JSONObject result = new JSONObject();
        for (String metric : new String[]{"workouts", "minutes", "distance", "lifted_weight", "steps"}) {
            result.put(metric, s.weeks(r.user, metric));
        }
        List<Entry> weights = s.entries(r.user, "weight");
        JSONObject weight = State.obj("current_weight", new JSONObject(), "last_change", 0, "total_change", 0);
        if (!weights.isEmpty()) {
            JSONObject last = weights.get(weights.size() - 1).data;
            double value = State.num(last.opt("value"));
            double previous = weights.size() > 1 ? State.num(weights.get(weights.size() - 2).data.opt("value")) : value;
            weight.put("current_weight", State.obj("date", last.getString("date"), "value", State.round(value)));
            weight.put("last_change", State.round(value - previous));
            weight.put("total_change", State.round(value - State.num(weights.get(0).data.opt("value"))));
        }
        result.put("weight", weight);
        return result;
    }

    private JSONObject days(Req r) throws Exception {
        LocalDate start = State.date(r.req("start_date"), State.today());
        LocalDate end = State.date(r.req("end_date"), start);
        JSONArray days = new JSONArray();
        for (LocalDate d = start; !d.isAfter(end) && days.length() < 62; d = d.plusDays(1)) {
            JSONObject day = State.obj("date", d.toString());
            for (String metric : new String[]{"workouts", "minutes", "distance", "kcal", "steps"}) {
                day.put(metric, State.round(s.metric(r.user, metric, d, d, null)));
            }
            days.put(day);
        }
        return State.obj("start_date", start.toString(), "end_date", end.toString(), "days", days);
    }
}
