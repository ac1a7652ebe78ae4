package com.ixraria.brirelor.logic.model;

/**
 * Key names for an activity a workout can be of. Each value equals its field name.
 */
public class WorkoutActivity {
    public final String id = "id";
    public final String name = "name";
    public final String type = "type";
    public final String is_recent = "is_recent";

    WorkoutActivity() {
    }
}
