package com.ixraria.brirelor.logic.model;

/**
 * Key names for a measure (what is measured). Each value equals its field name.
 */
public class Measure {
    Measure() {
    }
}
