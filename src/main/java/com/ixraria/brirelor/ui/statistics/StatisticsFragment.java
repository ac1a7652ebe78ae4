/*
 * Hosts the statistics section as two swipeable pages: a native workout summary and a web page of
 * body and health statistics. onCreateView inflates the pager layout, attaches an adapter built on
 * the child fragment manager, binds the swipe strip to the pager and registers the pager with the
 * base fragment.
 */
package com.ixraria.brirelor.ui.statistics;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixraria.brirelor.ui.shared.BrireLorFragment;
import com.ixraria.utils.SwipeStrip;
import com.brirelor.R;

public class StatisticsFragment extends BrireLorFragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.swipestrip_container, container, false);

        ViewPager viewPager = (ViewPager)rootView.findViewById(R.id.pager);
        SwipeStrip swipeStrip = (SwipeStrip)rootView.findViewById(R.id.swipeStrip);
        // The child fragment manager is used because the pages are fragments nested inside this
        // one.
        viewPager.setAdapter(new SectionsPagerAdapter(getChildFragmentManager()));
        swipeStrip.bindToPager(viewPager);
        registerViewPager(viewPager);

        return rootView;
    }

    public static Fragment newInstance() {
        StatisticsFragment fragment = new StatisticsFragment();
        return fragment;
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Position 0 is the workout summary and every other position is the web page; the
         * {culture} and {user_token} placeholders in the template are filled in later by that
         * fragment.
         */
        @Override
        public Fragment getItem(int position) {
            if(position == 0) {
                return StatisticsWorkoutFragment.newInstance();
            } else {
                return StatisticsWebViewDetailsFragment.newInstance("https://www.stats-portal.example/resources.php/{culture}/healthstats/{user_token}");
            }
        }

        @Override
        public int getCount() {
            // Must agree with the two branches in getItem and getPageTitle.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are resolved through the outer fragment's getString, so they follow the app's
            // localized strings.
            if(position == 0) {
                return getString(R.string.Workout);
            } else {
                return getString(R.string.Body_amp_health);
            }
        }
    }
}
