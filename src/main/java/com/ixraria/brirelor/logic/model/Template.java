package com.ixraria.brirelor.logic.model;

/**
 * Key names for workout templates. Each value equals its field name.
 */
public class Template {
    Template() {
    }
}
