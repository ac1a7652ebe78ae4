/*
 * Holds the key names that a workout notation adds to the shared Notation keys. It also holds the
 * nested holders for a workout's parts: activities, cardio/gym activities, strength exercises with
 * their sets, comments and type values. Each key string equals its field name, so code can use the
 * field wherever it would otherwise write the string.
 */
package com.ixraria.brirelor.logic.model;

/**
 * Key names for workout notations. Each value equals its field name.
 */
public class Workout {
    public final String type = "type";
    public final String activity = "activity";
    public final String activity_id = "activity_id";
    public final String distance = "distance";
    public final String intensity = "intensity";
    public final String warmup = "warmup";
    public final String track_id = "track_id";
    public final String track_laps = "track_laps";
    public final String pulse_average = "pulse_average";
    public final String pulse_max = "pulse_max";
    public final String kcal = "kcal";
    /**
     * Strength exercises come with a delete-all key and two id-list keys, one for exercises and
     * one for their sets; the set's own keys are in StrengthExercise.Set.
     */
    public final String strength_exercises = "strength_exercises";
    public final String delete_all_strength_exercises = "delete_all_strength_exercises";
    public final String delete_strength_exercise_ids = "delete_strength_exercise_ids";
    public final String delete_strength_set_ids = "delete_strength_set_ids";
    public final String no_gps_data = "no_gps_data";
    public final String track_changed = "track_changed";
    /**
     * Cardio/gym activities follow the same pattern of a list key, a delete-all key and a
     * delete-ids key.
     */
    public final String cardiogym_activities = "cardiogym_activities";
    public final String delete_all_cardiogym_activities = "delete_all_cardiogym_activities";
    public final String delete_cardiogym_activity_ids = "delete_cardiogym_activity_ids";
    public final String planned_workout_info = "planned_workout_info";
    public final WorkoutActivity Activity = new WorkoutActivity();
    public final CardioGymActivity CardioGymActivity = new CardioGymActivity();
    public final WorkoutStrengthExercise StrengthExercise = new WorkoutStrengthExercise();
    public final WorkoutComment Comment = new WorkoutComment();
    public final WorkoutTypes Types = new WorkoutTypes();

    Workout() {
    }
}
