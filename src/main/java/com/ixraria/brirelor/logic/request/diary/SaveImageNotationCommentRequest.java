/*
 * Saves an image notation comment through /diary/saveImageNotationComment, posting the caller's
 * model itself as the payload. getRequest returns that same object, so the caller's later edits to
 * it are reflected in the payload.
 */
package com.ixraria.brirelor.logic.request.diary;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.ModelRequest;

public class SaveImageNotationCommentRequest extends ModelRequest {
    private Model model;

    public SaveImageNotationCommentRequest(Model model) {
        this.model = model;
    }

    @Override
    public String getPath() {
        return "/diary/saveImageNotationComment";
    }

    @Override
    public Model getRequest() {
        return this.model;
    }

    @Override
    public void onResult(Model result) throws Exception {
    }
}
