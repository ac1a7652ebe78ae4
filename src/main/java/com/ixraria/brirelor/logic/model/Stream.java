package com.ixraria.brirelor.logic.model;

/**
 * Key names for stream items. Each value equals its field name.
 */
public class Stream {
    Stream() {
    }
}
