package com.ixraria.brirelor.logic.model;

/**
 * Key names for step notations. Each value equals its field name.
 */
public class StepNotation {
    public final String value = "value";

    StepNotation() {
    }
}
