package com.ixraria.brirelor.logic.model;

/**
 * Key names for feeling notations. Each value equals its field name.
 */
public class FeelingNotation {
    public final String value = "value";
    public final String feeling = "feeling";

    FeelingNotation() {
    }
}
