/*
 * Shows the signed-in user's notifications as a refreshable list that loads further pages as it is
 * scrolled. Creating the view first clears every notification the app has posted to the system
 * tray. Each row shows the sender's image and name, a relative timestamp, the notification text
 * and a marker for unread items. Tapping a row opens the screen for the notification's target
 * type. Every page is requested after the id of the last item already shown. Loading the first
 * page also resets the stored unread count and runs a new notification check.
 */
package com.ixraria.brirelor.ui.notifications;

import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.ixraria.brirelor.logic.RequestAndListen;
import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.ModelListener;
import com.ixraria.brirelor.logic.request.account.GetCoachesRequest;
import com.ixraria.brirelor.logic.request.notifications.GetNotificationsRequest;
import com.ixraria.brirelor.logic.service.BrireLorManager;
import com.ixraria.brirelor.logic.service.BrireLorService;
import com.ixraria.brirelor.ui.challenges.details.ChallengeActivity;
import com.ixraria.brirelor.ui.coaches.NewCoachActivity;
import com.ixraria.brirelor.ui.diary.NotationDetailsActivity;
import com.ixraria.brirelor.ui.friends.StreamItemDetailsActivity;
import com.ixraria.brirelor.ui.profiles.ProfileActivity;
import com.ixraria.brirelor.ui.util.ForwardListListener;
import com.ixraria.brirelor.ui.util.Holder;
import com.ixraria.brirelor.ui.util.RefreshingEndlessListBrireLorFragment;
import com.ixraria.brirelor.ui.util.Utilities;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.brirelor.R;

import java.util.List;

public class NotificationsFragmentEndless extends RefreshingEndlessListBrireLorFragment {

    @Override
    protected int getBannerDistance() {
        return 6;
    }

    @Override
    protected int getEmptyText() {
        return R.string.No_notifications;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Tray notifications are cleared here, before the list is built, so opening this screen
        // dismisses them whether or not the list load succeeds.
        NotificationManager mNotificationManager = (NotificationManager) getActivity()
                .getSystemService(getActivity().NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected boolean getSupportsLoadMore() {
        return true;
    }

    @Override
    protected ArrayAdapter<Model> createAdapter(final LayoutInflater inflater) {
        return new ArrayAdapter<Model>(getActivity(), R.layout.markable_list_profile_item){
            @Override
            public View getView(final int position, View convertView, final ViewGroup parent) {
                Holder holder = Utilities.hold(convertView, R.layout.markable_list_profile_item, parent, inflater,
                        R.id.text, R.id.userImage, R.id.markedCircle);
                TextView title = holder.getText(R.id.text);

                Model model = getItem(position);

                // Both "target" and "sender" are read without null checks, so every notification
                // item must contain both objects.
                Model targetObject = model.getModel("target");
                Model senderObject = model.getModel("sender");

                Utilities.instance().niceLoad(getActivity(),
                        senderObject.getString("image")
                )
                        .into(holder.getImage(R.id.userImage));
                final String name = senderObject.getString("name");
                // A missing "new" flag counts as read, which hides the marker circle.
                boolean newNotification = model.getBoolean("new", false);
                holder.visible(R.id.markedCircle, newNotification);
                String timestamp = Utilities.timeAgoString(getActivity(), model.getString("timestamp"));
                // The target's optional text is quoted and appended after the notification text. A
                // target string of Morning run becomes a space followed by "Morning run" in
                // quotes, and an empty or missing string adds nothing.
                String extra = targetObject.getString("string", "");
                if (!Strings.isNullOrEmpty(extra)) {
                    extra = " \"" + extra + "\"";
                }
                // The row's HTML is the bold timestamp, a line break, then the sender name, the
                // notification text and the quoted extra. For example, the bold relative time is
                // followed on the next line by the name, "commented on" and the quoted target
                // text.
                String string =
                        "<b>" + timestamp + "</b>"
                                + "<br> " +  name + " " + model.getString("string")
                                + extra;
                title.setText(Html.fromHtml(string));
                return holder.root;
            }
        };
    }

    @Override
    protected void onItemClicked(Model item) {
        // The target's "type" selects the screen to open, and any type not listed here shows a
        // short "not yet" toast.
        Model target = item.getModel("target");
        String type = target.getString("type");

        if ("workout".equals(type)) {
            NotationDetailsActivity.start(getActivity(), "workout", target.getString("id"));
        } else if ("challenge".equals(type)) {
            ChallengeActivity.start(getActivity(), target.getString("id"));
        } else if ("user".equals(type)) {
            ProfileActivity.start(getActivity(), target.getString("id"));
        } else if ("imagenotation".equals(type)) {
            // Image notations and workouts open the same details activity, which is told the kind
            // by its "workout" or "image" argument.
            NotationDetailsActivity.start(getActivity(), "image", target.getString("id"));
        } else if ("coachinstruction".equals(type)) {
            openCoachPage(target);
        } else if ("stream_item".equals(type)) {
            StreamItemDetailsActivity.start(getActivity(), target.getString("id"));
        } else {
            final int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(getActivity(), getString(R.string.Not_yet), duration);
            toast.show();
        }
    }

    /**
     * The coach screen needs the full coach model and its position in the list, so the whole coach
     * list is fetched and searched. The search matches each coach's "unique_id" against the
     * target's id and opens the first coach that matches. A toast is shown when no coach matches.
     */
    private void openCoachPage(final Model target) {
        final String id = target.getString("id");

        getBrireLorManager().load(new GetCoachesRequest(), new ModelListener() {
            @Override
            public void onRequestSuccess(Model result) {
                List<Model> coaches = result.getModelList("coaches");
                for (int i = 0; i < coaches.size(); i++) {
                    Model coach = coaches.get(i);
                    if (coach.getString("unique_id").equals(id)) {
                        NewCoachActivity.start(getActivity(), coach, i);
                        return;
                    }
                }
                Toast.makeText(getContext(), R.string.Could_not_find_Coach, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {

            }
        });
    }

    @Override
    protected RequestAndListen createLoadable(RequestListener<List<Model>> listener) {
        // The first page uses the same request as later pages, with no last item.
        return loadMore(listener, null);
    }

    @Override
    protected RequestAndListen loadMore(RequestListener<List<Model>> listener, final Model last) {
        String lastId = null;
        if (last != null) {
            lastId = last.getString("id");
        }
        return new RequestAndListen(new GetNotificationsRequest(lastId).setExpire(-1), new ForwardListListener(listener) {
            @Override
            protected List<Model> getList(Model result) {
                // getList runs when the response arrives, when the fragment may already be
                // detached. A null activity therefore skips all UI and preference work, but the
                // list is still returned.
                ActionBarActivity activity = (ActionBarActivity) getActivity();
                if (activity != null) {
                    activity.getSupportActionBar().setTitle(getResources().getString(R.string.Notifications));
                    // Only a first-page load resets the stored unread count to zero and starts a
                    // fresh notification check, so loading later pages does not reset the count.
                    if (last == null) {
                        BrireLorManager brireLorManager = getBrireLorManager();
                        if (brireLorManager != null) {
                            SharedPreferences.Editor edit = BrireLorService.getPreferences().edit();
                            edit.putInt("unreadNotifications", 0);
                            edit.apply();
                            Utilities.instance().checkForNotifications(getBrireLorManager());
                        }
                    }
                }
                return result.getModelList("notifications");
            }
        });
    }
}
