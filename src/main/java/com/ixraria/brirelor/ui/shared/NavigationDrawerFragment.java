/*
 * Navigation drawer fragment that builds a fixed list of rows, shows them through a DrawerAdapter
 * and reports a tapped row's label string id to the host activity through
 * NavigationDrawerCallbacks. The host must call setUp once the view exists; setUp wires the
 * DrawerLayout, the action bar toggle and the first-run auto-open. A preferences listener
 * refreshes the badge counts, a footer flips between two version texts on long press, and a
 * profile request fills in the header picture and welcome line. Whether the user has ever opened
 * the drawer is kept in the default shared preferences.
 */
package com.ixraria.brirelor.ui.shared;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixraria.brirelor.VersionHelp;
import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.ModelListener;
import com.ixraria.brirelor.logic.request.account.GetProfileRequest;
import com.ixraria.brirelor.logic.service.BrireLorService;
import com.ixraria.brirelor.ui.StartPageActivity;
import com.ixraria.brirelor.ui.diary.pager.OneDayFragment;
import com.ixraria.brirelor.ui.profiles.ProfileActivity;
import com.ixraria.brirelor.ui.util.Utilities;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.brirelor.R;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.List;

import roboguice.RoboGuice;
import roboguice.inject.RoboInjector;

public class NavigationDrawerFragment extends BrireLorFragment  {

    /**
     * Bundle key for the selected row index, written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    /**
     * Default-preferences flag set the first time the drawer is opened; while it is false, setUp
     * opens the drawer automatically.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    private NavigationDrawerCallbacks mCallbacks;
    private ActionBarDrawerToggle mDrawerToggle;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mFragmentContainerView;

    private ArrayList<DrawerItem> items;

    /**
     * -1 means no row is selected; onCreateView replays a selection to the host only when this is
     * zero or more.
     */
    private int mCurrentSelectedPosition = -1;
    /**
     * Set when the fragment is rebuilt from saved state, so setUp does not auto-open the drawer a
     * second time.
     */
    private boolean mFromSavedInstanceState;
    private boolean mUserLearnedDrawer;

    /**
     * Kept as a field so the registered listener stays reachable for as long as the fragment does.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener listener;

    public NavigationDrawerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read here so that setUp, which the host calls later, already knows whether to auto-open
        // the drawer.
        mUserLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(PREF_USER_LEARNED_DRAWER, false);

        // The order of these rows is the position order used by the click listener and by
        // mCurrentSelectedPosition; inserting a row shifts every later position.
        items = new ArrayList<DrawerItem>();
        items.add(new DrawerItem(R.string.Diary, R.drawable.calendar_w, R.string.none));
        items.add(new DrawerItem(R.string.Challenges, R.drawable.challenges_w, R.string.none));
        items.add(new DrawerItem(R.string.Friends, R.drawable.friends_w, R.string.none));
        items.add(new DrawerItem(R.string.Messages, R.drawable.chat, R.string.none));
        items.add(new DrawerItem(R.string.Notifications, R.drawable.notification_w, R.string.none));
        items.add(new DrawerItem(R.string.WebStore, R.drawable.shop, R.string.none));
        items.add(new DrawerItem(R.string.Settings, R.drawable.ic_layout_settings, R.string.Settings));
        items.add(new DrawerItem(R.string.Connections, R.drawable.ic_layout_share, R.string.none));
        items.add(new DrawerItem(R.string.Logout, R.drawable.logout_w, R.string.none));

        // The Dummy row is appended last and only in debug builds, so other builds have nine rows.
        if(VersionHelp.isDebug(getActivity())){
            items.add(new DrawerItem(R.string.Dummy, R.drawable.workout_104, R.string.Dummy));
        }

        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            mFromSavedInstanceState = true;
        }

        // Redraws the rows through drawerAdapter, which onCreateView assigns; getView then
        // re-reads both counts from preferences.
        listener =  new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                                  String key) {
                if ("unreadNotifications".equals(key) || "messageCount".equals(key)) {
                    drawerAdapter.notifyDataSetChanged();
                }
            }
        };
        SharedPreferences preferences = BrireLorService.getPreferences();
        // When preferences are unavailable nothing is registered, and the badges change only when
        // the list is redrawn for another reason, such as a row click.
        if (preferences != null) {
            preferences.registerOnSharedPreferenceChangeListener(listener);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Footer built in code rather than from a layout; it starts with strings[0].
        final TextView versionTextView = new TextView(getActivity());

        final String[] strings = VersionHelp.versionText(getActivity());

        versionTextView.setClickable(true);
        versionTextView.setLongClickable(true);
        versionTextView.setText(strings[0]);

        versionTextView.setOnLongClickListener(new View.OnLongClickListener() {

            // Toggle state for this listener: the first long press shows strings[1], the next one
            // returns to strings[0], and so on. It starts again at false whenever the footer is
            // rebuilt.
            boolean expanded = false;

            @Override
            public boolean onLongClick(View v) {
                expanded= !expanded;

                versionTextView.setText(expanded ? strings[1] : strings[0]);
                return true;
            }
        });

        // Pixels per dp, for example 2.0 on an xhdpi screen, so the padding below is 10dp on each
        // side, which is 20px there.
        float scale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,1, getResources().getDisplayMetrics());
        // Sized in sp, so the footer text follows the user's font scale.
        versionTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
        versionTextView.setGravity(Gravity.RIGHT);
        versionTextView.setPadding((int)(10 * scale), (int)(10 * scale),(int)(10 * scale), (int)(10 * scale));

        // Added in onActivityCreated, after onCreateView has built the list and set its adapter.
        mDrawerListView.addFooterView(versionTextView);
        mDrawerListView.setPadding(0, 0, 0, 0);

        // Required for onCreateOptionsMenu and onOptionsItemSelected to reach this fragment, which
        // is how the drawer toggle gets the home button press.
        setHasOptionsMenu(true);

        // Runs through the host activity's manager; a success fills the header image and welcome
        // text, and a failure leaves the header as it is.
        getBrireLorManager().load(new GetProfileRequest(), new ModelListener(){

            @Override
            public void onRequestSuccess(Model result) {
                View rootView = getView();

                // The response can arrive after the view has been destroyed, and then there is
                // nothing to fill in.
                if(rootView == null){
                    return;
                }

                final ImageView imageView = (ImageView) rootView.findViewById(R.id.profileImage);

                TextView description = (TextView) rootView.findViewById(R.id.welcomeText);

                final Model user = result.getModel("user");

                // Debug builds open the start page instead of the user's profile.
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intent;
                        if(VersionHelp.isDebug(getContext())){
                            intent = new Intent(getActivity(), StartPageActivity.class);
                            startActivity(intent);
                        } else {
                            ProfileActivity.start(getActivity(), user.getString("id"));
                        }


                    }
                });


                final String firstName = user.getString("firstname");


                final String imagePath = user.getString("image");


                // The tag set on success doubles as a loaded marker, which the delayed retry below
                // checks.
                final Target target = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, com.squareup.picasso.Picasso.LoadedFrom from) {
                        imageView.setTag("Loaded!");
                        imageView.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                        System.out.println("failed ");
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                        System.out.println("prepare ");
                    }
                };

                Utilities.instance().niceLoad(getActivity(), imagePath).into(target);

                // Retry once if the first load has not delivered a bitmap yet
                imageView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A null tag means onBitmapLoaded has not run within 500 ms, so the same
                        // load is issued once more; no further retry follows.
                        if (imageView.getTag() == null) {
                            Utilities.instance().niceLoad(getActivity(), imagePath).into(target);
                        }
                    }
                }, 500); // 500ms

                // Uses username when firstname is null, so the text becomes the Welcome string, a
                // space and the username.
                String name = firstName != null ? firstName : user.getString("username");
                description.setText(getResources().getString(R.string.Welcome) + " " + name);
            }

            // Failure is ignored and the header is left untouched.
            @Override
            public void onRequestFailure(SpiceException spiceException) {
            }


        });
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The root is cast to LinearLayout, so the top element of nav_drawer_fragment must be one.
        LinearLayout originalView = (LinearLayout) inflater.inflate(
                R.layout.nav_drawer_fragment, container, false);

        View topImageLayout = originalView.findViewById(R.id.background);
        // Returning true claims every touch on the header background, so neither this view nor its
        // parents handle it any further.
        topImageLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        mDrawerListView = (ListView) originalView.findViewById(R.id.left_drawer);

        // Closes the drawer first, then reports the tapped row's label string id to the host, then
        // redraws the rows so the badges show the latest counts.
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mDrawerLayout != null) {
                    mDrawerLayout.closeDrawer(mFragmentContainerView);
                }
                if (mCallbacks != null) {
                    mCallbacks.onNavigationDrawerItemSelected(items.get(position).getText());
                }

                drawerAdapter.notifyDataSetChanged();
            }
        });

        // The adapter is created with new, not by RoboGuice, so its @Inject inflater is filled in
        // here before setAdapter can ask it for rows.
        RoboInjector injector = RoboGuice.getInjector(getActivity());

        drawerAdapter = new DrawerAdapter(getActivity(), items);
        injector.injectMembersWithoutViews(drawerAdapter);

        mDrawerListView.setAdapter(drawerAdapter);

        // Replays a selected row to the host only for a view created without saved state and with
        // a non-negative position.
        if (savedInstanceState == null) {
            if (mCallbacks != null && mCurrentSelectedPosition >= 0) {
                mCallbacks.onNavigationDrawerItemSelected(items.get(mCurrentSelectedPosition).getText());
            }
        }

        return originalView;
    }

    private DrawerAdapter drawerAdapter;


    public void setCheckedItem(int itemId) {
        return;
    }

    /**
     * False until setUp has supplied the DrawerLayout.
     */
    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */

    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // Looks the container up in the activity's views, so setUp must run after the fragment is
        // attached and its container exists; isDrawerOpen and openDrawer also use this view.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        // set a custom shadow that overlays the main content when the drawer opens
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        // Shows the home button, which the toggle uses to open and close the drawer.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the navigation drawer and the action bar app icon.
        mDrawerToggle = new ActionBarDrawerToggle(
                getActivity(),                    /* host Activity */
                mDrawerLayout,                    /* DrawerLayout object */
                R.string.navigation_drawer_open,             /* "open drawer" description for accessibility */
                R.string.navigation_drawer_close             /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Drawer events can arrive after the fragment is detached, when getActivity would
                // return null.
                if (!isAdded()) {
                    return;
                }

                List<Fragment> fragments = getActivity().getSupportFragmentManager().getFragments();

                for (Fragment frag : fragments) {
                    if (frag instanceof OneDayFragment) {
                        OneDayFragment diaryFragment = (OneDayFragment) frag;
                    }
                }

                getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                if (!isAdded()) {
                    return;
                }

                if (!mUserLearnedDrawer) {
                    // The user manually opened the drawer; store this flag to prevent auto-showing
                    // the navigation drawer automatically in the future.
                    mUserLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager
                            .getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                }

                getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }
        };


        // If the user hasn't 'learned' about the drawer, open it to introduce them to the drawer,
        // per the navigation drawer design guidelines.
        if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }

        // Defer code dependent on restoration of previous instance state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                // syncState sets the toggle's indicator to match whether the drawer is currently
                // open or closed.
                mDrawerToggle.syncState();
            }
        });

        // Without this the toggle would receive no open or close events, so onDrawerOpened would
        // never store the learned flag.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails fast when the fragment attaches, with a clearer message, if the host activity
            // does not implement the callback interface.
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a detached fragment stops calling into its old activity; the click and
        // selection code checks for null.
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so onCreate can restore it when the fragment is recreated.
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // If the drawer is open, show the global app actions in the action bar. See also
        // showGlobalContextActionBar, which controls the top-left area of the action bar.
        if (isDrawerOpen()) {
            showGlobalContextActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button press by opening or closing the drawer; any other
        // item falls through to the superclass.
        if (mDrawerToggle.onOptionsItemSelected(item)) {

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Per the navigation drawer design guidelines, updates the action bar to show the global app
     * 'context', rather than just what's in the current screen.
     */
    private void showGlobalContextActionBar() {

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.app_name);
        }
    }

    /**
     * Null before attach and after detach; otherwise the host must be an AppCompatActivity, or the
     * cast throws.
     */
    private ActionBar getSupportActionBar() {
        Activity activity = getActivity();
        return activity == null ? null : ((AppCompatActivity) activity).getSupportActionBar();
    }

    /**
     * Depends on setUp having run, since it uses mDrawerLayout and mFragmentContainerView.
     */
    public void openDrawer() {
        mDrawerLayout.openDrawer(mFragmentContainerView);
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public static interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int stringId);
    }



}
