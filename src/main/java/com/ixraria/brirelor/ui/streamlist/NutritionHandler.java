/*
 * Fills a nutrition row. The title comes from the meal name, the three boxes show the
 * carbohydrate, protein and fat percentages from the nested "totals" model, and the kcal value is
 * the title quantity. The comment text is replaced with the bold template name over the
 * description.
 */
package com.ixraria.brirelor.ui.streamlist;

import android.content.Context;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;

import com.ixraria.brirelor.logic.model.Model;
import com.brirelor.R;

public class NutritionHandler extends BaseHandler {

    public NutritionHandler(Context context, ItemView itemView) {
        super(context, itemView);
    }

    @Override
    void update(Model notation, NotationItemHolder holder) {
        String title = "";
        // "breakfast", "lunch" and "dinner" map to their localized names; any other meal name gets
        // the generic Diet title.
        switch (notation.getString("meal_name")) {
            case "breakfast":
                title = getContext().getString(R.string.Breakfast);
                break;
            case "lunch":
                title = getContext().getString(R.string.Lunch);
                break;
            case "dinner":
                title = getContext().getString(R.string.Dinner);
                break;
            default:
                title = getContext().getString(R.string.Diet);
        }
        holder.updateTitle(notation, title);
        Model totals = notation.getModel("totals");

        // Values are shown as given with " %" appended, so a carbohydrates value of "40" shows as
        // "40 %".
        holder.firstBox.update( totals.getString("carbohydrates") + " %"
                , getContext().getString(R.string.Carbs), R.drawable.carb_icon);

        holder.secondBox.update(totals.getString("protein") + " %"
                , getContext().getString(R.string.Protein), R.drawable.protein_icon);

        holder.thirdBox.update(totals.getString("fat") + " %"
                , getContext().getString(R.string.Fat), R.drawable.fat_icon);

        holder.updateTitleQuantity(totals.getString("kcal"), " " + getContext().getString(R.string.kcal));
        // Outside Details the comment is capped at three lines with an ellipsis. setFilters
        // replaces the view's filters with a single 150-character length filter, which also trims
        // text set afterwards.
        if (this.itemView != ItemView.Details) {
            holder.commentText.setEllipsize(TextUtils.TruncateAt.END);
            holder.commentText.setMaxLines(3);
            InputFilter[] fArray = new InputFilter[1];
            fArray[0] = new InputFilter.LengthFilter(150);
            holder.commentText.setFilters(fArray);
        }
        // This replaces the comment text the adapter set from description or comment. The template
        // name is bold and sits on its own line above the description.
        Spanned style = Html.fromHtml("<b>" + notation.getString("template_name") + "</b><br/>" + notation.getString("description"));
        holder.commentText.setText(style);
    }

}
