package com.ixraria.brirelor.logic.model;

/**
 * Key names for pulse notations. Each value equals its field name.
 */
public class PulseNotation {
    public final String value = "value";

    PulseNotation() {
    }
}
