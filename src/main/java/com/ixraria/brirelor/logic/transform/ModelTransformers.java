/*
 * Assembles, per notation type, a ModelTransformer that decides which fields are copied from a
 * source Model. The offline flag picks between two shapes. When offline is false (the save form),
 * ids and a few other keys are written under new names. When offline is true, source names are
 * kept, and extra fields plus notation_type are also copied. getForType dispatches on the type
 * string to one builder method, which nests sub-transformers for lists such as exercises, sets,
 * cardio activities and measurements.
 */
package com.ixraria.brirelor.logic.transform;

import com.ixraria.brirelor.logic.model.CardioGymActivity;
import com.ixraria.brirelor.logic.model.FeelingNotation;
import com.ixraria.brirelor.logic.model.ImageNotation;
import com.ixraria.brirelor.logic.model.InjuryNotation;
import com.ixraria.brirelor.logic.model.MeasureNotation;
import com.ixraria.brirelor.logic.model.Measurement;
import com.ixraria.brirelor.logic.model.Notation;
import com.ixraria.brirelor.logic.model.PulseNotation;
import com.ixraria.brirelor.logic.model.S;
import com.ixraria.brirelor.logic.model.StepNotation;
import com.ixraria.brirelor.logic.model.WeightNotation;
import com.ixraria.brirelor.logic.model.Workout;
import com.ixraria.brirelor.logic.model.WorkoutStrengthExercise;
import com.ixraria.brirelor.logic.model.WorkoutStrengthExerciseSet;

import java.util.HashMap;
import java.util.Map;

public class ModelTransformers {

    /**
     * Shared single instance; the constructor is private, so callers reach the builders through
     * this field.
     */
    public static ModelTransformers instance = new ModelTransformers();

    /**
     * Key-name constants that the builders read when registering fields.
     */
    Notation notation = S.Notation;

    private ModelTransformers() {}

    public ModelTransformer getWorkout(boolean offline) {
        // rename is the inverse of offline: the save form renames keys, the offline form keeps the
        // source names.
        boolean rename = !offline;

        Workout workout = notation.Workout;
        WorkoutStrengthExercise exercise = workout.StrengthExercise;
        WorkoutStrengthExerciseSet set = exercise.Set;
        CardioGymActivity cardioGymActivity = workout.CardioGymActivity;

        // Sets
        ModelTransformer setMover = new ModelTransformer();
        // add returns the same transformer, so reassigning the result and calling without
        // assignment both append to the same action list.
        setMover = setMover.add(set.weight);
        setMover.add(set.reps);

        // Exercises
        ModelTransformer exerciseMover = new ModelTransformer();
        exerciseMover = exerciseMover.add(exercise.exercise_id)
                .add(exercise.coach_instruction)
                .add(exercise.rest_time_seconds);
        // Each exercise's sets list is rebuilt element by element through setMover and stays under
        // the same key.
        exerciseMover.addWith(exercise.sets, setMover);

        // Only offline copies carry these three exercise fields.
        if (offline) {
            exerciseMover.add(exercise.name);
            exerciseMover.add(exercise.group_name);
            exerciseMover.add(exercise.group_raw_name);
        }


        ModelTransformer cardioMover = new ModelTransformer();
        cardioMover = cardioMover.add(cardioGymActivity.activity_id)
                .add(cardioGymActivity.duration)
                .add(cardioGymActivity.distance)
                .add(cardioGymActivity.description)
                .add(cardioGymActivity.level)
                .add(cardioGymActivity.kcal);
        cardioMover.add(cardioGymActivity.intensity);

        if (offline) {
            cardioMover.add(cardioGymActivity.activity);
        }

        // Main
        ModelTransformer mover = new ModelTransformer();
        // Example with offline false: the value under notation.id is written as workout_id, and
        // pulse_average is written as pulse. With offline true, both keep their source keys. The
        // strength exercise and cardio activity lists are written under the literal keys
        // strength_exercises and cardiogym_activities. Each of their elements is mapped through
        // exerciseMover or cardioMover.
        mover = mover.add(notation.id, "workout_id", rename)
                .add(workout.type)
                .add(notation.date)
                .add(notation.duration)
                .add(notation.icon_id)
                .add(workout.activity_id)
                .add(workout.distance)
                .add(workout.intensity)
                .add(notation.description)
                .add(workout.warmup)
                .add(workout.track_id)
                .add(workout.track_laps)
                .add(workout.pulse_average, "pulse", rename)
                .add(workout.pulse_max)
                .add(workout.kcal)
                .addWith(workout.strength_exercises, "strength_exercises", exerciseMover)
                .add(workout.delete_all_strength_exercises)
                .add(workout.delete_strength_exercise_ids)
                .add(workout.delete_strength_set_ids)
                .add(workout.no_gps_data)
                .add(workout.track_changed)
                .addWith(workout.cardiogym_activities, "cardiogym_activities", cardioMover)
                .add(workout.delete_all_cardiogym_activities)
                .add(workout.delete_cardiogym_activity_ids)
                .add(workout.planned_workout_info);

        if (offline) {
            // Appended only for offline copies, after all other workout actions.
            mover.add(S.Workout.activity);
        }

        return mover;
    }

    public ModelTransformer getWeight(boolean offline) {
        boolean rename = !offline;

        WeightNotation weight = notation.Weight;

        ModelTransformer mover = new ModelTransformer();
        mover = mover.add(notation.id, "weight_id", rename)
                .add(notation.date)
                .add(notation.description)
                .add(weight.value);

        return mover;
    }

    /**
     * Builds the same transformer whatever the offline flag, with no renaming. It copies id,
     * notation_type, date, planned workout info and the injury start and end dates.
     */
    public ModelTransformer getDelete() {
        InjuryNotation injury = S.Notation.Injury;

        ModelTransformer mover = new ModelTransformer();
        mover = mover.add(notation.id)
                .add(notation.notation_type)
                .add(notation.date)
                .add(S.Workout.planned_workout_info)
                .add(injury.start_date)
                .add(injury.end_date);

        return mover;
    }

    public ModelTransformer getStep(boolean offline) {
        boolean rename = !offline;

        StepNotation step = notation.Step;

        ModelTransformer mover = new ModelTransformer();
        mover = mover.add(notation.id, "step_id", rename)
                .add(notation.date)
                .add(notation.description)
                .add(step.value);

        return mover;
    }

    public ModelTransformer getImage(boolean offline) {
        boolean rename = !offline;

        ImageNotation image = notation.Image;

        ModelTransformer mover = new ModelTransformer();
        // In the save form, the source value under add_images is written under the images key. In
        // the offline form, it stays under add_images.
        mover = mover.add(notation.id, "image_id", rename)
                .add(notation.date)
                .add(notation.icon_id)
                .add(notation.description)
                .add(image.add_images, image.images, rename)
                .add(image.delete_image_ids);

        return mover;
    }

    public ModelTransformer getMeasure(boolean offline) {
        boolean rename = !offline;

        MeasureNotation measure = notation.Measure;
        Measurement measurement = measure.Measurement;

        ModelTransformer measurementMover = new ModelTransformer();
        measurementMover = measurementMover.add(measurement.id)
                .add(measurement.measure_id)
                .add(measurement.value)
                .add(measurement.comment);

        // Only offline copies keep the measure field of each measurement.
        if (offline) {
            measurementMover.add(measurement.measure);
        }

        ModelTransformer mover = new ModelTransformer();
        // The measures list is mapped twice through measurementMover. One copy stays under its own
        // key and one goes under measurements, so the target holds two separately built lists.
        mover = mover.add(notation.id, "measure_id", rename)
                .add(notation.icon_id)
                .add(notation.description)
                .add(notation.date)
                .addWith(measure.measures, measurementMover)
                .addWith(measure.measures, measure.measurements, measurementMover)
                .add(measure.delete_all_measurements)
                .add(measure.delete_measurement_ids);

        return mover;
    }

    public ModelTransformer getFeeling(boolean offline) {
        boolean rename = !offline;

        FeelingNotation feeling = notation.Feeling;

        ModelTransformer mover = new ModelTransformer();
        mover = mover.add(notation.id, "feeling_id", rename)
                .add(notation.date)
                .add(feeling.value);

        // The feeling field is copied in both the save and the offline form.
        mover.add(S.Notation.Feeling.feeling);

        return mover;
    }

    public ModelTransformer getPulse(boolean offline) {
        boolean rename = !offline;

        PulseNotation pulse = notation.Pulse;

        ModelTransformer mover = new ModelTransformer();
        mover = mover.add(notation.id, "pulse_id", rename)
                .add(notation.date)
                .add(notation.description)
                .add(pulse.value);

        return mover;
    }

    public ModelTransformer getInjury(boolean offline) {
        boolean rename = !offline;

        InjuryNotation injury = notation.Injury;

        ModelTransformer mover = new ModelTransformer();
        mover = mover.add(notation.id, "injury_id", rename)
                .add(notation.description)
                .add(injury.type)
                .add(injury.start_date)
                .add(injury.end_date);

        // Only offline copies carry the injury days field.
        if (offline) {
            mover.add(injury.days);
        }

        return mover;
    }

    /**
     * Save form: ids and some keys are renamed, and offline-only fields are left out.
     */
    public ModelTransformer getSaveForType(String notationType) {
        return getForType(notationType, false);
    }

    /**
     * Offline form: source key names are kept, and extra fields plus notation_type are copied.
     */
    public ModelTransformer getOfflineForType(String notationType) {
        return getForType(notationType, true);
    }

    /**
     * Throws on a null type. A new map is created on every call, so each call builds a new
     * transformer. A type that matches none of the branches yields null.
     */
    public ModelTransformer getForType(String notationType, boolean offline) {
        if (notationType == null) {
            throw new RuntimeException("Forgot to set notatiton type");
        }

        Map<String, ModelTransformer> movers = new HashMap<>();
        ModelTransformer m = movers.get(notationType);

        if (m == null) {
            // delete is matched by plain string equality and checked first. Every other type goes
            // through S.is against the Types constants.
            if (notationType.equals("delete")) {
                m = getDelete();
            } else if (S.is(notationType, notation.Types.workout)) {
                m = getWorkout(offline);
            } else if (S.is(notationType, notation.Types.steps)) {
                m = getStep(offline);
            } else if (S.is(notationType, notation.Types.weight)) {
                m = getWeight(offline);
            } else if (S.is(notationType, notation.Types.image)) {
                m = getImage(offline);
            } else if (S.is(notationType, notation.Types.measure)) {
                m = getMeasure(offline);
            } else if (S.is(notationType, notation.Types.feeling)) {
                m = getFeeling(offline);
            } else if (S.is(notationType, notation.Types.pulse)) {
                m = getPulse(offline);
            } else if (S.is(notationType, notation.Types.injury)) {
                m = getInjury(offline);
            }

            // Offline copies also keep notation_type, appended after the type-specific actions.
            // This is skipped when no builder matched.
            if (m != null && offline) {
                m.add(S.Notation.notation_type);
            }

            movers.put(notationType, m);
        }
        return m;
    }
}
