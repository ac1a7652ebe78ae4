package com.ixraria.brirelor.ui.challenges;

import android.app.Activity;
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

import com.ixraria.brirelor.ui.challenges.details.ChallengeActivity;
import com.ixraria.brirelor.ui.shared.BrireLorFragment;
import com.ixraria.utils.SwipeStrip;
import com.brirelor.R;

/**
 * The user's challenges in two tabs, active and finished, with menu items to find a challenge and
 * to create one on the web page.
 */
public class ChallengesFragment extends BrireLorFragment {

    private static final int MENU_FIND = 1;
    private static final int MENU_CREATE = 2;
    private static final int ADD_CHALLENGE_RESULT = 1;

    /**
     * The add-challenge page. AddChallengeWebViewFragment fills in {culture} and {user_token}.
     */
    private static final String ADD_CHALLENGE_URL = "https://www.training-site.example/resources.php/{culture}/challenges/create?user={user_token}";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.swipestrip_container, container, false);

        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        SwipeStrip swipeStrip = (SwipeStrip) rootView.findViewById(R.id.swipeStrip);
        // Uses the child fragment manager because the pages are nested inside this fragment.
        viewPager.setAdapter(new SectionsPagerAdapter(getChildFragmentManager()));
        swipeStrip.bindToPager(viewPager);
        registerViewPager(viewPager);

        return rootView;
    }

    public static Fragment newInstance() {
        return new ChallengesFragment();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(Menu.NONE, MENU_FIND, Menu.NONE, R.string.challenges_find);
        menu.add(Menu.NONE, MENU_CREATE, Menu.NONE, R.string.challenges_create);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_FIND) {
            startActivity(new Intent(getActivity(), FindChallengeActivity.class));
            return true;
        } else if (item.getItemId() == MENU_CREATE) {
            Intent intent = new Intent(getActivity(), AddChallengeWebViewActivity.class);
            intent.putExtra("url", ADD_CHALLENGE_URL);
            startActivityForResult(intent, ADD_CHALLENGE_RESULT);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the page's status_ok carries the new challenge's "id"; leaving through the confirm
        // dialog also reports RESULT_OK, but without data.
        if (requestCode == ADD_CHALLENGE_RESULT && resultCode == Activity.RESULT_OK && data != null) {
            ChallengeActivity.start(getActivity(), data.getStringExtra("id"));
        }
    }

    /**
     * Page 0 lists the active challenges, page 1 the finished ("passed") ones. getCount, getItem
     * and getPageTitle must agree.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return ChallengesListFragment.newInstance(position == 0 ? "active" : "passed");
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(position == 0 ? R.string.challenges_active_tab : R.string.challenges_finished_tab);
        }
    }
}
