package com.ixraria.brirelor.logic.model;

/**
 * Key names for one media item of a task. Each value equals its field name.
 */
public class TaskMedia {
    public final String type = "type";
    public final String title = "title";
    public final String data = "data";

    TaskMedia() {
    }
}
