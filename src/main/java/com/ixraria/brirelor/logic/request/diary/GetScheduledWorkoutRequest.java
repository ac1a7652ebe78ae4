/*
 * Fetches a scheduled workout for a diary scheme day from /diary/getScheduledWorkout. Both ids are
 * sent as given, and onResult puts the notationType passed to the constructor into the response
 * under notation_type.
 */
package com.ixraria.brirelor.logic.request.diary;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.LoadableModelRequest;

public class GetScheduledWorkoutRequest extends LoadableModelRequest {

    private final String diaryschemeId;
    private final String dayId;
    private String notationType;

    public GetScheduledWorkoutRequest(String diaryschemeId, String dayId, String notationType) {
        this.diaryschemeId = diaryschemeId;
        this.dayId = dayId;
        this.notationType = notationType;
    }

    @Override
    public long getExpire() {
        // getExpire is overridden to -1, the same value GetNotationRequest returns.
        return -1;
    }

    @Override
    public String getPath() {
        return "/diary/getScheduledWorkout";
    }

    @Override
    public Model getRequest() {
        return Model.of("diaryscheme_id", diaryschemeId, "day_id", dayId);
    }

    @Override
    public void onResult(Model result) throws Exception {
        result.put("notation_type", notationType);
    }
}
