package com.ixraria.brirelor.logic.model;

/**
 * Key names for image notations. Each value equals its field name.
 */
public class ImageNotation {
    public final String id = "id";
    public final String date = "date";
    public final String images = "images";
    public final String add_images = "add_images";
    public final String delete_image_ids = "delete_image_ids";
    public final String large_url = "large_url";
    public final String description = "description";

    ImageNotation() {
    }
}
