/*
 * Fills an injury, rest or illness item: picks the title from the model's "type", then puts the
 * day count into the first info box and the end date into the third.
 */
package com.ixraria.brirelor.ui.streamlist;

import android.content.Context;

import com.ixraria.brirelor.logic.model.Model;
import com.brirelor.R;

public class InjuryHandler extends BaseHandler {
    public InjuryHandler(Context context, ItemView itemView) {
        super(context, itemView);
    }

    @Override
    void update(Model data, NotationItemHolder notationItemHolder) {
        // A type other than the three known ones leaves the title as this empty string.
        String titleRes = "";

        String injuryType = data.getString("type");
        if ("injury".equals(injuryType)) {
            titleRes = resources.getString(R.string.Injury);
        } else if ("rest".equals(injuryType)) {
            titleRes = resources.getString(R.string.Rest);
        } else if ("sick".equals(injuryType)) {
            titleRes = resources.getString(R.string.Illness);
        }

        notationItemHolder.updateTitle(data, titleRes);

        Integer days = data.getInt("days");
        // The integer only picks the plural form, e.g. 1 selects the singular of R.plurals.days,
        // while the text shown is the string form of "days".
        if (days != null) {
            notationItemHolder.firstBox.update(data.getString("days"),
                resources.getQuantityString(R.plurals.days, days),
                R.drawable.time2);
        }

        // When "end_date" is null InfoBoxHolder.update shows nothing.
        notationItemHolder.thirdBox.update(data.getString("end_date"), resources.getString(R.string.end_date),
            R.drawable.calendar_2);
    }
}
