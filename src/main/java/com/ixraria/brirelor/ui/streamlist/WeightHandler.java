/*
 * Binds a weight notation: the title, the value converted to the user's chosen weight unit with
 * two decimals, an optional change box in that unit, and a BMI box.
 */
package com.ixraria.brirelor.ui.streamlist;

import android.content.Context;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.ui.settings.SettingsActivity;
import com.ixraria.brirelor.ui.util.Utilities;
import com.brirelor.R;

public class WeightHandler extends BaseHandler {

    public WeightHandler(Context context, ItemView itemView) {
        super(context, itemView);
    }

    @Override
    void update(Model model, NotationItemHolder views) {
        views.updateTitle(model, resources.getString(R.string.Weight));
        Float value = model.getFloat("value");

        // The returned model holds the converted value and the unit label to show with it.
        Model valueMap = Utilities.convertUnitForDisplay(context, value, SettingsActivity.UNIT_WEIGHT);
        value = valueMap.getFloat("value");

        // The default locale decides the decimal separator; 72.456 shows as "72.46".
        views.updateTitleQuantity(String.format("%.2f", value), valueMap.getString("unit"));

        Float change = model.getFloat("change");
        // With no change value the first box is not updated and keeps whatever it showed before.
        if (change != null) {
            Model changeMap = Utilities.convertUnitForDisplay(context, change, SettingsActivity.UNIT_WEIGHT);
            change = changeMap.getFloat("value");
            views.firstBox.update(String.format("%.2f %s", change, changeMap.getString("unit")), resources.getString(R.string.change), R.drawable.change2);
        }

        views.secondBox.update(model.getFormatedFloat("0.#", "bmi"), resources.getString(R.string.BMI), R.drawable.bmi2);
    }
}
