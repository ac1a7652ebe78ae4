/*
 * Shows two tabs, the friends' stream and the toplist, in a ViewPager that a SwipeStrip is bound
 * to. The pages come from SectionsPagerAdapter, which runs on the child fragment manager. An
 * options item added in code opens FindFriendActivity.
 */
package com.ixraria.brirelor.ui.friends;

import android.content.Intent;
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

import com.ixraria.brirelor.ui.challenges.FindFriendActivity;
import com.ixraria.brirelor.ui.shared.BrireLorFragment;
import com.ixraria.utils.SwipeStrip;
import com.brirelor.R;

/**
 * The friends' activity stream and the friends toplist in two tabs, with a menu item to find
 * friends.
 */
public class FriendsFragment extends BrireLorFragment {

    /**
     * The id of the menu item added in code; onOptionsItemSelected matches it.
     */
    private static final int MENU_FIND = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.swipestrip_container, container, false);

        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        SwipeStrip swipeStrip = (SwipeStrip) rootView.findViewById(R.id.swipeStrip);
        // The child fragment manager makes the tab fragments belong to this fragment rather than
        // to the host activity.
        viewPager.setAdapter(new SectionsPagerAdapter(getChildFragmentManager()));
        swipeStrip.bindToPager(viewPager);
        // A hook from BrireLorFragment; its body is empty in that class.
        registerViewPager(viewPager);

        return rootView;
    }

    public static Fragment newInstance() {
        return new FriendsFragment();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The item is added in code with no menu resource, so its only identity is MENU_FIND.
        menu.add(Menu.NONE, MENU_FIND, Menu.NONE, R.string.friends_find);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_FIND) {
            startActivity(new Intent(getActivity(), FindFriendActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Page 0 is the stream, page 1 the toplist. getCount, getItem and getPageTitle must agree.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Any position other than 0 gives the toplist; getCount limits the positions to 0 and
            // 1.
            if (position == 0) {
                return FriendsEndlessListFragment.newInstance();
            } else {
                return FriendsToplistFragmentEndless.newInstance();
            }
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(position == 0 ? R.string.friends_stream_tab : R.string.friends_toplist_tab);
        }
    }
}
