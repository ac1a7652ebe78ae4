/*
 * Collects the string keys used with Model entries, as static constants and as nested holder
 * instances such as S.User.Preferences. By reflection, checkFields() walks S and its holders and
 * throws when a key differs from its field name. The is overloads compare one string against
 * several candidates and back Model.is.
 */
package com.ixraria.brirelor.logic.model;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class S {
    public static final String id = "id";
    public static final String name = "name";
    public static final String user_id = "user_id";
    public static final String track_id = "track_id";
    public static final String activity_id = "activity_id";
    public static final String user = "user";

    public static final String workout = "workout";
    public static final String stepping = "stepping";
    public static final String stepped = "stepped";
    public static final String cardiogym = "cardiogym";
    public static final String cardiogym_activities = "cardiogym_activities";
    public static final String strength_exercises = "strength_exercises";

    public static final String strength_exercises_map = "strength_exercises_map";

    public static final String exercise_id = "exercise_id";
    public static final String reps = "reps";
    public static final String weight = "weight";

    public static final String pulse_max = "pulse_max";
    public static final String pulse_average = "pulse_average";
    public static final String intensity = "intensity";
    public static final String model = "model";

    public static final String group_name = "group_name";
    public static final String group_raw_name = "group_raw_name";

    public static final String templates = "templates";
    public static final String workout_order = "workout_order";

    public static final User User = new User();

    public static final Notation Notation = new Notation();
    /**
     * Workout is the same object as Notation.Workout, so both paths read identical keys.
     */
    public static final Workout Workout = Notation.Workout;

    public static final Coaches Coaches = new Coaches();

    public static final Resources Resources = new Resources();

    public static final Stream Stream = new Stream();

    /**
     * Starts on S's static fields, hence the null instance; a misnamed key, logged by the
     * recursive call, becomes an unchecked exception here.
     */
    public static void checkFields() {
        if (!checkFields(S.class, null)) {
            throw new RuntimeException("Some S.string are incorrect");
        }
    }

    // Verifies via reflection that every String key equals its field name, recursing into nested key holders
    public static boolean checkFields(Class<?> c, Object o) {
        try {
            boolean result = true;

            for (Field f : c.getDeclaredFields()) {
                // A non-final field is only logged and does not make the result false.
                if (!Modifier.isFinal(f.getModifiers())) {
                    Log.e("S", c.getSimpleName() + "." + f.getName() + " is not final");
                }

                if (f.getType() == String.class) {
                    String str = (String) f.get(o);
                    String fieldname = f.getName();

                    // Java keywords cannot be field names, so class_ may hold "class" and long_
                    // may hold "long"; every other String field must equal its own name.
                    if (!(fieldname.equals("class_") && str.equals("class")) &&
                            !(fieldname.equals("long_") && str.equals("long")) &&
                            !fieldname.equals(str)) {
                        result = false;
                        Log.e("S", c.getSimpleName() + "." + f.getName() + " has incorrect name");
                    }
                } else if (f.getAnnotation(SkipCheck.class) == null) {
                    // Non-String fields are checked as nested holders with their own instance
                    // unless annotated SkipCheck; because of the short-circuit, once result is
                    // false the later holders are not walked or logged.
                    result = result && checkFields(f.getType(), f.get(o));
                }
            }

            return result;

        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // Reached only when a field cannot be read, which counts as a failed check.
        return false;
    }

    /**
     * The first argument must be non-null, since equals is called on it; a null candidate simply
     * does not match.
     */
    public static boolean is(String a, String b) {
        return a.equals(b);
    }

    public static boolean is(String a, String b, String c) {
        return a.equals(b) || a.equals(c);
    }

    public static boolean is(String a, String b, String c, String d) {
        return a.equals(b) || a.equals(c) || a.equals(d);
    }

    public static boolean is(String a, String b, String c, String d, String e) {
        return a.equals(b) || a.equals(c) || a.equals(d) || a.equals(e);
    }

    public static boolean is(String a, String b, String c, String d, String e, String f) {
        return a.equals(b) || a.equals(c) || a.equals(d) || a.equals(e) || a.equals(f);
    }
}
