/*
 * Builds the start page inside the drawer layout and refreshes it on every resume, on a change to
 * the REFRESH_DIARY key and when imports report new data. Each refresh runs initStartPage and then
 * six loads through the manager: coaches, the current week's calendar, the friends stream, recent
 * workouts, weekly statistics and active challenges. Each onSuccess clears and rebuilds its own
 * section, sets its own loaded flag and calls checkIfLoadDone, which clears the "starting"
 * preference once all six flags are set. The calendar load fills plannedWorkouts, the list that
 * the CardViewPager adapter pages through, and it reads the hasCoach and hasCoachWorkoutsToday
 * values most recently set by the coach load. Launches from a notification are routed to a detail
 * screen, and the add button opens a dialog that creates notations for the current date.
 */
package com.ixraria.brirelor.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.ixraria.brirelor.VersionHelp;
import com.ixraria.brirelor.logic.gcm.GcmUtility;
import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.model.ModelConverter;
import com.ixraria.brirelor.logic.model.S;
import com.ixraria.brirelor.logic.request.ModelListener;
import com.ixraria.brirelor.logic.request.account.GetCoachesRequest;
import com.ixraria.brirelor.logic.request.account.SubscribeAndroidDeviceRequest;
import com.ixraria.brirelor.logic.request.challenges.GetUserChallengesRequest;
import com.ixraria.brirelor.logic.request.diary.GetNotationRequestV2;
import com.ixraria.brirelor.logic.request.diary.GetWorkoutsRequest;
import com.ixraria.brirelor.logic.request.friends.ToggleImageNotationPeppRequest;
import com.ixraria.brirelor.logic.request.friends.ToggleWorkoutPeppRequest;
import com.ixraria.brirelor.logic.request.statistics.GetTrainingSummaryRequest;
import com.ixraria.brirelor.logic.request.stream.GetStreamItemsRequestV2;
import com.ixraria.brirelor.logic.service.BrireLorService;
import com.ixraria.brirelor.ui.challenges.ChallengesListFragment;
import com.ixraria.brirelor.ui.challenges.FindChallengeActivity;
import com.ixraria.brirelor.ui.challenges.FindFriendActivity;
import com.ixraria.brirelor.ui.challenges.details.ChallengeActivity;
import com.ixraria.brirelor.ui.coaches.CoachActivity;
import com.ixraria.brirelor.ui.coaches.NewCoachActivity;
import com.ixraria.brirelor.ui.diary.DiaryActivity;
import com.ixraria.brirelor.ui.diary.NotationDetailsActivity;
import com.ixraria.brirelor.ui.diary.addworkout.AddWorkoutActivity;
import com.ixraria.brirelor.ui.diary.edit.ImageNotationEditActivity;
import com.ixraria.brirelor.ui.diary.edit.MeasureEditActivity;
import com.ixraria.brirelor.ui.diary.edit.ValueNotationEditDialog;
import com.ixraria.brirelor.ui.diary.edit.workout.BackgroundData;
import com.ixraria.brirelor.ui.friends.StreamItemDetailsActivity;
import com.ixraria.brirelor.ui.profiles.ProfileActivity;
import com.ixraria.brirelor.ui.settings.SettingsActivity;
import com.ixraria.brirelor.ui.shared.DrawerActivity;
import com.ixraria.brirelor.ui.shared.NavigationDrawerFragment;
import com.ixraria.brirelor.ui.shared.BrireLorActivity;
import com.ixraria.brirelor.ui.shared.ToastingModelListener;
import com.ixraria.brirelor.ui.util.ColoredCircleView;
import com.ixraria.brirelor.ui.util.PersonalGoals;
import com.ixraria.brirelor.ui.util.Utilities;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;
import com.brirelor.R;
import com.squareup.picasso.Transformation;

import io.intercom.android.sdk.Intercom;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.SerializationUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Hosted by DrawerActivity and also acts as its drawer callback, so drawer picks arrive in
 * onNavigationDrawerItemSelected.
 */
public class StartPageActivity extends DrawerActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {
    /**
     * Page names that can appear as the first segment of a notification path; openFromNotification
     * compares each of them against that segment.
     */
    private static final String PAGE_TASK_ITEM = "task";
    private static final String PAGE_USER = "user";
    private static final String PAGE_WORKOUT = "workout";
    private static final String PAGE_IMAGENOTATION = "imagenotation";
    private static final String PAGE_COACH = "coach";
    private static final String PAGE_STREAMITEM = "streamitem";
    private static final String PAGE_MESSAGING = "privatemessage";
    private static final String PAGE_CHALLENGE = "challenge";
    private static final String PAGE_COACH_PROGRAM = "coachinstruction";
    /**
     * Key in the default preferences that holds the versionName seen on the last refresh;
     * initStartPage compares it with the installed one.
     */
    private static final String PREFERENCE_CURRENT_VERSION = "PREFERENCE_CURRENT_VERSION";
    /**
     * Key in the default preferences for the statistic shown in the weekly graph; reads fall back
     * to minutes when nothing is stored.
     */
    private static final String SELECTED_STATISTICS = "selected_statistics";
    private ViewPager dayViewPager;
    /**
     * Wraps plannedWorkouts by reference, so the calendar load refills that same list in place and
     * then calls notifyDataSetChanged instead of assigning a new list.
     */
    private PagerAdapter dayAdapter;

    /**
     * Set in every onResume and read by the calendar week, the coach today check, the card date
     * labels and the add button, so it holds no value until the first resume.
     */
    private DateTime now;

    /**
     * Planned, not yet performed workouts and tasks for the current week, in day order; the pager
     * adapter reads this list directly.
     */
    private List<Model> plannedWorkouts = new ArrayList<>();

    private View programBanner;

    private BroadcastReceiver receiver;
    private SharedPreferences.OnSharedPreferenceChangeListener refreshPageListener;
    private SharedPreferences pref;
    /**
     * Created lazily on the first add click and reused on later clicks; its content and listeners
     * are rebound each time it opens.
     */
    private Dialog addNotationDialog;
    /**
     * Starts true, so until the coach load finishes, an empty planned list is handled as if the
     * user has a coach and the "nothing planned" text is shown.
     */
    private boolean hasCoach = true;
    private LinearLayout coachesLayout;
    private LinearLayout calenderDaysLayout;
    private View coachesProgressBar;
    private LinearLayout recentActivityLayout;
    private View recentActivityProgress;
    private View plannedProgress;
    private View coachContainer;
    private AppBarLayout appBar;
    private TextView noPlannedTextView;
    private View fakeActionBar;
    private LinearLayout statisticsLayout;
    private LinearLayout friendsLayout;
    private View friendsProgressbar;
    private LinearLayout challengesLayout;
    private View challengesProgressbar;
    /**
     * Becomes true once a coach workout dated today is seen; no code in this class sets it back to
     * false, so it stays true for the life of the activity.
     */
    private boolean hasCoachWorkoutsToday = false;
    /**
     * One flag per section. refresh clears all six before the loads start, and each onSuccess sets
     * its own flag, so checkIfLoadDone can tell when the whole page has loaded.
     */
    private boolean coachesLoaded = false;
    private boolean calenderLoaded = false;
    private boolean workoutsLoaded = false;
    private boolean statisticsLoaded = false;
    private boolean friendsLoaded = false;
    private boolean challengesLoaded = false;
    /**
     * Assigned on each statistics load from the freshly inflated view and then written by
     * handleWeekGraph, so the graph code must not run before that assignment.
     */
    private TextView statisticsTitle;
    private View openStatsBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run first, because DrawerActivity provides the layout that holds the container view
        // this method inflates into.
        super.onCreate(savedInstanceState);

        final FrameLayout container = (FrameLayout) findViewById(R.id.container);
        // Inflated with attachToRoot false, so nothing appears on screen until container.addView
        // at the end, after every view has been wired.
        View inflate = getLayoutInflater().inflate(R.layout.start_page_activity, container, false);

        Toolbar toolbar = (Toolbar) inflate.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Listening to this store is what lets other screens force a refresh by writing the
        // REFRESH_DIARY key. The listener is registered in onResume and removed in onPause.
        pref = getActivity().getSharedPreferences("DIARY", MODE_PRIVATE);
        refreshPageListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if (key.equals("REFRESH_DIARY")) {
                    refresh();
                }
            }
        };

        // When a DELETE_ACTION broadcast arrives, the stored push counter and the pending
        // notification message are reset. commit writes them synchronously before onReceive
        // returns.
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(final Context context, final Intent intent) {
                final SharedPreferences.Editor edit = BrireLorService.getPreferences().edit();
                edit.putInt("pushNotifications", 0);
                edit.putString("notification_message", "");
                edit.commit();
            }
        };

        // This no-context overload can return null. In that case the login step is skipped and
        // only a non-fatal report is logged; openFromNotification falls back to the overload that
        // takes a context.
        final SharedPreferences preferences = BrireLorService.getPreferences();
        if (preferences != null) {
            Utilities.instance().sendIntercomLogin(getBrireLorManager());
            preferences.edit().putBoolean("SHOW_BANNERS", false);
        } else {
            Crashlytics.logException(new SpiceException("SharedPreference was null! DiaryActivity:OnCreate"));
        }

        // The receiver is registered here in onCreate and removed in onDestroy, while the
        // preference listener is paired with onResume and onPause.
        registerReceiver(receiver, new IntentFilter("DELETE_ACTION"));

        CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) inflate.findViewById(R.id.collapsing_toolbar);
        collapsingToolbar.setTitle("FitDiary");

        coachesLayout = (LinearLayout) inflate.findViewById(R.id.coachesLayout);
        coachesProgressBar = inflate.findViewById(R.id.coachesProgressBar);
        calenderDaysLayout = (LinearLayout) inflate.findViewById(R.id.calenderDaysLayout);
        recentActivityLayout = (LinearLayout) inflate.findViewById(R.id.recentActivityLayout);
        recentActivityProgress = inflate.findViewById(R.id.recentActivityProgressBar);
        plannedProgress = inflate.findViewById(R.id.plannedProgressBar);
        coachContainer = inflate.findViewById(R.id.coachContainer);
        appBar = (AppBarLayout) inflate.findViewById(R.id.appbar);
        noPlannedTextView = (TextView) inflate.findViewById(R.id.no_planned_text);
        final View addButton = inflate.findViewById(R.id.addButton);
        programBanner = inflate.findViewById(R.id.program_banner);
        statisticsLayout = (LinearLayout) inflate.findViewById(R.id.statistics);
        friendsLayout = (LinearLayout) inflate.findViewById(R.id.friendsLayout);
        friendsProgressbar = inflate.findViewById(R.id.friendsProgressbar);
        challengesLayout = (LinearLayout) inflate.findViewById(R.id.challengesLayout);
        challengesProgressbar = inflate.findViewById(R.id.challengesProgressbar);
        View drawerIcon = inflate.findViewById(R.id.drawerIcon);
        fakeActionBar = inflate.findViewById(R.id.fakeActionBar);
        View openDiaryButton = inflate.findViewById(R.id.openDiaryButton);
        View openChallengesBtn = inflate.findViewById(R.id.openChallengesBtn);
        View openFriendsBtn = inflate.findViewById(R.id.openFriendsBtn);
        openStatsBtn = inflate.findViewById(R.id.openStatsBtn);

        // Initial state: each section's content is hidden and its spinner is shown until that
        // section's onSuccess swaps them.
        coachesLayout.setVisibility(View.GONE);
        coachesProgressBar.setVisibility(View.VISIBLE);
        calenderDaysLayout.setVisibility(View.GONE);
        recentActivityLayout.setVisibility(View.GONE);
        recentActivityProgress.setVisibility(View.VISIBLE);
        plannedProgress.setVisibility(View.VISIBLE);
        friendsLayout.setVisibility(View.GONE);
        friendsProgressbar.setVisibility(View.VISIBLE);
        challengesLayout.setVisibility(View.GONE);
        challengesProgressbar.setVisibility(View.VISIBLE);

        drawerIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDrawer();
            }
        });

        dayViewPager = (ViewPager) inflate.findViewById(R.id.dayViewPager);
        // The adapter receives the plannedWorkouts reference, not a copy, which is why later
        // updates must change the list in place.
        dayAdapter = new CardViewPager(plannedWorkouts);
        dayViewPager.setAdapter(dayAdapter);

        openDiaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In a debug build this button sends a test notification on a new background
                // thread. In any other build it opens the diary.
                if (VersionHelp.isDebug(getActivity())) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Utilities.instance().sendNotification(getApplicationContext(), "Test", "meddelande", "http://nuclearpixel.com/content/icons/2010-02-09_stellar_icons_from_space_from_2005/earth_128.png", true, "/coach");
                        }
                    }).start();
                } else {
                    DiaryActivity.start(getActivity());
                }
            }
        });

        openChallengesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlaceHolderActivity.start(getActivity(), R.string.Challenges);
            }
        });

        openFriendsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlaceHolderActivity.start(getActivity(), R.string.Friends);

            }
        });

        programBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlaceHolderActivity.start(getActivity(), R.string.WebStore);
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads now when clicked rather than when the listener was created, so the dialog
                // always uses the date captured by the latest onResume.
                onAddNewAction(now);
            }
        });

        container.addView(inflate);

        // Routing from a notification happens only here in onCreate, after the content view has
        // been attached.
        if (getIntent().getBooleanExtra("from_notification", false)) {
            openFromNotification();
        }
    }

    /**
     * Clears the push counter and message first, whichever path is then taken. It returns true
     * only when more than one notification was pending and the notifications list was opened;
     * otherwise it opens the screen named by the path extra.
     */
    private boolean openFromNotification() {
        SharedPreferences pref = BrireLorService.getPreferences();
        if (pref == null) {
            pref = BrireLorService.getPreferences(getActivity());
        }
        boolean openedFromNotification = true;
        final int notificationsCount = pref.getInt("pushNotifications", 0);
        final SharedPreferences.Editor edit = pref.edit();
        edit.putInt("pushNotifications", 0);
        edit.putString("notification_message", "");
        edit.commit();

        // With several notifications pending, a single path cannot describe them all, so the
        // generic notifications screen opens and this activity stays open.
        if (notificationsCount > 1) {
            PlaceHolderActivity.start(getActivity(), R.string.Notifications);
        } else {
            openedFromNotification = false;
            // The path has the form "/<page>[/<id>]"
            final String path = getIntent().getStringExtra("path");
            System.out.println("path from notification = " + path);
            // The leading slash makes split[0] empty, so the page name is at index 1. For example,
            // "/user/42" splits into "", "user", "42", giving page user and id 42. A path like
            // "/coach" leaves the id empty.
            String[] split = path.split("/");
            final String page = split[1];
            String id = "";
            if (split.length > 2) {
                id = path.split("/")[2];
            }
            // Most branches call finish so that Back does not return to the start page. The
            // streamitem and privatemessage branches keep it open, and the coach program branch
            // finishes only in the callback after NewCoachActivity has started.
            if (PAGE_WORKOUT.equals(page)) {
                NotationDetailsActivity.start(this, "workout", id);
                finish();
            } else if (PAGE_IMAGENOTATION.equals(page)) {
                NotationDetailsActivity.start(this, "image", id);
                finish();
            } else if (PAGE_USER.equals(page)) {
                ProfileActivity.start(this, id);
                finish();
            } else if (PAGE_CHALLENGE.equals(page)) {
                ChallengeActivity.start(this, id);
                finish();
            } else if (PAGE_COACH.equals(page)) {
                CoachActivity.start(this);
                finish();
            } else if (PAGE_STREAMITEM.equals(page)) {
                StreamItemDetailsActivity.start(this, id);
            } else if (PAGE_MESSAGING.equals(page)) {
                PlaceHolderActivity.start(getActivity(), R.string.Message, Model.of("key", "id", "value", id));
            } else if (PAGE_COACH_PROGRAM.equals(page)) {
                NewCoachActivity.start(
                        (BrireLorActivity) getActivity(),
                        id,
                        new NewCoachActivity.StartCallback() {
                            @Override
                            public void onStarted() {
                                finish();
                            }
                        }
                );
            } else if (PAGE_TASK_ITEM.equals(page)) {
                // The task is passed as JSON in the "task" extra. If parsing fails, model stays
                // null and that null is stored for the details screen.
                String taskString = getIntent().getStringExtra("task");
                Model model = null;
                try {
                    JSONObject o = new JSONObject(new JSONTokener(taskString));
                    model = ModelConverter.fromJson(o);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The details screen receives the task through this shared BackgroundData key, not
                // through the intent. The planned-card click uses the same key.
                BackgroundData.put("background_data_workout", model);
                NotationDetailsActivity.startFromNotifications(getActivity(), "task", null);
                finish();
            } else {
                // Any page name not listed above falls back to the notifications screen.
                PlaceHolderActivity.start(getActivity(), R.string.Notifications);
                finish();
            }
        }
        return openedFromNotification;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Captured again on each resume, so a page left in the background picks up the new day
        // when it comes back.
        now = DateTime.now().plusDays(0);
        // Paired with the unregister call in onPause, so preference changes trigger a refresh only
        // while the page is visible.
        pref.registerOnSharedPreferenceChangeListener(refreshPageListener);
        // The import callback and the direct call below can both run refresh, so the page may
        // reload twice in one resume.
        Utilities.triggerImports(this, true, new Utilities.TriggerImportsNotifier() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        refresh();
    }

    /**
     * initStartPage runs first because it may wipe the cache after an app update and calls
     * resetLoad before any new load is issued. The flags are cleared before the loads start, so no
     * result can set its flag and then have it reset.
     */
    private void refresh() {
        initStartPage();
        coachesLoaded = false;
        calenderLoaded = false;
        friendsLoaded = false;
        workoutsLoaded = false;
        statisticsLoaded = false;
        challengesLoaded = false;
        loadCoachData();
        loadCalenderAndPlannedActivity();
        loadFriends();
        loadRecentWorkouts();
        loadStatistics();
        loadChallenges();
        Utilities.instance().checkForNotifications(getBrireLorManager());
    }

    @Override
    public void onPause() {
        // Removed before super.onPause, matching the registration in onResume.
        pref.unregisterOnSharedPreferenceChangeListener(refreshPageListener);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Removes the receiver registered in onCreate.
        unregisterReceiver(receiver);
        super.onDestroy();
    }


    /**
     * Runs on every refresh. A versionName that differs from the stored one, including a first run
     * where the stored value is null, wipes the cached and offline data, reloads the preferences
     * and then stores the new version, so the wipe happens once per update.
     */
    private void initStartPage() {
        final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            String newVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            String oldVersion = p.getString(PREFERENCE_CURRENT_VERSION, null);
            final SharedPreferences preferences = BrireLorService.getPreferences(getActivity());

            // Read before the version check because loadPreferences needs the user id to reload
            // that user's settings.
            final String userId = preferences.getString("user_id", null);

            // Clear cached data after an app update
            if (!newVersion.equals(oldVersion)) {
                System.out.println("__ CLEARED CACHE __");
                getBrireLorManager().removeAllDataFromCache();
                getBrireLorManager().clearOffline();
                Utilities.loadPreferences(getBrireLorManager(), userId, getActivity());
                p.edit().putString(PREFERENCE_CURRENT_VERSION, newVersion).commit();
            }

            // Push registration is attempted on every refresh. When an ID is delivered it is sent
            // to the server with SubscribeAndroidDeviceRequest, and both the success and the
            // failure result are ignored.
            final GcmUtility gcmUtility = new GcmUtility(this, new GcmUtility.GcmRegistrationIdListener() {
                @Override
                public void onPushRegistrationId(final String regId) {
                    getBrireLorManager().execute(new SubscribeAndroidDeviceRequest(regId, true), new ModelListener() {
                        @Override
                        public void onRequestSuccess(final Model result) {

                        }

                        @Override
                        public void onRequestFailure(final SpiceException ex) {

                        }
                    });
                }
            });
            gcmUtility.registerForGcm();

            // Called after the possible cache wipe and before refresh starts its six loads.
            getBrireLorManager().resetLoad();

        } catch (Exception e) {
            // Any exception here, such as a missing package entry or null preferences, is printed
            // and swallowed, so refresh still goes on to start the loads.
            e.printStackTrace();
        }
    }


    /**
     * Fills the coach header list and, from whether any coach exists, decides between the program
     * banner and the coach header area, setting hasCoach to match.
     */
    private void loadCoachData() {
        GetCoachesRequest loadable = new GetCoachesRequest();
        loadable.setExpire(-1);
        getBrireLorManager().load(loadable, new ToastingModelListener(this) {
            @Override
            protected void onSuccess(final Model result) {
                // The result can arrive after the activity is gone, and touching its views then
                // would be unsafe, so the callback stops here.
                if (getActivity() == null) {
                    return;
                }
                // Old rows are removed because refresh can run many times on the same activity.
                coachesLayout.removeAllViews();
                coachesProgressBar.setVisibility(View.GONE);
                coachesLayout.setVisibility(View.VISIBLE);
                List<Model> coaches = result.getModelList("coaches");

                for (int i = 0; i < coaches.size(); i++) {
                    final Model coach = coaches.get(i);
                    View coachView = getLayoutInflater().inflate(R.layout.start_page_coach_header, coachesLayout, false);
                    TextView coachNameTextView = (TextView) coachView.findViewById(R.id.coachName);
                    TextView coachProgramNameTextView = (TextView) coachView.findViewById(R.id.coachProgramName);
                    ImageView coachHeaderImageView = (ImageView) coachView.findViewById(R.id.coachHeaderImage);
                    ImageView programHeaderImage = (ImageView) coachView.findViewById(R.id.programHeaderImage);
                    final ImageView programLogo = (ImageView) coachView.findViewById(R.id.programLogo);
                    final View coachProgramHeader = coachView.findViewById(R.id.coachProgramHeader);

                    // The row index is copied into a final local so the click listener can pass
                    // the coach's position to NewCoachActivity.
                    final int finalI = i;
                    coachProgramHeader.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            NewCoachActivity.start(StartPageActivity.this, coach, finalI);
                        }
                    });

                    Utilities.instance().niceLoad(StartPageActivity.this, coach.getString("header_image"))
                            .into(programHeaderImage);

                    List<Model> workouts = coach.getModelList("workouts");
                    for (Model workout : workouts) {
                        // Dates are compared as "yyyy-MM-dd" strings, so a match needs exactly
                        // that format from the server; the time of day in now plays no part.
                        String dateString = workout.getString("date");
                        String todayString = now.toString("yyyy-MM-dd");
                        if (todayString.equals(dateString)) {
                            hasCoachWorkoutsToday = true;
                        }
                    }

                    String product = coach.getString("product");
                    coachProgramNameTextView.setText(product);
                    Utilities.instance().niceLoad(getActivity(), coach.getString("logo_image"))
                            .into(programLogo);
                    Model user = coach.getModel("user");
                    String text = user.getString("first_name") + " " + user.getString("last_name");
                    coachNameTextView.setText(text);
                    Utilities.instance().niceLoad(StartPageActivity.this, user.getString("image"))
                            .into(coachHeaderImageView);
                    coachesLayout.addView(coachView);
                }
                // With no coaches, the banner replaces the coach area and the fake action bar, and
                // the app bar gets a fixed 220dp height. With coaches, the app bar height is set
                // to 0dp and the coach area is shown.
                programBanner.setVisibility(View.GONE);
                if (coaches.size() == 0) {
                    hasCoach = false;
                    programBanner.setVisibility(View.VISIBLE);
                    coachContainer.setVisibility(View.GONE);
                    fakeActionBar.setVisibility(View.GONE);
                    appBar.setLayoutParams(new CoordinatorLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, (int) Utilities.getValueInDp(getResources(), 220)));
                } else {
                    programBanner.setVisibility(View.GONE);
                    coachContainer.setVisibility(View.VISIBLE);
                    fakeActionBar.setVisibility(View.VISIBLE);
                    appBar.setLayoutParams(new CoordinatorLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, (int) Utilities.getValueInDp(getResources(), 0)));
                    hasCoach = true;
                }

                // Set only after the views and hasCoach are updated, so checkIfLoadDone sees a
                // finished section.
                coachesLoaded = true;
                checkIfLoadDone();
            }
        });
    }

    /**
     * Clears the "starting" flag in the default preferences only when it is set and all six
     * sections have reported success. apply writes it asynchronously.
     */
    private void checkIfLoadDone() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean starting = preferences.getBoolean("starting", false);
        if (coachesLoaded && calenderLoaded && friendsLoaded && workoutsLoaded && statisticsLoaded && challengesLoaded && starting) {
            final SharedPreferences.Editor edit = preferences.edit();
            edit.putBoolean("starting", false);
            edit.apply();
        }
    }

    private void loadRecentWorkouts() {
        // Asks for recent workouts, with 3 matching the three rows the layout is meant to show.
        GetWorkoutsRequest getWorkoutsRequest = new GetWorkoutsRequest(null, null, 3, 0, false);
        getWorkoutsRequest.setExpire(-1);
        getBrireLorManager().load(getWorkoutsRequest, new ToastingModelListener(getActivity()) {
            @Override
            protected void onSuccess(final Model result) {
                if (getActivity() == null) {
                    return;
                }
                recentActivityLayout.removeAllViews();
                recentActivityLayout.setVisibility(View.VISIBLE);
                recentActivityProgress.setVisibility(View.GONE);

                List<Model> workouts = result.getModelList("workouts");
                for (final Model workout : workouts) {
                    View inflate = getLayoutInflater().inflate(R.layout.start_page_recent_item, recentActivityLayout, false);
                    TextView exerciseName = (TextView) inflate.findViewById(R.id.exerciseName);
                    TextView exerciseDate = (TextView) inflate.findViewById(R.id.exerciseDate);
                    ImageView workoutIcon = (ImageView) inflate.findViewById(R.id.workoutIcon);
                    View coloredCircle = inflate.findViewById(R.id.workoutIconBg);

                    String title = workout.getString("title");
                    // An empty or missing title falls back to the activity name.
                    if (title == null || "".equals(title)) {
                        title = workout.getString("activity");
                    }
                    // The duration goes through integer division by 60 and is labelled min, so
                    // 1830 shows as "30 min" and 59 as "0 min".
                    String stringValue = title
                            + " " + workout.getInt("duration") / 60 + " min";
                    exerciseName.setText(stringValue);
                    // The date must be in yyyy-MM-dd form; anything else makes DateTime.parse
                    // throw.
                    DateTime date = DateTime.parse(workout.getString("date"), DateTimeFormat.forPattern("yyyy-MM-dd"));
                    exerciseDate.setText(date.toString("dd MMM"));
                    String iconName = "w_workout_" + workout.getString("icon_id");
                    // getIdentifier returns 0 when no drawable has that name, so the generic
                    // w_workout_1 icon is looked up instead.
                    int resId = getActivity().getResources().getIdentifier(iconName, "drawable", getActivity().getPackageName());
                    if (resId == 0) {
                        System.out.println("xxx missing!! iconName = " + iconName);
                        iconName = "w_workout_1";
                        resId = getActivity().getResources().getIdentifier(iconName, "drawable", getActivity().getPackageName());
                    }
                    workoutIcon.setImageResource(resId);

                    String type = workout.getString("type");
                    Utilities.setWorkoutCircleColor(coloredCircle, type);

                    inflate.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The notation type and id from the list item decide which details
                            // screen opens.
                            NotationDetailsActivity.start(getActivity(), workout.getString("notation_type"), workout.getString("id"));
                        }
                    });
                    recentActivityLayout.addView(inflate);
                }
                workoutsLoaded = true;
                checkIfLoadDone();
            }
        });
    }

    private void loadCalenderAndPlannedActivity() {
        // Joda numbers weekdays from Monday = 1 to Sunday = 7, so subtracting dayOfWeek - 1 days
        // always lands on Monday. On a Thursday (4), now minus 3 days is that week's Monday.
        final int dayOfWeek = now.getDayOfWeek();
        final DateTime startOfWeek = now.minusDays(dayOfWeek - 1);

        // Requests notations from Monday to the following Sunday, startOfWeek plus 6 days.
        GetNotationRequestV2 loadable = new GetNotationRequestV2(
                0,
                100,
                startOfWeek.toString("yyyy-MM-dd"),
                startOfWeek.plusDays(6).toString("yyyy-MM-dd"), true, null);

        loadable.setExpire(-1);
        getBrireLorManager().load(loadable, new ToastingModelListener(getActivity()) {
            @Override
            protected void onSuccess(Model result) {
                if (getActivity() == null) {
                    return;
                }
                calenderDaysLayout.setVisibility(View.VISIBLE);
                plannedProgress.setVisibility(View.GONE);

                calenderDaysLayout.removeAllViews();

                // Planned items are gathered here first and copied into the shared list only after
                // every day cell has been built.
                List<Model> tmp = new ArrayList<>();

                List<Model> notations = result.getModelList("diarynotations");
                final String todayString = now.toString("yyyy-MM-dd");
                // One cell per weekday. Each cell scans the whole notation list, so the planned
                // items in tmp come out grouped by day from Monday to Sunday.
                for (int i = 0; i < 7; i++) {
                    boolean hasNotations = false;
                    int notationsToday = 0;
                    View inflate = getLayoutInflater().inflate(R.layout.start_page_calender_day, calenderDaysLayout, false);

                    TextView dayTextView = (TextView) inflate.findViewById(R.id.dayText);
                    TextView dayNumberTextView = (TextView) inflate.findViewById(R.id.dayNumber);
                    LinearLayout dotsLayout = (LinearLayout) inflate.findViewById(R.id.dotsLayout);
                    dotsLayout.removeAllViews();

                    DateTime dateTime = startOfWeek.plusDays(i);
                    dayTextView.setText(dateTime.toString("EEE"));
                    dayNumberTextView.setText(dateTime.toString("dd"));

                    String dateString = dateTime.toString("yyyy-MM-dd");
                    if (dateString.equals(todayString)) {
                        dayNumberTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.newOrange));
                    }

                    // Up to three dots per day for workouts and tasks; anything more is shown as a plus sign
                    for (int j = 0; j < notations.size(); j++) {
                        Model notation = notations.get(j);
                        final String type = notation.getString("type");
                        if (S.is("workout", type) || S.is("task", type)) {
                            Model w = notation.getModel("data");
                            String status = w.getString("status");
                            // A workout or task counts for this cell only when its data date
                            // equals the cell's date string.
                            if (dateString.equals(w.getString("date"))) {
                                notationsToday++;
                                // A fourth match sets the plus marker and breaks out of the scan.
                                // The rest of this day's notations are then not looked at, so
                                // planned items after the fourth match are not added to tmp.
                                if (notationsToday > 3) {
                                    hasNotations = true;
                                    break;
                                }
                                View dot = new View(getActivity());
                                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) Utilities.getValueInDp(getResources(), 8), (int) Utilities.getValueInDp(getResources(), 8));
                                // Dots 1 and 2 get a 2dp right margin and the third normally gets
                                // none. If another notation type on the same day has already set
                                // hasNotations, the third dot keeps the margin too.
                                if (notationsToday < 3 || hasNotations) {
                                    layoutParams.setMargins(0, 0, (int) Utilities.getValueInDp(getResources(), 2), 0);
                                }

                                // Any status other than "performed", including a missing one,
                                // counts as planned: a grey dot that also goes into the pager,
                                // rather than a green dot.
                                boolean planned = !"performed".equals(status);
                                if (planned) {
                                    dot.setBackgroundResource(R.drawable.circle_light_grey);
                                } else {
                                    dot.setBackgroundResource(R.drawable.circle_green);
                                }
                                dot.setLayoutParams(layoutParams);
                                dotsLayout.addView(dot);

                                if (planned) {
                                    // Tasks are flagged on their data model so that CardViewPager
                                    // draws them as task cards rather than workout cards.
                                    if (S.is("task", type)) {
                                        w.put("task", true);
                                    }
                                    tmp.add(w);
                                }
                            }
                        } else {
                            // Notation types other than workout and task draw no dot; one dated on
                            // this day only asks for the plus marker.
                            Model w = notation.getModel("data");
                            if (dateString.equals(w.getString("date"))) {
                                hasNotations = true;
                            }
                        }
                    }
                    if (hasNotations) {
                        hasNotations = false;
                        ImageView plus = new ImageView(getActivity());
                        plus.setImageResource(R.drawable.ic_action_new_dark_no_padding);
                        plus.setLayoutParams(new ViewGroup.LayoutParams((int) Utilities.getValueInDp(getResources(), 8), (int) Utilities.getValueInDp(getResources(), 8)));
                        plus.setAdjustViewBounds(true);
                        dotsLayout.addView(plus);
                    }

                    final int finalI = i;
                    inflate.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Passes the day offset from today, finalI + 1 - dayOfWeek. If today
                            // is Thursday (4), the Monday cell (0) gives -3 and the Thursday cell
                            // gives 0.
                            DiaryActivity.start(getActivity(), finalI + 1 - dayOfWeek);
                        }
                    });
                    calenderDaysLayout.addView(inflate);
                }

                // The shared list is cleared and refilled in place, never replaced, because the
                // adapter keeps a reference to it.
                plannedWorkouts.clear();
                dayViewPager.setVisibility(View.VISIBLE);
                noPlannedTextView.setVisibility(View.GONE);
                // With nothing planned the pager is hidden. The hint text appears only when the
                // user has a coach, and it changes to "done for today" only if a coach workout was
                // dated today; otherwise it keeps the text from the layout.
                if (tmp.size() == 0) {
                    if (hasCoach) {
                        noPlannedTextView.setVisibility(View.VISIBLE);
                        if (hasCoachWorkoutsToday) {
                            noPlannedTextView.setText(R.string.You_are_done_for_today);
                        }
                    }
                    dayViewPager.setVisibility(View.GONE);
                }
                plannedWorkouts.addAll(tmp);
                // Together with POSITION_NONE in the adapter, this rebuilds every page from the
                // updated list.
                dayAdapter.notifyDataSetChanged();
                calenderLoaded = true;
                checkIfLoadDone();
            }
        });
    }

    /**
     * Pages through the planned workouts and tasks, inflating one card per item and removing it
     * again in destroyItem.
     */
    private class CardViewPager extends PagerAdapter {

        private List<Model> items;

        public CardViewPager(List<Model> plannedWorkouts) {
            this.items = plannedWorkouts;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Reporting every page as gone makes ViewPager destroy and recreate all pages on
         * notifyDataSetChanged, which is how the refilled list gets shown.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        /**
         * Chooses the card style by checking these flags in order: pepp_card, run_suggest,
         * coach_suggest, task, and otherwise a workout card. Every branch must add its view to the
         * container exactly once and return that same view, because isViewFromObject compares by
         * identity and destroyItem removes it.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object card;
            final Model workout = items.get(position);
            final View cardView = getLayoutInflater().inflate(R.layout.start_page_planned_activity, container, false);
            card = cardView;
            TextView exerciseNameView = (TextView) cardView.findViewById(R.id.exerciseName);
            TextView programNameView = (TextView) cardView.findViewById(R.id.programName);
            TextView dateText = (TextView) cardView.findViewById(R.id.dateText);
            ImageView programHeaderImage = (ImageView) cardView.findViewById(R.id.programHeaderImage);
            ImageView workoutImageView = (ImageView) cardView.findViewById(R.id.workoutIcon);
            View coloredCircle = cardView.findViewById(R.id.coloredCircle);
            // Hidden by default and shown only for a workout that carries coachinfo.
            programNameView.setVisibility(View.INVISIBLE);

            final String dateString = workout.getString("date");
            // Shows the date as weekday, day and month. Only the workout branch later replaces it
            // with Today, Tomorrow or Yesterday.
            dateText.setText(DateTime.parse(dateString, DateTimeFormat.forPattern("yyyy-MM-dd")).toString("EEE dd MMM"));

            if (workout.getBoolean("pepp_card", false)) {
                card = createCard(container, cardView, exerciseNameView, programHeaderImage, workoutImageView, coloredCircle, "Du har tränat bra den här veckan, ta en välförtjänt paus idag!",
                        R.drawable.rest);
            } else if (workout.getBoolean("run_suggest", false)) {
                card = createCard(container, cardView, exerciseNameView, programHeaderImage, workoutImageView, coloredCircle, "Klarar du springa 5km på 30 min?",
                        R.drawable.gymbg);
            } else if (workout.getBoolean("coach_suggest", false)) {
                card = createCard(container, cardView, exerciseNameView, programHeaderImage, workoutImageView, coloredCircle, "Har du sett att Träningsklubben har ett coach program?",
                        R.drawable.gymbg2);
            } else {
                if (workout.getBoolean("nothing_planned", false)) {
                }
                // Tasks are marked in the calendar load. A click hands the model over through
                // BackgroundData before opening the details screen.
                if (workout.getBoolean("task", false)) {
                    cardView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            BackgroundData.put("background_data_workout", workout);
                            NotationDetailsActivity.start(getActivity(), workout.getString("notation_type"), workout.getString("id"));
                        }
                    });
                    Model image = workout.getModel("image");
                    String imageUrl;
                    // With no image model, a fixed default image URL is used.
                    if (image == null) {
                        imageUrl = "https://uploads.example/images/large/c15e65afe4b440523cffc8f0444fd3684f48e26dda79b97b46c6c505465e679e.jpg";
                    } else {
                        imageUrl = image.getString("large_url");
                    }
                    card = createCard(container, cardView, exerciseNameView, programHeaderImage, workoutImageView, coloredCircle, workout.getString("title"),
                            imageUrl);
                } else {
                    // Uses the same icon lookup as the recent list: the name is built from icon_id
                    // and falls back to w_workout_1 when getIdentifier returns 0.
                    String iconName = "w_workout_" + workout.getString("icon_id");
                    int resId = getActivity().getResources().getIdentifier(iconName, "drawable", getActivity().getPackageName());
                    if (resId == 0) {
                        System.out.println("xxx missing!! iconName = " + iconName);
                        iconName = "w_workout_1";
                        resId = getActivity().getResources().getIdentifier(iconName, "drawable", getActivity().getPackageName());
                    }
                    workoutImageView.setImageResource(resId);
                    int resIdBg = Utilities.getWorkoutBgImageId(StartPageActivity.this, workout.getString("icon_id"), workout.getString("type"));
                    programHeaderImage.setImageResource(resIdBg);

                    // The duration is divided by 60 with integer division, as in the recent list.
                    String stringValue = workout.getString("activity") + " " + workout.getInt("duration") / 60 + " min";
                    exerciseNameView.setText(stringValue);
                    Model coachInfo = workout.getModel("coachinfo");
                    if (coachInfo != null) {
                        programNameView.setText(coachInfo.getString("product"));
                        programNameView.setVisibility(View.VISIBLE);
                    }
                    // These labels compare against the now captured at resume, one day before and
                    // one day after it.
                    if (dateString.equals(now.toString("yyyy-MM-dd"))) {
                        dateText.setText(R.string.Today);
                    } else if (dateString.equals(now.plusDays(1).toString("yyyy-MM-dd"))) {
                        dateText.setText(R.string.Tomorrow);
                    } else if (dateString.equals(now.minusDays(1).toString("yyyy-MM-dd"))) {
                        dateText.setText(R.string.Yesterday);
                    }
                    // This branch adds the view itself; the other branches add theirs inside
                    // createCard.
                    container.addView(cardView);

                    cardView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            BackgroundData.put("background_data_workout", workout);
                            NotationDetailsActivity.start(getActivity(), workout.getString("notation_type"), workout.getString("id"));
                        }
                    });
                }
            }
            return card;

        }

        /**
         * Turns the card into a text-only card with a drawable background. The show button,
         * workout icon and coloured circle are hidden, and the view is added to the container and
         * returned.
         */
        @NonNull
        private Object createCard(ViewGroup container, View inflate, TextView exerciseNameView, ImageView programImageView, ImageView workoutImageView, View coloredCircle,
                                  String text, int bgImageId) {
            View show = inflate.findViewById(R.id.showActivity);
            show.setVisibility(View.GONE);
            exerciseNameView.setText(text);
            programImageView.setImageResource(bgImageId);
            workoutImageView.setVisibility(View.GONE);
            coloredCircle.setVisibility(View.GONE);
            container.addView(inflate);
            return inflate;
        }

        /**
         * Same as the drawable version, except that the background is loaded from a URL into the
         * header image.
         */
        @NonNull
        private Object createCard(ViewGroup container, View inflate, TextView exerciseNameView, ImageView programImageView, ImageView workoutImageView, View coloredCircle,
                                  String text, String imageUrl) {
            View show = inflate.findViewById(R.id.showActivity);
            show.setVisibility(View.GONE);
            exerciseNameView.setText(text);
            Utilities.instance().niceLoad(getActivity(), imageUrl)
                    .into(programImageView);
            workoutImageView.setVisibility(View.GONE);
            coloredCircle.setVisibility(View.GONE);
            container.addView(inflate);
            return inflate;
        }

        /**
         * Removes the view that instantiateItem returned for this position.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    private class SelectedStatistic {
        public int title = R.string.Workouts;
        public String url = "http://www.fitness.example/resources.php/{culture}/workoutstats/{user_token}";
        public String stat = "workouts";
        public int barColor = R.drawable.diary_bar_purple;

        public SelectedStatistic() {
        }
    }


    /**
     * Parses the value stored under key as a float, converts it to the display unit for weight and
     * formats it to two decimals followed by the unit, such as 72.5 and "kg" giving "72.50kg". A
     * non-numeric value makes parseFloat throw, and the decimal separator follows the default
     * locale.
     */
    String getWeightText(String key, Model model) {
        String value = model.getString(key);
        Model m = Utilities.convertUnitForDisplay(getActivity(), Float.parseFloat(value), SettingsActivity.UNIT_WEIGHT);
        return String.format("%.2f%s", m.getFloat("value"), m.getString("unit"));

    }

    /**
     * Builds the statistics card: the weight figures, an overflow menu that picks which weekly
     * statistic is shown, and the weekly graph for the current pick.
     */
    private void loadStatistics() {
        GetTrainingSummaryRequest loadable = new GetTrainingSummaryRequest();
        loadable.setExpire(-1);
        getBrireLorManager().load(loadable, new ToastingModelListener(this) {
            @Override
            protected void onSuccess(final Model result) {
                if (getActivity() == null) {
                    return;
                }
                final View inflate = getLayoutInflater().inflate(R.layout.start_page_statistics, statisticsLayout, false);
                final View overflowButton = inflate.findViewById(R.id.overflowButton);
                inflate.findViewById(R.id.weightLayout);
                TextView currentWeightText = (TextView) inflate.findViewById(R.id.currentWeight);
                TextView lastChangeWeightText = (TextView) inflate.findViewById(R.id.lastChangeWeight);
                TextView totalChangeWeightText = (TextView) inflate.findViewById(R.id.totalChangeWeight);
                statisticsTitle = (TextView) inflate.findViewById(R.id.statisticsTitle);

                Model weightModel = result.getModel("weight");
                Model currentWeight;
                // Without a weight block, a placeholder model with no date is used, so the code
                // below takes the dash branch.
                if (weightModel != null) {
                    currentWeight = weightModel.getModel("current_weight");
                } else {
                    currentWeight = Model.of("data", null);
                }
                // A current weight with no date is treated as no weight at all, and all three
                // fields show "-".
                if (currentWeight.getString("date") == null) {
                    currentWeightText.setText("-");
                    lastChangeWeightText.setText("-");
                    totalChangeWeightText.setText("-");
                } else {
                    // The changes are read from the outer weight model, while the value comes from
                    // current_weight.
                    String value = getWeightText("value", currentWeight);
                    String lastChange = getWeightText("last_change", weightModel);
                    String totalChange = getWeightText("total_change", weightModel);
                    currentWeightText.setText(value);
                    lastChangeWeightText.setText(lastChange);
                    totalChangeWeightText.setText(totalChange);
                }

                // Anchored to the overflow button. A pick stores the new statistic and redraws the
                // graph on this same inflated view.
                final PopupMenu menu = new PopupMenu(getActivity(), overflowButton);
                menu.getMenuInflater().inflate(R.menu.statistics, menu.getMenu());
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(final MenuItem item) {
                        final int itemId = item.getItemId();

                        // The tapped item is checked before the switch runs, so the settings item
                        // is checked as well.
                        item.setChecked(true);

                        switch (itemId) {
                            // Opens the personal goals settings and returns early without
                            // redrawing the graph.
                            case R.id.action_settings:
                                final Intent intent = new Intent(getActivity(), SettingsActivity.class);
                                intent.putExtra("open_personal_goals", true);
                                startActivity(intent);
                                return true;
                            case R.id.action_workouts:
                                setSelectedStatistics("workouts");
                                break;
                            case R.id.action_distance:
                                setSelectedStatistics("distance");
                                break;
                            case R.id.action_time:
                                setSelectedStatistics("minutes");
                                break;
                            case R.id.action_steps:
                                setSelectedStatistics("steps");
                                break;
                            case R.id.action_weight:
                                setSelectedStatistics("lifted_weight");
                                break;
                            default:
                                return false;
                        }
                        handleWeekGraph(inflate, result);
                        return true;
                    }
                });
                overflowButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        menu.show();
                    }
                });

                // Restores the check mark for the stored choice. The indices 0 to 4 must match the
                // order of items in the statistics menu resource: minutes, workouts, distance,
                // steps, lifted weight.
                String selectedStatistics = getSelectedStatistics();
                final Menu menuItems = menu.getMenu();
                switch (selectedStatistics) {
                    case "minutes":
                        menuItems.getItem(0).setChecked(true);
                        break;
                    case "workouts":
                        menuItems.getItem(1).setChecked(true);
                        break;
                    case "distance":
                        menuItems.getItem(2).setChecked(true);
                        break;
                    case "steps":
                        menuItems.getItem(3).setChecked(true);
                        break;
                    case "lifted_weight":
                        menuItems.getItem(4).setChecked(true);
                        break;
                }

                handleWeekGraph(inflate, result);

                // The previous card is removed only after the new one is fully built, so the
                // section never stays empty halfway through.
                statisticsLayout.removeAllViews();
                statisticsLayout.addView(inflate);
                statisticsLoaded = true;
                checkIfLoadDone();
            }

            // commit writes synchronously, so handleWeekGraph, which runs right after, reads the
            // new value.
            private void setSelectedStatistics(final String stat) {
                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                final SharedPreferences.Editor edit = preferences.edit();
                edit.putString(SELECTED_STATISTICS, stat);
                edit.commit();
            }

            private String getSelectedStatistics() {
                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // Falls back to minutes when nothing has been chosen.
                return preferences.getString(SELECTED_STATISTICS, "minutes");
            }

            // Fills the progress circle and the figures for the selected statistic. The stored key
            // must name a block in the summary result, and that block must hold numeric
            // average_week and current_week values and a weeks list.
            private void handleWeekGraph(final View inflate, final Model result) {
                final ColoredCircleView progressCircle = (ColoredCircleView) inflate.findViewById(R.id.progressCircle);
                final TextView personalGoalTextView = (TextView) inflate.findViewById(R.id.personalGoalText);
                final TextView lastWeekTextView = (TextView) inflate.findViewById(R.id.lastWeekText);
                TextView currentTextView = (TextView) inflate.findViewById(R.id.currentValue);
                TextView unitTextView = (TextView) inflate.findViewById(R.id.unit);
                TextView averageWeekTextView = (TextView) inflate.findViewById(R.id.averageWeek);

                String selectedStat = getSelectedStatistics();

                Model m = result.getModel(selectedStat);
                String averageWeek = m.getString("average_week");
                String currentWeek = m.getString("current_week");
                List<Model> weeks = m.getModelList("weeks");
                // Takes the second-to-last entry of the weeks list as last week, so the list needs
                // at least two entries or get throws.
                String lastWeek = weeks.get(weeks.size() - 2).getString("value");
                // Parsed before the switch below appends any unit, so the number read here is
                // plain.
                float currentWeekValue = Float.valueOf(currentWeek);

                PersonalGoals personalGoals = new PersonalGoals(StartPageActivity.this.getActivity());
                float progress = 0.0f;
                float goal = 0.0f;
                String unit = "";
                String textGoal = "";
                String title = "";
                switch (selectedStat) {
                    case "workouts":
                        goal = personalGoals.getWorkouts();
                        textGoal = String.format("%.0f", goal);
                        // Progress is a fraction of the weekly goal: 3 workouts against a goal of
                        // 4 gives 0.75. Float division by a goal of 0 gives Infinity or NaN rather
                        // than throwing.
                        progress = currentWeekValue / goal;
                        unit = getString(R.string.Workouts);
                        title = getString(R.string.Weekly_results__Workouts);
                        getString(R.string.Workouts);
                        break;
                    case "minutes":
                        goal = personalGoals.getTimeTrained();
                        textGoal = String.format("%.0f", goal);
                        progress = currentWeekValue / goal;
                        unit = getString(R.string.Minutes);
                        title = getString(R.string.Weekly_results__Time);
                        getString(R.string.Time);
                        break;
                    case "distance":
                        goal = personalGoals.getDistance();
                        textGoal = String.format("%.2f", goal);
                        progress = currentWeekValue / goal;
                        unit = getString(R.string.Distance);
                        // Only distance and lifted weight get a unit suffix on the current value;
                        // the other statistics show the raw number.
                        currentWeek = currentWeek + Utilities.getUnits(StartPageActivity.this.getActivity()).getString(SettingsActivity.UNIT_DISTANCE);
                        title = getString(R.string.Weekly_results__Distance);
                        getString(R.string.Distance);
                        break;
                    case "lifted_weight":
                        goal = personalGoals.getWeight();
                        textGoal = String.format("%.2f", goal);
                        progress = currentWeekValue / goal;
                        unit = getString(R.string.Weight);
                        currentWeek = currentWeek + Utilities.getUnits(StartPageActivity.this.getActivity()).getString(SettingsActivity.UNIT_WEIGHT);
                        title = getString(R.string.Weekly_results__lifted_weight);
                        getString(R.string.Weight_lifted);
                        break;
                    case "steps":
                        goal = personalGoals.getSteps();
                        textGoal = String.format("%.0f", goal);
                        progress = currentWeekValue / goal;
                        unit = getString(R.string.Steps);
                        title = getString(R.string.Weekly_results__Steps);
                        getString(R.string.Steps);
                        break;
                }

                unitTextView.setText(unit);
                personalGoalTextView.setText(getString(R.string.Goal) + ": " + textGoal);

                progressCircle.setProgress(progress);
                lastWeekTextView.setText(lastWeek);
                averageWeekTextView.setText(averageWeek);
                currentTextView.setText(currentWeek);
                statisticsTitle.setText(title);

                // The listener is set again on every redraw; each time it opens the stats screen.
                openStatsBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PlaceHolderActivity.start(getActivity(), R.string.My_Stats);
                    }
                });
            }
        });
    }

    /**
     * Shows up to three friend stream items with a pepp button, or an invite view when there are
     * none. A successful pepp toggle reloads this section.
     */
    private void loadFriends() {
        GetStreamItemsRequestV2 loadable = new GetStreamItemsRequestV2(3, 0, false, 0, null);
        loadable.setExpire(-1);
        getBrireLorManager().load(loadable, new ToastingModelListener(getActivity()) {
            @Override
            protected void onSuccess(final Model result) {
                if (getActivity() == null) {
                    return;
                }
                friendsLayout.removeAllViews();
                friendsLayout.setVisibility(View.VISIBLE);
                friendsProgressbar.setVisibility(View.GONE);

                List<Model> items = result.getModelList("items");
                int size;
                // Shows at most three items, whatever number the server returns.
                if (items.size() < 3) {
                    size = items.size();
                } else {
                    size = 3;
                }
                if (size == 0) {
                    View inflate = getLayoutInflater().inflate(R.layout.start_page_no_friends, friendsLayout, false);
                    View addFriendBtn = inflate.findViewById(R.id.addFriendButton);
                    addFriendBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startActivity(new Intent(getActivity(), FindFriendActivity.class));
                        }
                    });
                    friendsLayout.addView(inflate);
                } else {
                    for (int i = 0; i < size; i++) {
                        View inflate = getLayoutInflater().inflate(R.layout.start_page_friend_item, friendsLayout, false);
                        ImageView friendImage = (ImageView) inflate.findViewById(R.id.friendImage);
                        TextView nameTextView = (TextView) inflate.findViewById(R.id.name);
                        TextView streamName = (TextView) inflate.findViewById(R.id.streamName);
                        TextView timeAgo = (TextView) inflate.findViewById(R.id.timeAgo);
                        final TextView peppButton = (TextView) inflate.findViewById(R.id.peppButton);
                        // Hidden by default and made visible only in the workout case.
                        peppButton.setVisibility(View.GONE);

                        final Model item = items.get(i);
                        final Model object = item.getModel("object");
                        final Model user = item.getModel("user");
                        // The current pepp state is captured here, so a later click toggles
                        // relative to the state at load time until the section reloads.
                        final boolean pepped = object.getBoolean("pepped", false);
                        final String type = item.getString("type");

                        // The image case shows the username instead of this display name.
                        final String name = getNiceUserNameFromStream(user);
                        String nameText;
                        String minutesText;
                        // A type not listed here leaves the name and stream texts at their layout
                        // defaults and keeps the pepp button hidden.
                        switch (type) {
                            case "image":
                                nameText = user.getString("username") + " " + getString(R.string.shared_an_image);
                                nameTextView.setText(nameText);

                                String description = object.getString("description");
                                streamName.setText(description);
                                break;
                            case "join_challenge":
                            case "join_goal":
                            case "join_textgoal":
                                nameText = name + " " + getString(R.string.accepted_challenge);
                                nameTextView.setText(nameText);
                                String title = object.getString("title");
                                streamName.setText(title);
                                break;
                            case "goal_achieved":
                            case "textgoal_achieved":
                                String title1 = object.getString("title");
                                nameText = name + " " + getString(R.string.achieved_goal);
                                nameTextView.setText(nameText);
                                streamName.setText(title1);
                                break;
                            case "create_challenge":
                            case "create_goal":
                            case "create_textgoal":
                                String title2 = object.getString("title");
                                nameText = name + " " + getString(R.string.created_challenge);
                                nameTextView.setText(nameText);
                                streamName.setText(title2);
                                break;
                            case "friend":
                                String objectUserName = object.getString("username");
                                nameTextView.setText(name);
                                // The localized phrase sits between the two names, and both names
                                // are wrapped in bold tags for Html.fromHtml.
                                streamName.setText(Html.fromHtml(String.format("<b>%s</b> %s <b>%s</b>", name, getString(R.string._became_friends_with_), objectUserName)));
                                break;
                            case "workout":
                                nameText = name + " " + getString(R.string.has_trained);
                                nameTextView.setText(nameText);
                                String activity = object.getString("activity");
                                minutesText = activity + " " + object.getInt("duration") / 60 + " min";
                                streamName.setText(minutesText);

                                // Sets the button's look from the pepped state captured at load.
                                Utilities.setPeppButton(getActivity(), pepped, peppButton);

                                peppButton.setVisibility(View.VISIBLE);
                        }


                        peppButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // toastOffline returns true when offline, after showing the
                                // message, so the toggle is skipped.
                                if (Utilities.toastOffline(getActivity(), R.string.You_need_to_be_online_to_like_or_unlike)) {
                                    return;
                                }
                                peppButton.setBackgroundResource(R.drawable.holo_blue_circle);
                                SpiceRequest spiceRequest;
                                // The request class is chosen by item type: image items use the
                                // image notation request and all others use the workout request.
                                if (type.equals("image")) {
                                    spiceRequest = new ToggleImageNotationPeppRequest(object.getString("id"), pepped);
                                } else {
                                    spiceRequest = new ToggleWorkoutPeppRequest(object.getString("id"), !pepped);
                                }
                                // Success reloads the whole friends section so the button shows
                                // the new state; a failure is only printed.
                                getBrireLorManager().execute(spiceRequest, new RequestListener<Model>() {
                                    @Override
                                    public void onRequestFailure(final SpiceException spiceException) {
                                        System.out.println("spiceException = " + spiceException);

                                    }

                                    @Override
                                    public void onRequestSuccess(final Model model) {
                                        System.out.println("model = " + model);
                                        loadFriends();
                                    }
                                });
                            }
                        });

                        // Avatars are cropped to circles. The transformation key is the image URL,
                        // so the image cache keeps the cropped result under that key.
                        Utilities.instance().niceLoad(getActivity(), user.getString("image"))
                                .transform(new Transformation() {
                                    @Override
                                    public Bitmap transform(Bitmap source) {
                                        return Utilities.transformToCicrle(source);
                                    }

                                    @Override
                                    public String key() {
                                        return user.getString("image");
                                    }
                                })
                                .into(friendImage);
                        Utilities.timeAgo(getActivity(), timeAgo, item.getString("created_at"));
                        // The type is read again when clicked. Image and workout items open
                        // notation details using the object id, challenge and goal items open
                        // stream item details using the item's own id, and friend items open the
                        // other user's profile.
                        inflate.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String type = item.getString("type");
                                switch (type) {
                                    case "image": {
                                        Model object = item.getModel("object");
                                        String id = object.getString("id");
                                        NotationDetailsActivity.start(getActivity(), "image", id);
                                        break;
                                    }
                                    case "join_challenge":
                                    case "join_goal":
                                    case "join_textgoal":
                                    case "goal_achieved":
                                    case "textgoal_achieved":
                                    case "create_challenge":
                                    case "create_goal":
                                    case "create_textgoal": {
                                        String id = item.getString("id");
                                        StreamItemDetailsActivity.start(getActivity(), id);
                                        break;
                                    }
                                    case "friend": {
                                        ProfileActivity.start(getActivity(), item.getModel("object").getString("id"));
                                        break;
                                    }
                                    case "workout": {
                                        Model object = item.getModel("object");
                                        String id = object.getString("id");
                                        NotationDetailsActivity.start(getActivity(), "workout", id);
                                        break;
                                    }

                                }
                            }
                        });
                        friendsLayout.addView(inflate);
                    }
                }
                friendsLoaded = true;
                checkIfLoadDone();
            }
        });
    }

    /**
     * Uses the first name, followed by the last name when that is not empty. When the first name
     * is the empty string it falls back to the username.
     */
    private String getNiceUserNameFromStream(final Model user) {
        final String firstName = user.getString("first_name");
        String name;
        if (!"".equals(firstName)) {
            name = firstName;
            final String lastName = user.getString("last_name");
            if (!"".equals(lastName)) {
                name += " " + lastName;
            }
        } else {
            name = user.getString("username");
        }
        return name;
    }

    /**
     * Lists active challenges, or a view with a button to find one when there are none.
     */
    private void loadChallenges() {
        GetUserChallengesRequest request = new GetUserChallengesRequest("active", 1);
        request.setExpire(-1);
        getBrireLorManager().load(request, new ToastingModelListener(getActivity()) {
            @Override
            protected void onSuccess(final Model result) {
                if (getActivity() == null) {
                    return;
                }
                challengesLayout.removeAllViews();
                challengesLayout.setVisibility(View.VISIBLE);
                challengesProgressbar.setVisibility(View.GONE);

                List<Model> challenges = result.getModelList("challenges");
                // The adapter is used only to build row views with getView and is never attached
                // to a list view.
                ChallengesListFragment.ChallengeAdapter adapter = new ChallengesListFragment.ChallengeAdapter(getActivity());
                adapter.addAll(challenges);
                if (challenges.size() == 0) {
                    View inflate = getLayoutInflater().inflate(R.layout.start_page_no_challenges, challengesLayout, false);
                    View addChallengeBtn = inflate.findViewById(R.id.addChallengeButton);
                    addChallengeBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startActivity(new Intent(getActivity(), FindChallengeActivity.class));
                        }
                    });
                    challengesLayout.addView(inflate);
                } else {
                    for (int i = 0; i < challenges.size(); i++) {
                        final Model challenge = challenges.get(i);
                        // A null convertView makes the adapter inflate a new row each time.
                        View view = adapter.getView(i, null, challengesLayout);
                        challengesLayout.addView(view);
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ChallengeActivity.start(getActivity(), challenge.getString("id"));
                            }
                        });
                    }
                }
                challengesLoaded = true;
                checkIfLoadDone();
            }
        });
    }

    /**
     * Logout, Dummy, Settings and Diary have their own handlers. Any other string id sets the
     * title and opens the placeholder screen for that id.
     */
    @Override
    public void onNavigationDrawerItemSelected(final int stringId) {
        if (R.string.Logout == stringId) {
            logout();
        } else if (R.string.Dummy == stringId) {
            gotoDummy();
        } else if (R.string.Settings == stringId) {
            gotoSettings();
        } else if (R.string.Diary == stringId) {
            DiaryActivity.start(getActivity());
        } else {
            updateTitle(getResources().getString(stringId));
            PlaceHolderActivity.start(getActivity(), stringId);
        }
    }

    /**
     * Resets the messaging client session and logs the manager out before showing the login
     * screen, then finishes this activity so Back cannot return to it.
     */
    private void logout() {
        Intercom.client().reset();
        getBrireLorManager().logout();
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    private void gotoDummy() {
        Intent intent = new Intent(this, DummyActivity.class);
        startActivity(intent);
    }

    private void gotoSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        // The request code 111 is matched in onActivityResult.
        startActivityForResult(intent, 111);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 111) {
            // After a language change, LoginActivity is started and this activity is finished so
            // the app comes back up in the new language.
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("language_changed", false)) {
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Opens the add dialog for the given date, which is passed on to every entry as a yyyy-MM-dd
     * string. A click while the dialog is already showing does nothing.
     */
    public void onAddNewAction(final DateTime dateTime) {
        if (addNotationDialog == null) {
            addNotationDialog = new Dialog(this);
        }
        if (!addNotationDialog.isShowing()) {
            // Setting the content view again on each opening gives fresh views, so the listeners
            // below must be bound again every time.
            addNotationDialog.setContentView(R.layout.notation_add_dialog);
            addNotationDialog.setTitle(getString(R.string.add_new));
            addNotationDialog.show();

            final String dateStr = dateTime.toString("yyyy-MM-dd");
            addNotationDialog.findViewById(R.id.workout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    final Intent intent = new Intent(getActivity(), AddWorkoutActivity.class);
                    intent.putExtra("date", dateStr);
                    addNotationDialog.dismiss();
                    startActivity(intent);
                }
            });

            // Each value notation gets its own template model holding the type and date, which
            // MyOnClickListener copies when clicked.
            Model model = new Model();
            model.put("notation_type", "weight");
            model.put("date", dateStr);
            addNotationDialog.findViewById(R.id.weight).setOnClickListener(new MyOnClickListener(addNotationDialog, model));

            model = new Model();
            model.put("notation_type", "steps");
            model.put("date", dateStr);
            addNotationDialog.findViewById(R.id.step).setOnClickListener(new MyOnClickListener(addNotationDialog, model));

            model = new Model();
            model.put("notation_type", "pulse");
            model.put("date", dateStr);
            addNotationDialog.findViewById(R.id.pulse).setOnClickListener(new MyOnClickListener(addNotationDialog, model));

            model = new Model();
            model.put("notation_type", "feeling");
            model.put("date", dateStr);
            addNotationDialog.findViewById(R.id.feeling).setOnClickListener(new MyOnClickListener(addNotationDialog, model));

            model = new Model();
            model.put("notation_type", "injury");
            model.put("date", dateStr);
            addNotationDialog.findViewById(R.id.injury).setOnClickListener(new MyOnClickListener(addNotationDialog, model));

            addNotationDialog.findViewById(R.id.measure).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addNotationDialog.dismiss();
                    Intent intent = new Intent(getActivity(), MeasureEditActivity.class);
                    intent.putExtra("date", dateStr);
                    startActivity(intent);
                }
            });

            addNotationDialog.findViewById(R.id.image).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // toastOffline returns true and shows its message when there is no connection,
                    // so adding a photo stops here while offline.
                    if (Utilities.toastOffline(getActivity(), R.string.To_add_photos_you_need_an_internet_connection)) {
                        return;
                    }
                    addNotationDialog.dismiss();
                    Intent intent = new Intent(getActivity(), ImageNotationEditActivity.class);
                    intent.putExtra("date", dateStr);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Dismisses the add dialog and opens the value edit dialog on a copy of the template model.
     */
    private class MyOnClickListener implements View.OnClickListener {
        private final Dialog addNotationDialog;
        Model model;

        public MyOnClickListener(final Dialog dialog, final Model model) {
            this.addNotationDialog = dialog;
            this.model = model;
        }

        @Override
        public void onClick(final View view) {
            addNotationDialog.dismiss();
            // SerializationUtils.clone serializes and then deserializes the model, giving a deep
            // copy, so Model and everything it holds must be Serializable. Any change the edit
            // dialog makes stays off the template.
            final Model newModel = SerializationUtils.clone(model);
            // The done callback ignores whether anything was saved.
            final ValueNotationEditDialog valueEditDialog = new ValueNotationEditDialog().setup(getBrireLorManager(), newModel,
                    new ValueNotationEditDialog.Callback() {
                        @Override
                        public void done(final boolean saved) {
                        }

                    }
            );
            // Shown through the support fragment manager with no tag.
            valueEditDialog.show(getSupportFragmentManager(), null);

        }
    }

}
