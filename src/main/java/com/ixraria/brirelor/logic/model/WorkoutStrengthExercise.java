package com.ixraria.brirelor.logic.model;

/**
 * Key names for one exercise in a strength workout. Each value equals its field name.
 */
public class WorkoutStrengthExercise {
    public final String exercise_id = "exercise_id";
    public final String coach_instruction = "coach_instruction";
    public final String rest_time_seconds = "rest_time_seconds";
    public final String sets = "sets";
    public final String name = "name";
    public final String group_name = "group_name";
    public final String group_raw_name = "group_raw_name";
    public final WorkoutStrengthExerciseSet Set = new WorkoutStrengthExerciseSet();

    WorkoutStrengthExercise() {
    }
}
