package com.ixraria.brirelor.logic.model;

/**
 * Key names for one activity in a cardio/gym workout. Each value equals its field name.
 */
public class CardioGymActivity {
    public final String activity = "activity";
    public final String activity_id = "activity_id";
    public final String duration = "duration";
    public final String distance = "distance";
    public final String description = "description";
    public final String level = "level";
    public final String kcal = "kcal";
    public final String intensity = "intensity";

    CardioGymActivity() {
    }
}
