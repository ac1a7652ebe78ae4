/*
 * An ArrayAdapter of Model notations that turns each one into a list row. getView picks the detail
 * or compact layout from itemView, and handleNotationType inflates or recycles the row, resets its
 * NotationItemHolder and fills the parts every notation type shares. In stream mode those parts
 * include the author header, time and pepp button; in every mode they include the comment, offline
 * marker, failure text and counts. It then passes the row to the BaseHandler registered under the
 * notation's "notation_type" string. The handler map is filled once while the adapter is built,
 * and release must be called when the list's screen goes away. StreamListAdapter reuses
 * handleNotationType for its workout items.
 */
package com.ixraria.brirelor.ui.streamlist;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.crashlytics.android.Crashlytics;
import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.model.S;
import com.ixraria.brirelor.logic.service.OfflineDataManager;
import com.ixraria.brirelor.ui.util.Utilities;
import com.brirelor.R;

import java.util.HashMap;
import java.util.Map;

public class NotationListAdapter extends ArrayAdapter<Model> {
    private ItemView itemView;
    private LayoutInflater inflater;
    private Resources resources;
    /**
     * Row i of a SummaryBoxHolder binds to SUMMARY_ID[i]. SummaryBoxHolder builds one row per
     * entry, in display order.
     */
    static int[] SUMMARY_ID = new int[]{R.id.summary0, R.id.summary1,
            R.id.summary2, R.id.summary3, R.id.summary4, R.id.summary5,
            R.id.summary6, R.id.summary7};
    /**
     * Only read in Stream mode: true shows the author's avatar and username in the title spot (a
     * friend's item), false shows the workout icon at title size (own item).
     */
    protected boolean showUserTitle = false;

    public NotationListAdapter(Activity context, ItemView iV, boolean showUserTitle) {
        super(context, R.layout.notation_item);
        this.init(context, iV, showUserTitle);
    }

    /**
     * Each key must equal a "notation_type" value sent with notations, or rows of that type fall
     * through to the log in handleNotationType. TaskHandler receives getContext() cast to
     * Activity, which holds because the constructor passes an Activity to super.
     */
    private void init(Activity context, ItemView iV, boolean showUserTitle) {
        this.itemView = iV;
        this.showUserTitle = showUserTitle;
        this.resources = context.getResources();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        notationHandlers.put("feeling", new FeelingHandler(getContext(), iV));
        notationHandlers.put("image", new ImageHandler(getContext(), iV));
        notationHandlers.put("injury", new InjuryHandler(getContext(), iV));
        notationHandlers.put("measure", new MeasureHandler(getContext(), iV));
        notationHandlers.put("pulse", new PulseHandler(getContext(), iV));
        notationHandlers.put("steps", new StepHandler(getContext(), iV));
        notationHandlers.put("weight", new WeightHandler(getContext(), iV));
        notationHandlers.put("workout", new WorkoutHandler(getContext(), iV));
        notationHandlers.put("nutrition", new NutritionHandler(getContext(), iV));
        notationHandlers.put("task", new TaskHandler((Activity) getContext(), iV));

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Model notation = this.getItem(position);

        // Details rows use notation_details_item. Stream rows and any other ItemView use the
        // compact notation_item.
        if (this.itemView == ItemView.Details)
            return handleNotationType(notation, convertView, parent, R.layout.notation_details_item);
        else
            return handleNotationType(notation, convertView, parent, R.layout.notation_item);

    }

    /**
     * Field initializers run after super() and before the constructor body, so this map already
     * exists when init fills it.
     */
    Map<String, BaseHandler> notationHandlers = new HashMap<>();

    /**
     * Unregisters the task handler's receiver. Called when the screen showing the list is
     * destroyed.
     */
    public void release() {
        ((TaskHandler) notationHandlers.get("task")).release();
    }

    // MAIN METHOD - It handles the creation of the item
    protected View handleNotationType(Model notation, View convertView, ViewGroup
            parent, int workoutViewResource) {
        // The layout argument only matters when inflating a new row. A recycled row keeps the
        // layout it was first inflated with, and its NotationItemHolder is kept in the view tag.
        if (convertView == null) {
            convertView = inflater.inflate(workoutViewResource, parent, false);
            convertView.setTag(new NotationItemHolder(convertView));
        }


        NotationItemHolder holder = (NotationItemHolder) convertView.getTag();
        // Needed because recycled rows keep text and visibility from their last item. The offline
        // marker and error text below are only ever made visible here, so reset is what hides them
        // again.
        holder.reset();


        Integer iconId = notation.getInt("icon_id");
        if (this.itemView == ItemView.Stream) {
            // STREAM PART, only for stream!
            ViewGroup.LayoutParams layoutParams;
            int size;
            // IMAGE OF TITLE
            layoutParams = holder.titleIcon.getLayoutParams();
            // Own item: title-sized workout icon and no username. Friend's item:
            // profile-image-sized avatar loaded from "user_image", plus the username.
            if (!showUserTitle) {
                // SIZE
                size = (int) getContext().getResources().getDimension(R.dimen.diary_item_title_size);
                // YOURS, right
                holder.updateWorkoutIcon(notation.getInt("icon_id"));
                holder.username.setVisibility(View.GONE);
            } else {
                // NOT YOURS, friend
                // SIZE
                size = (int) getContext().getResources().getDimension(R.dimen.standard_profile_image_size);
                // IMAGE
                holder.username.setVisibility(View.VISIBLE);
                Utilities.instance().niceLoad(getContext(), notation.getString("user_image")).into(holder.titleIcon);
                // USERNAME
                holder.username.setText(notation.getString("username"));
            }
            // Both branches set size, so the title image is always square.
            layoutParams.width = size;
            layoutParams.height = size;
            holder.titleIcon.setLayoutParams(layoutParams);

            // PEPP BUTTON
            holder.peppButton.setBackgroundResource(R.drawable.orange_circle);
            holder.peppButton.setVisibility(View.VISIBLE);

            // POSTED AT
            holder.postedText.setVisibility(View.VISIBLE);
            Utilities.timeAgo(getContext(), holder.postedText, notation.getString("created_at"));

            // A notation with no "pepped" key is drawn as not pepped.
            boolean pepped = notation.getBoolean("pepped", false);
            Utilities.setPeppButton(getContext(), pepped, holder.peppButton);

        } else {
            holder.updateWorkoutIcon(iconId);
        }
        final boolean TAG_COMMENT = false;
        // Offline means only that the OFFLINE key is present, whatever its value. Deleted needs
        // the SYNC value to equal "DeleteNotation"; calling equals on the literal keeps a missing
        // SYNC value false.
        boolean offLine = notation.containsKey(OfflineDataManager.OFFLINE);
        boolean deleted = "DeleteNotation".equals(notation
                .getString(OfflineDataManager.SYNC));

        String type = notation.getString("notation_type");

        if (TAG_COMMENT) {
            String onlineText = offLine ? "OFFLINE" : "ONLINE";
            String syncText = notation.containsKey(OfflineDataManager.SYNC) ? "UN SYNCED" : "IN SYNC";
            String sourceText = notation.containsKey("from_cache") ? "FROM CACHE" : "FROM SERVER";
            String tag = syncText + " -  " + sourceText + " -  " + onlineText;
            tag += " - " + notation.getString("id") + " - " + notation.getString("description");
            holder.updateComment(tag);
        } else {
            // Fall back to the comment when there is no description
            String description = notation.getString("description");
            if ((description == null) || "".equals(description))
                description = notation.getString("comment");
            holder.updateComment(description);
        }

        // OFFLINE
        if (offLine)
            holder.offlineIndicator.setVisibility(View.VISIBLE);

        // FAILED

        String failMessage = notation.getString(OfflineDataManager.FAILED);
        // The failure text is shown only when the FAILED key holds a message.
        if (failMessage != null) {
            holder.errorCommentText.setText(failMessage);
            holder.errorCommentText.setVisibility(View.VISIBLE);
        }
        // PEPPS AND COMMENTS
        if (type != null)
            if (S.is(type, "workout", "image")) {
                // Pepp and comment counts appear only for workout and image notations outside
                // Details; missing counts show as 0.
                if (this.itemView != ItemView.Details) {
                    int peppCount = notation.getInt("pepp_count", 0);
                    int commentsCount = notation.getInt("comment_count", 0);
                    holder.updateCommentsAndPepps(commentsCount, peppCount);
                }
            }

        // A notation pending deletion gets the title "[Deleted]" and skips its type handler
        // entirely.
        if (deleted) {
            holder.updateTitle(notation, "[Deleted]");
        } else {
            // A null or unregistered type gives a null handler (HashMap lookup), so the row keeps
            // only the shared parts filled above.
            BaseHandler handler = notationHandlers.get(type);
            if (handler != null) {
                handler.update(notation, holder);
            } else {
                Crashlytics.log("Couldn't find handler for notationType = " + type);
            }
        }

        return convertView;
    }


}
