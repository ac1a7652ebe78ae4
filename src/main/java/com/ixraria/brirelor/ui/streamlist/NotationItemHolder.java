/*
 * Holds references to the views of a stream-list item row, found by id once so handlers can fill
 * them without repeated lookups. Many ids may be missing from a given layout, leaving those fields
 * null, which is why reset and several updaters check for null. reset hides the optional parts and
 * empties the summary; a handler's update calls then make visible only the parts that receive
 * data. updateTitle also writes the shown title into the model under "view_title".
 */
package com.ixraria.brirelor.ui.streamlist;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.ixraria.brirelor.logic.model.Model;
import com.brirelor.R;

public class NotationItemHolder {
    public final View plannedIndicator, offlineIndicator;
    public final View plannedLayout;
    /**
     * Parent of the three info boxes; InfoBoxHolder.update makes it visible whenever it fills one
     * of them.
     */
    public final View greyBox;

    public final TextView username, profileUserName;
    public final TextView workoutType;
    public final TextView dateTextView;

    public final ImageView profileImage, mapImageView, checkMark;
    public final TextView plannedText, commentText, titleQuantityText, titleQuantityTypeText, errorCommentText;
    public final ImageView titleIcon, workoutBg;
    public final LinearLayout mapLayout, imagesLayout;
    public final ViewGroup flowLayout;
    public final TextView performTaskText;
    public final TextView bigCommentText;

    public ViewGroup share;
    public ImageView share_twitter;
    public ImageView share_facebook;

    public final View commentsAndPepps;
    public final TextView noOfPeppsText;
    public final TextView noOfCommentText;

    public final LinearLayout strengthExerciseLayout;
    public final LinearLayout extraDetailsLayout;

    public final View performButton;
    public final View notPerformedButton;
    private final Context context;
    /**
     * Written only through updateTitle, so the title on screen and "view_title" in the model stay
     * the same.
     */
    private final TextView _titleText;

    public final View exercisesTitle;
    public final TextView peppButton;
    public final TextView postedText;
    public final View userHeader;

    /**
     * These stay null unless the layout contains greyBox.
     */
    public InfoBoxHolder firstBox = null;
    public InfoBoxHolder secondBox = null;
    public InfoBoxHolder thirdBox = null;
    public LinearLayout summaryLayout;
    /**
     * Null when the layout has no summaryBox view.
     */
    final SummaryBoxHolder summaryBox;

    public NotationItemHolder(View target) {
        // The row's context is kept to resolve drawables by name in updateWorkoutIcon.
        this.context = target.getContext();

        this.plannedIndicator = target.findViewById(R.id.planned);
        this.titleIcon = (ImageView) target.findViewById(R.id.icon);
        this.workoutBg = (ImageView) target.findViewById(R.id.workoutBg);
        this.username = (TextView) target.findViewById(R.id.username);
        this._titleText = (TextView) target.findViewById(R.id.title);
        this.titleQuantityText = (TextView) target.findViewById(R.id.quantity);
        this.titleQuantityTypeText = (TextView) target.findViewById(R.id.quantityType);
        this.greyBox = target.findViewById(R.id.greyBox);
        // The info boxes are looked up inside greyBox, and InfoBoxHolder needs it as the parent it
        // makes visible.
        if (greyBox != null) {
            this.firstBox = new InfoBoxHolder(greyBox, R.id.firstInfoBox);
            this.secondBox = new InfoBoxHolder(greyBox, R.id.secondInfoBox);
            this.thirdBox = new InfoBoxHolder(greyBox, R.id.thirdInfoBox);
        }
        this.dateTextView = (TextView) target.findViewById(R.id.dateTextView);
        this.summaryLayout = (LinearLayout) target.findViewById(R.id.summaryLayout);
        View summaryBoxView = target.findViewById(R.id.summaryBox);
        if (summaryBoxView != null) {
            this.summaryBox = new SummaryBoxHolder(summaryBoxView);
        }
        else {
            this.summaryBox = null;
        }
        this.extraDetailsLayout = (LinearLayout) target.findViewById(R.id.extraDetails);
        this.performButton = target.findViewById(R.id.performButton);
        this.notPerformedButton = target.findViewById(R.id.notPerformed);
        this.plannedLayout = target.findViewById(R.id.plannedLayout);
        this.plannedText = (TextView) target.findViewById(R.id.plannedText);
        this.checkMark = (ImageView) target.findViewById(R.id.checkMark);
        this.performTaskText = (TextView) target.findViewById(R.id.performTaskText);
        this.mapImageView = (ImageView) target.findViewById(R.id.mapView);
        this.mapLayout = (LinearLayout) target.findViewById(R.id.mapLayout);
        this.flowLayout = (ViewGroup) target.findViewById(R.id.flowLayout);
        this.imagesLayout = (LinearLayout) target.findViewById(R.id.imagesLayout);
        this.commentText = (TextView) target.findViewById(R.id.comment);
        this.bigCommentText = (TextView) target.findViewById(R.id.bigComment);
        this.errorCommentText = (TextView) target.findViewById(R.id.errorComment);
        this.offlineIndicator = target.findViewById(R.id.offlineIndicator);
        this.share = (ViewGroup) target.findViewById(R.id.share);
        this.share_twitter = (ImageView) target.findViewById(R.id.share_twitter);
        this.share_facebook = (ImageView) target.findViewById(R.id.share_facebook);
        this.commentsAndPepps = target.findViewById(R.id.commentsAndPepps);
        this.noOfPeppsText = (TextView) target.findViewById(R.id.no_of_pepps);
        this.noOfCommentText = (TextView) target.findViewById(R.id.no_of_comments);

        this.strengthExerciseLayout = (LinearLayout) target.findViewById(R.id.strength_exercises);
        this.exercisesTitle = target.findViewById(R.id.exercisesTitle);

        this.peppButton = (TextView) target.findViewById(R.id.peppButton);
        this.postedText = (TextView) target.findViewById(R.id.postedText);
        this.userHeader = target.findViewById(R.id.userHeader);
        this.workoutType = (TextView) target.findViewById(R.id.type);

        this.profileImage = (ImageView) target.findViewById(R.id.profileImage);
        this.profileUserName = (TextView) target.findViewById(R.id.profileUserName);
    }

    /**
     * Builds a drawable name from the number, e.g. 12 gives "workout_12", and resolves it by name
     * at runtime; a null icon leaves the current image in place.
     */
    public void updateWorkoutIcon(Integer icon) {
        if (icon != null) {
            String resourceName = "workout_" + icon;
            int resId = context.getResources().getIdentifier(resourceName, "drawable",
                    context.getPackageName());
            titleIcon.setImageResource(resId);
        }
    }

    /**
     * A null or empty comment changes nothing, so after reset the view stays hidden.
     */
    public void updateComment(String comment) {
        if (!Strings.isNullOrEmpty(comment)) {
            commentText.setVisibility(View.VISIBLE);
            commentText.setText(comment);
        }
    }

    /**
     * Same rule as updateComment, applied to the large comment view.
     */
    public void updateBigComment(String comment) {
        if (!Strings.isNullOrEmpty(comment)) {
            bigCommentText.setVisibility(View.VISIBLE);
            bigCommentText.setText(comment);
        }
    }

    /**
     * Unlike the comment updaters this always shows the counter area, including when both counts
     * are zero.
     */
    public void updateCommentsAndPepps(int comments, int pepps) {
        commentsAndPepps.setVisibility(View.VISIBLE);
        noOfCommentText.setText(String.format("%d", comments));
        noOfPeppsText.setText(String.format("%d", pepps));
    }

    /**
     * A size of 0 means the current text size is kept.
     */
    void updateTitleQuantity(String quantity, String unit) {
        updateTitleQuantity(quantity, unit, 0);
    }

    /**
     * A null quantity leaves text and visibility unchanged; a nonzero size, in pixels, is still
     * applied to both the quantity and its type text.
     */
    public void updateTitleQuantity(String quantity, String unit, float size) {
        if (quantity != null) {
            titleQuantityText.setVisibility(View.VISIBLE);
            if (titleQuantityTypeText != null) {
                titleQuantityTypeText.setVisibility(View.VISIBLE);
            }

            titleQuantityText.setText(quantity);
            titleQuantityTypeText.setText(unit);
        }
        if (size != 0) {
            titleQuantityText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            titleQuantityTypeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    /**
     * The title is stored in the model as well as shown, so later code reading "view_title" sees
     * the same text, e.g. the Injury string.
     */
    public void updateTitle(Model data, String string) {
        data.put("view_title", string);
        _titleText.setText(string);
    }

    /**
     * Returns every optional part to hidden before a handler fills the row, so nothing shown for a
     * previous item remains. The info boxes are hidden one by one because InfoBoxHolder.update
     * only shows the box it fills, so a box from a previous item would otherwise reappear with
     * greyBox.
     */
    void reset() {
        setVisibilitySafe(plannedIndicator, View.GONE);
        setVisibilitySafe(plannedLayout, View.GONE);
        setVisibilitySafe(this.greyBox, View.GONE);
        if (firstBox != null) {
            setVisibilitySafe(this.firstBox.box, View.GONE);
        }
        if (secondBox != null) {
            setVisibilitySafe(this.secondBox.box, View.GONE);
        }
        if (thirdBox != null) {
            setVisibilitySafe(this.thirdBox.box, View.GONE);
        }
        setVisibilitySafe(titleQuantityText, View.GONE);
        setVisibilitySafe(titleQuantityTypeText, View.GONE);
        setVisibilitySafe(mapImageView, View.GONE);
        setVisibilitySafe(flowLayout, View.GONE);
        setVisibilitySafe(checkMark, View.GONE);
        setVisibilitySafe(commentText, View.GONE);
        setVisibilitySafe(this.performTaskText, View.GONE);
        setVisibilitySafe(bigCommentText, View.GONE);
        setVisibilitySafe(errorCommentText, View.GONE);
        setVisibilitySafe(offlineIndicator, View.GONE);
        setVisibilitySafe(this.commentsAndPepps, View.GONE);
        setVisibilitySafe(peppButton, View.GONE);
        setVisibilitySafe(this.strengthExerciseLayout, View.GONE);
        setVisibilitySafe(exercisesTitle, View.GONE);
        setVisibilitySafe(share, View.GONE);
        setVisibilitySafe(this.postedText, View.GONE);
        setVisibilitySafe(imagesLayout, View.GONE);
        setVisibilitySafe(extraDetailsLayout, View.GONE);
        setVisibilitySafe(userHeader, View.GONE);
        setVisibilitySafe(plannedText, View.GONE);
        setVisibilitySafe(summaryLayout, View.GONE);

        // The summary box handles resetting its own views.
        if (summaryBox != null) {
            summaryBox.reset();
        }

        // Unlike flowLayout and imagesLayout, whose handlers remove their children before adding,
        // summaryLayout is emptied here.
        if (summaryLayout != null) {
            summaryLayout.removeAllViews();
        }
    }

    /**
     * Tolerates null because the holder serves layouts in which some of the looked-up ids do not
     * exist.
     */
    private void setVisibilitySafe(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }
}
