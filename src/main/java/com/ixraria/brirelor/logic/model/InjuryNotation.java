package com.ixraria.brirelor.logic.model;

/**
 * Key names for injury notations. Each value equals its field name.
 */
public class InjuryNotation {
    public final String type = "type";
    public final String start_date = "start_date";
    public final String end_date = "end_date";
    public final String days = "days";

    InjuryNotation() {
    }
}
