/*
 * Abstract base for handlers that fill a shared NotationItemHolder from a Model. Subclasses
 * implement update and use the inherited context, resources, inflater and ItemView mode. The
 * helpers turn possibly-null values into display strings and return null when an input is null,
 * which the holder's updaters and InfoBoxHolder.update treat as nothing to show.
 */
package com.ixraria.brirelor.ui.streamlist;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.ui.util.Utilities;

import java.text.DecimalFormat;

public abstract class BaseHandler {
    protected final Context context;
    protected final Resources resources;
    final LayoutInflater inflater;
    final ItemView itemView;

    public BaseHandler(Context context, ItemView itemView) {
        this.context = context;
        this.resources = context.getResources();
        this.itemView = itemView;
        // The inflater is fetched once here so subclasses such as MeasureHandler can inflate row
        // layouts on each update.
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public Context getContext() {
        return context;
    }

    /**
     * Called with the row's model and holder; implementations set the title through updateTitle
     * and make visible the parts they fill.
     */
    abstract void update(Model data, NotationItemHolder notationItemHolder);

    /**
     * The "#.##" pattern keeps at most two decimals and drops trailing zeros, e.g. 3.14159 gives
     * "3.14" and 2.0 gives "2", using the separators from Utilities.
     */
    protected String tryDecimal(Float value) {
        return value == null ? null
                : new DecimalFormat("#.##", Utilities.instance().getDecimalFormatSymbols()).format(value);
    }

    /**
     * 5.5 with "km" gives "5.5 km", a null unit gives just "5.5", and a null value gives null.
     */
    protected String decimalWithExtra(Float value, String unit) {
        String result = null;
        if (value == null) {
            result = null;
        }
        else {
            result = tryDecimal(value);
            if (unit != null) {
                result += " " + unit;
            }
        }

        return result;
    }

    /**
     * Any null argument makes the result null instead of formatting the text "null", e.g. ("%d
     * min", 5) gives "5 min" but ("%s/%s", 3, null) gives null.
     */
    protected String tryFormat(String format, Object ... values) {
        String result = null;

        for (Object value : values) {
            if (value == null) {
                return null;
            }
        }

        result = String.format(format, values);
        return result;
    }

}
