/*
 * Fetches the coach list with GetCoachesRequest and picks the coach at the index passed to
 * newInstance. It merges that coach's workouts, task notations and image notations into one
 * date-sorted list, and puts a header row before each new date. A two-view-type adapter shows the
 * result. After a load, the list jumps to the header nearest today unless the user has already
 * touch-scrolled. Tapping a non-header row opens NotationDetailsActivity with a notation type and
 * id. onActivityCreated hands refreshable() to loadOnce, and each onResume calls doRefresh, so
 * onSuccess may run more than once.
 */
package com.ixraria.brirelor.ui.coaches;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixraria.brirelor.logic.RequestAndListen;
import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.account.GetCoachesRequest;
import com.ixraria.brirelor.ui.diary.NotationDetailsActivity;
import com.ixraria.brirelor.ui.diary.edit.workout.BackgroundData;
import com.ixraria.brirelor.ui.shared.ToastingModelListener;
import com.ixraria.brirelor.ui.statistics.RefreshingBrireLorFragment;
import com.ixraria.brirelor.ui.util.Utilities;
import com.brirelor.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * Shows one coach's planned workouts, task and image notations under date header rows. The
 * coach is picked by its index in the "coaches" list from GetCoachesRequest.
 */
public class CoachProgramFragment extends RefreshingBrireLorFragment {

    /**
     * Holds header rows and notation rows together; each successful load clears and refills it.
     */
    private PlannedWorkoutAdapter adapter;
    /**
     * Index into the "coaches" list of the GetCoachesRequest result, read from the "coach"
     * argument; an index outside that list makes coaches.get throw in onSuccess.
     */
    private int coachPosition;
    private ListView listView;
    private View progress;
    /**
     * Set once a touch scroll starts and never reset in this class, so the jump to today's date in
     * onSuccess does not override where the user has scrolled, even on later refreshes.
     */
    private boolean userScrolled = false;

    @Override
    public void onResume() {
        super.onResume();
        doRefresh();
    }

    /**
     * The "coach" key is the one onCreateView reads back, so creating this fragment any other way
     * leaves getArguments() without it.
     */
    public static CoachProgramFragment newInstance(int coachPosition) {
        Bundle arg = new Bundle();
        arg.putInt("coach", coachPosition);

        CoachProgramFragment coachProgramFragment = new CoachProgramFragment();
        coachProgramFragment.setArguments(arg);
        return coachProgramFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        coachPosition = getArguments().getInt("coach");
        View rootView = inflater.inflate(R.layout.coach_program_fragment, container, false);

        adapter = new PlannedWorkoutAdapter(getActivity(), R.layout.coach_planned_workout_item);

        listView = (ListView) rootView.findViewById(R.id.coachProgramListView);
        progress = rootView.findViewById(R.id.progress);
        // Stays visible until the first onSuccess hides it.
        progress.setVisibility(View.VISIBLE);

        listView.setAdapter(adapter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only a user's touch reports SCROLL_STATE_TOUCH_SCROLL, so the programmatic
                // setSelection in onSuccess does not set the flag.
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    userScrolled = true;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Starts the first load before super, using the same request and listener that
        // refreshable() builds for later refreshes.
        getBrireLorManager().loadOnce(refreshable());
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public RequestAndListen refreshable() {
        return new RequestAndListen(new GetCoachesRequest(), new ToastingModelListener(getActivity()) {
            @Override
            protected void onSuccess(Model result) {
                progress.setVisibility(View.GONE);
                List<Model> coaches = result.getModelList("coaches");
                // All three lists come from the same coach entry, so coachPosition must match the
                // order of the "coaches" list that the caller's index came from.
                List<Model> workouts = coaches.get(coachPosition).getModelList("workouts");
                List<Model> tasks = coaches.get(coachPosition).getModelList("task_notations");
                List<Model> images = coaches.get(coachPosition).getModelList("image_notations");

                // Workouts have no notation_type here. The "task" and "image" tags are what let the
                // adapter and the click handler tell them apart.
                for (Model t : tasks) {
                    t.put("notation_type", "task");
                }

                for (Model image : images) {
                    image.put("notation_type", "image");
                }

                // The merged list is the workouts list from the result, so sorting and header
                // building below work on it in place.
                workouts.addAll(tasks);
                workouts.addAll(images);

                // Dates compare at day precision. Collections.sort is stable, so on equal dates
                // workouts stay ahead of tasks and tasks ahead of images. A missing or non
                // yyyy-MM-dd date throws here.
                Collections.sort(workouts, new Comparator<Model>() {
                    @Override
                    public int compare(Model lhs, Model rhs) {
                        DateTime dateTimeLhs = DateTime.parse(lhs.getString("date"), DateTimeFormat.forPattern("yyyy-MM-dd"));
                        DateTime dateTimeRhs = DateTime.parse(rhs.getString("date"), DateTimeFormat.forPattern("yyyy-MM-dd"));
                        return dateTimeLhs.compareTo(dateTimeRhs);
                    }
                });

                // Clearing first keeps a repeated refresh from appending a second copy of every
                // row.
                adapter.clear();
                if (!workouts.isEmpty()) {
                    final List<Model> adapterData = new ArrayList<Model>();
                    // The first header is built from the first item's date and previousDate starts
                    // equal to it, so the loop adds no duplicate header for the first group; for
                    // dates D1, D1, D2 the rows become header D1, item, item, header D2, item.
                    Model m = new Model();
                    String date = workouts.get(0).getString("date");
                    m.put("title", date);
                    m.put("type", "title");
                    adapterData.add(m);
                    String previousDate = date;
                    for (Model workout : workouts) {
                        // Groups by the raw date strings, while the sort above parsed them, so
                        // both rely on the same yyyy-MM-dd text.
                        if (!workout.getString("date").equals(previousDate)) {
                            previousDate = workout.getString("date");
                            Model model = new Model();
                            model.put("title", workout.getString("date"));
                            model.put("type", "title");
                            adapterData.add(model);
                        }
                        adapterData.add(workout);
                    }

                    // The adapter now holds exactly adapterData, so positions in adapterData match
                    // adapter positions and findDateClosest's result can be used as a list
                    // selection.
                    adapter.addAll(adapterData);

                    // Posted so the selection runs after the ListView has taken in the new rows.
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!userScrolled) {
                                int position = CoachProgramFragment.this.findDateClosest(adapterData);
                                CoachProgramFragment.this.listView.setSelection(position);
                            }
                        }
                    });

                    // Set again on each successful load; it reads rows through the adapter field,
                    // so it always sees the current data.
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            if (adapter.getItemViewType(position) == 0) return; // a date header takes no tap
                            Model item = adapter.getItem(position);

                            String type = item.getString("notation_type");

                            if (type != null && ("task".equals(type) || "image".equals(type))) {
                                // Task and image rows are stored under background_data_workout and
                                // opened by their own type and id.
                                BackgroundData.put("background_data_workout", item);
                                NotationDetailsActivity.start(CoachProgramFragment.this.getActivity(), item.getString("notation_type"), item.getString("id"));
                            } else {
                                String notationId = item.getString("id");

                                // Only workouts without an id are stored in BackgroundData; a
                                // workout with an id is opened by that id alone, and a null id is
                                // passed on as it is.
                                if (notationId == null) { // Workout without a stored notation
                                    BackgroundData.put("background_data_workout", item);
                                }

                                // This writes into the model the adapter holds. Only workouts get
                                // here, and the adapter only checks for "task" and "image", so the
                                // row still renders the same.
                                item.put("notation_type", "workout");
                                NotationDetailsActivity.start(CoachProgramFragment.this.getActivity(), item.getString("notation_type"), notationId);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Returns the index of the header row whose day of year is closest to today's, or 0 if none is
     * closer than 365. Only day of year is compared and the year is ignored, so a header from
     * another year on the same calendar day counts as distance 0. Because the comparison is
     * strict, the first of two equally close headers wins: with today at day 100, headers at days
     * 98 and 102 both give 2, and the one at day 98 is chosen.
     */
    private int findDateClosest(List<Model> models) {
        DateTime now = DateTime.now();
        DateTime date;
        int today = now.getDayOfYear();
        int previousDifference = 365;
        int position = 0;
        for (int i = 0; i < models.size(); i++) {
            Model model = models.get(i);
            String title = model.getString("title");
            String type = model.getString("type");
            // Only header rows are checked; notation rows have their own "title" but no "type" of
            // "title".
            if (title != null && "title".equals(type)) {
                date = DateTime.parse(model.getString("title"), DateTimeFormat.forPattern("yyyy-MM-dd"));
                int dateDifference = Math.abs(today - date.getDayOfYear());
                if (dateDifference < previousDifference) {
                    position = i;
                    previousDifference = dateDifference;
                }
            }
        }
        return position;
    }


    /**
     * Rows whose "type" is "title" use view type 0, a date header; every other row uses view type
     * 1, a workout, task or image row.
     */
    private class PlannedWorkoutAdapter extends ArrayAdapter<Model> {

        public PlannedWorkoutAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public int getViewTypeCount() {
            // Two types let the ListView recycle header views only into header rows and item views
            // only into item rows, which getView relies on when it reuses convertView.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            String type = getItem(position).getString("type");
            return type != null && "title".equals(type) ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            Model item = getItem(position);

            // A recycled convertView already has the layout for this view type, so inflation is
            // only needed when none is given.
            if (convertView == null) {
                if (type == 0) {
                    convertView = LayoutInflater.from(getActivity()).inflate(R.layout.coach_planned_title_item, parent, false);
                } else {
                    convertView = LayoutInflater.from(getActivity()).inflate(R.layout.coach_planned_workout_item, parent, false);
                }
            }

            if (type == 0) {
                TextView title = (TextView) convertView.findViewById(R.id.titleText);
                String dateString = item.getString("title");
                DateTime dateTime = DateTime.parse(dateString, DateTimeFormat.forPattern("yyyy-MM-dd"));
                DateTime now = DateTime.now();
                // Unlike findDateClosest, this also matches the year, so only the header for the
                // current date is highlighted.
                if (dateTime.getDayOfYear() == now.getDayOfYear() && dateTime.getYear() == now.getYear()) {
                    title.setBackgroundColor(getResources().getColor(R.color.newOrange));
                } else {
                    title.setBackgroundColor(getResources().getColor(R.color.newGray));
                }
                // Four or more pattern letters give the full text form, so this shows the full day
                // name, the day number and the full month name.
                title.setText(dateTime.toString("EEEEEEEEEEEEEEEEE dd MMMMMMMMMMMMMMMMMMMMMMMM"));
            } else {
                TextView name = (TextView) convertView.findViewById(R.id.activityName);
                ImageView icon = (ImageView) convertView.findViewById(R.id.activityIcon);
                TextView detail = (TextView) convertView.findViewById(R.id.detailText);
                ImageView checked = (ImageView) convertView.findViewById(R.id.checked);
                View itemCard = convertView.findViewById(R.id.itemCard);

                // Set all visibilities to default
                checked.setVisibility(View.GONE);
                itemCard.setBackgroundResource(R.color.transparent);

                String status = item.getString("status");
                // Every non-header row needs a "status"; a null status throws here. Statuses other
                // than these two leave the check mark hidden.
                if (status.equals("performed")) {
                    checked.setImageResource(R.drawable.green_check_circle);
                    checked.setVisibility(View.VISIBLE);
                } else if (status.equals("not_performed")) {
                    checked.setImageResource(R.drawable.red_check_circle);
                    checked.setVisibility(View.VISIBLE);
                }

                // Made visible again because a task or image row that used this recycled view hid
                // it.
                icon.setVisibility(View.VISIBLE);

                final String notationType = item.getString("notation_type");
                // Task and image rows return early and skip the icon and distance or duration
                // logic below.
                if (notationType != null && "task".equals(notationType)) {
                    name.setText(item.getString("title"));
                    detail.setText(item.getString("comment"));
                    icon.setVisibility(View.GONE);
                    return convertView;
                } else if (notationType != null && "image".equals(notationType)) {
                    name.setText(item.getString("title"));
                    detail.setText(item.getString("description"));
                    icon.setVisibility(View.GONE);
                    // Images have no activity icon or distance either.
                    return convertView;
                }

                name.setText(item.getString("activity"));
                // The drawable is looked up by name at runtime, as w_workout_ followed by the
                // row's icon_id.
                String iconName = "w_workout_" + item.getString("icon_id");
                int iconId = getActivity().getResources().getIdentifier(iconName, "drawable", getActivity().getPackageName());
                icon.setImageDrawable(getActivity().getResources().getDrawable(iconId));
                Utilities.setWorkoutCircleColor(icon, item.getString("type"));
                String distance = item.getString("distance");
                String text;
                // Distance is shown when it is present and not "0". Otherwise duration is treated
                // as seconds and shown in whole minutes by integer division: "150" gives 2 min and
                // "59" gives 0 min.
                if (distance != null && !distance.equals("") && !distance.equals("0")) {
                    text = distance + " " + item.getString("distance_unit");
                } else {
                    int duration = Integer.parseInt(item.getString("duration")) / 60;
                    text = (duration + " min");
                }

                detail.setText(text);
            }

            return convertView;
        }
    }
}
