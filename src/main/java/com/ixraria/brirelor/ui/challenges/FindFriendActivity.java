/*
 * Lets the user search for friends in two swipeable tabs, a search over BrireLor users by name and
 * a list of BrireLor users found through Facebook. The activity first fetches the current user's
 * profile, and builds the pager only when that request succeeds, because the profile's "facebook"
 * preference decides what the second tab holds. SectionsPagerAdapter creates the tab fragments
 * from that flag. The search tab opens the soft keyboard whenever it becomes visible, and the
 * other two tabs close it again, so the keyboard follows the selected tab.
 */
package com.ixraria.brirelor.ui.challenges;

import android.app.Activity;
import android.content.Context;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;

import com.ixraria.brirelor.logic.RequestAndListen;
import com.ixraria.brirelor.logic.gcm.GcmUtility;
import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.account.GetUserRequest;
import com.ixraria.brirelor.logic.request.friends.FriendFacebookSearchRequest;
import com.ixraria.brirelor.logic.request.friends.FriendSearchRequest;
import com.ixraria.brirelor.ui.profiles.ProfileActivity;
import com.ixraria.brirelor.ui.shared.BrireLorActivity;
import com.ixraria.brirelor.ui.shared.BrireLorFragment;
import com.ixraria.brirelor.ui.shared.ToastingModelListener;
import com.ixraria.brirelor.ui.util.ForwardListListener;
import com.ixraria.brirelor.ui.util.RefreshingEndlessListBrireLorFragment;
import com.ixraria.brirelor.ui.util.SearchableRefreshingEndlessListBrireLorFragment;
import com.ixraria.brirelor.ui.util.SimpleListProfileAdapter;
import com.ixraria.utils.SwipeStrip;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.brirelor.R;

import java.util.List;

public class FindFriendActivity extends BrireLorActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.swipestrip_container);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The profile request uses the device's GCM key and an expiry of 0, and its result is the
        // only input that chooses between the Facebook list and the placeholder.
        GetUserRequest getProfileRequest = (GetUserRequest) new GetUserRequest(GcmUtility.getGcmKey(this), null).setExpire(0L);

        // Nothing is put in the pager until this callback runs, so the screen stays empty while
        // the profile loads.
        getBrireLorManager().loadOnce(getProfileRequest, new ToastingModelListener(getActivity()) {
            @Override
            protected void onSuccess(Model result) {
                ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
                SwipeStrip swipeStrip = (SwipeStrip) findViewById(R.id.swipeStrip);

                // Boolean.parseBoolean gives true only for the text "true" in any letter case;
                // "false", any other text, or null selects the placeholder tab.
                boolean facebookProfile = Boolean.parseBoolean(result.getModel("user").getModel("preferences").getString("facebook"));

                // The flag is fixed when the adapter is built, so the second tab does not change
                // later in this activity's life even if the user's Facebook link does.
                viewPager.setAdapter(new SectionsPagerAdapter(getActivity(), getSupportFragmentManager(), facebookProfile));
                swipeStrip.bindToPager(viewPager, new ViewPager.SimpleOnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        super.onPageSelected(position);
                    }
                });
                registerViewPager(viewPager);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                super.onRequestFailure(spiceException);
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow, enabled in onCreate, simply closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A {@link android.support.v4.app.FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public static class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Used only to look up the localized tab titles.
         */
        private final Activity context;
        /**
         * True when the user's profile has a Facebook link; it selects the second tab's fragment.
         */
        private final boolean facebook;

        public SectionsPagerAdapter(Activity context, FragmentManager fm, boolean facebook) {
            super(fm);
            this.context = context;
            this.facebook = facebook;
        }

        @Override
        public Fragment getItem(int position) {

            // Position 0 is always the BrireLor search. Every other position is the Facebook
            // result list, or the placeholder when the profile has no Facebook link.
            // FragmentPagerAdapter calls this only when no fragment exists yet for that position.
            return position == 0 ? new FindFriendFragmentEndless() : facebook ? new FindFacebookFriendFragmentEndless() : new NoFacebookFriendFragment(); // getItem is called to instantiate the fragment for the given page.

        }

        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }

        /**
         * Position 0 gets the BrireLor title and every other position gets the Facebook title,
         * which matches the two pages from getCount.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            return position == 0 ? context.getString(R.string.findfriend_brirelor_tab) : context.getString(R.string.findfriend_facebook_tab);
        }
    }


    /**
     * Lists BrireLor users found through the Facebook search. It loads one request with no
     * paging.
     */
    public static class FindFacebookFriendFragmentEndless extends RefreshingEndlessListBrireLorFragment {


        public FindFacebookFriendFragmentEndless() {
        }

        /**
         * Hides the keyboard 100 ms after this tab becomes visible, so the keyboard that the
         * search tab opens does not stay up over this list.
         */
        @Override
        public void setUserVisibleHint(boolean isVisibleToUser) {
            super.setUserVisibleHint(isVisibleToUser);
            if (isVisibleToUser) {
                hideSoftKeyboardDelayed(100);
            }
        }

        @Override
        protected int getBannerDistance() {
            return 5;
        }

        @Override
        protected int getEmptyText() {
            return R.string.findfriend_no_results;
        }

        /**
         * The whole result comes from one FriendFacebookSearchRequest, so no further pages are
         * requested.
         */
        @Override
        protected boolean getSupportsLoadMore() {
            return false;
        }


        @Override
        protected ArrayAdapter<Model> createAdapter(LayoutInflater inflater) {
            // Every row is enabled, so a tap on any user reaches onItemClicked.
            return new SimpleListProfileAdapter(getActivity()) {
                @Override
                public boolean isEnabled(int position) {
                    return true;
                }
            };
        }

        @Override
        protected void onItemClicked(Model item) {
            // Opens the tapped user's profile by the "id" field of the row's model.
            ProfileActivity.start(getActivity(), item.getString("id"));
        }

        @Override
        protected RequestAndListen createLoadable(RequestListener<List<Model>> listener) {
            // The request takes no arguments; ForwardListListener passes the extracted list on to
            // the fragment's listener.
            return new RequestAndListen(new FriendFacebookSearchRequest(), new ForwardListListener(listener) {
                @Override
                protected List<Model> getList(Model result) {
                    // Results come from the "brirelor_users" list of the response.
                    return result.getModelList("brirelor_users");
                }
            });
        }


    }


    /**
     * Placeholder for the second tab when the user's profile has no Facebook link; it inflates a
     * static layout and has no list or request.
     */
    public static class NoFacebookFriendFragment extends BrireLorFragment {

        public NoFacebookFriendFragment() {
        }


        @Override
        public void setUserVisibleHint(boolean isVisibleToUser) {
            super.setUserVisibleHint(isVisibleToUser);
            // Like the Facebook list, it closes the keyboard that the search tab may have left
            // open.
            if (isVisibleToUser) {
                hideSoftKeyboardDelayed(100);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.findfriend_no_facebook, container, false);
        }
    }


    /**
     * Search tab for BrireLor users. It opens the keyboard on the search field whenever the tab
     * is shown.
     */
    public static class FindFriendFragmentEndless extends SearchableRefreshingEndlessListBrireLorFragment {


        public FindFriendFragmentEndless() {
        }

        @Override
        public void setUserVisibleHint(boolean isVisibleToUser) {
            super.setUserVisibleHint(isVisibleToUser);
            if (isVisibleToUser) {
                // Opens the keyboard 100 ms after the tab becomes visible so the user can type a
                // search at once.
                showSoftKeyboardDelayed(100);
            }
        }

        /**
         * The outer check skips posting when the activity or the search field is gone. The inner
         * check runs after the delay, when the tab may already be hidden or the field cleared, so
         * the keyboard opens only if the search tab is still visible.
         */
        private void showSoftKeyboardDelayed(int delay) {
            FragmentActivity activity = getActivity();
            if (activity != null && searchText != null) {
                searchText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (searchText != null && getUserVisibleHint()) {
                            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            searchText.requestFocus();
                            imm.showSoftInput(searchText, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }
                }, delay);
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            // Asks for the keyboard again when the activity returns to the foreground; the
            // visibility check inside the runnable stops it if another tab is showing.
            showSoftKeyboardDelayed(0);
        }

        @Override
        protected int getBannerDistance() {
            return 4;
        }

        @Override
        protected void onItemClicked(Model item) {
            ProfileActivity.start(getActivity(), item.getString("id"));
        }

        @Override
        protected int getEmptyText() {
            return R.string.findfriend_no_results;
        }

        @Override
        protected ArrayAdapter<Model> createAdapter(LayoutInflater inflater) {
            // All rows are enabled so a tap on any result opens that user's profile.
            return new SimpleListProfileAdapter(getActivity()) {
                @Override
                public boolean isEnabled(int position) {
                    return true;
                }
            };
        }

        @Override
        protected boolean getSupportsLoadMore() {
            return false;
        }

        @Override
        protected RequestAndListen searchMore(String search, final RequestListener<List<Model>> listListener, final Model last) {
            // Only the first page is fetched for a search: once a last item exists, null is
            // returned and no further request is made. A new search term sends one
            // FriendSearchRequest, and its list is read from the "users" field of the response.
            return last != null ? null : new RequestAndListen(new FriendSearchRequest(search), new ForwardListListener(listListener) {
                @Override
                protected List<Model> getList(Model result) {
                    return result.getModelList("users");
                }
            });
        }

        @Override
        protected int getContentResource() {
            return R.layout.search_list_fragment;
        }

    }

}
