package com.ixraria.brirelor.ui.diary.edit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixraria.brirelor.logic.model.Model;
import com.brirelor.R;

import java.util.List;

/**
 * Spinner adapter over workout activities. The selected row and the dropdown rows both use the
 * given layout, which shows the activity's "name" in R.id.text and its icon in R.id.icon.
 */
public class ActivitySpinnerArrayAdapter extends ArrayAdapter<Model> {
    private final int resource;
    private LayoutInflater inflater;

    public ActivitySpinnerArrayAdapter(Context context, int resource, List<Model> activities) {
        super(context, resource, activities);
        this.resource = resource;
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return initView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return initView(position, convertView, parent);
    }

    private View initView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(resource, parent, false);
        }
        Model activity = getItem(position);
        TextView textView = (TextView) convertView.findViewById(R.id.text);
        textView.setText(activity.getString("name"));

        // Same icon lookup as ActivitiesArrayAdapter: w_workout_<icon_id>, or w_workout_1 when
        // there is no such drawable.
        int resourceId = getContext().getResources().getIdentifier("w_workout_" + activity.getString("icon_id"), "drawable", getContext().getPackageName());
        if (resourceId == 0) {
            resourceId = getContext().getResources().getIdentifier("w_workout_1", "drawable", getContext().getPackageName());
        }
        ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
        icon.setImageDrawable(getContext().getResources().getDrawable(resourceId));
        return convertView;
    }
}
