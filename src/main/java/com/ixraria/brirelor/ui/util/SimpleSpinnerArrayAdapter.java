/*
 * Supplies string items to a Spinner. Both views share initView, which inflates a built-in spinner
 * layout once per recycled view and caches its text view in the tag. The layout passed in also
 * decides the text: rows built from simple_spinner_dropdown_item get a fixed suffix appended,
 * while the others show the item as is.
 */
package com.ixraria.brirelor.ui.util;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

public class SimpleSpinnerArrayAdapter extends ArrayAdapter<String> implements SpinnerAdapter {

    private final LayoutInflater layoutInflater;

    public SimpleSpinnerArrayAdapter(Activity context, String[] resource) {
        super(context, android.R.layout.simple_spinner_item, resource);
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The collapsed spinner view is built from the dropdown item layout, which initView uses
        // to add the suffix.
        return initView(position, convertView, android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Dropdown rows are built from the plain spinner item layout and show the bare string.
        return initView(position, convertView, android.R.layout.simple_spinner_item);
    }

    private View initView(int position, View convertView, int resource) {
        if (convertView == null) {
            // Inflated only for a new view; the text view found here is stored in the tag so
            // reused views skip findViewById.
            convertView = layoutInflater.inflate(resource, null);
            assert convertView != null;
            convertView.setTag(convertView.findViewById(android.R.id.text1));
        }
        final TextView textView = (TextView) convertView.getTag();
        // The layout id doubles as the switch between the two text forms.
        if (resource == android.R.layout.simple_spinner_dropdown_item) {
            // this is the selected
            textView.setText(getItem(position) + " ho");
        } else {
            // this is the dropdown
            textView.setText(getItem(position));
        }
        return convertView;
    }
}
