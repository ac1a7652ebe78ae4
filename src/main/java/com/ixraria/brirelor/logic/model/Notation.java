/*
 * Holds the key names that every diary notation shares, plus one nested holder for each notation
 * type, so a key is reached by a path such as Workout.StrengthExercise.Set.reps. Only code in this
 * package can create one, because the constructor is package-private.
 */
package com.ixraria.brirelor.logic.model;

/**
 * Key names shared by every diary notation, and the holders for each notation type. Each value
 * equals its field name.
 */
public class Notation {
    public final String id = "id";
    public final String date = "date";
    public final String notation_type = "notation_type";
    public final String description = "description";
    public final String duration = "duration";
    public final String icon_id = "icon_id";
    /**
     * A field may have the same name as its own class, as Workout and Task do here, because Java
     * keeps field names and type names apart.
     */
    public final NotationTypes Types = new NotationTypes();
    public final Workout Workout = new Workout();
    public final ImageNotation Image = new ImageNotation();
    public final MeasureNotation Measure = new MeasureNotation();
    public final FeelingNotation Feeling = new FeelingNotation();
    public final InjuryNotation Injury = new InjuryNotation();
    public final Task Task = new Task();
    public final ValueNotation Value = new ValueNotation();
    public final PulseNotation Pulse = new PulseNotation();
    public final StepNotation Step = new StepNotation();
    public final WeightNotation Weight = new WeightNotation();

    Notation() {
    }
}
