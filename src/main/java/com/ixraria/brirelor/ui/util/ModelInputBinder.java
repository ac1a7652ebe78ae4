/*
 * Copies values from a Model into form widgets and records a saver for each binding that later
 * writes the widget's current value back. Bind methods fill the views at once. readBack then runs
 * every saver in the order it was bound and returns the same model, now updated. There are
 * bindings for text, integers, floats, spinners and switches, and bindSaver adds custom write-back
 * steps to the same sequence.
 */
package com.ixraria.brirelor.ui.util;

import android.content.Context;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.google.common.primitives.Floats;
import com.ixraria.brirelor.logic.model.Model;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class ModelInputBinder {
    private Model model;
    private Context context;

    public ModelInputBinder(Model m, Context context) {
        model = m;
        this.context = context;
    }

    /**
     * Savers build up for the life of the binder, so binding the same view twice adds two savers
     * and both run on readBack.
     */
    private List<Runnable> savers = new ArrayList<>();

    public void bindInt(final TextView input, final String propertyName) {
        if(input == null) return;

        // When the value reads as 0, the field keeps its existing text, for example staying empty
        // instead of showing 0.
        if(model.getInt(propertyName, 0)!=0) {
            input.setText(model.getString(propertyName));
        }

        savers.add(new Runnable() {
            @Override
            public void run() {
                String sTmp = input.getText().toString();
                // An empty field leaves the model's value unchanged.
                if("".equals(sTmp)) return;
                Integer tmp = Integer.valueOf(input.getText().toString());
                if(tmp == null) return;

                model.put(propertyName, tmp);
            }
        });
    }

    public void bind(final TextView input, final String propertyName) {
        if(input == null) return;
        input.setText(model.getString(propertyName));

        savers.add(new Runnable() {
            @Override
            public void run() {
                model.put(propertyName, input.getText().toString());
            }
        });
    }

    public void bindSpinner(final Spinner spinner, final List<String> values, final String property) {
        // indexOf returns -1 when the stored string is not among values, so the spinner falls back
        // to the first entry.
        int selected = values.indexOf(model.getString(property));
        if(selected<0)
            selected = 0;
        spinner.setSelection(selected);

        savers.add(new Runnable() {
            @Override
            public void run() {
                // The selected position indexes values directly, so values must list the spinner's
                // items in the same order.
                model.put(property, values.get(spinner.getSelectedItemPosition()));
            }
        });
    }

    public void bindSpinnerInt(final Spinner spinner, final List<Integer> values, final String property) {
        int selected = values.indexOf(model.getInt(property));
        if(selected<0)
            selected = 0;
        spinner.setSelection(selected);

        savers.add(new Runnable() {
            @Override
            public void run() {
                model.put(property, values.get(spinner.getSelectedItemPosition()));
            }
        });
    }

    /**
     * Runs savers in binding order, so when two bindings share a property the later one's value
     * wins.
     */
    public Model readBack() {
        for(Runnable r : savers) {
            r.run();
        }
        return model;
    }

    public void bindSaver(Runnable runnable) {
        savers.add(runnable);
    }

    public void bindFloat(final TextView input, final String propertyName, final String pattern) {
        // An empty type skips unit conversion in both directions.
        bindFloat(input, propertyName, pattern, "");
    }

    public void bindFloat(final TextView input, final String propertyName, final String pattern, final String type) {
        if(input == null) return;

        String val = model.getString(propertyName);
        if(val != null && !"".equals(val)) {
            Float tmp = Floats.tryParse(val);
            if(!"".equals(type)) {
                Model converted = Utilities.convertUnitForDisplay(context, tmp, type);
                tmp = converted.getFloat("value");
            }
            if(tmp != null) {
                // With pattern "0.0", a stored "12.34" shows as "12.3", using the separators from
                // getDecimalFormatSymbols.
                NumberFormat f = new DecimalFormat(pattern, Utilities.instance().getDecimalFormatSymbols());
                input.setText(f.format(tmp));
            }
        }

        savers.add(new Runnable() {
            @Override
            public void run() {
                String sTmp = input.getText().toString();
                if("".equals(sTmp)) return;
                Float tmp = Floats.tryParse(input.getText().toString());

                // Text is converted back to API units only when the type is non-empty and the text
                // parses; otherwise the raw text is stored as a string.
                if(!"".equals(type) && tmp != null) {
                    Model converted = Utilities.convertUnitForAPI(context, tmp, type);
                    sTmp = converted.getFloat("value").toString();
                }

                model.put(propertyName, sTmp);
            }
        });
    }

    public void bindSwitch(final Switch switchView, final String propertyName) {
        if(switchView == null) return;

        // The switch starts unchecked when getBoolean falls back to its false default.
        switchView.setChecked(model.getBoolean(propertyName, false));

        savers.add(new Runnable() {
            @Override
            public void run() {
                model.put(propertyName, switchView.isChecked());
            }
        });
    }
}
