/*
 * Holds key strings for coach records as final fields whose values equal their names, with nested
 * holders for user and instruction keys.
 */
package com.ixraria.brirelor.logic.model;

public class Coach {
	public final String id = "id";
	public final String type = "type";
	public final String product = "product";
	public final String user = "user";
	public final CoachUser User = new CoachUser();
	public final String instructions = "instructions";
	public final CoachInstruction Instruction = new CoachInstruction();
	public String unique_id = "unique_id";

	Coach() {
	}
}
