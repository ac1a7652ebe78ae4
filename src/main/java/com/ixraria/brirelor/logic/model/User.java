/*
 * Holds the key strings for user records as final fields, each equal to its field name, and
 * exposes preference keys through a nested Preferences instance; S.User is a shared instance.
 */
package com.ixraria.brirelor.logic.model;

public class User {
    public final String token = "token";
    public final String culture = "culture";
    public final String username = "username";
    public final String password = "password";
    public final String email = "email";
    public final String sex = "sex";
    public final String preferences = "preferences";
    public final String user_id = "user_id";
    public final String image = "image";
    public final String firstname = "firstname";
    public final String lastname = "lastname";

    public final String external_connections = "external_connections";
    public final String id = "id";
    public final String created_at = "created_at";
    public final Preferences Preferences = new Preferences();

    User() {
    }
}
