/*
 * Shows a weekly training summary as five tappable rows: workouts, time, distance, weight lifted
 * and steps. onCreateView builds a single RequestAndListen whose listener clears the container and
 * adds one row per model key. onActivityCreated hands it to the shared manager's loadOnce.
 * refreshable() returns the same object, so a pull or menu refresh reruns the same request and
 * listener. Each row shows this week's and the average week's figures, fills a bar graph from the
 * same model and opens a detail web page when tapped.
 */
package com.ixraria.brirelor.ui.statistics;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixraria.brirelor.logic.RequestAndListen;
import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.statistics.GetTrainingSummaryRequest;
import com.ixraria.brirelor.ui.settings.SettingsActivity;
import com.ixraria.brirelor.ui.shared.ToastingModelListener;
import com.ixraria.brirelor.ui.util.Utilities;
import com.brirelor.R;

public class StatisticsWorkoutFragment extends RefreshingBrireLorFragment {
    /**
     * Assigned in onCreateView, so it is null until the view exists; onActivityCreated and
     * refreshable rely on that ordering.
     */
    private RequestAndListen requestAndListen;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.statistics_workout_fragment, container, false);
        final ViewGroup statsContainer = (ViewGroup)rootView.findViewById(R.id.container);

        // The anonymous ToastingModelListener handles toasts and the spinner on failure; only the
        // success rendering is defined here.
        requestAndListen = new RequestAndListen(new GetTrainingSummaryRequest(), new ToastingModelListener(getActivity()) {
            @Override
            protected void onSuccess(Model result) {
                // Clearing first makes a refresh replace the five rows instead of appending a
                // second set.
                statsContainer.removeAllViews();
                link(inflater, statsContainer, "https://www.stats-portal.example/resources.php/{culture}/workoutstats/{user_token}", result.getModel("workouts"), R.string.Workouts, R.drawable.stat_workout_icon, R.drawable.diary_bar_purple);
                link(inflater, statsContainer, "https://www.stats-portal.example/resources.php/{culture}/timestats/{user_token}", result.getModel("minutes"), R.string.Time, R.drawable.stat_time_icon, R.drawable.diary_bar);
                link(inflater, statsContainer, "https://www.stats-portal.example/resources.php/{culture}/distancestats/{user_token}", result.getModel("distance"), R.string.Distance, R.drawable.stat_distance_icon, R.drawable.diary_bar_holo_blue);
                link(inflater, statsContainer, "https://www.stats-portal.example/resources.php/{culture}/liftedweightstats/{user_token}", result.getModel("lifted_weight"), R.string.Weight_lifted, R.drawable.stat_weight_icon, R.drawable.diary_bar_green);
                link(inflater, statsContainer, "https://www.stats-portal.example/resources.php/{culture}/stepstats/{user_token}", result.getModel("steps"), R.string.Steps, R.drawable.stat_steps_icon, R.drawable.diary_bar_brown);
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // This is safe to call before super because onCreateView has already run and assigned
        // requestAndListen.
        getBrireLorManager().loadOnce(requestAndListen);
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Reads current_week and average_week from moduleData both as floats, for unit conversion, and
     * as strings, which are shown as-is for workouts, time and steps.
     */
    private void link(LayoutInflater inflater, ViewGroup container, final String url, Model moduleData, int titleId, int icon_id, int barBackground) {
        float current_week = moduleData.getFloat("current_week");
        float average_week = moduleData.getFloat("average_week");
        String averageWeekString =  moduleData.getString("average_week");
        String currentWeekString = moduleData.getString("current_week");

        // Falls back to an empty title when the fragment is detached, since getString needs an
        // attached activity.
        final String title = getActivity() != null ? getString(titleId) : "";
        String fancyTitle = title;
        // Distance and weight are converted to the user's unit and rounded by "%.0f" to whole
        // numbers, so 12.6 shows as "13"; the title gains a unit suffix, for example "Distance
        // (u)" when the conversion returns unit u.
        if(titleId ==  R.string.Distance) {
            Model current = Utilities.convertUnitForDisplay(getActivity(), current_week, SettingsActivity.UNIT_DISTANCE);
            currentWeekString = String.format("%.0f", current.getFloat("value"));
            Model average = Utilities.convertUnitForDisplay(getActivity(), average_week, SettingsActivity.UNIT_DISTANCE);
            averageWeekString = String.format("%.0f", average.getFloat("value"));
            // The unit in the title comes from the average's conversion.
            fancyTitle = String.format("%s (%s)", title, average.getString("unit"));
        } else if(titleId == R.string.Weight_lifted) {
            Model current = Utilities.convertUnitForDisplay(getActivity(), current_week, SettingsActivity.UNIT_WEIGHT);
            currentWeekString = String.format("%.0f", current.getFloat("value"));
            Model average = Utilities.convertUnitForDisplay(getActivity(), average_week, SettingsActivity.UNIT_WEIGHT);
            averageWeekString = String.format("%.0f", average.getFloat("value"));
            fancyTitle = String.format("%s (%s)", title, average.getString("unit"));

        }
        View itemView = inflater.inflate(R.layout.statistics_workout_item, container, false);
        assert itemView != null;
        // A tap opens the detail activity with the raw URL template and the plain title without
        // the unit suffix.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), StatisticsWebViewDetailsActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("title", title);
                startActivity(intent);
            }
        });

        ImageView icon = (ImageView) itemView.findViewById(R.id.icon);
        icon.setImageResource(icon_id);
        TextView titleView = (TextView) itemView.findViewById(R.id.title);
        titleView.setText(fancyTitle);
        ((TextView)itemView.findViewById(R.id.currentWeekNumber)).setText(currentWeekString);
        ((TextView)itemView.findViewById(R.id.avgWeekNumber)).setText(averageWeekString);

        ViewGroup graphContainer = (ViewGroup)itemView.findViewById(R.id.graphContainer);
        // The row is added to the container first, then its graphContainer is filled from the same
        // moduleData with this row's bar background.
        container.addView(itemView);

        Utilities.handleWeekGraph(inflater, graphContainer, moduleData, barBackground);
    }

    public static Fragment newInstance() {
        StatisticsWorkoutFragment statisticsFragment = new StatisticsWorkoutFragment();
        return statisticsFragment;
    }

    /**
     * Returns the same instance loaded in onActivityCreated, so a refresh reuses its request and
     * listener.
     */
    @Override
    public RequestAndListen refreshable() {
        return requestAndListen;
    }
}
