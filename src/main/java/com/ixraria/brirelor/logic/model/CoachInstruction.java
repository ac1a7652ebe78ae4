package com.ixraria.brirelor.logic.model;

/**
 * Key names for a coach's instructions. Each value equals its field name.
 */
public class CoachInstruction {
    CoachInstruction() {
    }
}
