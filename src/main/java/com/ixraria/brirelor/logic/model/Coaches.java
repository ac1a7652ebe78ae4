package com.ixraria.brirelor.logic.model;

/**
 * Key holders for coaches. Each value equals its field name.
 */
public class Coaches {
    public final Coach Coach = new Coach();

    Coaches() {
    }
}
