/*
 * Shows the date label for one page of a date pager. onCreateView reads the page position and
 * timestamp from the fragment arguments and inflates the view. onResume then formats the label,
 * using the Today, Yesterday and Tomorrow strings when the date is within one calendar day of now.
 * When the host activity implements PositionChangeListener, tapping the page asks it to move to
 * this page's position.
 */
package com.ixraria.brirelor.ui.diary.pager.date;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixraria.brirelor.ui.diary.pager.PositionChangeListener;
import com.brirelor.R;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class DatePageFragment extends Fragment {
	private static final String TAG = "DatePageFragment";
	private int position;
	private long timestamp;
	private View rootView;

	@Override
	public void onResume() {
		super.onResume();

		DateTime date = new DateTime(timestamp);
		TextView textView = (TextView) rootView.findViewById(R.id.textView);
		// The click listener is attached only when the host implements the interface, so the cast
		// inside onClick holds.
		if (getActivity() instanceof PositionChangeListener) {
			rootView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					PositionChangeListener activity = (PositionChangeListener) getActivity();
					activity.changePosition(position);
				}
			});
		}

		// The pattern gives the short weekday, the two-digit day and the short month in the
		// configured locale, for example "Mon 05 Mar" in English.
		String dateString = date.toString("EEE dd MMM", getActivity()
				.getResources().getConfiguration().locale);
		DateTime now = DateTime.now();
		// Whole calendar days between today and the page date, across years
		int daysFromNow = Days.daysBetween(now.toLocalDate(),
				date.toLocalDate()).getDays();

		// For example, a page for the previous day gives -1 and shows Yesterday, while a page two
		// days ahead gives 2 and keeps the formatted date.
		if (daysFromNow == 0) {
			dateString = getString(R.string.Today);
		} else if (daysFromNow == -1) {
			dateString = getString(R.string.Yesterday);
		} else if (daysFromNow == 1) {
			dateString = getString(R.string.Tomorrow);
		}

		textView.setText(dateString);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final Bundle args = getArguments();
		position = args.getInt("position");
		timestamp = args.getLong("timestamp");

		rootView = inflater.inflate(R.layout.diary_date_fragment, container,
				false);
		return rootView;
	}
}
