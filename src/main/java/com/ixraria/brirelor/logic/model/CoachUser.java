/*
 * Holds the key strings of a coach's user record, each equal to its field name.
 */
package com.ixraria.brirelor.logic.model;

public class CoachUser {
	public final String id = "id";
	public final String first_name = "first_name";
	public final String last_name = "last_name";
	public final String username = "username";
	public final String image = "image";

	CoachUser() {
	}
}
