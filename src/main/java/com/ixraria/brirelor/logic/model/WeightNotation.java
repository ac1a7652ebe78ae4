package com.ixraria.brirelor.logic.model;

/**
 * Key names for weight notations. Each value equals its field name.
 */
public class WeightNotation {
    public final String value = "value";

    WeightNotation() {
    }
}
