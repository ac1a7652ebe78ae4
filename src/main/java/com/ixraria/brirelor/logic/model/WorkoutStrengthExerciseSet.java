package com.ixraria.brirelor.logic.model;

/**
 * Key names for one set of a strength exercise. Each value equals its field name.
 */
public class WorkoutStrengthExerciseSet {
    public final String weight = "weight";
    public final String reps = "reps";

    WorkoutStrengthExerciseSet() {
    }
}
