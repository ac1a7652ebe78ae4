package com.ixraria.brirelor.logic.model;

/**
 * Allowed values of a workout's type. Each value equals its field name.
 */
public class WorkoutTypes {
    WorkoutTypes() {
    }
}
