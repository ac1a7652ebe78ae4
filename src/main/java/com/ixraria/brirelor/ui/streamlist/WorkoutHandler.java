/*
 * Fills a stream-list item's views from a workout Model. The entry point, update, reads status and
 * title and then branches on the handler's ItemView: the details path runs updateDetails, and the
 * compact path fills the summary, route map and title quantity itself. Both paths build the same
 * two-column summary of labelled lines through updateDetailsFlow. Strength workouts first render
 * their ordered exercises, rests and laps through the static addStrengthExercises, which returns
 * the summed reps-times-weight used for the total weight line. Cardio gym workouts add
 * per-activity boxes or rows, and the static order helpers map an exercise index that skips rests
 * back onto the order lists.
 */
package com.ixraria.brirelor.ui.streamlist;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.PopupMenu;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.model.S;
import com.ixraria.brirelor.logic.model.Workout;
import com.ixraria.brirelor.logic.model.WorkoutTypes;
import com.ixraria.brirelor.ui.information.ExerciseInformationActivity;
import com.ixraria.brirelor.ui.settings.SettingsActivity;
import com.ixraria.brirelor.ui.util.Utilities;
import com.brirelor.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Deals with updating the View for Workout items
 */
public class WorkoutHandler extends BaseHandler {

    private DateTimeFormatter dateTimeFormatter;
    /**
     * Holds the status of the last notation passed to update and is overwritten on every call, so
     * it only reflects the most recent item.
     */
    private String status;

    public WorkoutHandler(Context context, ItemView itemView) {
        super(context, itemView);
        this.dateTimeFormatter = DateTimeFormat.forPattern("HH:mm:ss");
    }

    /**
     * Handles the details-view path. Exercises are rendered before the summary so that the
     * strength weight total is known when the summary lines are built. Cardio gym details are
     * added after the summary.
     */
    private void updateDetails(final Model notation, NotationItemHolder holder, Workout wModelKeys, String workoutType, WorkoutTypes wTypes, boolean isPlanned) {

        if (isPlanned) {
            holder.plannedLayout.setVisibility(View.VISIBLE);
            holder.plannedText.setVisibility(View.VISIBLE);
        }

        // Stays 0 for non-strength types, which makes updateDetailsFlow omit the total weight
        // line.
        float totalWeightUsed = 0;
        if (workoutType.equals("strength")) {
            final List<Model> exercises = notation.getModelList("strength_exercises");
            final List<Model> workoutOrders = notation.getModelList("workout_order");
            // Passing false for editable means no popup menu is wired, so onDuplicate and onDelete
            // cannot fire from these rows, and their bodies are empty.
            totalWeightUsed = addStrengthExercises(getContext(), inflater, exercises, workoutOrders, holder.strengthExerciseLayout, notation.getString("weight_unit"), false, new ExercisesClickListener() {
                @Override
                public void onClick(int index) {
                    // The index is the running exercise count from addStrengthExercises, with
                    // rests and lap titles excluded. getOrderByIndex resolves it by also skipping
                    // every non-exercise entry.
                    Model workout_order = getOrderByIndex(index, workoutOrders);
                    Model data = workout_order.getModel("data");
                    String exerciseId = data.getString("exercise_id");
                    Model exercise = Utilities.getExercise(exerciseId, exercises);
                    // An exercise id that is not in the workout's exercise list makes the click do
                    // nothing.
                    if (exercise == null)
                        return;
                    final Model video = exercise.getModel("video");
                    // Without a video model, the user only gets a toast and no activity is
                    // started.
                    if (video == null) {
                        Toast.makeText(context, R.string.No_more_information_available, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    String videoId = video.getString("id");
                    String description = video.getString("description");

                    Intent intent = new Intent(context, ExerciseInformationActivity.class);
                    intent.putExtra("video_id", videoId);
                    intent.putExtra("description", description);
                    context.startActivity(intent);
                }

                @Override
                public void onDuplicate(Model order) {

                }

                @Override
                public void onDelete(int index) {

                }
            });
        }

        // Runs for every workout type, planned or not, after any strength rows have been added.
        updateDetailsFlow(notation, holder, totalWeightUsed);

        if (S.is(workoutType, "cardiogym")) {
            handleCardioGym(notation, holder, wModelKeys);
        }
    }

    /**
     * Get an order by index ignoring rests
     */
    public static Model getOrderByIndex(int index, List<Model> workoutOrders) {
        // Counts only entries whose type is "exercise" in the flattened list. For [exercise A,
        // rest, exercise B] and index 1, the rest is skipped and B is returned. An index past the
        // last exercise returns null.
        int i = 0;
        for (Model o : Utilities.flattenWorkoutOrders(workoutOrders)) {
            String type = o.getString("type");
            if (!"exercise".equals(type)) {
                continue;
            }
            if (i == index) {
                return o;
            }
            i++;
        }
        return null;
    }

    /**
     * Removes the exercise at the given position, counting top-level exercises and the exercises
     * inside laps. Rest entries match no case and are not counted. exerciseIndex only grows and is
     * compared by equality, so at most one entry is removed per call.
     */
    public static void removeOrderByIndex(int index, List<Model> workoutOrders) {
        int exerciseIndex = 0;
        for (Iterator<Model> iterator = workoutOrders.iterator(); iterator.hasNext(); ) {
            Model order = iterator.next();
            String type = order.getString("type");
            switch (type) {
                case "exercise":
                    if (exerciseIndex == index) {
                        // Removing through the iterator lets the list shrink mid-loop without a
                        // ConcurrentModificationException. The counter still advances afterwards,
                        // so no later entry can match the same index.
                        iterator.remove();
                    }
                    exerciseIndex++;
                    break;
                case "lap":
                    Model lap = order.getModel("data");
                    int iterations = lap.getInt("iterations");
                    // Walks lap_order once per lap iteration, and exerciseIndex advances on every
                    // pass. A leading lap with 2 exercises and 3 iterations therefore spans
                    // indexes 0 to 5.
                    for (int i = 0; i < iterations; i++) {
                        // The list is fetched again on each pass, so a removal made on an earlier
                        // pass is already reflected here.
                        List<Model> lapOrders = lap.getModelList("lap_order");
                        for (Iterator<Model> iterator2 = lapOrders.iterator(); iterator2.hasNext(); ) {
                            Model lapOrder = iterator2.next();
                            String lapOrderType = lapOrder.getString("type");
                            if ("exercise".equals(lapOrderType)) {
                                if (exerciseIndex == index) {
                                    iterator2.remove();
                                }
                                exerciseIndex++;
                            }
                        }
                    }

                    break;
            }
        }
    }

    /**
     * Collects labelled lines, each as a bold label followed by its value, and skips values that
     * are absent or zero. It then lays them out two per inflated summary_item row and adds those
     * rows to holder.summaryLayout.
     */
    private void updateDetailsFlow(Model notation, NotationItemHolder holder, float weightUsed) {
        List<Spanned> summaryLines = new ArrayList<>();

        String dateString = notation.getString("date");
        // The date must be in yyyy-MM-dd form, or DateTime.parse throws. It is shown as "dd MMM
        // yyyy".
        DateTime date = DateTime.parse(dateString, DateTimeFormat.forPattern("yyyy-MM-dd"));

        // The date goes into its own view rather than the summary list, and it is skipped for
        // layouts without that view.
        if (holder.dateTextView != null) {
            Spanned dateText = Html.fromHtml("<b>" + getContext().getString(R.string.Date) + ": </b>" + date.toString("dd MMM yyyy"));
            holder.dateTextView.setText(dateText);
        }

        String timeString = "";
        // Falls back from "duration" to "seconds". Integer division truncates, so 150 seconds
        // shows "2 min". With neither key, the Time line is still added with an empty value.
        Integer durationInSeconds = notation.getInt("duration");
        if (durationInSeconds == null) {
            durationInSeconds = notation.getInt("seconds");
        }
        if (durationInSeconds != null) {
            timeString = (durationInSeconds / 60) + " min";
        }

        Spanned time = Html.fromHtml("<b>" + getContext().getString(R.string.Time) + ": </b>" + Html.fromHtml(timeString));
        summaryLines.add(time);

        if (notation.containsKey("distance")) {
            // The stored distance is converted for display using the user's distance unit setting.
            // It is printed with two decimals, and the unit follows with no space.
            float distanceInMeters = notation.getFloat("distance", 0f);
            if (distanceInMeters > 0) {
                Model distance = Utilities.convertUnitForDisplay(context, distanceInMeters, SettingsActivity.UNIT_DISTANCE);
                Spanned dist = Html.fromHtml("<b>" + getContext().getString(R.string.Distance) + ": </b>" + String.format("%.2f", distance.getFloat("value")) + distance.getString("unit"));
                summaryLines.add(dist);
            }
        }

        if (notation.containsKey("kcal")) {
            // Reads kcal with "auto" as the getStringNotEmpty fallback. The calories line is
            // dropped only when the value is exactly "0".
            String kcal = notation.getStringNotEmpty("kcal", "auto");
            Spanned calories = Html.fromHtml(tryFormat("<b>%s:</b> %s %s", getContext().getString(R.string.Calories), kcal, resources.getString(R.string.kcal)));
            if (!"0".equals(kcal)) {
                summaryLines.add(calories);
            }
        }

        if (notation.containsKey("speed")) {
            float speedMS = notation.getFloat("speed", 0f);
            if (speedMS > 0) {
                // Speed uses the distance unit conversion, and "/h" is appended to the returned
                // unit to form a rate.
                Model speed = Utilities.convertUnitForDisplay(getContext(), speedMS, SettingsActivity.UNIT_DISTANCE);
                Spanned spanned = Html.fromHtml(String.format("<b>%s:</b> %.2f %s/h", getContext().getString(R.string.Speed), speed.getFloat("value"), speed.getString("unit")));
                summaryLines.add(spanned);
            }
        }

        if (notation.containsKey("pace")) {
            /** todo instead do only the translation here, instead of expecting a pre formatted string **/
            String minutesSecondsPace = notation.getString("pace");
            Spanned pace = null;
            Model myUnits = Utilities.getUnits(getContext());
            // Null, empty and "00:00" paces produce no line at all.
            if (minutesSecondsPace != null && !"".equals(minutesSecondsPace) && !"00:00".equals(minutesSecondsPace)) {
                // For miles, the stored "mm:ss" per-km pace is turned into seconds and multiplied
                // by 1.609344 to get seconds per mile. For example, "05:00" gives 300 s, which
                // becomes 482.8 s, then 8 minutes and 2.8 seconds. "%.0f" rounds the seconds, so
                // this displays "8: 3 min/mi".
                if (myUnits.getString(SettingsActivity.UNIT_DISTANCE).equals(getContext().getString(R.string.miles))) {

                    DateTime dt = DateTime.parse(minutesSecondsPace, DateTimeFormat.forPattern("mm:ss"));

                    float pSeconds = dt.getSecondOfDay();
                    pSeconds *= 1.609344F;

                    int minutes = (int) (pSeconds / 60);
                    float seconds = pSeconds - (minutes * 60);

                    if (minutes > 0 || seconds > 0) {
                        pace = Html.fromHtml(tryFormat("<b>%s:</b> %d: %.0f %s", getContext().getString(R.string.Pace), minutes, seconds, "min/mi"));
                    }
                } else {
                    // For kilometres, the stored string is shown unchanged.
                    pace = Html.fromHtml(tryFormat("<b>%s:</b> %s %s", getContext().getString(R.string.Pace), minutesSecondsPace, "min/km"));
                }
                if (pace != null) {
                    summaryLines.add(pace);
                }
            }
        }

        if (notation.containsKey("pulse_average")) {
            // Both pulse values default to 0, and each part appears only when it is positive.
            // Average 140 with no max yields just the average part. With both zero, no Pulse line
            // is added.
            int average = notation.getInt("pulse_average", 0);
            int max = notation.getInt("pulse_max", 0);
            StringBuilder sb = new StringBuilder();
            if (average > 0) {
                sb.append(resources.getString(R.string.average)).append(" ").append(average);
            }
            if (max > 0) {
                sb.append(" ").append(resources.getString(R.string.max)).append(" ").append(max);
            }
            if (sb.length() > 0) {
                Spanned spanned = Html.fromHtml("<b>" + getContext().getString(R.string.Pulse) + ": </b>" + sb.toString());
                summaryLines.add(spanned);
            }
        }

        if (notation.containsKey("level")) {
            Spanned spanned = Html.fromHtml("<b>" + getContext().getString(R.string.Level) + ": </b>" + notation.getString("level"));
            summaryLines.add(spanned);
        }

        // Only nonzero totals are shown, which in practice means strength workouts on the details
        // path. The value is converted with the weight unit setting, but the label comes from the
        // settings rather than from the converted model, and it is printed with no decimals.
        if (weightUsed != 0) {
            Model model = Utilities.convertUnitForDisplay(context, weightUsed, SettingsActivity.UNIT_WEIGHT);
            float value = model.getFloat("value");
            String unit = Utilities.getUnits(getContext()).getString(SettingsActivity.UNIT_WEIGHT);
            Spanned cal = Html.fromHtml("<b>" + getContext().getString(R.string.Total_weight) + ": </b>" + String.format("%.0f", value) + " " + unit);
            summaryLines.add(cal);
        }

        // Places lines in pairs and skips i ahead when a partner exists. Five lines give rows
        // (0,1), (2,3) and (4, empty).
        for (int i = 0; i < summaryLines.size(); i++) {

            Spanned text = summaryLines.get(i);
            // The row is inflated without attaching to its parent, so that the addView below
            // attaches it exactly once.
            View layout = LayoutInflater.from(getContext()).inflate(R.layout.summary_item, holder.summaryLayout, false);
            TextView first = (TextView) layout.findViewById(R.id.firstText);
            TextView second = (TextView) layout.findViewById(R.id.secondText);
            first.setText(text);

            if (i + 1 < summaryLines.size()) {
                second.setText(summaryLines.get(i + 1));
                i = i + 1;
            } else {
                second.setText("");
            }

            holder.summaryLayout.addView(layout);
        }

        // should set layout visible ever
        holder.summaryLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Entry point for every bind. It marks the item as planned only when status is exactly
     * "planned", and a null status counts as not planned. The title comes from "activity", and
     * cardio gym details may replace it later.
     */
    @Override
    void update(final Model notation, final NotationItemHolder holder) {
        Workout wModelKeys = S.Notation.Workout;

        status = notation.getString("status");
        boolean isPlanned = false;
        if (status != null && status.equals("planned")) {
            isPlanned = true;
        }

        String title = notation.getString("activity");
        holder.updateTitle(notation, title);

        String workoutType = notation.getString("type");
        final WorkoutTypes wTypes = wModelKeys.Types;

        if (itemView == ItemView.Details) {
            updateDetails(notation, holder, wModelKeys, workoutType, wTypes, isPlanned);
        } else {
            // Handles the compact path. Planned items show the planned indicator and hide the
            // comments-and-pepps area.
            if (isPlanned) {
                holder.plannedIndicator.setVisibility(View.VISIBLE);
                holder.commentsAndPepps.setVisibility(View.GONE);
            }

            // Passes weight 0, so list items never show a total weight line, even for strength
            // workouts.
            updateDetailsFlow(notation, holder, 0);

            {
                String mapUrl = notation.getString("route_image_url");
                // The route image is loaded into mapImageView and revealed only when a non-empty
                // URL is present.
                if (!Strings.isNullOrEmpty(mapUrl)) {
                    Utilities.instance().niceLoad(getContext(), mapUrl).into(holder.mapImageView);
                    holder.mapImageView.setVisibility(View.VISIBLE);
                }
            }
            {
                // Keeps the comment to one line, ellipsized at the end, in the compact item.
                holder.commentText.setSingleLine(true);
                holder.commentText.setEllipsize(TextUtils.TruncateAt.END);

                Integer duration = notation.getInt("duration");
                if (duration == null) {
                    duration = notation.getInt("seconds");
                }
                // Same "duration" then "seconds" fallback as the summary, truncated to whole
                // minutes. With neither, no quantity is shown.
                String quantity = duration == null ? null : (duration / 60) + "";
                String quantityUnit = resources.getString(R.string.min);
                holder.updateTitleQuantity(quantity, quantityUnit);

                // Modifies the notation Model in place. Each call appends the Workout word to
                // view_title once more, so binding the same Model twice repeats the word.
                notation.put("view_title", notation.get("view_title") + " " + resources.getString(R.string.Workout)); //Add the word 'Workout' to the title
            }
        }

    }

    /**
     * Receives callbacks from rows built by addStrengthExercises. onClick and onDelete receive the
     * exercise's running index, which excludes rests and lap titles. onDuplicate receives the
     * order Model itself. Only rows built with editable true can trigger onDuplicate and onDelete.
     */
    public interface ExercisesClickListener {
        void onClick(int index);

        void onDuplicate(Model order);

        void onDelete(int index);
    }

    private void calorieBox(final Model workout, InfoBoxHolder kcalFullBox) {
        // Uses the same "auto" fallback for kcal as the summary line, followed by the kcal unit
        // string.
        String kcalString = workout.getStringNotEmpty("kcal", "auto");
        kcalFullBox.update(tryFormat("%s %s", kcalString, resources.getString(R.string.kcal)),
                resources.getString(R.string.Calories), R.drawable.kcal2);

    }

    private void levelBox(final Model workout, InfoBoxHolder levelFullBox) {
        levelFullBox.update(workout.getString("level"), resources.getString(R.string.Level),
                R.drawable.gauge2);

    }

    private void intensityBox(final Model workout, InfoBoxHolder intensityFullBox) {
        // A null box is skipped, unlike the level and calorie boxes, which are filled
        // unconditionally.
        if (intensityFullBox != null) {
            intensityFullBox.update(workout.getString("intensity"), resources.getString(R.string.Intensity), R.drawable.intensity2);
        }
    }

    /**
     * Builds the pulse text the same way as the summary line. It returns true only when something
     * was written, so that the caller can tell whether the box was used.
     */
    private boolean pulseBox(final Model workout, InfoBoxHolder pulseFullBox) {
        if (pulseFullBox != null) {
            int average = workout.getInt("pulse_average", 0);
            int max = workout.getInt("pulse_max", 0);
            StringBuilder sb = new StringBuilder();
            if (average > 0) {
                sb.append(resources.getString(R.string.average)).append(" ").append(average);
            }
            if (max > 0) {
                sb.append(" ").append(resources.getString(R.string.max)).append(" ").append(max);
            }
            if (sb.length() > 0) {
                pulseFullBox.update(sb.toString(), resources.getString(R.string.Pulse_bpm), R.drawable.add_pulse);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false, leaving the box free, when pace is missing or empty, when distance is empty,
     * or when pace is "00:00". The miles conversion matches the summary but prints without a space
     * after the colon: "05:00" becomes "8:3 min/mi".
     */
    private boolean paceBox(final Model workout, InfoBoxHolder paceBox) {
        /**
         * what if the units change between pace insertion and display ?
         * input fields converted in other units are not cleared ???*
         ***/
        String distance = workout.getString("distance");
        String secondsPace = workout.getString("pace");
        Model model = Utilities.getUnits(getContext());

        // Returns early before parsing, so a null or empty pace never reaches DateTime.parse.
        if (secondsPace == null || "".equals(secondsPace)) {
            return false;
        }

        String ret;

        if (model.getString(SettingsActivity.UNIT_DISTANCE).equals(getContext().getString(R.string.miles))) {

            DateTime t = DateTime.parse(secondsPace, DateTimeFormat.forPattern("mm:ss"));

            float pSeconds = t.getSecondOfDay();
            pSeconds *= 1.609344F;

            int minutes = (int) (pSeconds / 60);
            float seconds = pSeconds - (minutes * 60);

            ret = tryFormat("%d:%.0f %s", minutes, seconds, "min/mi");

        } else {

            ret = tryFormat("%s %s", secondsPace, "min/km");
        }
        // Distance is only checked after formatting, so a pace with no recorded distance is never
        // shown.
        if (ret == null || Strings.isNullOrEmpty(distance) || secondsPace.equals("00:00")) {
            return false;
        }

        paceBox.update(ret, resources.getString(R.string.Pace), R.drawable.gauge2);
        return true;
    }

    /**
     * Fills the box only for a positive speed. Returning false lets the caller reuse the same slot
     * for the next box.
     */
    private boolean speedBox(final Model workout, InfoBoxHolder speedBox) {

        float speed = workout.getFloat("speed", 0f);
        if (speed > 0) {
            Model model = Utilities.convertUnitForDisplay(getContext(), speed, SettingsActivity.UNIT_DISTANCE);

            String text = String.format("%.2f %s/h", model.getFloat("value"), model.getString("unit"));
            speedBox.update(text, resources.getString(R.string.Speed), R.drawable.gauge2);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Fills the box with the duration and then, in the Stream view, updates the same box again
     * with the date. The duration text is returned either way.
     */
    private String dateOrTimeBox(final Model workout, InfoBoxHolder dateFullBox) {
        String duration = timeBox(workout, dateFullBox);
        if (itemView == ItemView.Stream) {
            dateBox(workout, dateFullBox);
        }
        return duration;
    }

    private String timeBox(final Model workout, InfoBoxHolder timeFullBox) {
        // "duration" must be a numeric string of seconds, because Integer.valueOf throws
        // NumberFormatException otherwise. There is no "seconds" fallback here. For example, 95
        // becomes "1 min".
        String durationMinutes = Integer.valueOf(workout.getString("duration")) / 60 + " " + context.getString(R.string.min);
        // The text is built even for a null box, because callers may use only the returned string.
        if (timeFullBox != null) {
            timeFullBox.update(durationMinutes, resources.getString(R.string.Time), R.drawable.time2);
        }
        return durationMinutes;
    }

    private void dateBox(final Model workout, InfoBoxHolder dateFullBox) {
        // The raw stored date string is shown without reformatting.
        String date = workout.getString("date");
        if (dateFullBox != null) {
            dateFullBox.update(date, resources.getString(R.string.Date), R.drawable.calendar_3);
        }
    }

    /**
     * Rebuilds containerLayout from the workout order. It adds an Exercises title when the order
     * is non-empty, then a row for each exercise or rest and a header for each lap followed by
     * that lap's items. The return value is the summed weight from all exercise rows. The
     * container is made visible even when it is left empty.
     */
    public static float addStrengthExercises(Context context, LayoutInflater inflater,
                                             List<Model> workoutExercises,
                                             List<Model> workoutOrder,
                                             LinearLayout containerLayout,
                                             String weightUnit,
                                             boolean editable,
                                             final ExercisesClickListener onClick) {

        float totalWeightUsed = 0;
        // Clearing first means repeated binds replace the rows instead of stacking duplicates.
        containerLayout.removeAllViews();
        if (!workoutOrder.isEmpty()) {
            TextView titleItem = new TextView(context);
            titleItem.setText(context.getString(R.string.Exercises));
            Resources resources = context.getResources();
            int padding = (int) Utilities.getValueInDp(resources, (int) resources.getDimension(R.dimen.standard_padding));
            titleItem.setPadding(padding, padding, padding, padding);
            titleItem.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            containerLayout.addView(titleItem);
        }

        int itemIndex = 0;
        for (final Model workoutOrderItem : workoutOrder) {

            String type = workoutOrderItem.getString("type");

            // Entries with any other type produce no view and do not advance itemIndex.
            switch (type) {
                case "exercise":
                    totalWeightUsed += addExerciseLayout(context, inflater, workoutExercises, containerLayout, weightUnit, workoutOrderItem, editable, itemIndex, onClick);
                    itemIndex++;
                    break;
                case "rest":
                    View restLayout = inflater.inflate(R.layout.notation_item_rest, containerLayout, false);
                    TextView title = (TextView) restLayout.findViewById(R.id.restText);
                    String durationRest = workoutOrderItem.getModel("data").getString("duration");
                    title.setText(context.getString(R.string.Rest_x_seconds, durationRest));
                    containerLayout.addView(restLayout);
                    break;
                case "lap":
                    View titleLayout = inflater.inflate(R.layout.notation_item_lap_title, containerLayout, false);
                    TextView titleText = (TextView) titleLayout.findViewById(R.id.lapText);
                    Model data = workoutOrderItem.getModel("data");
                    String iterations = data.getString("iterations");
                    // The iterations string is placed directly before the _Laps resource text,
                    // with no separator.
                    titleText.setText(iterations + context.getString(R.string._Laps));
                    containerLayout.addView(titleLayout);

                    List<Model> lapOrder = data.getModelList("lap_order");
                    // Lap items are rendered once regardless of iterations. Each lap exercise
                    // therefore takes one itemIndex and adds its weight once.
                    for (Model lapItem : lapOrder) {
                        if ("rest".equals(lapItem.getString("type"))) {
                            View inflate = inflater.inflate(R.layout.notation_item_rest, containerLayout, false);
                            TextView restText = (TextView) inflate.findViewById(R.id.restText);
                            String duration = lapItem.getModel("data").getString("duration");
                            restText.setText(context.getString(R.string.Rest_x_seconds, duration));
                            containerLayout.addView(inflate);
                        } else {
                            totalWeightUsed += addExerciseLayout(context, inflater, workoutExercises, containerLayout, weightUnit, lapItem, editable, itemIndex, onClick);
                            itemIndex++;
                        }
                    }

                    break;
            }
        }

        containerLayout.setVisibility(View.VISIBLE);

        return totalWeightUsed;
    }

    /**
     * Inflates one exercise row. It returns reps times weight truncated to an int, or 0 for
     * time-based or unknown execution types. When the exercise id is not found, it returns 0
     * before adding the row, though the caller still counts its index.
     */
    private static int addExerciseLayout(Context context, LayoutInflater inflater, List<Model> workoutExercises, LinearLayout containerLayout, String weightUnit, final Model workoutOrderItem, boolean editable, final int index, final ExercisesClickListener listener) {
        final View exerciseLayout = inflater.inflate(R.layout.notation_details_strength_item, containerLayout, false);

        TextView exerciseName = (TextView) exerciseLayout.findViewById(R.id.exerciseName);
        TextView coachInstruction = (TextView) exerciseLayout.findViewById(R.id.coachInstruction);
        TextView exerciseRep = (TextView) exerciseLayout.findViewById(R.id.exerciseRep);
        TextView exerciseUnit = (TextView) exerciseLayout.findViewById(R.id.exerciseUnit);
        View exerciseInfo = exerciseLayout.findViewById(R.id.exerciseInfo);
        View infoBtn = exerciseLayout.findViewById(R.id.moreInfo);

        View exerciseItem = exerciseLayout.findViewById(R.id.exerciseItem);

        View menuBtn = exerciseLayout.findViewById(R.id.menuBtn);
        // Editable rows show a menu whose copy action calls onDuplicate with this order item and
        // whose delete action calls onDelete with this row's index.
        if (editable) {
            menuBtn.setVisibility(View.VISIBLE);

            final PopupMenu popupMenu = new PopupMenu(context, menuBtn);
            popupMenu.getMenuInflater().inflate(R.menu.copy_delete, popupMenu.getMenu());

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.action_copy:
                            listener.onDuplicate(workoutOrderItem);
                            break;
                        case R.id.action_delete:
                            listener.onDelete(index);
                            break;
                    }
                    return false;
                }
            });

            menuBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popupMenu.show();
                }
            });
        }

        Model orderItemData = workoutOrderItem.getModel("data");
        String executionType = orderItemData.getString("execution_type");
        String exerciseId = orderItemData.getString("exercise_id");
        final Model exercise = Utilities.getExercise(exerciseId, workoutExercises);

        if (exercise == null)
            return 0;

        Model video = exercise.getModel("video");
        // Only the info button is hidden when there is no video. The row still forwards clicks to
        // the listener.
        if (video == null) {
            infoBtn.setVisibility(View.GONE);
        }
        exerciseItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onClick(index);
            }


        });

        exerciseName.setText(exercise.getString("name"));
        String coachInstru = orderItemData.getString("coach_instruction");
        // Uses INVISIBLE rather than GONE, so the instruction's space is kept and rows stay the
        // same height.
        if (coachInstru == null || "".equals(coachInstru)) {
            coachInstruction.setVisibility(View.INVISIBLE);
        } else {
            coachInstruction.setVisibility(View.VISIBLE);
            coachInstruction.setText(coachInstru);
        }

        int weightStrenght = 0;
        String weight = orderItemData.getString("weight");
        switch (executionType) {
            case "reps":
                String repsStr = orderItemData.getString("reps");
                // A reps value of "0" or empty is both displayed and counted as 1.
                if ("0".equals(repsStr) || "".equals(repsStr)) {
                    repsStr = "1";
                }

                exerciseRep.setText(repsStr);
                // A weight of "0" or empty shows the "REPS" label. Otherwise the unit text reads
                // like "x20kg", built from the weight and unit strings.
                if ("0".equals(weight) || "".equals(weight)) {
                    exerciseUnit.setText("REPS");
                } else {
                    exerciseUnit.setText("x" + weight + weightUnit);
                }
                // Integer.parseInt throws NumberFormatException when reps is not a whole number.
                int reps = Integer.parseInt(repsStr);
                // an exercise without weight counts as zero weight
                float weightValue = Strings.isNullOrEmpty(weight) ? 0f : Float.parseFloat(weight);
                // Truncates to an int. 10 reps at 22.5 gives 225, while 3 reps at 2.5 gives 7
                // rather than 7.5.
                weightStrenght = (int) (reps * weightValue);

                break;
            // Time-based exercises show a duration and contribute no weight.
            case "time":
                String duration = orderItemData.getString("duration");
                if ("0".equals(weight) || "".equals(weight)) {
                    exerciseRep.setText(duration);
                    exerciseUnit.setText("SEC");
                } else {
                    exerciseRep.setText(duration + " s");
                    exerciseUnit.setText(weight + weightUnit);
                }
                break;
            // Any other execution type hides the reps and unit area.
            default:
                exerciseInfo.setVisibility(View.GONE);
                break;
        }

        containerLayout.addView(exerciseLayout);
        return weightStrenght;
    }

    /**
     * A single activity names the title after that activity, while zero or several use the generic
     * Cardio gym title. The details view builds boxes for each activity, and the item view with
     * several activities lists name and minutes rows. A single activity in the item view leaves
     * extraDetailsLayout untouched.
     */
    private boolean handleCardioGym(Model workout, NotationItemHolder holder, Workout wModelKeys) {
        List<Model> cardiogymActivities = workout.getModelList("cardiogym_activities");
        // An empty activity list makes tiny false, which gives the generic title and an empty
        // details area.
        boolean tiny = cardiogymActivities.size() == 1;
        if (tiny) {
            Model cgActivity = cardiogymActivities.get(0);
            String typeString = cgActivity.getString("activity");
            holder.updateTitle(workout, typeString);
        } else {
            String typeString = resources.getString(R.string.Cardio_gym);
            holder.updateTitle(workout, typeString);
        }

        if (itemView == ItemView.Details || !tiny) {
            holder.extraDetailsLayout.removeAllViews();

            if (itemView == ItemView.Details) {
                List<Model> workoutCA = workout.getModelList("cardiogym_activities");
                for (Model witem : workoutCA) {

                    View activityLayout = inflater.inflate(R.layout.notation_item_summary_part, holder.extraDetailsLayout, false);
                    TextView commentText = (TextView) activityLayout.findViewById(R.id.subComment);
                    SummaryBoxHolder summaryBoxHolder = new SummaryBoxHolder(activityLayout);
                    summaryBoxHolder.reset();
                    summaryBoxHolder.title.setVisibility(View.VISIBLE);
                    summaryBoxHolder.title.setText(witem.getString("activity"));

                    // Time always takes slot 0. Distance, speed and pace take the next slot only
                    // when they return true, so missing values leave no gaps. For example,
                    // distance and pace present without speed puts time in slot 0, distance in 1,
                    // pace in 2, level in 3, intensity in 4 and calories in 5.
                    int usedBoxes = 0;
                    timeBox(witem, summaryBoxHolder.rows[usedBoxes++]);
                    usedBoxes += distanceBox(witem, summaryBoxHolder.rows[usedBoxes]) ? 1 : 0;
                    usedBoxes += speedBox(witem, summaryBoxHolder.rows[usedBoxes]) ? 1 : 0;
                    usedBoxes += paceBox(witem, summaryBoxHolder.rows[usedBoxes]) ? 1 : 0;

                    // Level, intensity and calories always consume a slot, so up to seven rows are
                    // needed when every optional box is used.
                    levelBox(witem, summaryBoxHolder.rows[usedBoxes++]);
                    intensityBox(witem, summaryBoxHolder.rows[usedBoxes++]);
                    calorieBox(witem, summaryBoxHolder.rows[usedBoxes++]);

                    holder.extraDetailsLayout.addView(activityLayout);

                    // Shows the activity's description beneath its boxes, or hides the view when
                    // it is empty.
                    String comment = witem.getString("description");
                    if (Strings.isNullOrEmpty(comment)) {
                        commentText.setVisibility(View.GONE);
                    } else {
                        commentText.setVisibility(View.VISIBLE);
                        commentText.setText(comment);
                    }
                }
            } else {
                // It's an item view
                for (Model witem : cardiogymActivities) {
                    View activityLayout = inflater.inflate(R.layout.notation_item_cardiogym_item, holder.extraDetailsLayout, false);
                    assert activityLayout != null;
                    holder.extraDetailsLayout.addView(activityLayout);

                    TextView tvActivity = (TextView) activityLayout.findViewById(R.id.activity);
                    TextView tvTime = (TextView) activityLayout.findViewById(R.id.time);

                    String activityName = witem.getString("activity");
                    tvActivity.setText(activityName);
                    // Shows whole minutes. The duration must be a numeric string, or
                    // Integer.valueOf throws.
                    int duration = Integer.valueOf(witem.getString("duration")) / 60;
                    tvTime.setText(String.valueOf(duration));
                }
            }

            holder.extraDetailsLayout.setVisibility(View.VISIBLE);
        }
        return tiny;
    }

    /**
     * Fills the box only for a positive distance, converted with the distance unit setting and
     * printed with two decimals and a space before the unit. Returning false frees the slot for
     * the next box.
     */
    private boolean distanceBox(final Model workout, InfoBoxHolder distanceFullBox) {
        float distance = workout.getFloat("distance", 0f);
        if (distance > 0) {
            Model model = Utilities.convertUnitForDisplay(context, distance, SettingsActivity.UNIT_DISTANCE);
            distanceFullBox.update(String.format("%.2f %s", model.getFloat("value"), model.getString("unit")), resources.getString(R.string.Distance), R.drawable.distance2);
        } else {
            return false;
        }
        return true;
    }
}
