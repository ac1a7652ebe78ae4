/*
 * Fills a measurements item in one of two forms depending on ItemView. In Details mode it inflates
 * one row per measure into extraDetailsLayout with name, comment, converted value and change;
 * otherwise it adds compact "name (value unit)" pairs to flowLayout with separators between them.
 * Measures come from the model's "measures" list, sorted by "measure_id" through Utilities before
 * display. Each value is converted to the preferred unit by Utilities.convertUnitForDisplay with
 * the UNIT_MEASURES setting, which returns a model holding "value" and "unit".
 */
package com.ixraria.brirelor.ui.streamlist;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.ui.settings.SettingsActivity;
import com.ixraria.brirelor.ui.util.CustomTextView;
import com.ixraria.brirelor.ui.util.Utilities;
import com.brirelor.R;

import java.util.Iterator;
import java.util.List;

public class MeasureHandler extends BaseHandler {

    public MeasureHandler(Context context, ItemView itemView) {
        super(context, itemView);
    }

    @Override
    void update(Model data, NotationItemHolder notationItemHolder) {
        // Both branches set the same title and hide the grey box; they differ in which container
        // is shown, and clearing it drops rows added for an earlier item.
        if (itemView == ItemView.Details) {
            notationItemHolder.updateTitle(data, resources.getString(R.string.measures));
            if (notationItemHolder.greyBox != null) {
                notationItemHolder.greyBox.setVisibility(View.GONE);
            }

            notationItemHolder.extraDetailsLayout.setVisibility(View.VISIBLE);
            notationItemHolder.extraDetailsLayout.removeAllViews();
        }
        else {
            notationItemHolder.updateTitle(data, resources.getString(R.string.measures));
            if (notationItemHolder.greyBox != null) {
                notationItemHolder.greyBox.setVisibility(View.GONE);
            }
            notationItemHolder.flowLayout.setVisibility(View.VISIBLE);
            notationItemHolder.flowLayout.removeAllViews();
        }

        List<Model> measureModels = data.getModelList("measures");
        // Sorting has to precede the loop because rows are appended in list order.
        Utilities.instance().sortMeasurements(measureModels, "measure_id");

        // An explicit Iterator is used so the compact branch can ask hasNext() and leave the
        // separator off the last measure.
        for (Iterator<Model> iterator = measureModels.iterator(); iterator.hasNext();) {
            Model measureModel = iterator.next();

            if (itemView == ItemView.Details) {
                // Inflating without attaching returns the row on its own so its views can be
                // filled before it is added at the end of this branch.
                View detailsItem = inflater.inflate(R.layout.measure_details_item, notationItemHolder.extraDetailsLayout, false);
                TextView name = (TextView) detailsItem.findViewById(R.id.measure_name);
                TextView comment = (TextView) detailsItem.findViewById(R.id.comment);
                TextView measurementText = (TextView) detailsItem.findViewById(R.id.measurement);
                TextView changeText = (TextView) detailsItem.findViewById(R.id.change);

                String commentString = measureModel.getString("comment", "");
                name.setText(measureModel.getString("measure"));

                // An empty or missing comment hides the comment line instead of leaving a blank row.
                if (commentString.length() == 0) {
                    comment.setVisibility(View.GONE);
                }
                else {
                    comment.setText(commentString);
                }

                float value = measureModel.getFloat("value");
                Model preferred = Utilities.convertUnitForDisplay(
                        context, value, SettingsActivity.UNIT_MEASURES);
                // Two fixed decimals with a space, e.g. 72.5 in "cm" shows "72.50 cm".
                measurementText.setText(String.format("%.2f %s", preferred.getFloat("value"), preferred.getString("unit")));

                Float change = measureModel.getFloat("change");
                // A missing or zero change uses INVISIBLE rather than GONE, so the row keeps the
                // space of the change text; otherwise e.g. -1.5 shows "(-1.50 cm)".
                if (change == null || change == 0) {
                    changeText.setVisibility(View.INVISIBLE);
                }
                else {
                    preferred = Utilities.convertUnitForDisplay(
                    context, change, SettingsActivity.UNIT_MEASURES);
                    changeText.setText(String.format("(%.2f %s)", preferred.getFloat("value"), preferred.getString("unit")));
                }
                notationItemHolder.extraDetailsLayout.addView(detailsItem);
            }
            else {
                // The compact pair is a LinearLayout with its default horizontal orientation
                // holding a blue name label followed by the value label, both in the small font
                // size.
                LinearLayout linearLayout = new LinearLayout(getContext());
                CustomTextView lead = new CustomTextView(getContext());
                lead.setTextColor(resources.getColor(R.color.holo_blue_dark));
                lead.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.font_small));
                CustomTextView trail = new CustomTextView(getContext());
                trail.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.font_small));

                linearLayout.addView(lead);
                linearLayout.addView(trail);

                lead.setText(measureModel.getString("measure"));
                float value = measureModel.getFloat("value");
                Model preferred = Utilities.convertUnitForDisplay(
                        context, value, SettingsActivity.UNIT_MEASURES);
                // No space before the unit in this form, e.g. "(72.50cm)".
                trail.setText(String.format("(%.2f%s)", preferred.getFloat("value"), preferred.getString("unit")));

                notationItemHolder.flowLayout.addView(linearLayout);

                // The separator goes into the pair's own layout after the value, so three measures
                // get two separators.
                if (iterator.hasNext()) {
                    inflater.inflate(R.layout.notation_item_separator, linearLayout, true);
                }
            }

        }

    }
}
