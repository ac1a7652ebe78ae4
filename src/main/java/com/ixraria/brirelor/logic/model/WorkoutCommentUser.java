package com.ixraria.brirelor.logic.model;

/**
 * Key names for the user who wrote a workout comment. Each value equals its field name.
 */
public class WorkoutCommentUser {
    WorkoutCommentUser() {
    }
}
