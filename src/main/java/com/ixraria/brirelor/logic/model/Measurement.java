package com.ixraria.brirelor.logic.model;

/**
 * Key names for one measurement in a measure notation. Each value equals its field name.
 */
public class Measurement {
    public final String id = "id";
    public final String measure_id = "measure_id";
    public final String value = "value";
    public final String comment = "comment";
    public final String measure = "measure";

    Measurement() {
    }
}
