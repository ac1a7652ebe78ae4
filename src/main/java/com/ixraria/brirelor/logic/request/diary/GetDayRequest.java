/*
 * Loads every notation of one calendar day by reusing the v2 diary notation query with fixed
 * arguments. Equality and hashing use only the date, so two requests for the same day compare
 * equal.
 */
package com.ixraria.brirelor.logic.request.diary;

import com.ixraria.brirelor.logic.model.Model;

import java.util.Arrays;
import java.util.List;

public class GetDayRequest extends GetNotationRequestV2 {

    private static final List<String> types = Arrays.asList(
            "workout",
            "pulse",
            "image",
            "weight",
            "task",
            "nutrition",
            "measure",
            "feeling",
            "injury",
            "steps");
    private String date;

    public GetDayRequest(String date) {
        // Offset 0 and limit 100 fetch up to 100 entries. The min and max dates are both the given
        // date, planned notations are included, and the ten listed types are requested.
        super(0, 100, date, date, true, types);
        this.date = date;
    }

    @Override
    public void onResult(Model result) throws Exception {
        super.onResult(result);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GetDayRequest that = (GetDayRequest) o;

        return date != null ? date.equals(that.date) : that.date == null;

    }

    @Override
    public int hashCode() {
        return date != null ? date.hashCode() : 0;
    }
}
