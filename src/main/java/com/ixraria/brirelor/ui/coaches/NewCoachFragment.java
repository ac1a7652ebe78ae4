package com.ixraria.brirelor.ui.coaches;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.account.GetCoachesRequest;
import com.ixraria.brirelor.logic.request.account.LeaveProgramRequest;
import com.ixraria.brirelor.ui.shared.BrireLorFragment;
import com.ixraria.brirelor.ui.shared.ToastingModelListener;
import com.ixraria.utils.SwipeStrip;
import com.brirelor.R;

/**
 * One coach's program in two tabs, the planned program and the nutrition plan. The coach is given
 * by its index in the "coaches" list, and its name becomes the title. The menu opens the coach's
 * page with its instructions, or leaves the program.
 */
public class NewCoachFragment extends BrireLorFragment {

    private static final int MENU_INSTRUCTIONS = 1;
    private static final int MENU_LEAVE = 2;

    public static Fragment newInstance(int coach, String name) {
        NewCoachFragment fragment = new NewCoachFragment();
        Bundle args = new Bundle();
        args.putInt("coach", coach);
        args.putString("name", name);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        getActivity().setTitle(getArguments().getString("name"));
        View rootView = inflater.inflate(R.layout.swipestrip_container, container, false);

        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        SwipeStrip swipeStrip = (SwipeStrip) rootView.findViewById(R.id.swipeStrip);
        // Uses the child fragment manager because the pages are nested inside this fragment.
        viewPager.setAdapter(new SectionsPagerAdapter(getChildFragmentManager(), getArguments().getInt("coach")));
        swipeStrip.bindToPager(viewPager);
        registerViewPager(viewPager);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(Menu.NONE, MENU_INSTRUCTIONS, Menu.NONE, R.string.coach_instructions);
        menu.add(Menu.NONE, MENU_LEAVE, Menu.NONE, R.string.coach_leave_program);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_INSTRUCTIONS) {
            withCoach(new CoachAction() {
                @Override
                public void run(Model coach) {
                    CoachActivity.start(getActivity(), coach.getString("unique_id"));
                }
            });
            return true;
        } else if (item.getItemId() == MENU_LEAVE) {
            new AlertDialog.Builder(getActivity()).setTitle(R.string.Confirm_remove).setMessage(R.string.coach_leave_program_confirm).setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    withCoach(new CoachAction() {
                        @Override
                        public void run(Model coach) {
                            leaveProgram(coach);
                        }
                    });
                }
            }).setNegativeButton(R.string.No, null).show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private interface CoachAction {
        void run(Model coach);
    }

    /**
     * Runs the action with this fragment's coach from the coaches list, which the tabs have
     * normally loaded already.
     */
    private void withCoach(final CoachAction action) {
        getBrireLorManager().loadOnce(new GetCoachesRequest(), new ToastingModelListener(getActivity()) {
            @Override
            protected void onSuccess(Model result) {
                action.run(result.getModelList("coaches").get(getArguments().getInt("coach")));
            }
        });
    }

    /**
     * The program is named by the coach's unique_id. Once it is left, the coaches are reloaded, so
     * no cached list still shows it, and the screen closes.
     */
    private void leaveProgram(Model coach) {
        getBrireLorManager().execute(new LeaveProgramRequest(coach.getString("unique_id")), new ToastingModelListener(getActivity()) {
            @Override
            protected void onSuccess(Model result) {
                getBrireLorManager().refresh(new GetCoachesRequest(), new ToastingModelListener(getActivity()) {
                    @Override
                    protected void onSuccess(Model result) {
                        getActivity().finish();
                    }
                });
            }
        }.progress(R.string.Leaving));
    }

    /**
     * Page 0 is the program, page 1 the nutrition plan. getCount, getItem and getPageTitle must
     * agree.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        private final int coach;

        public SectionsPagerAdapter(FragmentManager fm, int coach) {
            super(fm);
            this.coach = coach;
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return CoachProgramFragment.newInstance(coach);
            } else {
                return CoachNutritionFragment.newInstance(coach);
            }
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(position == 0 ? R.string.Coach_program : R.string.Diet);
        }
    }
}
