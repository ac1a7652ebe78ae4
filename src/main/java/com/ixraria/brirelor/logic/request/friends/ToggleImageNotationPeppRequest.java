/*
 * Sets or clears a pepp on an image notation by sending its id under "image_id" with the pepp
 * flag. The flag is sent exactly as the caller gives it, not flipped here.
 */
package com.ixraria.brirelor.logic.request.friends;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.LoadableModelRequest;

public class ToggleImageNotationPeppRequest extends LoadableModelRequest {

    private final String id;
    private final boolean pepp;

    public ToggleImageNotationPeppRequest(String id, boolean pepp) {
        this.id = id;
        this.pepp = pepp;
    }

    @Override
    public String getPath() {
        return "/diary/toggleImageNotationPepp";
    }

    @Override
    public Model getRequest() {
        return Model.of("image_id", id, "pepp", pepp);
    }

    @Override
    public void onResult(Model response) throws Exception {
    }
}
