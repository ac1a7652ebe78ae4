/*
 * Queries /v2/diarynotation for notations in a date range, with offset and limit paging, an
 * optional list of types and a planned-notations flag. onResult copies each entry's type into that
 * entry's data submodel.
 */
package com.ixraria.brirelor.logic.request.diary;

import android.text.TextUtils;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.LoadableModelRequest;

import java.util.List;

public class GetNotationRequestV2 extends LoadableModelRequest {

    int offset;
    int limit;
    String minDate;
    String maxDate;
    boolean plannedNotations;
    List<String> types;

    public GetNotationRequestV2(int offset, int limit, String minDate, String maxDate, boolean plannedNotations, List<String> types) {
        this.offset = offset;
        this.limit = limit;
        this.minDate = minDate;
        this.maxDate = maxDate;
        this.plannedNotations = plannedNotations;
        this.types = types;
    }

    @Override
    public String getPath() {
        return "/v2/diarynotation";
    }

    @Override
    public Model getRequest() {
        Model model = Model.of(
                "offset", offset,
                "limit", limit,
                "min_date", minDate,
                "max_date", maxDate,
                "planned_notations", plannedNotations);
        // A null types list leaves the types key out. Otherwise the list is joined with commas, so
        // [workout, pulse] becomes "workout,pulse".
        if (null != types) {
            model.put("types", TextUtils.join(",", types));
        }
        return model;
    }

    @Override
    public void onResult(Model result) throws Exception {
        List<Model> diarynotations = result.getModelList("diarynotations");
        // Each entry's outer type is copied inside, so the data model carries its own
        // notation_type.
        for (Model model : diarynotations) {
            Model submodel = model.getModel("data");
            submodel.put("notation_type", model.getString("type"));
        }
    }
}
