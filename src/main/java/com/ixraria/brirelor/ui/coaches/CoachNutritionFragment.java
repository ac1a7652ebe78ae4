/*
 * Shows one coach's nutrition notations as a list grouped under date headings, picking the coach
 * by its index in the GetCoachesRequest result. The request-and-listener pair from refreshable()
 * is loaded once when the activity is created, and doRefresh is called on every resume. On
 * success, header rows (Models carrying only a title) are interleaved with the notations in one
 * adapter that has two view types. The list then jumps to the heading nearest today unless the
 * user has already dragged it, and tapping a notation opens NutritionDetailsActivity.
 */
package com.ixraria.brirelor.ui.coaches;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixraria.brirelor.logic.RequestAndListen;
import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.account.GetCoachesRequest;
import com.ixraria.brirelor.ui.diary.NutritionDetailsActivity;
import com.ixraria.brirelor.ui.shared.ToastingModelListener;
import com.ixraria.brirelor.ui.statistics.RefreshingBrireLorFragment;
import com.brirelor.R;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class CoachNutritionFragment extends RefreshingBrireLorFragment {

    /**
     * Index into the coaches list of the response, read from the coach argument, or 0 when that
     * argument is absent.
     */
    private int coachPosition;
    private ListView listView;
    private NutritionAdapter adapter;
    /**
     * Set on the first touch-driven scroll and never cleared here, so later data loads stop moving
     * the list to today's heading.
     */
    private boolean userScrolled = false;
    private View progress;

    public static CoachNutritionFragment newInstance(int coach) {
        CoachNutritionFragment coachNutritionFragment = new CoachNutritionFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("coach", coach);
        coachNutritionFragment.setArguments(bundle);
        return coachNutritionFragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        doRefresh();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.coach_nutrition_fragment, container, false);

        listView = (ListView) rootView.findViewById(R.id.coachNutritionListView);

        progress = rootView.findViewById(R.id.progress);
        // The spinner stays visible until the first successful response hides it.
        progress.setVisibility(View.VISIBLE);

        coachPosition = getArguments().getInt("coach", 0);


        adapter = new NutritionAdapter(getActivity(), R.layout.coach_nutrition_item);
        listView.setAdapter(adapter);


        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL){
                    userScrolled = true;
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        getBrireLorManager().loadOnce(refreshable());
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public RequestAndListen refreshable() {
        return new RequestAndListen(new GetCoachesRequest(), new ToastingModelListener(getActivity()) {
            @Override
            protected void onSuccess(Model result) {
                progress.setVisibility(View.GONE);
                final List<Model> coaches = result.getModelList("coaches");
                final List<Model> nutritionNotations = coaches.get(coachPosition).getModelList("nutrition_notations");
                final List<Model> adapterData = new ArrayList<Model>();

                // With no notations, the adapter is emptied and the method returns before the
                // click listener or the jump to today is set up.
                if (nutritionNotations.isEmpty()) {
                    adapter.clear();
                    return;
                }

                // A header row is a Model holding only title, and getItemViewType recognises
                // headers by that key.
                Model titleItem = new Model();
                String date = nutritionNotations.get(0).getString("date");
                titleItem.put("title", date);
                adapterData.add(titleItem);

                // A new header is added whenever the date differs from the previous one, so
                // notations are grouped by consecutive runs. Dates A, A, B, A give header A, two
                // rows, header B, one row, header A, one row.
                String previousDate = date;
                for (Model nut : nutritionNotations) {
                    if (!nut.getString("date").equals(previousDate)) {
                        previousDate = nut.getString("date");
                        Model model = new Model();
                        model.put("title", nut.getString("date"));
                        adapterData.add(model);
                    }
                    adapterData.add(nut);
                }

                adapter.clear();
                adapter.addAll(adapterData);

                // Posting with no delay defers setSelection until after the current message, once
                // the ListView has taken in the new adapter contents.
                listView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!userScrolled) {
                            int position = findDateClosest(adapterData);
                            System.out.println("position = " + position);
                            listView.setSelection(position);
                        }
                    }
                }, 0);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                        // position counts header rows too, because headers are items in the same
                        // adapter. A header takes no tap.
                        if (adapter.getItemViewType(position) == 0) return;
                        Model item = adapter.getItem(position);
                        // The item is the original notation Model from the response, tagged before
                        // it is handed to the details screen; the tag stays on that Model
                        // afterwards.
                        item.put("notation_type", "nutrition");
                        NutritionDetailsActivity.start(getActivity(), item);


                    }
                });

            }
        });

    }

    /**
     * Returns the index of the header whose day of year is nearest today's, comparing day of year
     * only and ignoring the year. Example: if today is day 100, headings on days 95 and 103 give
     * differences 5 and 3, so the day-103 heading wins. On a tie the earlier row stays because the
     * test is a strict less-than, and if no heading is under 365 days away, 0 is returned.
     */
    private int findDateClosest(List<Model> models) {
        int today = DateTime.now().getDayOfYear();
        int previousDifference = 365;
        int position = 0;
        for (int i = 0; i < models.size(); i++) {
            String dateString = models.get(i).getString("title");
            if (dateString != null) {
                DateTime date = DateTime.parse(dateString, DateTimeFormat.forPattern("yyyy-MM-dd"));
                int dateDifference = Math.abs(today - date.getDayOfYear());
                if (dateDifference < previousDifference) {
                    position = i;
                    previousDifference = dateDifference;
                }
            }
        }
        return position;

    }

    private class NutritionAdapter extends ArrayAdapter<Model> {

        public NutritionAdapter(Context context, int resource) {
            super(context, resource);
        }

        /**
         * Headers are type 0 and notations type 1. With getViewTypeCount returning 2, the ListView
         * recycles each type separately, so convertView below always has the layout that matches
         * its position's type.
         */
        @Override
        public int getItemViewType(int position) {
            Model model = getItem(position);
            String title = model.getString("title");
            if (title != null)
                return 0;
            return 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int viewType = getItemViewType(position);

            if (convertView == null) {

                switch (viewType) {
                    case 0:
                        convertView = LayoutInflater.from(getActivity()).inflate(R.layout.coach_planned_title_item, parent, false);

                        break;
                    default:
                        convertView = LayoutInflater.from(getActivity()).inflate(R.layout.coach_nutrition_item, parent, false);
                        break;
                }
            }
            Model item = getItem(position);
            switch (viewType) {
                case 0:
                    TextView titleText = (TextView) convertView.findViewById(R.id.titleText);
                    String dateString = item.getString("title");
                    DateTime date = DateTime.parse(dateString, DateTimeFormat.forPattern("yyyy-MM-dd"));

                    DateTime dateTime = DateTime.now();

                    // A heading is orange only when both the day of year and the year match today;
                    // any other date is grey.
                    if (date.getDayOfYear() == dateTime.getDayOfYear() && date.getYear() == dateTime.getYear()) {
                        titleText.setBackgroundColor(getResources().getColor(R.color.orange));
                    } else
                        titleText.setBackgroundColor(getResources().getColor(R.color.grey));

                    // Four or more E and M letters give full names, so a heading reads like Monday
                    // 02 March under an English locale.
                    titleText.setText(date.toString("EEEEEEEEEEEEE dd MMMMMMMMMMMMMM"));

                    break;
                case 1:
                    TextView mealName = (TextView) convertView.findViewById(R.id.mealName);
                    TextView templateName = (TextView) convertView.findViewById(R.id.templateName);
                    TextView dateTextView = (TextView) convertView.findViewById(R.id.date);

                    String meal = item.getString("meal_name");
                    // A missing meal name falls through to the generic diet-notation label, as
                    // does any value other than lunch, breakfast or dinner.
                    if (meal == null)
                        meal = "";

                    String mealText = null;
                    switch (meal) {
                        case "lunch":
                            mealText = getString(R.string.Lunch);
                            break;
                        case "breakfast":
                            mealText = getString(R.string.Breakfast);
                            break;
                        case "dinner":
                            mealText = getString(R.string.Dinner);
                            break;
                        default:
                            mealText = getString(R.string.Diet_notation);
                            break;
                    }
                    mealName.setText(mealText);
                    templateName.setText(item.getString("template_name"));

                    break;

            }
            return convertView;
        }
    }
}
