/*
 * Fills a feeling item: sets the title from a string resource, hides the grey info box and shows
 * the model's "feeling" text in the big comment view, which stays unchanged when that text is
 * empty.
 */
package com.ixraria.brirelor.ui.streamlist;

import android.content.Context;
import android.view.View;

import com.ixraria.brirelor.logic.model.Model;
import com.brirelor.R;

public class FeelingHandler extends BaseHandler {
    public FeelingHandler(Context context, ItemView itemView) {
        super(context, itemView);
    }

    @Override
    void update(Model data, NotationItemHolder notationItemHolder) {
        notationItemHolder.updateTitle(data, resources.getString(R.string.Current_shape));
        notationItemHolder.greyBox.setVisibility(View.GONE);
        notationItemHolder.updateBigComment(data.getString("feeling"));
    }
}
