/*
 * Lists notation type strings as final fields, each value equal to its field name; the
 * package-private constructor limits creation to this package.
 */
package com.ixraria.brirelor.logic.model;

public class NotationTypes {
	public final String workout = "workout";
	public final String feeling = "feeling";
	public final String steps = "steps";
	public final String pulse = "pulse";
	public final String image = "image";
	public final String weight = "weight";
	public final String measure = "measure";
	public final String injury = "injury";
	public final String task = "task";
	public final String nutrition = "nutrition";

	NotationTypes() {
	}
}
