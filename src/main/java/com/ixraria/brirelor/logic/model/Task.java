package com.ixraria.brirelor.logic.model;

/**
 * Key names for tasks. Each value equals its field name.
 */
public class Task {
    public final TaskMedia Media = new TaskMedia();

    Task() {
    }
}
