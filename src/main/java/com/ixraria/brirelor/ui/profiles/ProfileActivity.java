/*
 * Shows a user's profile in an activity that hosts a single ProfileFragment, with the user chosen
 * by the "id" intent extra. A missing or empty id, or one equal to the stored global "user_id",
 * shows the current user's own profile and hides the friendship controls. The fragment builds one
 * profile request in onCreateView, starts it in onActivityCreated and returns the same request
 * from refreshable() for pull-to-refresh. Each successful load fills the activity stream, the
 * weekly graph, three stat counters and the display name. On another user's profile it also maps
 * the friendship state to status text, an icon and buttons. These buttons send friend or removal
 * requests and then reload the profile. The canRemove flag controls a "remove" menu item, and that
 * item works by clicking the deny button.
 */
package com.ixraria.brirelor.ui.profiles;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.ixraria.brirelor.logic.RequestAndListen;
import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.account.GetProfileRequest;
import com.ixraria.brirelor.logic.request.friends.RemoveFriendRequest;
import com.ixraria.brirelor.logic.request.friends.SendFriendRequestRequest;
import com.ixraria.brirelor.logic.service.BrireLorService;
import com.ixraria.brirelor.ui.challenges.details.ChallengeActivity;
import com.ixraria.brirelor.ui.diary.NotationDetailsActivity;
import com.ixraria.brirelor.ui.shared.BrireLorActivity;
import com.ixraria.brirelor.ui.shared.ToastingModelListener;
import com.ixraria.brirelor.ui.statistics.RefreshingBrireLorFragment;
import com.ixraria.brirelor.ui.streamlist.StreamListAdapter;
import com.ixraria.brirelor.ui.util.Utilities;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.brirelor.R;

import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;

public class ProfileActivity extends BrireLorActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_activity);
        // The fragment is only added on first creation. After a configuration change the fragment
        // manager restores the existing fragment, so adding another would stack a duplicate in the
        // container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new ProfileFragment())
                    .commit();
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The activity adds no items of its own. The menu is still shown so the fragment's items,
        // enabled by setHasOptionsMenu, can appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up in the action bar simply finishes this activity and returns to whatever started it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static void start(Activity parent, String userId) {
        Intent intent = new Intent(parent, ProfileActivity.class);
        // The "id" extra is read back by ProfileFragment.getUserId; passing null opens the current
        // user's own profile.
        intent.putExtra("id", userId);
        parent.startActivity(intent);
    }

    public static class ProfileFragment extends RefreshingBrireLorFragment {
        /**
         * Created once per view and used both for the first load and for every refresh, so all of
         * them run the same profile request for the same user id.
         */
        private RequestAndListen requestAndListen;
        private View progress;
        private View content;
        /**
         * deny_button is kept as a field because the options-menu handler triggers it. It stays
         * null on the user's own profile.
         */
        private TextView deny_button;
        private View acceptLayout;
        private ImageView friendStatusIcon;

        /**
         * canRemove is true only after a load reports "is_friend". It is reset to false at the
         * start of each load on another user's profile.
         */
        private boolean canRemove = false;

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            // The remove item exists only while canRemove is true. onSuccess calls
            // invalidateOptionsMenu after each load so this method runs again with the new state.
            if (canRemove) {
                inflater.inflate(R.menu.profile_remove_friend, menu);
            }
            super.onCreateOptionsMenu(menu, inflater);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            if (item.getItemId() == R.id.remove) {
                // The menu item reuses the deny button's click listener, so it sends the same
                // removal request with the same progress text and refresh. This works even though
                // the button is hidden for friends, because performClick still calls the listener.
                // The canRemove check also rules out a null deny_button.
                if (canRemove) {
                    deny_button.performClick();
                }
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        @Override
        protected ActionBarPullToRefresh.SetupWizard pullable(ActionBarPullToRefresh.SetupWizard from) {
            // Only the stream list starts a pull-to-refresh gesture.
            return from.theseChildrenArePullable(R.id.streamList);
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                                 Bundle savedInstanceState) {
            final View rootView = inflater.inflate(R.layout.profile_fragment, container, false);

            setHasOptionsMenu(true);

            assert rootView != null;

            final ImageView userImage = (ImageView) rootView.findViewById(R.id.userImage);
            final ViewGroup graphContainer = (ViewGroup) rootView.findViewById(R.id.graphContainer);

            final TextView icon1text = (TextView) rootView.findViewById(R.id.icon1text);
            final TextView icon2text = (TextView) rootView.findViewById(R.id.icon2text);
            final TextView icon3text = (TextView) rootView.findViewById(R.id.icon3text);

            final ListView streamList = (ListView) rootView.findViewById(R.id.streamList);

            final TextView userTitle = (TextView) rootView.findViewById(R.id.userTitle);

            progress = rootView.findViewById(R.id.progress);
            content = rootView.findViewById(R.id.ptr_layout);

            final String userId = getUserId();

            final StreamListAdapter streamListAdapter = new StreamListAdapter(getActivity(), getBrireLorManager(), false);

            TextView friend_status = null;
            final TextView accept_button;
            // A null or empty id counts as the user's own profile, so opening the activity without
            // an id shows the current user.
            final boolean isSelf = Strings.isNullOrEmpty(userId) || BrireLorService.getGlobal("user_id").equals(userId);

            // On the user's own profile the button references stay null. The null checks in
            // onSuccess and in the setup helpers then skip all friendship UI.
            if (isSelf) {
                friend_status = null;
                accept_button = null;
                deny_button = null;
                rootView.findViewById(R.id.friendHeader).setVisibility(View.GONE);
            } else {
                friend_status = (TextView) rootView.findViewById(R.id.friend_status);
                accept_button = (TextView) rootView.findViewById(R.id.accept_button);
                acceptLayout = rootView.findViewById(R.id.acceptLayout);
                deny_button = (TextView) rootView.findViewById(R.id.deny_button);
                friendStatusIcon = (ImageView) rootView.findViewById(R.id.friendStatusIcon);
            }

            streamList.setAdapter(streamListAdapter);
            // Stream items are routed by their "type" to the workout, challenge, profile or image
            // screen, using the id of the item's "object". Goal and challenge events of all kinds
            // open the challenge screen, and any other type does nothing when tapped.
            streamList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long listId) {
                    final Model item = (Model) streamList.getAdapter().getItem(position);
                    String type = item.getString("type");

                    if ("workout".equals(type)) {
                        Model workout = item.getModel("object");
                        String workoutId = workout.getString("id");
                        NotationDetailsActivity.start(getActivity(), "workout", workoutId);
                    } else if ("join_goal".equals(type) || "join_textgoal".equals(type)
                            || "join_challenge".equals(type) || "goal_achieved".equals(type)
                            || "create_challenge".equals(type) || "create_goal".equals(type)
                            || "create_textgoal".equals(type) || "textgoal_achieved".equals(type)) {
                        Model challenge = item.getModel("object");
                        String challengeId = challenge.getString("id");
                        ChallengeActivity.start(getActivity(), challengeId);
                    } else if ("friend".equals(type)) {
                        Model friend = item.getModel("object");
                        String friendId = friend.getString("id");
                        ProfileActivity.start(getActivity(), friendId);
                    } else if ("image".equals(type)) {
                        Model image = item.getModel("object");
                        String imageId = image.getString("id");
                        NotationDetailsActivity.start(getActivity(), "image", imageId);
                    }
                }
            });

            // friend_status is assigned more than once above, so it cannot be captured directly by
            // the anonymous listener. These final copies give the listener fixed references.
            final TextView acceptButton = accept_button;
            final TextView friendStatus = friend_status;
            requestAndListen = new RequestAndListen(new GetProfileRequest(userId), new ToastingModelListener(getActivity()) {
                @Override
                protected void onSuccess(Model result) {
                    // onSuccess runs on the first load and on every refresh. It swaps the spinner
                    // for the content and clears the graph and the stream adapter so refreshed
                    // data replaces the old data instead of being added to it.
                    progress.setVisibility(View.GONE);
                    content.setVisibility(View.VISIBLE);
                    graphContainer.removeAllViews();

                    streamListAdapter.clear();

                    // Both friendship buttons start hidden. setupAccept and setupDeny show again
                    // only the ones the current friendship state uses.
                    if (acceptButton != null) {
                        acceptButton.setVisibility(View.GONE);
                    }
                    if (deny_button != null) {
                        deny_button.setVisibility(View.GONE);
                    }

                    Model stream_items = result.getModel("stream_items");
                    // "stream_items" is optional. Items the adapter reports it cannot handle are
                    // left out rather than shown.
                    if (stream_items != null) {
                        List<Model> items = stream_items.getModelList("items");
                        for (Model item : items) {
                            if (StreamListAdapter.canHandle(item)) {
                                streamListAdapter.add(item);
                            }
                        }
                    }

                    // "stat_weeks", "stats" and "user" are read without null checks, so the
                    // profile response must always contain them.
                    Model stat_weeks = result.getModel("stat_weeks");
                    int current_week = stat_weeks.getInt("current_week", 0);

                    Utilities.handleWeekGraph(inflater, graphContainer, stat_weeks, R.drawable.diary_bar);

                    Model stats = result.getModel("stats");

                    int stats_challenges = stats.getInt("challenges", 0);
                    int stats_contests = stats.getInt("contests", 0);
                    int stats_equipment = stats.getInt("equipment", 0);
                    int stats_friends = stats.getInt("friends", 0);
                    int stats_workouts = stats.getInt("workouts", 0);
                    int stats_groups = stats.getInt("groups", 0);

                    // The counters show, in order, the friends count, the current week's minutes
                    // (for example, a current_week of 45 reads "45 min") and the challenges count.
                    icon1text.setText("" + stats_friends);
                    icon2text.setText("" + current_week + " min");
                    icon3text.setText("" + stats_challenges);

                    Model challenges = result.getModel("challenges");

                    Model user = result.getModel("user");

                    Utilities.instance().niceLoad(getActivity(), user.getString("image")).into(userImage);

                    String firstname = user.getString("firstname", "");
                    String lastname = user.getString("lastname", "");
                    String name = firstname + " " + lastname;
                    // A user with no first or last name gives " ", which trims to empty, so the
                    // username is shown instead.
                    if (name.trim().isEmpty()) {
                        name = user.getString("username");
                    }
                    userTitle.setText(name);

                    // friendStatus is non-null only on another user's profile.
                    if (friendStatus != null) {
                        canRemove = false;
                        String text = user.getString("friendship");

                        // A request already sent shows a reminder button and a cancel button. The
                        // reminder sends the same friend request again, and the cancel sends the
                        // removal request.
                        if ("friend_request_sent".equals(text)) {
                            text = getString(R.string.profile_friendship_friend_request_sent);
                            setupAccept(R.string.profile_send_friend_reminder_button, R.string.profile_send_friend_reminder_progress);
                            setupDeny(R.string.profile_remove_friend_request_button, R.string.profile_remove_friend_request_progress);
                            friendStatusIcon.setVisibility(View.VISIBLE);
                            friendStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.gray_check_circle));
                            rootView.findViewById(R.id.addFriendButton).setVisibility(View.GONE);
                        } else if ("friend_request_received".equals(text)) {
                            text = getString(R.string.profile_friendship_friend_request_received);
                            setupAccept(R.string.profile_accept_friend_request_button, R.string.profile_accept_friend_request_progress);
                            setupDeny(R.string.profile_deny_friend_request_button, R.string.profile_deny_friend_request_progress);
                            friendStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.gray_check_circle));
                            rootView.findViewById(R.id.addFriendButton).setVisibility(View.GONE);
                        } else if ("none".equals(text)) {
                            text = null;
                            friendStatusIcon.setVisibility(View.GONE);
                            rootView.findViewById(R.id.addFriendButton).setVisibility(View.VISIBLE);

                            setupAccept(R.string.profile_become_friend_button, R.string.profile_become_friend_progress);
                        } else if ("is_friend".equals(text)) {
                            // The friends message uses the first name when one exists and
                            // otherwise falls back to the username. Removing the friend is offered
                            // only through the options menu, because setupDeny leaves the remove
                            // button hidden.
                            if (firstname == null || firstname.equals("")) {
                                text = String.format(getString(R.string.profile_you_are_friends), user.getString("username"));
                            } else {
                                text = String.format(getString(R.string.profile_you_are_friends), firstname);
                            }
                            setupDeny(R.string.profile_remove_friend_button, R.string.profile_remove_friend_progress);
                            canRemove = true;
                        }

                        // The menu is rebuilt so the remove item matches the canRemove value just
                        // computed.
                        getActivity().invalidateOptionsMenu();

                        // A null status text hides the status view entirely, which happens in the
                        // "none" state.
                        friendStatus.setVisibility(text == null ? View.GONE : View.VISIBLE);
                        friendStatus.setText(text);
                    }
                }

                private void setupDeny(final int title, final int progressText) {
                    if (deny_button != null) {
                        // The button is made visible for every title except "remove friend". In
                        // that case it stays hidden from the reset in onSuccess and is reached
                        // through the options menu.
                        if (title != R.string.profile_remove_friend_button) {
                            deny_button.setVisibility(View.VISIBLE);
                        }
                        deny_button.setText(title);
                        deny_button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // One removal request serves deny, cancel and remove. The profile
                                // is reloaded on success and also on failure, after the base
                                // listener's toast, so the buttons always follow the server's
                                // current state.
                                getBrireLorManager().execute(new RemoveFriendRequest(userId), new ToastingModelListener(getActivity()) {
                                    @Override
                                    protected void onSuccess(Model result) {
                                        doRefresh();
                                    }

                                    @Override
                                    public void onRequestFailure(SpiceException spiceException) {
                                        super.onRequestFailure(spiceException);
                                        doRefresh();
                                    }

                                }.progress(progressText));
                            }
                        });
                    }
                }

                // The same friend request is sent whether the button reads become friend, accept
                // or send reminder. acceptLayout is set in the same branch that makes acceptButton
                // non-null.
                private void setupAccept(int title, final int progressText) {
                    // One friend request serves "become friend", "accept" and "send reminder". The
                    // profile is reloaded after success and after failure.
                    if (acceptButton != null) {
                        acceptButton.setVisibility(View.VISIBLE);
                        acceptButton.setText(title);

                        View.OnClickListener listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                getBrireLorManager().execute(new SendFriendRequestRequest(userId), new ToastingModelListener(getActivity()) {
                                    @Override
                                    protected void onSuccess(Model result) {
                                        doRefresh();
                                    }

                                    @Override
                                    public void onRequestFailure(SpiceException spiceException) {
                                        super.onRequestFailure(spiceException);
                                        doRefresh();
                                    }
                                }.progress(progressText));
                            }
                        };
                        // The whole accept layout shares the button's listener, so a tap anywhere
                        // in the layout sends the request.
                        acceptLayout.setOnClickListener(listener);
                        acceptButton.setOnClickListener(listener);
                    }
                }
            });

            return rootView;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Until onSuccess reverses this, the spinner is shown and the content hidden. Any
            // refresh after that reuses requestAndListen through refreshable().
            content.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
            getBrireLorManager().loadOnce(requestAndListen);
        }

        private String getUserId() {
            // Reads the "id" extra set by ProfileActivity.start. It is null when the activity was
            // started without one.
            return getActivity().getIntent().getStringExtra("id");
        }

        @Override
        public RequestAndListen refreshable() {
            return requestAndListen;
        }
    }
}
