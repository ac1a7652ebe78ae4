package com.ixraria.brirelor.logic.model;

/**
 * Key names for measure notations. Each value equals its field name.
 */
public class MeasureNotation {
    public final String measures = "measures";
    public final String measurements = "measurements";
    public final String delete_all_measurements = "delete_all_measurements";
    public final String delete_measurement_ids = "delete_measurement_ids";
    public final Measurement Measurement = new Measurement();
    public final Measure Measure = new Measure();

    MeasureNotation() {
    }
}
