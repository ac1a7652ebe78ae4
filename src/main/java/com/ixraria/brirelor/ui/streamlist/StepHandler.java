/*
 * Fills a steps row with a Steps title and the "change" field in the first box. The "value" field
 * is the title quantity, with the same Steps string as its unit.
 */
package com.ixraria.brirelor.ui.streamlist;

import android.content.Context;

import com.ixraria.brirelor.logic.model.Model;
import com.brirelor.R;

public class StepHandler extends BaseHandler {

    public StepHandler(Context context, ItemView itemView) {
        super(context, itemView);
    }

    @Override
    void update(Model notation, NotationItemHolder holder) {
        holder.updateTitle(notation, resources.getString(R.string.Steps));
        String steps = resources.getString(R.string.Steps);
        holder.firstBox.update(notation.getString("change"),
                resources.getString(R.string.change), R.drawable.change2);
        holder.updateTitleQuantity(notation.getString("value"), steps);
    }
}
