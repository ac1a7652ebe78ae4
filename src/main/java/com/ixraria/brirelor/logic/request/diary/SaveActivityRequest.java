/*
 * Creates a custom activity through /diary/saveActivity from a name, a type and two integer ids
 * held in final fields.
 */
package com.ixraria.brirelor.logic.request.diary;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.ModelRequest;

public class SaveActivityRequest extends ModelRequest {
    private final String name;
    private final String type;
    private final int burnLevelId;
    private final int iconId;

    public SaveActivityRequest(String name, String type, int burnLevelId, int iconId) {
        this.name = name;
        this.type = type;
        this.burnLevelId = burnLevelId;
        this.iconId = iconId;
    }

    @Override
    public String getPath() {
        return "/diary/saveActivity";
    }

    @Override
    public Model getRequest() {

        // burnLevelId is sent under burn_level, not burn_level_id, while iconId keeps the icon_id
        // key.
        return Model.of("name", name, "type", type, "burn_level", burnLevelId, "icon_id", iconId);
    }

    @Override
    public void onResult(Model result) throws Exception {
    }
}
