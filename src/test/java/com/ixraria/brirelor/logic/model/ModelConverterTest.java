/*
 * Checks that a Model survives ModelConverter.toJson, JSON text and ModelConverter.fromJson as an
 * equal Model. A key holding null is left out of the text, and JSON null reads back as absent.
 */
package com.ixraria.brirelor.logic.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelConverterTest {

    /** Nested models, lists of models and of strings, booleans and numbers survive JSON text. */
    @Test
    public void modelsRoundTripThroughJsonText() throws Exception {
        Model workout = Model.of("id", 42, "distance", 5.5, "stepping", true, "comment", "easy",
                "group", Model.of("name", "Legs", "raw_name", "legs"));
        workout.put("workout_order", Arrays.asList(Model.of("type", "exercise", "data", Model.of("reps", 8, "done", false)),
                Model.of("type", "rest")));
        workout.put("activities", Arrays.asList("12", "14"));
        // A null value is stored on purpose, so the test can check that it is not written out.
        workout.put("planned_workout_info", null);

        String text = ModelConverter.toJson(workout).toString();
        Model back = ModelConverter.fromJson(new JSONObject(text));

        // The round trip drops the null entry, so it is removed from the expected model before
        // comparing; otherwise assertEquals would fail.
        workout.remove("planned_workout_info");
        assertEquals(workout, back);
        assertFalse(text.contains("planned_workout_info"));
        // A false inside a nested model in a list must come back as a Boolean, not as text or
        // missing.
        assertEquals(Boolean.FALSE, back.getModelList("workout_order").get(0).getModel("data").get("done"));
        // JSON null reads as absent.
        assertTrue(ModelConverter.fromJson(new JSONObject("{\"image\":null}")).get("image") == null);
    }
}
