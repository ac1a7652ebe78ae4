/*
 * Model request that can be cached. getKey derives a cache key from the user, an extra string, the
 * path and the request fields. getExpire gives how long an entry stays valid in milliseconds: one
 * hour unless setExpire changes it.
 */
package com.ixraria.brirelor.logic.request;

import com.ixraria.brirelor.logic.model.Model;

import java.util.Map;

public abstract class LoadableModelRequest extends ModelRequest {

    public LoadableModelRequest() {
        super();
    }

    public String getId() {
        return null;
    }

    protected String getKeyExtra() {
        return "";
    }

    /**
     * Example: user ann, empty extra, path /diary/x and request {id=5} give ann__/diary/x_id-5.
     * Each non-word character then becomes _, giving ann___diary_x_id_5. Field order follows the
     * Model's iteration order.
     */
    public String getKey() {
        StringBuilder key = new StringBuilder();
        key.append(getGlobal("username"));
        key.append("_");
        key.append(getKeyExtra());
        key.append("_");
        key.append(getPath());
        Model request = getRequest();
        if (request != null) {
            for (Map.Entry<String, Object> entry : request.entrySet()) {
                key.append("_");
                key.append(entry.getKey());
                key.append("-");
                key.append(entry.getValue());
            }
        }
        return key.toString().replaceAll("[^\\w]", "_");
    }

    private long expire = 60l * 60l * 1000l;

    public long getExpire() {
        return expire;
    }

    /**
     * Returns this, cast to whatever type the caller assigns, for chaining; a mismatched target
     * type throws ClassCastException.
     */
    public <T> T setExpire(long expire) {
        this.expire = expire;
        return (T) this;
    }

    public String getNotationType() {
        return "workout";
    }
}
