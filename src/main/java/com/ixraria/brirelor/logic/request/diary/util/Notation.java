/*
 * Builds diary endpoint paths from a notation type and an action prefix.
 */
package com.ixraria.brirelor.logic.request.diary.util;

import com.ixraria.brirelor.logic.model.S;

import roboguice.util.Strings;

public class Notation {

    public static String getNotationPath(String notationType, String prefix) {
        if (notationType.equals("steps")) {
            notationType = "step";
        }
        // Example: ("steps", "save") gives "/diary/saveStepNotation", while ("workout", "save")
        // gives "/diary/saveWorkout" with no suffix.
        String path = "/diary/" + prefix + Strings.capitalize(notationType);
        if (!S.is(notationType, "workout")) {
            path += "Notation";
        }
        return path;
    }
}
