/*
 * Fetches one diary notation by type and id. getPath asks Notation.getNotationPath for the type's
 * get endpoint, getRequest sends the id under a type-derived key, and onResult stamps the type
 * onto the response. getRequest rewrites notationType, and getPath, onResult, getNotationType,
 * equals and hashCode all read that field, so their results depend on whether getRequest has
 * already run.
 */
package com.ixraria.brirelor.logic.request.diary;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.model.S;
import com.ixraria.brirelor.logic.request.LoadableModelRequest;
import com.ixraria.brirelor.logic.request.diary.util.Notation;

public class GetNotationRequest extends LoadableModelRequest {
    protected String notationType;
    protected String id;

    public GetNotationRequest(String notationType, String id) {
        super();
        this.notationType = notationType;
        this.id = id;
    }

    @Override
    public long getExpire() {
        return -1L;
    }

    @Override
    public String getPath() {
        return Notation.getNotationPath(notationType, "get");
    }

    @Override
    public Model getRequest() {
        // A type of "steps" is changed in place to "step", giving the key step_id. "pulse" with id
        // 7 gives pulse_id: 7.
        if (notationType.equals("steps")) notationType = "step";

        String id_key = notationType + "_id";

        Model result = Model.of(id_key, id);
        return result;
    }

    @Override
    public void onResult(Model result) throws Exception {
        // The response gets notation_type before the injury and measure cases call result.move on
        // it.
        result.put("notation_type", this.notationType);

        if(S.is(this.notationType, "injury")) {
            result.move("value", "type");
        }else if(S.is(this.notationType, "measure")){
            result.move("measures", "measures");
        }
    }

    @Override
    public String getNotationType() {
        return notationType;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GetNotationRequest that = (GetNotationRequest) o;

        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        return notationType != null ? notationType.equals(that.notationType) : that.notationType == null;

    }

    @Override
    public int hashCode() {
        int result = notationType != null ? notationType.hashCode() : 0;
        result = 31 * result + (id != null ? id.hashCode() : 0);
        return result;
    }

    @Override
    protected String getKeyExtra() {
        return "GetNotationRequest";
    }
}
