/*
 * Loads every coach through GetCoachesRequest and shows them as swipeable pages, one
 * PlaceholderFragment per coach, with a SwipeStrip bound to the ViewPager. When started with a
 * unique coach id, the list is narrowed to the matching coach and the action bar title becomes its
 * product. The remaining coaches are ordered newest first by the timestamp of their first
 * instruction before the pager adapter is built, so page 0 shows that coach. Each page shows the
 * coach's photo, name, product and type, followed by their instructions sorted newest first, with
 * the top one in its own layout.
 */
package com.ixraria.brirelor.ui.coaches;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixraria.brirelor.logic.model.Coach;
import com.ixraria.brirelor.logic.model.CoachInstruction;
import com.ixraria.brirelor.logic.model.CoachUser;
import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.model.S;
import com.ixraria.brirelor.logic.request.account.GetCoachesRequest;
import com.ixraria.brirelor.ui.shared.BrireLorActivity;
import com.ixraria.brirelor.ui.shared.BrireLorFragment;
import com.ixraria.brirelor.ui.shared.ToastingModelListener;
import com.ixraria.brirelor.ui.util.Utilities;
import com.ixraria.utils.SwipeStrip;
import com.brirelor.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

import roboguice.util.Strings;

public class CoachActivity extends BrireLorActivity {


    static Coach coach = S.Coaches.Coach;
    static CoachUser User = S.Coaches.Coach.User;
    static CoachInstruction Instruction = S.Coaches.Coach.Instruction;

    /**
     * Opens the screen with no coach id, so onCreate keeps the whole coach list.
     */
    public static void start(FragmentActivity activity){
        Intent intent = new Intent(activity, CoachActivity.class);
        activity.startActivity(intent);
    }

    /**
     * The id travels as the uniqueCoachId extra, which onCreate reads to filter the loaded coaches
     * down to that one.
     */
    public static void start(FragmentActivity activity,String uniqueId){
        Intent intent = new Intent(activity, CoachActivity.class);
        intent.putExtra("uniqueCoachId", uniqueId);
        activity.startActivity(intent);
    }


    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;
    /**
     * Stays null when the intent has no extra, and null means no filtering.
     */
    private String uniqueCoachId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.swipestrip_container);
        uniqueCoachId = getIntent().getStringExtra("uniqueCoachId");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getBrireLorManager().load(new GetCoachesRequest(), new ToastingModelListener(CoachActivity.this) {
            @Override
            protected void onSuccess(Model result) {
                List<Model> coaches = result.getModelList("coaches");
                if (uniqueCoachId != null){
                    // Removal goes through the iterator so the list can shrink while it is being
                    // walked. Every coach whose unique_id differs is dropped and each match sets
                    // the title, so with no match the pager gets no pages.
                    for (Iterator<Model> iterator = coaches.iterator(); iterator.hasNext(); ) {
                        Model coach = iterator.next();
                        if (!coach.getString("unique_id").equals(uniqueCoachId)) {
                            iterator.remove();
                        }else{
                            getSupportActionBar().setTitle(coach.getString("product"));
                        }
                    }
                }


                // The arguments are swapped (rhs before lhs), so the order is descending: a coach
                // whose first instruction is stamped 2015-03-02 10:00 comes before one stamped
                // 2015-03-01 18:00.
                Collections.sort(coaches, new Comparator<Model>() {
                    @Override
                    public int compare(Model lhs, Model rhs) {
                        return getLatestTime(rhs).compareTo(getLatestTime(lhs));
                    }

                    // Reads only the first entry of instructions. It falls back to a fixed 1980
                    // value when the list is empty or the timestamp is missing, so such coaches
                    // come after any with a later stamp. Values are compared as plain strings,
                    // which orders them by time as long as all share the same zero-padded layout.
                    private String getLatestTime(Model lhs) {
                        String farInPast = "1980-01-01 00:00";
                        List<Model> modelList = lhs.getModelList("instructions");
                        if (!modelList.isEmpty())
                            farInPast = modelList.get(0).getString("timestamp", farInPast);
                        return farInPast;
                    }
                });

                mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), coaches);
                mViewPager = (ViewPager) findViewById(R.id.pager);
                mViewPager.setAdapter(mSectionsPagerAdapter);

                SwipeStrip swipeStrip = (SwipeStrip) findViewById(R.id.swipeStrip);
                swipeStrip.bindToPager(mViewPager);
                // The strip is hidden only when exactly one page exists, for example after
                // filtering by id.
                if (coaches.size() == 1)
                    swipeStrip.setVisibility(View.GONE);
                registerViewPager(mViewPager);
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        private List<Model> coaches;

        public SectionsPagerAdapter(FragmentManager fm, List<Model> coaches) {
            super(fm);
            this.coaches = coaches;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter keeps the fragments it has created in the FragmentManager, so a
            // new fragment is built here only when none exists yet for that position.
            return PlaceholderFragment.newInstance(coaches.get(position));
        }

        @Override
        public int getCount() {
            return coaches.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Model coachData = coaches.get(position);
            Model userData = coachData.getModel("user");
            // The title is the coach user's first and last name joined by a single space, the same
            // text the page shows in its name view.
            return userData.getString("first_name")+" "+userData.getString("last_name");
        }
    }

    /**
     * Renders one coach from the Model stored in its arguments rather than in fields, so the data
     * survives the system recreating the fragment.
     */
    public static class PlaceholderFragment extends BrireLorFragment {

        private static final String COACH = "coach";

        /**
         * Android recreates fragments through this public no-argument constructor, which is why
         * newInstance passes its data through setArguments.
         */
        public PlaceholderFragment() {
        }


        public static PlaceholderFragment newInstance(Model coachData) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            // putSerializable requires Model to be Serializable, and onCreateView casts it back
            // from the same COACH key.
            args.putSerializable(COACH, coachData);


            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            Model coachData = (Model) getArguments().getSerializable(COACH);
            Model userData = coachData.getModel("user");


            View rootView = inflater.inflate(R.layout.coach_fragment, container, false);
            assert rootView != null;
            ImageView imageView = (ImageView) rootView.findViewById(R.id.image);

            Utilities.instance().niceLoad(getActivity(),userData.getString("image"))
                    .into(imageView);

            TextView nameView = (TextView) rootView.findViewById(R.id.name);
            nameView.setText(userData.getString("first_name")+" "+userData.getString("last_name"));

            TextView productView = (TextView) rootView.findViewById(R.id.product);
            productView.setText(coachData.getString("product"));

            TextView typeView = (TextView) rootView.findViewById(R.id.type);
            typeView.setText(Strings.capitalize(coachData.getString("type")));

            List<Model> instructionList =  coachData.getModelList("instructions");



            // Sorts newest first by parsing both timestamps as yyyy-MM-dd HH:mm:ss, so index 0
            // becomes the most recent instruction, the one getView lays out differently.
            Collections.sort(instructionList, new Comparator<Model>() {
                @Override
                public int compare(Model model, Model model2) {
                    String first = model.getString("timestamp");
                    String second = model2.getString("timestamp");

                    DateTime dateTimeFirst = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").parseDateTime(first);
                    DateTime dateTimeSecond = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").parseDateTime(second);

                    return dateTimeSecond.compareTo(dateTimeFirst);
                }
            });

            // Each row becomes a fresh Model holding only the capitalized text and the reformatted
            // date. For example, 2015-03-02 14:05:00 becomes 02 March 2015 under an English
            // locale.
            List<Model> listItems = new ArrayList<Model>();
            for (int i = 0; i < instructionList.size(); i++) {
                Model instruction = instructionList.get(i);
                String instructionText = Strings.capitalize(instruction.getString("text"));
                String instructionTime = null;
                try {
                    // Parsed with the same pattern as the sort. When it fails, the exception is
                    // printed, timeText stays null and the row shows no date.
                    DateTime dateTime = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").parseDateTime(instruction.getString("timestamp"));

                    instructionTime = dateTime.toString("dd MMMM yyyy");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Model listItem = new Model();
                listItem.put("text", instructionText);
                listItem.put("timeText", instructionTime);

                listItems.add(listItem);

            }

            ListView listView = (ListView) rootView.findViewById(R.id.listView);
            listView.setVisibility(View.VISIBLE);
            listView.setAdapter(new ArrayAdapter<Model>(getActivity(), R.layout.coach_instruction_item, listItems) {

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {

                    Model instruction = getItem(position);

                    View root;
                    // A new view is inflated on every call and convertView is not used, so row 0
                    // always gets the latest-instruction layout and every other row gets the plain
                    // item layout. Both layouts must contain instructionText and datetime.
                    if (position == 0)
                        root = inflater.inflate(R.layout.coach_fragment_latest_instruction, parent, false);
                    else
                        root = inflater.inflate(R.layout.coach_instruction_item, parent, false);
                    TextView productView = (TextView) root.findViewById(R.id.instructionText);
                    productView.setText(instruction.getString("text"));
                    TextView timeView = (TextView) root.findViewById(R.id.datetime);
                    timeView.setText(instruction.getString("timeText"));
                    return root;
                }
            });

            return rootView;
        }
    }
}
