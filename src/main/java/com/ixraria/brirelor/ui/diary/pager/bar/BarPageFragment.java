/*
 * Draws one day's bar and planned bar in a bar strip and sizes them from that day's minutes.
 * `onCreateView` reads the `position` and `timestamp` arguments, shows the day of the month, and
 * makes a `yyyy-MM-dd` key. `updateBar` looks that key up in a map of notations and scales
 * `minutes` and `planned_minutes` to the parent's height against a shared maximum. When the
 * activity implements `PositionChangeListener`, a tap on the bar sends this page's position to it.
 */
package com.ixraria.brirelor.ui.diary.pager.bar;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.inject.Inject;
import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.ui.diary.pager.PositionChangeListener;
import com.ixraria.brirelor.ui.shared.BrireLorFragment;
import com.brirelor.R;

import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class BarPageFragment extends BrireLorFragment {

	private static final String TAG = "BarPageFragment";

	private static DateTimeFormatter timeFormatter = DateTimeFormat.forPattern("HH:mm:ss");

	@Inject private LayoutInflater inflater;
	private ViewGroup rootView;
	private DateTime dateTime;
	private View barView;
	private View plannedBarView;
	private String date;
    private ViewGroup parent;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
        // Both arguments must be present in the bundle; a missing timestamp reads as 0.
        final int position = args.getInt("position");
		long startMillis = args.getLong("timestamp"); 

		dateTime = new DateTime(startMillis);
		// The key must match the map keys that `updateBar` looks up.
		date = dateTime.toString("yyyy-MM-dd");

        // The container is kept so `updateBar` can scale against its current height.
        parent = container;
		this.rootView =  (ViewGroup)inflater.inflate(R.layout.dairy_stats_bar_item, container, false);
		barView = rootView.findViewById(R.id.barItem);
		plannedBarView = rootView.findViewById(R.id.plannedBarView);
		TextView dateView = (TextView)rootView.findViewById(R.id.date);
		dateView.setText(dateTime.toString("dd"));


		SharedPreferences preferences = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
		String barsType = preferences.getString("bars-type", "normal");

		if (barsType.equals("random")) {
			// The random mode sets only the main bar, to 0 to 149 px; the planned bar keeps its
			// layout height.
			barView.getLayoutParams().height = (int)(Math.random() * 150);
		}
		else {
			// In every other mode both bars start flat until `updateBar` sizes them.
			barView.getLayoutParams().height = 0;
			plannedBarView.getLayoutParams().height = 0;
		}


		if (getActivity() instanceof PositionChangeListener) {
			rootView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The position captured from the arguments selects this bar's day in the
					// listener.
					PositionChangeListener activity = (PositionChangeListener)getActivity();
					activity.changePosition(position);
				}
			});

		}


		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		SharedPreferences preferences = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
		String barsType = preferences.getString("bars-type", "normal");
		if (!barsType.equals("normal")) {

		}

	}






	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Minute values last drawn, starting at 0; `updateBar` compares against them to skip redraws.
	 */
	long current = 0;
	long planned_current = 0;

	long previousMax = 0;

    public void updateBar(Map<String,Model> notations, long max) {

		Model notation = notations.get(date);

		long previous = current;
		long planned_previous = planned_current;

		// When the map has no entry for this date, the minute values from the previous call are
		// kept.
		if (notation != null) {
			current = notation.getInt("minutes", 0);
			planned_current = notation.getInt("planned_minutes", 0);
		}

		// The bars are resized only when a minute value or the maximum changed since the last
		// draw.
		if (previous != current || planned_previous != planned_current || previousMax != max) {
			previousMax = max;
            int height = parent.getHeight();


            // Integer scaling: 30 minutes at a parent height of 200 px with max 120 gives 30 * 200
            // / 120 = 50 px. `max` must be above zero, since long division by zero throws.
            int h = (int) (current * height / max);
            int ph = (int) (planned_current * height / max);
            setBarHeight(h, barView);
            setBarHeight(ph, plannedBarView);

            parent.invalidate();

        }
    }


	private void setBarHeight(int h, View bar) {
		ViewGroup.LayoutParams p = bar.getLayoutParams();
		p.height = h;
		// Setting the params again makes the view request a new layout with the changed height.
		bar.setLayoutParams(p);
	}

	public DateTime getDateTime() {
		return dateTime;
	}


}
