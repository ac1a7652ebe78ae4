/*
 * Holds resource key strings as final fields equal to their names, plus a nested Template
 * instance.
 */
package com.ixraria.brirelor.logic.model;

public class Resources {
	public final String activities = "activities";
	public final String tracks = "tracks";
	public final String is_recent = "is_recent";
	
	public final String measures = "measures";
	
	public final String strength_exercises = "strength_exercises";
	
	public final String templates = "templates";
	public final Template Template = new Template();
	
	public final String burn_levels = "burn_levels";
}
