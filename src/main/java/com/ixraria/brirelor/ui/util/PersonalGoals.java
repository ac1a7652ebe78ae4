/*
 * Reads five personal goal values (distance, workouts, training time, weight and steps) from the
 * default shared preferences, where they are kept as strings, and parses them into fields. When no
 * distance goal is stored yet, the constructor writes all five current values back so the
 * preferences hold them. The setters change only the in-memory fields and do not write to
 * preferences.
 */
package com.ixraria.brirelor.ui.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixraria.brirelor.ui.settings.SettingsActivity;

public class PersonalGoals {

    private int workouts = 0;
    private int timeTrained = 0;
    private float distance = 0;
    private int weight = 0;
    private int steps = 0;

    public PersonalGoals(Context ctx) {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);

        String distanceTmp = pref.getString(SettingsActivity.GOAL_DISTANCE, "50");
        String workoutsTmp = pref.getString(SettingsActivity.GOAL_WORKOUTS, "3");
        String timeTmp = pref.getString(SettingsActivity.GOAL_TIME, "120");
        String weightTmp = pref.getString(SettingsActivity.GOAL_WEIGHT, "10000");
        String stepsTmp = pref.getString(SettingsActivity.GOAL_STEPS, "50000");

        // A cleared setting is an empty string, which the parsers reject, so it is read as a goal
        // of zero.
        if("".equals(distanceTmp)) distanceTmp = "0";
        if("".equals(workoutsTmp)) workoutsTmp = "0";
        if("".equals(timeTmp)) timeTmp = "0";
        if("".equals(weightTmp)) weightTmp = "0";
        if("".equals(stepsTmp)) stepsTmp = "0";

        distance = Float.parseFloat(distanceTmp);
        // The integer goals must hold whole numbers; a stored "2.5" makes parseInt throw a
        // NumberFormatException.
        workouts = Integer.parseInt(workoutsTmp);
        timeTrained = Integer.parseInt(timeTmp);
        weight = Integer.parseInt(weightTmp);
        steps = Integer.parseInt(stepsTmp);

        // Only the distance key is checked. When it is absent, all five keys are written, which
        // keeps any other goal already stored because its value was just read. Distance is written
        // from a float, so its default becomes "50.0".
        if(!pref.contains(SettingsActivity.GOAL_DISTANCE)) {
            SharedPreferences.Editor edit = pref.edit();
            edit.putString(SettingsActivity.GOAL_DISTANCE, String.valueOf(distance));
            edit.putString(SettingsActivity.GOAL_WORKOUTS, String.valueOf(workouts));
            edit.putString(SettingsActivity.GOAL_TIME, String.valueOf(timeTrained));
            edit.putString(SettingsActivity.GOAL_WEIGHT, String.valueOf(weight));
            edit.putString(SettingsActivity.GOAL_STEPS, String.valueOf(steps));
            edit.apply();
        }
    }


    public int getWorkouts() {
        return workouts;
    }

    public void setWorkouts(int workouts) {
        this.workouts = workouts;
    }

    public int getTimeTrained() {
        return timeTrained;
    }

    public void setTimeTrained(int timeTrained) {
        this.timeTrained = timeTrained;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    /**
     * Weight is kept as an int and widened to float here.
     */
    public float getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public int getSteps() {
        return steps;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }
}
