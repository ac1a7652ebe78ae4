/*
 * Shows one diary notation (a workout, image, measure or task) on a detail screen with its
 * comments, likes, route map and share buttons, and lets the user edit, delete, perform, like or
 * comment on it. setupUi first loads the current user to learn whether social accounts are
 * connected, and only then chooses how to get the notation: a request stored in currentRequest, or
 * a model handed over through BackgroundData. Every result goes through updateViewListener, which
 * renders the notation as the single item of a NotationListAdapter and stores displayedNotation
 * and notationItemHolder. The share, map, header and perform code reads those two fields, so it
 * must run only after the first result. reload, refresh and onActivityResult re-run
 * currentRequest, and the host activity reads getNeedRefresh to learn whether its own lists
 * changed.
 */
package com.ixraria.brirelor.ui.diary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;
import com.ixraria.brirelor.logic.RequestAndListen;
import com.ixraria.brirelor.logic.gcm.GcmUtility;
import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.model.S;
import com.ixraria.brirelor.logic.model.Workout;
import com.ixraria.brirelor.logic.model.WorkoutComment;
import com.ixraria.brirelor.logic.model.WorkoutCommentUser;
import com.ixraria.brirelor.logic.request.LoadableModelRequest;
import com.ixraria.brirelor.logic.request.ModelListener;
import com.ixraria.brirelor.logic.request.ShareWorkoutOnFacebookRequest;
import com.ixraria.brirelor.logic.request.ShareWorkoutOnTwitterRequest;
import com.ixraria.brirelor.logic.request.account.GetUserRequest;
import com.ixraria.brirelor.logic.request.diary.DeleteNotationRequest;
import com.ixraria.brirelor.logic.request.diary.GetNotationRequest;
import com.ixraria.brirelor.logic.request.diary.GetWorkoutRequest;
import com.ixraria.brirelor.logic.request.diary.GetWorkoutRouteRequest;
import com.ixraria.brirelor.logic.request.diary.PerformPlannedWorkoutRequest;
import com.ixraria.brirelor.logic.request.diary.SaveImageNotationCommentRequest;
import com.ixraria.brirelor.logic.request.diary.SaveWorkoutCommentRequest;
import com.ixraria.brirelor.logic.request.friends.ToggleImageNotationPeppRequest;
import com.ixraria.brirelor.logic.request.friends.ToggleWorkoutPeppRequest;
import com.ixraria.brirelor.logic.service.OfflineDataManager;
import com.ixraria.brirelor.logic.service.BrireLorService;
import com.ixraria.brirelor.ui.connections.ConnectWebViewActivity;
import com.ixraria.brirelor.ui.diary.edit.workout.BackgroundData;
import com.ixraria.brirelor.ui.profiles.ProfileActivity;
import com.ixraria.brirelor.ui.shared.ReloadableFragment;
import com.ixraria.brirelor.ui.shared.BrireLorFragment;
import com.ixraria.brirelor.ui.shared.ToastingModelListener;
import com.ixraria.brirelor.ui.streamlist.ItemView;
import com.ixraria.brirelor.ui.streamlist.NotationItemHolder;
import com.ixraria.brirelor.ui.streamlist.NotationListAdapter;
import com.ixraria.brirelor.ui.util.Utilities;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;
import com.brirelor.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * Acts as the ReloadableFragment reload target and as the map-ready callback for the route map;
 * the host activity must implement Callback, because edit and delete cast getActivity() to it.
 */
public class NotationDetailsFragment extends BrireLorFragment implements ReloadableFragment, OnMapReadyCallback {
    /**
     * Passed back to the adapter's getView as the view to reuse, so each new result refills the
     * same detail view instead of inflating a new one.
     */
    View detailView;
    Workout workout = S.Workout;
    WorkoutComment comment = workout.Comment;
    WorkoutCommentUser user = comment.User;
    /**
     * Always holds exactly one item, the notation being shown, so position 0 is the detail view;
     * it is released in onDestroy.
     */
    NotationListAdapter notationListAdapter;
    private TextView peppText;
    private TextView peppUsername;
    private TextView peppButton;
    /**
     * Set to true when a result has status "planned" and never set back to false;
     * onCreateOptionsMenu reads it to offer refresh and delete but no edit.
     */
    private boolean planned = false;
    private ImageView workoutBg;
    private ImageView workoutIcon;
    private ViewGroup detailArea;
    private ViewGroup comments;
    private ViewGroup commentArea;
    private EditText inputComment;
    private View no_comments_text;
    private ViewGroup content;
    private View progress;

    private View likeArea;
    private MediaPlayer mediaPlayer;
    private ViewGroup writeCommentArea;
    /**
     * Stays null when the notation came from BackgroundData, and then reload and refresh do
     * nothing; perform and the step-through wizard result can set it later.
     */
    private LoadableModelRequest currentRequest;
    private CollapsingToolbarLayout collapsingToolbar;
    /**
     * Kept so that a successful social connect can request the user again with the same listener
     * and pick up the new connection state.
     */
    private RequestAndListen getUserRequest;
    /**
     * Taken from the detail view's tag in updateViewListener; it is null until the first result,
     * so share, header and map code depends on that order.
     */
    private NotationItemHolder notationItemHolder;
    /**
     * has_twitter and has_facebook come from the user's preferences; facebookPostingEnabled is
     * read only when Facebook is connected.
     */
    private boolean has_twitter;
    private boolean has_facebook;
    private boolean facebookPostingEnabled;
    /**
     * Remember a share tapped before the account was connected, so the share can be sent once the
     * notation is rendered again with the account connected.
     */
    private boolean shareToTwitter;
    private boolean shareToFacebook;
    private String notationId;
    private String notationType;
    private LayoutInflater inflater;
    /**
     * The last rendered result; it stays null until the first success, which lets onRequestFailure
     * tell a failed first load from a failed refresh.
     */
    private Model displayedNotation;

    /**
     * Route extent in degrees, written by updateMap and copied by onMapReady when the map is
     * ready.
     */
    private double topBound;
    private double leftBound;
    private double rightBound;
    private double bottomBound;
    private GoogleMap map;
    private SupportMapFragment mapFragment;
    private PolylineOptions trace;
    public void onBackPressed() {
    }

    /**
     * Implemented by the hosting activity; done is called after a successful delete, and
     * editNotation receives stepThrough true when the step menu item was chosen.
     */
    public interface Callback {
        void done();

        void editNotation(Model notation, boolean stepThrough);
    }

    /**
     * Receives the performed workout after PerformPlannedWorkoutRequest succeeds, with its "id"
     * already filled.
     */
    private interface PerformListener {
        void handlePerform(Model newItem);
    }

    /**
     * Returns true when offline, after a toast, and sends nothing; otherwise it queues the perform
     * request behind a saving progress indicator and returns false at once, before the result
     * arrives.
     */
    private boolean handlePerform(final Model item, final PerformListener modelListener) {
        if (Utilities.toastOffline(getActivity(), R.string.To_perform_planned_workouts_you_need_an_internet_connection)) {
            return true;
        } else {
            getBrireLorManager().execute(new PerformPlannedWorkoutRequest(item), new ToastingModelListener(getActivity()) {
                @Override
                public void onSuccess(Model result) {
                    // putIfEmpty is offered performed_workout_id before workout_id, so the
                    // performed workout's id fills id when the result has none.
                    result.putIfEmpty("id", result.getString("performed_workout_id"));
                    result.putIfEmpty("id", result.getString("workout_id"));
                    // The listener reads "id" to point currentRequest at the performed workout.
                    modelListener.handlePerform(result);
                }

                @Override
                public void onRequestFailure(SpiceException e) {
                    super.onRequestFailure(e);
                }
            }.progress(R.string.general_saving_progress));
            return false;
        }
    }

    /**
     * The name, type and image stay INVISIBLE until the other user's profile arrives; on failure
     * they simply stay hidden.
     */
    private void setupUserHeader(String user_id) {
        notationItemHolder.profileUserName.setVisibility(View.INVISIBLE);
        notationItemHolder.workoutType.setVisibility(View.INVISIBLE);
        notationItemHolder.profileImage.setVisibility(View.INVISIBLE);
        getBrireLorManager().loadOnce(new GetUserRequest(GcmUtility.getGcmKey(getActivity()), user_id), new ModelListener() {
            @Override
            public void onRequestSuccess(Model result) {
                final Model user = result.getModel("user");
                notationItemHolder.profileUserName.setText(user.getString("username"));
                final String imageUrl = user.getString("image");
                // A null or empty image URL shows the placeholder drawable instead of starting a
                // load.
                if (imageUrl == null || "".equals(imageUrl)) {
                    notationItemHolder.profileImage.setImageDrawable(getResources().getDrawable(R.drawable.no_profile_image));
                } else {
                    Utilities.instance().niceLoad(getActivity(), imageUrl).into(notationItemHolder.profileImage);
                }
                notationItemHolder.profileUserName.setVisibility(View.VISIBLE);
                // Only image notations replace the type text; other types keep the text the
                // adapter set. Both notation_type and the user model must be present, or this
                // throws.
                if (displayedNotation.getString("notation_type").equals("image")) {
                    notationItemHolder.workoutType.setText(getString(R.string.Posted_image));
                }
                notationItemHolder.workoutType.setVisibility(View.VISIBLE);
                notationItemHolder.profileImage.setVisibility(View.VISIBLE);
                notationItemHolder.userHeader.setVisibility(View.VISIBLE);
                notationItemHolder.userHeader.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the profile of the user who owns this notation, taken from the
                        // loaded user model.
                        ProfileActivity.start(getActivity(), user.getString("id"));
                    }
                });
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {

            }
        });
    }

    /**
     * Facebook sharing needs both a connection and posting enabled, while Twitter needs only a
     * connection. A service that isn't ready gets a click handler that opens its connect screen
     * and marks a pending share; a ready one gets setupShare and sends any pending share at once.
     */
    private void updateShareIcons(final Model result, final String id) {
        if (has_facebook && facebookPostingEnabled) {
            setupShare(result, notationItemHolder.share_facebook, "posted_to_facebook", R.string.Already_shared_on_facebook, new ShareWorkoutOnFacebookRequest(id));
            // A share requested before connecting is sent once the workout reloads connected. The
            // flag is cleared first so the share runs only once.
            if (shareToFacebook) {
                shareToFacebook = false;
                doShare(new ShareWorkoutOnFacebookRequest(id), "posted_to_facebook", notationItemHolder.share_facebook);
            }
        } else {
            notationItemHolder.share_facebook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openFacebookConnect();
                    shareToFacebook = true;
                }
            });
        }
        // Same pattern as Facebook: the pending flag is cleared before doShare, so a later render
        // does not share again.
        if (!has_twitter) {
            notationItemHolder.share_twitter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openTwitterConnect();
                    shareToTwitter = true;
                }
            });
        } else {
            setupShare(result, notationItemHolder.share_twitter, "posted_to_twitter", R.string.Already_shared_on_twitter, new ShareWorkoutOnTwitterRequest(id));
            if (shareToTwitter) {
                shareToTwitter = false;
                doShare(new ShareWorkoutOnTwitterRequest(id), "posted_to_twitter", notationItemHolder.share_twitter);
            }
        }
        // The share row is shown whichever branches ran, since every button now has a click
        // handler.
        notationItemHolder.share.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the connect web view with the URL template under the "url" extra. Twitter uses request
     * code 1 as well, so onActivityResult handles both services the same way.
     */
    private void openFacebookConnect() {
        String FACEBOOK_URL = "https://www.training-portal.example/resources.php/{culture}/socialnetworks/facebookconnect/user/{user_token}";
        Intent intent = new Intent(getActivity(), ConnectWebViewActivity.class);
        intent.putExtra("url", FACEBOOK_URL);
        startActivityForResult(intent, 1);
    }

    private void openTwitterConnect() {
        String TWITTER_URL = "https://www.training-portal.example/resources.php/{culture}/socialnetworks/twitterconnect/user/{user_token}";
        Intent intent = new Intent(getActivity(), ConnectWebViewActivity.class);
        intent.putExtra("url", TWITTER_URL);
        startActivityForResult(intent, 1);
    }

    /**
     * Code 1 is the social connect flow: on success the user is requested again to refresh the
     * connection flags; otherwise a toast is shown if the fragment is still attached. Code 123 is
     * the step-through wizard.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    getBrireLorManager().refresh(getUserRequest);
                } else {
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        Toast.makeText(activity, getString(R.string.connection_edit_auth_failed), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case 123:
                // Only a successful wizard with no current request supplies a workout id to load.
                // If a request already exists, the returned id is ignored and the existing request
                // is refreshed.
                if (resultCode == Activity.RESULT_OK && currentRequest == null) {
                    String id = data.getStringExtra("id");
                    currentRequest = new GetWorkoutRequest(id);
                }
                // Runs for cancelled wizards too; with no currentRequest it does nothing.
                refresh();
                break;
        }
    }

    /**
     * posted_to_service is read once, when the buttons are set up. A service already posted to is
     * dimmed to 0.1 alpha, and a tap shows the "already shared" message instead of sending.
     */
    private void setupShare(final Model result, final ImageView button, final String postedKey, final int already_shared_on_string, final SpiceRequest<Model> spiceRequest) {
        final boolean posted_to_service = result.getBoolean(postedKey, false);
        if (posted_to_service) {
            button.setAlpha(0.1f);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (posted_to_service) {
                    Toast.makeText(getActivity(), already_shared_on_string, Toast.LENGTH_SHORT).show();
                } else {
                    doShare(spiceRequest, postedKey, button);
                }
            }
        });
    }

    /**
     * Nothing is sent when offline, only a toast. On success the refresh loads the notation again,
     * so setupShare reads the server's posted flag; the put on the response model and the dimming
     * only cover the time until then.
     */
    private void doShare(final SpiceRequest<Model> spiceRequest, final String postedKey, final ImageView button) {
        if (!Utilities.toastOffline(getActivity(), R.string.To_share_a_workout_you_need_an_internet_connection)) {
            final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), getString(R.string.Sharing), getString(R.string.Please_wait));
            getBrireLorManager().execute(spiceRequest, new ModelListener() {
                @Override
                public void onRequestSuccess(Model result) {
                    result.put(postedKey, true);
                    button.setAlpha(0.1f);
                    progressDialog.dismiss();
                    Toast.makeText(getActivity(), R.string.Shared, Toast.LENGTH_SHORT).show();
                    refresh();
                }

                @Override
                public void onRequestFailure(SpiceException e) {
                    progressDialog.dismiss();
                    String message = e.getMessage();
                    if (e.getCause() != null) {
                        message = e.getCause().getMessage();
                    }
                    // The code is the text before the first colon, so a message such as "32:..."
                    // gives "32". A message with no colon is used whole, and a null message gives
                    // a null code.
                    final String errorCode = message != null ? message.split(":")[0] : null;
                    // For either service, code 31 or 32 opens that service's connect screen
                    // instead of showing the error text.
                    if (spiceRequest instanceof ShareWorkoutOnFacebookRequest && ("31".equals(errorCode) || "32".equals(errorCode))) {
                        openFacebookConnect();
                    } else if (spiceRequest instanceof ShareWorkoutOnTwitterRequest && ("31".equals(errorCode) || "32".equals(errorCode))) {
                        openTwitterConnect();
                    } else {
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Skipped once the map is visible, so the route is requested only while the map is still
     * hidden; loadOnce is used for the route request.
     */
    private void updateMap(String uuid) {
        if (notationItemHolder.mapLayout.getVisibility() != View.VISIBLE) {
            ModelListener gpsDataListener = new ModelListener() {
                // Cleared when success starts, so a failure reported after a success shows no
                // toast.
                boolean failed = true;

                @Override
                public void onRequestSuccess(Model result) {
                    failed = false;
                    double[] gpsData = (double[]) result.get("data_gps");
                    // A fragment that is no longer attached gets null resources, and the route is
                    // dropped without drawing.
                    final Resources resources = getActivity() != null ? getResources() : null;
                    if (resources != null && gpsData.length > 0) {
                        trace = new PolylineOptions().color(resources.getColor(R.color.orange));
                        trace.width(8);
                        trace.geodesic(true);
                        // The bounds start inverted, so the first valid point sets all four.
                        // Points (10,20) and (12,18) end with top 12, bottom 10, left 18 and right
                        // 20.
                        topBound = -90;
                        bottomBound = 90;
                        leftBound = 180;
                        rightBound = -180;
                        // gps data is a flat array of latitude and longitude pairs, so it needs an
                        // even length; pairs with a value above 1000 change neither the trace nor
                        // the bounds.
                        for (int j = 0; j < gpsData.length; j += 2) {
                            double lat = gpsData[j];
                            double lng = gpsData[j + 1];
                            if (lat > 1000 || lng > 1000) {
                                // invalid position, skip
                                continue;
                            }
                            topBound = Math.max(topBound, lat);
                            bottomBound = Math.min(bottomBound, lat);
                            leftBound = Math.min(leftBound, lng);
                            rightBound = Math.max(rightBound, lng);
                            trace.add(new LatLng(lat, lng));
                        }
                        // The map appears only when valid latitudes differ. A single point gives
                        // top equal to bottom, and an array with no valid pairs leaves top at -90
                        // below bottom at 90; both keep the map hidden.
                        if (topBound > bottomBound) {
                            notationItemHolder.mapLayout.setVisibility(View.VISIBLE);
                            FragmentManager fragmentManager = getFragmentManager();
                            mapFragment = (SupportMapFragment) fragmentManager.findFragmentById(R.id.map);
                            // The map fragment comes from the layout by id; onMapReady runs when
                            // it is ready and uses the bounds and trace set above.
                            mapFragment.getMapAsync(NotationDetailsFragment.this);
                        }
                    }
                }

                @Override
                public void onRequestFailure(SpiceException e) {
                    if (failed) {
                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            };
            GetWorkoutRouteRequest loadable = new GetWorkoutRouteRequest(uuid);
            getBrireLorManager().loadOnce(loadable, gpsDataListener);
        }
    }

    /**
     * The bounds are copied into finals now, and the camera is moved in a post to mapLayout so the
     * map view has been laid out before newLatLngBounds applies its 100 pixel padding. The map is
     * a static preview with gestures and controls off, and a tap opens MapActivity for the
     * displayed notation's id.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        final double finalBottomBound = bottomBound;
        final double finalLeftBound = leftBound;
        final double finalTopBound = topBound;
        final double finalRightBound = rightBound;
        notationItemHolder.mapLayout.post(new Runnable() {
            @Override
            public void run() {
                LatLngBounds traceBounds = new LatLngBounds(
                        new LatLng(finalBottomBound, finalLeftBound),
                        new LatLng(finalTopBound, finalRightBound));
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(traceBounds, 100));
                map.addPolyline(trace);
                mapFragment.getView().setVisibility(View.VISIBLE);
                map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                final UiSettings uiSettings = map.getUiSettings();
                uiSettings.setAllGesturesEnabled(false);
                uiSettings.setMyLocationButtonEnabled(false);
                uiSettings.setCompassEnabled(false);
                uiSettings.setZoomControlsEnabled(false);
                map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        Intent intent = new Intent(getActivity(), MapActivity.class);
                        intent.putExtra("workoutId", displayedNotation.getString
                                ("id"));
                        startActivity(intent);
                    }
                });
            }
        });
    }

    /**
     * Each comment view is inflated without attaching, then appended, so comments appear in the
     * order they are passed in. The user image is loaded only for a non-null URL; otherwise the
     * loader view stays as the layout has it.
     */
    private void addComment(Model comment) {
        View commentView = inflater.inflate(R.layout.notation_details_comment_item, comments, false);
        comments.addView(commentView);

        TextView timeAgo = (TextView) commentView.findViewById(R.id.timeAgo);
        TextView username = (TextView) commentView.findViewById(R.id.username);
        TextView textComment = (TextView) commentView.findViewById(R.id.textComment);
        ImageView userImage = (ImageView) commentView.findViewById(R.id.userImage);
        View userImageLoader = commentView.findViewById(R.id.userImageLoader);

        Model userModel = comment.getModel("user");
        username.setText(userModel.getString("username"));
        Utilities.timeAgo(getActivity(), timeAgo, comment.getString("created_at"));
        textComment.setText(comment.getString("comment"));

        String userImageUrl = userModel.getString("image");
        if (userImageUrl != null) {
            userImage.setVisibility(View.VISIBLE);
            userImageLoader.setVisibility(View.GONE);
            Utilities.instance().niceLoad(getActivity(), userImageUrl).into(userImage);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Planned notations get refresh and delete, the user's own get edit, refresh and delete, and
     * others get refresh only. The menu exists only after setHasOptionsMenu(true) in
     * updateViewListener.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (planned) {
            inflater.inflate(R.menu.refresh_delete, menu);
        } else if (isMine) {
            inflater.inflate(R.menu.edit_refresh_delete, menu);
        } else {
            inflater.inflate(R.menu.refresh, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Edit and step-through are refused for notations of other users. Otherwise needRefresh
        // tells the host that lists may change, and the activity opens the editor, in step mode
        // for action_step.
        if (item.getItemId() == R.id.action_edit || item.getItemId() == R.id.action_step) {
            if (!isMine) {
                Toast.makeText(getActivity(), getString(R.string.You_can_only_edit_your_own_workouts), Toast.LENGTH_SHORT).show();
                return true;
            }
            needRefresh = true;
            Callback callback = (Callback) getActivity();
            callback.editNotation(displayedNotation, item.getItemId() == R.id.action_step);
        } else if (item.getItemId() == R.id.action_refresh) {
            refresh();
        } else if (item.getItemId() == R.id.action_delete) {
            // Delete asks for confirmation first; only the Yes button calls deleteNotation.
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.Confirm_remove)
                    .setMessage(R.string.Do_you_really_want_to_remove_notation)
                    .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteNotation();
                        }
                    })
                    .setNegativeButton(R.string.No, null)
                    .show();
        }
        // Every branch also reaches the superclass handler, whose return value is returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The progress dialog is dismissed on both outcomes. On success the host's done closes the
     * screen, and on failure the toasting listener reports the error.
     */
    private void deleteNotation() {
        needRefresh = true;
        final ProgressDialog progDialog = ProgressDialog.show(getActivity(), "Deleting", "Please wait...", true);
        getBrireLorManager().execute(new DeleteNotationRequest(displayedNotation), new ToastingModelListener(getActivity()) {
            @Override
            public void onSuccess(Model result) {
                progDialog.dismiss();
                Callback callback = (Callback) getActivity();
                callback.done();
            }

            @Override
            public void onRequestFailure(SpiceException e) {
                super.onRequestFailure(e);
                progDialog.dismiss();
            }
        });
    }

    /**
     * Set by edit, delete, liking and a restored edit, and never cleared here; read by the host
     * through getNeedRefresh.
     */
    private boolean needRefresh = false;
    /**
     * Worked out again for each result with an id; it decides the menu, edit permission, sharing
     * and liking.
     */
    private boolean isMine = false;

    /**
     * The toolbar becomes the activity's action bar. Until the first result only the progress view
     * shows: content, icon, comments and the like button are hidden.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View v = inflater.inflate(R.layout.notation_details_fragment_inner, container, false);
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        collapsingToolbar = (CollapsingToolbarLayout)
                v.findViewById(R.id.collapsing_toolbar);
        collapsingToolbar.setTitle("");
        detailArea = (ViewGroup) v.findViewById(R.id.detailArea);
        workoutBg = (ImageView) v.findViewById(R.id.workoutBg);
        commentArea = (ViewGroup) v.findViewById(R.id.commentArea);
        writeCommentArea = (ViewGroup) v.findViewById(R.id.writeCommentArea);
        no_comments_text = v.findViewById(R.id.no_comments_text);
        content = (ViewGroup) v.findViewById(R.id.content);
        progress = v.findViewById(R.id.progress);
        workoutIcon = (ImageView) v.findViewById(R.id.workoutIcon);
        peppUsername = (TextView) v.findViewById(R.id.peppUserName);
        peppText = (TextView) v.findViewById(R.id.peppText);

        workoutBg.setVisibility(View.INVISIBLE);
        progress.setVisibility(View.VISIBLE);
        content.setVisibility(View.GONE);
        workoutIcon.setVisibility(View.GONE);
        commentArea.setVisibility(View.GONE);
        comments = (ViewGroup) v.findViewById(R.id.comments);
        inputComment = (EditText) v.findViewById(R.id.inputComment);
        peppButton = (TextView) v.findViewById(R.id.peppButton);
        peppButton.setVisibility(View.GONE);

        likeArea = v.findViewById(R.id.likeArea);

        LinearLayout sendButton = (LinearLayout) v.findViewById(R.id.sendButton);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postComment();
            }
        });

        // A details-style adapter; updateViewListener fills it with one notation at a time.
        notationListAdapter = new NotationListAdapter(getActivity(), ItemView.Details, false);

        // After a recreation, a persisted background notation means an edit was under way, so the
        // editor is reopened and the host is told to refresh.
        if (savedInstanceState != null) {
            Model notation = BackgroundData.getPersisted("background_data_workout");
            if (notation != null) {
                needRefresh = true;
                Callback callback = (Callback) getActivity();
                callback.editNotation(notation, false);
            }
        }

        return v;
    }

    /**
     * Only an empty string is rejected, so whitespace is sent. Image notations key the parent id
     * as image_id and others as workout_id, each with its own save request.
     */
    private void postComment() {
        final Model model = new Model();
        String commentText = inputComment.getText().toString();
        if ("".equals(commentText)) {
            Toast.makeText(getActivity(), getString(R.string.Please_enter_a_comment_first), Toast.LENGTH_SHORT).show();
        } else {
            model.put("comment", commentText);

            SpiceRequest<Model> request;
            if (displayedNotation.getString("notation_type").equals("image")) {
                model.put("image_id", displayedNotation.get("id"));
                request = new SaveImageNotationCommentRequest(model);
            } else {
                model.put("workout_id", displayedNotation.get("id"));
                request = new SaveWorkoutCommentRequest(model);
            }
            getBrireLorManager().execute(request, new ToastingModelListener(getActivity()) {
                @Override
                protected void onSuccess(Model result) {
                    // The posted comment is added at once with username "You". The refresh that
                    // follows rebuilds the list from the server, so the local copy remains only
                    // when that refresh does nothing, as when offline or without currentRequest.
                    inputComment.getText().clear();
                    Model userModel = new Model();
                    userModel.put("username", "You");
                    model.put("user", userModel);
                    addComment(model);
                    refresh();
                }
            }.progress(R.string.Posting_comment));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Frees the adapter's resources when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        notationListAdapter.release();
    }

    /**
     * setupUi needs the attached activity and the arguments, so it runs here rather than in
     * onCreateView.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupUi();
    }

    /**
     * The notation is chosen only inside the user callback, so the connection flags are set before
     * the first render; a user load failure closes the activity.
     */
    private void setupUi() {
        getUserRequest = new RequestAndListen(new GetUserRequest(GcmUtility.getGcmKey(getActivity()), null), new ModelListener() {
            @Override
            public void onRequestSuccess(Model result) {
                has_facebook = Boolean.parseBoolean(result.getModel("user").getModel("preferences").getString("facebook"));
                if (has_facebook) {
                    Model facebook = result.getModel("user").getModel("external_connections").getModel("facebook");
                    facebookPostingEnabled = facebook.getBoolean("posting_enabled", false);
                }
                has_twitter = Boolean.parseBoolean(result.getModel("user").getModel("preferences").getString("twitter"));
                Bundle arguments = getArguments();
                notationType = arguments.getString("notation_type");
                notationId = arguments.getString("id");
                // Notations taken from BackgroundData have no currentRequest and are not
                // re-requested by reload or refresh.
                if (S.is(notationType, "image")) {
                    if (notationId != null && !notationId.equals("")) {
                        currentRequest = new GetNotationRequest("image", notationId).setExpire(-1L);
                        getBrireLorManager().load(currentRequest, updateViewListener);
                    } else {
                        Model notation = BackgroundData.get("background_data_workout");
                        updateViewListener.onRequestSuccess(notation);
                    }
                } else if (S.is(notationType, "measure")) {
                    currentRequest = new GetNotationRequest(notationType, notationId).setExpire(-1L);
                    getBrireLorManager().load(currentRequest, updateViewListener);
                } else if (S.is(notationType, "workout") && notationId == null) {
                    Model notation = BackgroundData.get("background_data_workout");
                    if (notation == null) {
                        Crashlytics.log("notationItem was null.");
                        // A workout with no id and no handed-over model cannot be shown, so it is
                        // logged and the screen closes.
                        getActivity().finish();
                    } else {
                        updateViewListener.onRequestSuccess(notation);
                    }
                } else if (S.is(notationType, "task")) {
                    Model notation = BackgroundData.get("background_data_workout");
                    updateViewListener.onRequestSuccess(notation);
                } else {
                    currentRequest = new GetWorkoutRequest(notationId).setExpire(-1L);
                    getBrireLorManager().load(currentRequest, updateViewListener);
                }
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                getActivity().finish();
            }
        });
        getBrireLorManager().loadOnce(getUserRequest);
    }

    /**
     * Does nothing until the user callback in setupUi has set currentRequest; later resumes load
     * the notation again.
     */
    @Override
    public void onResume() {
        super.onResume();
        reload();
    }

    /**
     * Unlike refresh, this checks neither network nor listener and uses load rather than refresh
     * on the manager.
     */
    @Override
    public void reload() {
        if (currentRequest != null) {
            getBrireLorManager().load(currentRequest, updateViewListener);
        }
    }

    /**
     * Offline, a toast is shown and nothing is sent; it also does nothing without a current
     * request.
     */
    public void refresh() {
        if (!Utilities.toastOffline(getActivity(), R.string.No_network_available) && currentRequest != null && updateViewListener != null) {
            getBrireLorManager().refresh(currentRequest, updateViewListener);
        }
    }

    /**
     * Renders every notation result, from requests and from BackgroundData alike. A null result
     * closes the screen, and so does one whose sync marker is DeleteNotation. The adapter builds
     * the detail view and the handlers are set up. Comments, likes, header, sharing and map are
     * added only when the notation has a non-empty id.
     */
    private ModelListener updateViewListener = new ModelListener() {
        @Override
        public void onRequestSuccess(final Model result) {
            final Activity activity = getActivity();
            if (activity != null) {
                if (result == null) {
                    activity.finish();
                    return;
                }
                if (result.containsKey("_sync")) {
                    if (result.getString(OfflineDataManager.SYNC).equals("DeleteNotation")) {
                        activity.finish();
                    }
                }
                // Clearing before adding keeps the adapter at one item, so getView(0) is always
                // this result.
                notationListAdapter.clear();
                notationListAdapter.add(result);
                displayedNotation = result;

                collapsingToolbar.setTitle(displayedNotation.getString("activity"));
                String iconId = displayedNotation.getString("icon_id");
                if (iconId != null && workoutBg != null) {
                    int id = Utilities.getWorkoutBgImageId(getActivity(), iconId, displayedNotation.getString("notation_type"));
                    workoutBg.setImageResource(id);
                }

                // The previous detail view is passed for reuse, and the holder for the share,
                // header and map code comes from its tag.
                detailView = notationListAdapter.getView(0, detailView, detailArea);
                notationItemHolder = (NotationItemHolder) detailView.getTag();

                detailArea.removeAllViews();
                detailArea.addView(detailView);

                // The icon drawable is looked up by the name "workout_" plus the icon id, from
                // this package's resources.
                if (iconId != null) {
                    String workoutIconName = "workout_" + iconId;
                    int workoutIconId = getResources().getIdentifier(workoutIconName, "drawable", getActivity().getPackageName());
                    workoutIcon.setImageResource(workoutIconId);
                    workoutIcon.setVisibility(View.VISIBLE);
                }

                // "Not performed" deletes the notation and closes the screen on success.
                notationItemHolder.notPerformedButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getBrireLorManager().execute(new DeleteNotationRequest(displayedNotation), new ToastingModelListener(getActivity()) {
                            @Override
                            protected void onSuccess(Model result) {
                                getActivity().finish();
                            }
                        });
                    }
                });

                notationItemHolder.performButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Strength notations with a workout order go through the step wizard: the
                        // notation is stored in BackgroundData and the result comes back with
                        // request code 123. All others are performed directly.
                        final List<Model> workoutOrder = displayedNotation.getModelList("workout_order");
                        if ("strength".equals(displayedNotation.getString("type")) && workoutOrder.size() > 0) {
                            BackgroundData.put("background_data_workout", displayedNotation);
                            startActivityForResult(new Intent(getContext(), StepTroughWizardActivity.class), 123);
                        } else {
                            handlePerform(displayedNotation, new PerformListener() {
                                @Override
                                public void handlePerform(Model newItem) {
                                    // Later reloads and refreshes load the performed workout by
                                    // the id handlePerform filled.
                                    notationId = newItem.getString("id");
                                    currentRequest = new GetWorkoutRequest(notationId);
                                    Toast.makeText(getActivity(), getString(R.string.Workout_performed), Toast.LENGTH_SHORT).show();
                                    refresh();
                                }
                            });
                        }
                    }
                });
                String status = result.getString("status");
                if ("planned".equals(status)) {
                    planned = true;
                }

                // A result without an id gets the content but no comment area, writing area, likes
                // or options menu, because setHasOptionsMenu is never reached on this path.
                String id = result.getString("id", "");
                if (id.equals("")) {
                    commentArea.setVisibility(View.GONE);
                    progress.setVisibility(View.GONE);
                    content.setVisibility(View.VISIBLE);
                    workoutBg.setVisibility(View.VISIBLE);
                    writeCommentArea.setVisibility(View.GONE);
                } else {
                    // Ids containing "offline" are never shared, since sharing needs a server-side
                    // id.
                    boolean offline = id.contains("offline");
                    // A missing user_id counts as the user's own. Otherwise the result's user_id
                    // must equal the global user_id, so a matching user_id gives true and any
                    // other gives false.
                    isMine = result.getString("user_id") != null ? BrireLorService.getGlobal("user_id").equals(result.getString("user_id")) : true;

                    if (isMine) {
                        peppButton.setVisibility(View.GONE);
                        if (!offline) {
                            String notationKind = result.getString("notation_type");
                            if (notationKind.equals("workout")) {
                                updateShareIcons(result, id);
                            }
                        }
                    } else {
                        // Rebuilds the menu so it reflects isMine being false.
                        activity.invalidateOptionsMenu();
                        notationItemHolder.postedText.setVisibility(View.VISIBLE);
                        // created_at must match the pattern exactly, or parsing throws before the
                        // header is set up.
                        DateTime dateTime = DateTime.parse(result.getString("created_at"), DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"));
                        Utilities.timeAgo(activity, notationItemHolder.postedText, dateTime);
                        setupUserHeader(result.getString("user_id"));

                        // finalPepp is the opposite of the state at render time, so a tap asks for
                        // the other state. A successful toggle refreshes, and the new render flips
                        // it again. The background change shows at once, and failures are only
                        // printed.
                        final boolean pepped = result.getBoolean("pepped", false);
                        Utilities.setPeppButton(activity, pepped, peppButton);
                        peppButton.setVisibility(View.VISIBLE);
                        final boolean finalPepp = !pepped;
                        peppButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!Utilities.toastOffline(activity, R.string.You_need_to_be_online_to_like_or_unlike)) {
                                    needRefresh = true;
                                    peppButton.setBackgroundResource(R.drawable.holo_blue_circle);
                                    SpiceRequest<Model> request;
                                    if (displayedNotation.getString("notation_type").equals("image")) {
                                        String notationId = result.getString("id");
                                        request = new ToggleImageNotationPeppRequest(notationId, finalPepp);
                                    } else {
                                        String notationId = result.getString("id");
                                        request = new ToggleWorkoutPeppRequest(notationId, finalPepp);
                                    }

                                    getBrireLorManager().execute(request, new RequestListener<Model>() {
                                        @Override
                                        public void onRequestFailure(SpiceException spiceException) {
                                            System.out.println("spiceException = " + spiceException);
                                        }

                                        @Override
                                        public void onRequestSuccess(Model model) {
                                            System.out.println("model = " + model);
                                            refresh();
                                        }
                                    });
                                }
                            }
                        });
                    }

                    // Only workouts have a route to load for the map.
                    String notationKind = result.getString("notation_type");
                    if (notationKind.equals("workout")) {
                        updateMap(result.getString("id"));
                    }

                    notationKind = result.getString("notation_type");
                    // Tasks show their title in the toolbar and, when present, their large image
                    // as the header background, 300 dp high in pixels.
                    if (notationKind.equals("task")) {
                        collapsingToolbar.setTitle(displayedNotation.getString("title"));
                        Model image = result.getModel("image");
                        if (image != null) {
                            String imagePath = image.getString("large_url");
                            Utilities.instance().niceLoad(getContext(), imagePath).resize(0,
                                    (int) Utilities.getValueInDp(getContext().getResources(), 300)).into(workoutBg);
                        }
                    }

                    // Comments exist only for workouts and images. The list is rebuilt from
                    // scratch on each render, and the "no comments" text is hidden as soon as one
                    // comment is added.
                    if (result.is("notation_type", "workout") ||
                            result.is("notation_type", "image")) {
                        NotationDetailsFragment.this.comments.removeAllViews();
                        commentArea.setVisibility(View.VISIBLE);
                        no_comments_text.setVisibility(View.VISIBLE);
                        List<Model> commentModels = result.getModelList("comments");
                        // Sorts newest first, because rhs is compared to lhs. Both values are
                        // parsed as ISO dates, and if either fails both are parsed with the
                        // space-separated pattern; a value matching neither throws.
                        Collections.sort(commentModels, new Comparator<Model>() {
                            @Override
                            public int compare(Model lhs, Model rhs) {
                                String lhsDateString = lhs.getString("created_at");
                                String rhsDateString = rhs.getString("created_at");
                                DateTime lhsDate;
                                DateTime rhsDate;
                                try {
                                    lhsDate = DateTime.parse(lhsDateString);
                                    rhsDate = DateTime.parse(rhsDateString);
                                } catch (Exception e) {
                                    lhsDate = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").parseDateTime(lhsDateString);
                                    rhsDate = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").parseDateTime(rhsDateString);
                                }
                                return rhsDate.compareTo(lhsDate);
                            }
                        });
                        for (Model commentModel : commentModels) {
                            no_comments_text.setVisibility(View.GONE);
                            addComment(commentModel);
                        }
                    }
                    // The click handler keeps this result's likes list. It opens the user list
                    // only when someone has liked the notation, passing each like's user model.
                    final List<Model> pepps = result.getModelList("pepps");
                    likeArea.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!pepps.isEmpty()) {
                                ArrayList<Model> users = new ArrayList<>();
                                for (Model pepp : pepps) {
                                    users.add(pepp.getModel("user"));
                                }
                                Intent userListIntent = new Intent(activity, UserListDisplayActivity.class);
                                userListIntent.putExtra("users", users);
                                startActivity(userListIntent);
                            }
                        }
                    });
                    peppText.setVisibility(View.VISIBLE);
                    peppUsername.setVisibility(View.VISIBLE);
                    Utilities.setPeppText(activity, pepps, peppText, peppUsername);

                    // The content replaces the progress view, and the options menu is enabled only
                    // on this path.
                    progress.setVisibility(View.GONE);
                    content.setVisibility(View.VISIBLE);
                    workoutBg.setVisibility(View.VISIBLE);
                    setHasOptionsMenu(true);
                }
            }
        }

        // A failure before anything has been shown closes the screen with the error message. Later
        // failures, such as a failed refresh, leave the current content shown.
        @Override
        public void onRequestFailure(SpiceException e) {
            if (displayedNotation == null) {
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                getActivity().finish();
            }
        }
    };

    /**
     * The host reads this after editing, deleting or liking to decide whether its own lists must
     * be reloaded.
     */
    public boolean getNeedRefresh() {
        return needRefresh;
    }
}
