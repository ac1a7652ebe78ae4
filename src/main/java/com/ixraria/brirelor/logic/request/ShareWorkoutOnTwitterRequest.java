/*
 * Asks the server to share one workout, identified by the id passed to the constructor, through
 * the diary share path in getPath; the response is not used.
 */
package com.ixraria.brirelor.logic.request;

import com.ixraria.brirelor.logic.model.Model;

public class ShareWorkoutOnTwitterRequest extends ModelRequest {
    private String id;

    public ShareWorkoutOnTwitterRequest(String id) {
        this.id = id;
    }

    @Override
    public String getPath() {
        return "/diary/shareWorkoutOnTwitter";
    }

    @Override
    public Model getRequest() {
        return Model.of("workout_id", id);
    }

    /**
     * Empty: success is signalled only by loadDataFromNetwork returning without throwing.
     */
    @Override
    public void onResult(Model model) throws Exception {

    }
}
