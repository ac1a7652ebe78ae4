/*
 * Fills a pulse row: a Pulse title, the "value" field with a bpm unit as the title quantity, and
 * the "change" field formatted with bpm in the first box.
 */
package com.ixraria.brirelor.ui.streamlist;

import android.content.Context;

import com.ixraria.brirelor.logic.model.Model;
import com.brirelor.R;

public class PulseHandler extends BaseHandler {

    public PulseHandler(Context context, ItemView itemView) {
        super(context, itemView);
    }

    @Override
    void update(Model notation, NotationItemHolder holder) {
        holder.updateTitle(notation, resources.getString(R.string.Pulse));
        String bpm = resources.getString(R.string.bpm);
        holder.updateTitleQuantity(notation.getString("value"), bpm);
        holder.firstBox.update(tryFormat("%s %s",
                notation.get("change"), bpm),
                resources.getString(R.string.change), R.drawable.change2);
    }
}
