/*
 * Lists workouts between two dates through an HTTP GET on /v2/workout, paged by limit and offset
 * and optionally including planned workouts. All five parameters are final and fixed at
 * construction. onResult stamps every returned workout with notation_type workout.
 */
package com.ixraria.brirelor.logic.request.diary;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.LoadableModelRequest;
import com.ixraria.brirelor.logic.request.ModelRequest;

import java.util.List;

public class GetWorkoutsRequest extends LoadableModelRequest {
    private final String startDate;
    private final String endDate;
    private final int limit;
    private final int offset;
    private final boolean planned;

    public GetWorkoutsRequest(String startDate, String endDate, int limit, int offset, boolean planned) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.limit = limit;
        this.offset = offset;
        this.planned = planned;
    }

    @Override
    public String getPath() {
        return "/v2/workout";
    }

    @Override
    protected ModelRequest.HTTP_METHOD getMethod() {
        return ModelRequest.HTTP_METHOD.GET;
    }

    @Override
    public Model getRequest() {
        // The constructor takes limit before offset. Both are sent as ints alongside min_date,
        // max_date and planned_workouts.
        Model model = Model.of(
                "min_date", startDate,
                "max_date", endDate,
                "limit", limit,
                "offset", offset,
                "planned_workouts", planned);

        return model;
    }

    @Override
    public void onResult(Model result) throws Exception {
        List<Model> workouts = result.getModelList("workouts");
        // The workouts list is modified in place, so the caller sees the tag on the same models.
        for (Model workout : workouts) {
            workout.put("notation_type", "workout");
        }
    }
}
