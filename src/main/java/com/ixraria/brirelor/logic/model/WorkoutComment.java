package com.ixraria.brirelor.logic.model;

/**
 * Key names for comments on a workout. Each value equals its field name.
 */
public class WorkoutComment {
    public final WorkoutCommentUser User = new WorkoutCommentUser();

    WorkoutComment() {
    }
}
