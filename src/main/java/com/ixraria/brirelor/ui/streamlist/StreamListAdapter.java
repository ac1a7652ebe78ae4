/*
 * Renders a friends' activity stream as a NotationListAdapter in Stream mode, where each item
 * carries "type", "object", "user" and "created_at". Workout items are turned into notation models
 * and drawn by the inherited handleNotationType. Goal and challenge events, friendships and images
 * use their own layouts through Utilities.hold, and unlisted types get a bare TextView. Each
 * supported type is its own view type, so ListView only recycles rows between items of the same
 * kind. Pepp buttons send ToggleStreamPeppRequest and, on success, update the shared "object"
 * model and redraw the list.
 */
package com.ixraria.brirelor.ui.streamlist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.friends.ToggleStreamPeppRequest;
import com.ixraria.brirelor.logic.service.BrireLorManager;
import com.ixraria.brirelor.logic.service.BrireLorService;
import com.ixraria.brirelor.ui.shared.ToastingModelListener;
import com.ixraria.brirelor.ui.util.Holder;
import com.ixraria.brirelor.ui.util.Utilities;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.brirelor.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StreamListAdapter extends NotationListAdapter {
    private final LayoutInflater inflater;
    private Activity activity;
    private BrireLorManager brireLorManager;

    /**
     * Maps each type string to its index in supportedTypes. It is filled in the constructor and
     * used both as the view type id and as the view type count.
     */
    Map<String, Integer> typeMap = new HashMap<String, Integer>();

    public StreamListAdapter(Activity context, BrireLorManager manager, boolean showUserTitle) {
        super(context, ItemView.Stream, showUserTitle);
        activity = context;
        brireLorManager = manager;
        inflater = context.getLayoutInflater();
        for (int i = 0; i < supportedTypes.length; i++) {
            typeMap.put(supportedTypes[i], i);
        }
    }

    /**
     * Array order fixes the view type ids, so "workout" is 0 and "_other" is 11. "_other" is the
     * bucket for any type not listed, and each entry added here adds a view type.
     */
    static String[] supportedTypes = {
            "workout"
            , "join_goal"
            , "join_textgoal"
            , "join_challenge"
            , "goal_achieved"
            , "friend"
            , "image"
            , "create_challenge"
            , "create_goal"
            , "create_textgoal"
            , "textgoal_achieved"
            , "_other"
    };

    @Override
    public int getViewTypeCount() {
        // Twelve entries give twelve view types, matching the 0 to 11 range that getItemViewType
        // returns.
        return typeMap.size();
    }

    public static boolean canHandle(Model item) {
        String type = item.getString("type");
        for (int i = 0; i < supportedTypes.length; i++) {
            if (type.equals(supportedTypes[i])) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getItemViewType(int position) {
        Model item = super.getItem(position);
        String type = item.getString("type");
        Integer n = typeMap.get(type);
        // Unlisted types share the "_other" id; for example "badge" gets 11 and is drawn by the
        // TextView fallback in getView.
        if (n == null) {
            n = typeMap.get("_other");
        }
        return n;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Model item = super.getItem(position);
        View result = null;

        String type = item.getString("type");
        Model object = item.getModel("object");
        Model user = item.getModel("user");

        // Copies the author's image, username and post time into the item's own "object" model.
        // This lets the inherited stream branch read them as if they were notation fields, and it
        // changes that model in place.
        if (type.equals("workout")) {
            object.put("notation_type", "workout");
            object.put("user_image", user.getString("image"));
            object.put("username", user.getString("username"));
            object.put("created_at", item.getString("created_at"));
            // The stream layout is inflated only for a new row. Recycled workout rows share view
            // type 0 and already have it.
            result = handleNotationType(object, view, parent, R.layout.notation_stream_item);
            handlePeppButton(item, object, result);
        }
        else if (
                type.equals("join_textgoal") || type.equals("join_challenge") || type.equals("join_goal")
                        || type.equals("goal_achieved") || type.equals("create_challenge")
                        || type.equals("create_goal") || type.equals("create_textgoal") || type.equals("textgoal_achieved")
                ) {
            // Gets a Holder on stream_item_challenge for the ids read below. All eight goal and
            // challenge types share view ids that differ, so each keeps its own recycled rows.
            Holder hold = Utilities.hold(view, R.layout.stream_item_challenge, parent
                    , inflater
                    , R.id.icon, R.id.username, R.id.no_of_comments, R.id.no_of_pepps
                    , R.id.peppButton, R.id.title, R.id.title2
                    , R.id.description, R.id.postedText, R.id.avatar
            );
            result = hold.root;
            hold.getText(R.id.username).setText(user.getString("username"));
            hold.getText(R.id.title2).setText(Html.fromHtml("<b>" + object.getString("title") + "</b>"));
            hold.getText(R.id.description).setText(object.getString("description"));
            hold.loadImage(R.id.avatar, user.getString("image"));
            Utilities.timeAgo(this.getContext(), hold.getText(R.id.postedText)
                    , item.getString("created_at"));
            hold.loadImage(R.id.icon, object.getString("badge"));
            // The counts are written as the object's raw strings, with no default when a count is
            // missing.
            hold.getText(R.id.no_of_comments).setText(object.getString("comment_count"));
            hold.getText(R.id.no_of_pepps).setText(object.getString("pepp_count"));
            // Only these types override the title. The rest show the layout's title, set again here
            // because a recycled view may hold another one.
            hold.getText(R.id.title).setText(R.string.Accepted_challenge);
            if (type.equals("goal_achieved") || type.equals("textgoal_achieved")) {
                hold.getText(R.id.title).setText(R.string.Goal_achieved);
            }
            if (type.equals("create_challenge")) {
                hold.getText(R.id.title).setText(R.string.Created_Challenge);
            }
            if (type.equals("create_goal") || type.equals("create_textgoal")) {
                hold.getText(R.id.title).setText(R.string.Created_Challenge);
            }
            handlePeppButton(item, object, result);
        }
        else if (type.equals("friend")) {
            // A friendship is one text line with both usernames in bold around the localized
            // joining phrase.
            Holder hold = Utilities.hold(view, R.layout.stream_item_friend, parent, inflater, R.id.text);
            result = hold.root;
            String text = String.format("<b>%s</b> %s <b>%s</b>"
                    , user.getString("username")
                    , getContext().getString(R.string._became_friends_with_)
                    , object.getString("username")
            );
            hold.getText(R.id.text).setText(Html.fromHtml(text));
        }
        else if (type.equals("image")) {
            Holder hold = Utilities.hold(view, R.layout.stream_item_image, parent, inflater, R.id.username
                    , R.id.imageView, R.id.no_of_comments,
                    R.id.no_of_pepps
                    , R.id.postedText, R.id.description, R.id.avatar
            );
            result = hold.root;
            hold.getText(R.id.username).setText(user.getString("username"));
            hold.getText(R.id.description).setText(object.getString("description"));
            hold.loadImage(R.id.avatar, user.getString("image"));
            List<Model> images = object.getModelList("images");
            // Only the first image is shown. With no images the view is hidden, and shown again
            // when the recycled view gets an item with images.
            if (images.size() > 0) {
                hold.getImage(R.id.imageView).setVisibility(View.VISIBLE);
                hold.loadImage(R.id.imageView, images.get(0).getString("large_url"));
            } else {
                hold.getImage(R.id.imageView).setVisibility(View.GONE);
            }

            Utilities.timeAgo(this.getContext(), hold.getText(R.id.postedText)
                    , item.getString("created_at"));
            hold.getText(R.id.no_of_comments).setText(object.getString("comment_count"));
            hold.getText(R.id.no_of_pepps).setText(object.getString("pepp_count"));
            handlePeppButton(item, object, result);
        }
        else {
            // A new TextView holding the raw type name is built on every call, and the view passed
            // in is ignored.
            TextView tv = new TextView(getContext());
            tv.setText(type);
            result = tv;
        }

        return result;
    }

    /**
     * Sets the button's pepped look, hides it on the signed-in user's own items, then attaches the
     * click listener. The workout, challenge and image branches all call this after binding.
     */
    private void handlePeppButton(Model item, Model workout, View view) {
        TextView peppButton = (TextView) view.findViewById(R.id.peppButton);
        boolean pepped = workout.getBoolean("pepped", false);
        Utilities.setPeppButton(activity, pepped, peppButton);

        // The comparison reads the author id from the stream item's "user" model, not from
        // "object".
        String globalId = BrireLorService.getGlobal("user_id");
        // Hides the pepp button on the signed-in user's own items and shows it on the others', as
        // the view may be recycled from an own item.
        boolean mine = globalId.equals(item.getModel("user").getString("id"));
        if (peppButton != null) {
            peppButton.setVisibility(mine ? View.GONE : View.VISIBLE);
        }
        setupPeppButton(item, workout, view);
    }

    /**
     * The listener captures this row's item and object. A recycled row gets a new listener on
     * every bind, so a click always acts on the item currently shown.
     */
    private void setupPeppButton(Model item, Model workout, View view) {
        final View peppButton = view.findViewById(R.id.peppButton);
        peppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean offlineOrOnlineHandled = Utilities.toastOffline(
                        StreamListAdapter.this.getContext(),
                        R.string.You_need_to_be_online_to_like_or_unlike);
                // When toastOffline returns true, the click stops there and no request is sent.
                if (!offlineOrOnlineHandled) {
                    final Drawable originalBackgroundDrawable = v.getBackground();
                    // The button turns blue while the request runs. Only a failure restores the
                    // old background; on success the list redraws and handlePeppButton styles the
                    // button again from the updated "pepped" value.
                    v.setBackgroundResource(R.drawable.holo_blue_circle);
                    boolean pepp = true;
                    // The new state is the opposite of the stored one. For example, "pepped" true
                    // with pepp_count 5 sends false and, on success, stores false and 4.
                    if ("true".equals(workout.getString("pepped"))) {
                        pepp = false;
                    }
                    final int peppedBefore = workout.getInt("pepp_count", 0);
                    final boolean finalPepp = pepp;
                    BrireLorManager manager = StreamListAdapter.this.brireLorManager;
                    String id = item.getString("id");
                    ToggleStreamPeppRequest request = new ToggleStreamPeppRequest(id, pepp);
                    manager.execute(request,
                            new ToastingModelListener(
                                    StreamListAdapter.this.activity) {
                                @Override
                                public void onSuccess(Model result) {
                                    // The count is adjusted from the value captured at click time,
                                    // not read again when the response arrives.
                                    workout.put("pepp_count", peppedBefore + (finalPepp ? 1 : -1));
                                    workout.put("pepped", finalPepp);
                                    StreamListAdapter.this.notifyDataSetChanged();
                                }

                                @SuppressLint("NewApi")
                                @SuppressWarnings("deprecation")
                                @Override
                                public void onRequestFailure(SpiceException spiceException) {
                                    super.onRequestFailure(spiceException);
                                    // View.setBackground only exists from API 16 on
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                                        v.setBackground(originalBackgroundDrawable);
                                    else
                                        v.setBackgroundDrawable(originalBackgroundDrawable);
                                }
                            }
                    );
                }
            }
        });

    }
}
