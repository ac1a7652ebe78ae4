package com.ixraria.brirelor.logic.model;

/**
 * Key names for single-value notations. Each value equals its field name.
 */
public class ValueNotation {
    ValueNotation() {
    }
}
