/*
 * Adapts a list of activity Models to rows that show an icon, a name and a type label. Section
 * headers are worked out from the flags of each row and the row before it. The selected map, keyed
 * by activity id, replaces an activity's icon with a blue circle. The caller's map is kept rather
 * than copied, so changes made through getSelected are shared with the caller. A copy of the
 * starting list is kept, so each filter is given the full starting list even after the displayed
 * list changes.
 */
package com.ixraria.brirelor.ui.diary.pager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.ui.util.Utilities;
import com.brirelor.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActivitiesArrayAdapter extends ArrayAdapter<Model> {
    /**
     * Empty by default; replaced by the constructor's map when one is given.
     */
    private HashMap<String, Model> selected = new HashMap<String, Model>();
    /**
     * Snapshot taken in the constructor; later changes to the adapter's own list do not reach it.
     */
    private final ArrayList<Model> originalItemList = new ArrayList<Model>();
    private LayoutInflater inflater;

    public ActivitiesArrayAdapter(Context context, int resource, List<Model> itemList, HashMap<String, Model> selected) {
        super(context, resource, itemList);
        originalItemList.addAll(itemList);
        if (selected != null) {
            this.selected = selected;
        }
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Recycled rows reuse the ViewHolder stored in their tag, which saves the findViewById
        // calls.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.workout_edit_activites_list_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Remove top navigation by default, show only once
        holder.navigation_title.setVisibility(View.GONE);

        Model activity = getItem(position);
        boolean isRecent = activity.getBoolean("is_recent", false);
        boolean isHighlight = activity.getBoolean("highlight", false);
        // For position 0 an empty Model stands in, so the previous row's flags read as false.
        Model prevActivity = new Model();
        boolean isPrevHighlight = false;
        if (position > 0) {
            prevActivity = getItem(position - 1);
            isPrevHighlight = prevActivity.getBoolean("highlight", false);
        }

        // Headers mark where a run starts. A highlighted row gets the suggestions header only at
        // position 0. The first recent row at the top, or after a highlighted row, gets Recent.
        // The first non-recent row after a recent one gets Alphabetical. For flags highlight,
        // highlight, recent, recent, plain, headers show at positions 0, 2 and 4. A row that is
        // both highlighted and recent takes only the first branch.
        if (isHighlight) {
            if (position == 0) {
                holder.navigation_title.setVisibility(View.VISIBLE);
                holder.navigation_title_text.setText(getContext().getString(R.string.select_activities_suggestions_title));
            }
        }
        else if ((position == 0 || isPrevHighlight) && isRecent) {
            holder.navigation_title.setVisibility(View.VISIBLE);
            holder.navigation_title_text.setText(R.string.Recent);
        }
        else if (position > 0 && !isRecent) {
            boolean isPrevRecent = prevActivity.getBoolean("is_recent", false);
            // isRecent is already false here, so only the previous row's flag decides.
            if (isPrevRecent && !isRecent) {
                holder.navigation_title.setVisibility(View.VISIBLE);
                holder.navigation_title_text.setText(R.string.Alphabetical);
            }
        }

        holder.text.setText(activity.getString("name"));
        // A selected activity shows the blue circle instead of its workout icon.
        if (selected.containsKey(activity.getString("id"))) {
            holder.icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.blue_circle));
        }
        else {
            String iconName = "w_workout_" + activity.getString("icon_id");
            int resourceId = getContext().getResources().getIdentifier(iconName, "drawable", getContext().getPackageName());
            // An icon_id with no matching drawable falls back to w_workout_1. For example, icon_id
            // 999 with no w_workout_999 drawable shows w_workout_1.
            if (resourceId == 0) {
                System.out.println("xxx missing!! iconName = " + iconName);
                iconName = "w_workout_1";
                resourceId = getContext().getResources().getIdentifier(iconName, "drawable", getContext().getPackageName());
            }
            holder.icon.setImageDrawable(getContext().getResources().getDrawable(resourceId));
        }

        String type = activity.getString("type");
        // Runs after either icon choice, so selected rows also pass through setWorkoutCircleColor
        // with their type.
        Utilities.setWorkoutCircleColor(holder.icon, type);

        // Types other than these five leave the description text as it was.
        if (type.equals("cardiogym")) {
            holder.description.setText(String.format("(%s)", getContext().getString(R.string.Cardio_gym)));
        }
        else if (type.equals("cardio")) {
            holder.description.setText(String.format("(%s)",getContext().getString(R.string.Cardio)));
        }
        else if (type.equals("strength")) {
            holder.description.setText(String.format("(%s)",getContext().getResources().getString(R.string.Strength)));
        }
        else if (type.equals("sport")) {
            holder.description.setText(String.format("(%s)", getContext().getResources().getString(R.string.Sports)));
        }
        else if (type.equals("class")) {
            holder.description.setText(String.format("(%s)", getContext().getResources().getString(R.string.Class)));
        }

        return convertView;
    }

    /**
     * Holds a row's views, found once for each inflated row and kept in that row's tag.
     */
    static public class ViewHolder {
        ImageView icon;
        TextView text;
        TextView description;
        View navigation_title;
        TextView navigation_title_text;

        public ViewHolder(View view) {
            this.icon = (ImageView)view.findViewById(R.id.icon);
            this.text = (TextView)view.findViewById(R.id.name);
            this.description = (TextView)view.findViewById(R.id.description);
            this.navigation_title = view.findViewById(R.id.navigation_title);
            this.navigation_title_text = (TextView)view.findViewById(R.id.navigation_title_text);
        }
    }

    @Override
    public Filter getFilter() {
        // Returns a new filter on each call, built over the constructor's snapshot.
        return new ActivityListFilter(this, originalItemList);
    }

    /**
     * Returns the live map, not a copy.
     */
    public HashMap<String, Model> getSelected() {
        return this.selected;
    }
}
