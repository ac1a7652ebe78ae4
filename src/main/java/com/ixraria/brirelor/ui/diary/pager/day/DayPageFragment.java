/*
 * Shows one diary day's notations as a list, with an empty-state view, pull-to-refresh and a
 * per-item context menu. onCreateView turns the timestamp argument into the yyyy-MM-dd key that
 * GetDayRequest uses and wires the views. onResume subscribes to the "DIARY" preferences and calls
 * reload, and onPause removes that subscription. Both reload and refresh deliver results to
 * getDayListener, which passes them to handleDayUpdate to rebuild the list newest first. A long
 * press stores the pressed item in contextItem and its menu info in info, and
 * onContextItemSelected reads both to edit, delete or perform it.
 */
package com.ixraria.brirelor.ui.diary.pager.day;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.model.S;
import com.ixraria.brirelor.logic.request.ModelListener;
import com.ixraria.brirelor.logic.request.diary.DeleteNotationRequest;
import com.ixraria.brirelor.logic.request.diary.GetDayRequest;
import com.ixraria.brirelor.logic.request.diary.GetWorkoutRequest;
import com.ixraria.brirelor.logic.request.diary.PerformPlannedWorkoutRequest;
import com.ixraria.brirelor.ui.diary.DiaryActivity;
import com.ixraria.brirelor.ui.diary.NotationDetailsActivity;
import com.ixraria.brirelor.ui.diary.NutritionDetailsActivity;
import com.ixraria.brirelor.ui.diary.edit.workout.BackgroundData;
import com.ixraria.brirelor.ui.shared.BrireLorActivity;
import com.ixraria.brirelor.ui.shared.BrireLorFragment;
import com.ixraria.brirelor.ui.shared.ToastingModelListener;
import com.ixraria.brirelor.ui.streamlist.ItemView;
import com.ixraria.brirelor.ui.streamlist.NotationListAdapter;
import com.ixraria.brirelor.ui.util.Utilities;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.brirelor.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.joda.time.DateTime;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;
import uk.co.senab.actionbarpulltorefresh.library.viewdelegates.ScrollYDelegate;

public class DayPageFragment extends BrireLorFragment {
	private static final String TAG = "DayPageFragment";
	private int position;
	private ListView listView;
	private String date;
	private View rootView;
	private ScrollView noActivityContainer;
	private View noActivityContainerInner;
	private TextView noActivityText;
	private SharedPreferences pref;
	private SharedPreferences.OnSharedPreferenceChangeListener refreshDiaryListener;
	private NotationListAdapter adapter;
	/**
	 * The item the last context menu was built for; the delete, edit and perform actions read it
	 * after the user picks an option.
	 */
	private Model contextItem;
	private PullToRefreshLayout mPullToRefreshLayout;
	/**
	 * The menu info from this fragment's last onCreateContextMenu. A context item selection is
	 * offered to each fragment in turn, so it is compared by identity to recognise this page's own
	 * menu.
	 */
	private AdapterView.AdapterContextMenuInfo info;

	public DayPageFragment() {
		Log.d(TAG, "Created");
	}

	/**
	 * Keeps the last successful day in oldResult, so a later failed request redraws that day
	 * instead of the not-cached message.
	 */
	private ModelListener getDayListener = new ModelListener() {
		public Model oldResult = null;

		@Override
		public void onRequestSuccess(Model result) {
			oldResult = result;

			if (result.getBoolean("fake_cache", false)) {
			}

			handleDayUpdate(result);
		}

		@Override
		public void onRequestFailure(SpiceException spiceException) {
			// The not-cached page is shown only when no request has succeeded yet in this
			// listener.
			if (oldResult == null) {
				showNotCachedPage();
			} else {
				handleDayUpdate(oldResult);
			}
		}
	};

	private void showNotCachedPage() {
		rootView.findViewById(R.id.progressScreen).setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		// getString needs the fragment to be attached, so the message is set only while there is
		// an activity.
		if (getActivity() != null) {
			String format = getString(R.string.diary_day_was_not_in_cache);
			noActivityText.setText(format);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final Bundle args = getArguments();
		position = args.getInt("position");
		long timestamp = args.getLong("timestamp");
		final DateTime dateTime = new DateTime(timestamp);
		// The zero-padded year-month-day string is the key passed to every GetDayRequest for this
		// page.
		date = dateTime.toString("yyyy-MM-dd");

		rootView = inflater.inflate(R.layout.diary_day_page_fragment,
				container, false);

		noActivityText = (TextView) rootView.findViewById(R.id.noActivityText);
		noActivityContainer = (ScrollView) rootView
				.findViewById(R.id.noActivityContainer);
		noActivityContainerInner = rootView
				.findViewById(R.id.noActivityContainerInner);

		mPullToRefreshLayout = (PullToRefreshLayout) rootView
				.findViewById(R.id.ptr_layout);

		// Tapping the empty-state view asks the host, cast to DiaryActivity, to add a new entry
		// for this page's date.
		noActivityContainerInner
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((DiaryActivity) getActivity())
								.onAddNewAction(dateTime);
					}
				});
		listView = (ListView) rootView.findViewById(R.id.diaryListView);

		adapter = new NotationListAdapter(getActivity(), ItemView.Day, false);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Model notation = (Model) listView.getAdapter().getItem(position);
				String type = notation.getString("notation_type");

				// Workout, image and measure notations open NotationDetailsActivity with their id.
				// Nutrition and task notations have their own paths, and any other type opens the
				// context menu.
				if (S.is(type, "workout", "image", "measure")) {
					DiaryActivity activity = (DiaryActivity) getActivity();
					String notationId = notation.getString("id");

					// Notations with an id are only kept as background data
					// when they are images
					if (notationId != null) {
						if (S.is(type, "image")) {
							BackgroundData.put("background_data_workout",
									notation);
						}

					} else {
						// A notation without an id can only be passed through BackgroundData, and
						// the details activity then receives a null id.
						BackgroundData
								.put("background_data_workout", notation);
					}

					NotationDetailsActivity.start(activity, type, notationId);
				} else if (S.is(type, "nutrition")) {
					NutritionDetailsActivity.start(getActivity(), notation);
				} else if (S.is(type, "task")) {
					BackgroundData.put("background_data_workout", notation);
					NotationDetailsActivity.start(getActivity(), type, null);
				} else {
					listView.showContextMenuForChild(view);
				}
			}
		});
		registerForContextMenu(listView);

		// Now setup the PullToRefreshLayout
		ActionBarPullToRefresh
				.from(getActivity())
				// The ListView and its empty view are marked as pullable
				.theseChildrenArePullable(
						new View[] { listView, noActivityContainer })
				.useViewDelegate(TextView.class, new ScrollYDelegate())
				.listener(new OnRefreshListener() {
					// The refresh is handed to the activity, and the indicator is cleared at once
					// rather than waiting for the request to finish.
					@Override
					public void onRefreshStarted(View view) {
						((DiaryActivity) getActivity()).refresh();

						// Reset layout
						mPullToRefreshLayout.setRefreshComplete();
					}
				}).setup(mPullToRefreshLayout);

		return rootView;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The menu info is stored before the early returns, so onContextItemSelected can still
		// match it.
		this.info = info;		
		
		if(getActivity() == null || listView == null) {
			return;
		}
		
		ListAdapter tempAdapter = listView.getAdapter();
		
		if(tempAdapter == null) {
			return;
		}
					
		contextItem = (Model) tempAdapter.getItem(info.position);
		
		if(contextItem == null) {
			return;
		}

		String viewTitle = contextItem.getString("view_title");
		
		if(viewTitle != null) {
			menu.setHeaderTitle(viewTitle);
		}

		// A planned workout of type "strength" gets perform, step and delete. Any other planned
		// workout gets perform and delete, and a plain notation gets edit and delete.
		Model model = contextItem.getModel("planned_workout_info");
		
		MenuInflater contextMenuInflater = getActivity().getMenuInflater();
		
		if(model != null) {
			if(contextItem.is("type", "strength")) {
				contextMenuInflater.inflate(R.menu.perform_step_delete, menu);
			} else {
				contextMenuInflater.inflate(R.menu.perform_delete, menu);
			}
		} else {
			contextMenuInflater.inflate(R.menu.edit_delete, menu);
		}
	}

	private interface PerformListener {
		void handlePerform(Model model);
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		boolean success = false;
		// Only handle selections from this fragment's own context menu
		if(info == this.info) {
			final BrireLorActivity brireLorActivity = (BrireLorActivity) getActivity();
			switch (item.getItemId()) {
			// Deletion needs a Yes in the dialog. It then deletes contextItem and, on success,
			// refreshes the diary through the activity.
			case R.id.delete: {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setTitle(R.string.Confirm_remove)
						.setMessage(R.string.Do_you_really_want_to_remove_notation)
						.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialogInterface, int i) {
								getBrireLorManager().execute(
										new DeleteNotationRequest(contextItem),
										new ToastingModelListener(
												getActivity()) {
											@Override
											public void onSuccess(Model model) {
												((DiaryActivity) getActivity())
														.refresh();

												// Reset layout
												mPullToRefreshLayout
														.setRefreshComplete();
											}
										});
							}
						}).setNegativeButton(R.string.No, null).show();

				success = true;
				break;
			}


			// Step performs the planned workout, then loads the resulting workout by the "id" that
			// handlePerform filled in and opens it in the editor with true.
			case R.id.step:
				handlePerform(new PerformListener() {
					@Override
					public void handlePerform(Model result) {
						getBrireLorManager().load(
								new GetWorkoutRequest(result
										.getString("id")),
								new ToastingModelListener(getActivity()) {
									@Override
									protected void onSuccess(Model result) {
										brireLorActivity.editNotation(result,
												true);
									}
								});
					}
				});
				success = true;
				break;
			// Perform performs the planned workout, shows a toast and re-requests this page's day.
			case R.id.perform:
				handlePerform(new PerformListener() {
					@Override
					public void handlePerform(Model result) {
						Toast.makeText(getActivity(), "Workout performed",
								Toast.LENGTH_SHORT).show();
						refresh();
					}
				});
				success = true;
				break;

			case R.id.edit:
				brireLorActivity.editNotation(contextItem, false);
				success = true;
				break;

			// Items this fragment does not know are passed to the default handling.
			default:
				success = super.onContextItemSelected(item);
				break;
			}
		}

		return success;
	}

	/**
	 * Returns true when the device is offline, in which case the toast is shown and no request is
	 * sent. It returns false once PerformPlannedWorkoutRequest is issued for contextItem, with a
	 * saving progress message shown meanwhile.
	 */
	private boolean handlePerform(final PerformListener modelListener) {
		if (Utilities
				.toastOffline(
						getActivity(),
						R.string.To_perform_planned_workouts_you_need_an_internet_connection)) {
			return true;
		}

		getBrireLorManager().execute(
				new PerformPlannedWorkoutRequest(contextItem),
				new ToastingModelListener(getActivity()) {
					@Override
					public void onSuccess(Model result) {
						// Order matters: performed_workout_id is tried before workout_id. The step
						// action then reads "id".
						result.putIfEmpty("id",
								result.getString("performed_workout_id"));
						result.putIfEmpty("id", result
								.getString("workout_id"));
						// The callback receives the result after "id" has been filled in.
						modelListener.handlePerform(result);
					}

					@Override
					public void onRequestFailure(SpiceException e) {
						super.onRequestFailure(e);
					}
				}.progress(R.string.general_saving_progress));

		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Any change to the key REFRESH_DIARY in these preferences re-requests the day on every
		// resumed page. SharedPreferences keeps its listeners only weakly, so the listener is
		// stored in a field.
		pref = getActivity().getSharedPreferences("DIARY", Context.MODE_PRIVATE);

		refreshDiaryListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(
					SharedPreferences sharedPreferences, String key) {
				if (key.equals("REFRESH_DIARY")) {
					refresh();
				}
			}
		};
		// Registered on every resume and unregistered in onPause, so each page listens only while
		// it is in the foreground.
		pref.registerOnSharedPreferenceChangeListener(refreshDiaryListener);
		// Resuming reloads the day, so a page shows current data each time it returns to the
		// foreground.
		reload();
	}

	@Override
	public void onPause() {
		pref.unregisterOnSharedPreferenceChangeListener(refreshDiaryListener);
		super.onPause();
	}

	/**
	 * Clears the adapter and takes the "data" model of each notation. Notations without data are
	 * logged and skipped.
	 */
	private void handleDayUpdate(Model diaryDay) {
		adapter.clear();

		if (getActivity() != null) {
			noActivityText.setText(getString(R.string.no_activities_today));
		}

		List<Model> models = new ArrayList<Model>();

		if (diaryDay != null) {
			List<Model> diarynotations = diaryDay
					.getModelList("diarynotations");
			for (Model notation : diarynotations) {
				Model data = notation.getModel("data");
				if (data == null) {
					Crashlytics
							.log("Data was NULL in handleUpdate. diarynotations = "
									+ diarynotations.toString());
					continue;
				}
				models.add(data);
			}

			// Newest notations first
			Collections.sort(models, new Comparator<Model>() {
				@Override
				public int compare(Model model, Model model2) {
					// The arguments are swapped (model2 against model), so larger created_at
					// strings come first. A missing created_at counts as "" and sorts last.
					return model2.getString("created_at", "").compareTo(
							model.getString("created_at", ""));
				}
			});
		}

		adapter.addAll(models);

		// Copies the day's from_cache value onto each list item. If an item is null, the method
		// logs and returns early, leaving the progress screen and the list visibility as they
		// were. When diaryDay is null, the adapter is empty and this loop does not run.
		for (int i = 0; i < adapter.getCount(); ++i) {
			Model model = adapter.getItem(i);
			if (model == null) {
				Crashlytics
						.log("Model in day update was null! models = "
								+ models.toString());
				return;
			}
			model.put("from_cache",
					diaryDay.getString("from_cache"));
		}

		rootView.findViewById(R.id.progressScreen).setVisibility(View.GONE);

		// With no items, the list is hidden and the empty-state view, which is also pullable,
		// takes its place.
		if (adapter.isEmpty()) {
			listView.setVisibility(View.GONE);
			noActivityContainer.setVisibility(View.VISIBLE);
		} else {
			listView.setVisibility(View.VISIBLE);
			noActivityContainer.setVisibility(View.GONE);
		}
	}

	public void refresh() {
		// Goes through the manager's refresh path; results arrive in getDayListener, the same as
		// for reload.
		getBrireLorManager().refresh(new GetDayRequest(date), getDayListener);
	}

	public void reload() {
		// Goes through the manager's load path with setExpire(-1L) on the request; results arrive
		// in getDayListener.
		GetDayRequest loadable = new GetDayRequest(date).setExpire(-1L);
		getBrireLorManager().load(loadable, getDayListener);
	}

	/**
	 * The pager position read from the arguments in onCreateView.
	 */
	public int getPosition() {
		return position;
	}
}
