/*
 * Fills an image note by rebuilding the holder's images layout with one ImageView per entry in the
 * model's "images" list, each loaded from its "large_url" through Utilities.niceLoad. The title
 * depends on whether a "scheduled_notation_info" sub-model exists. In Details mode images keep
 * their own aspect ratio; in other modes each becomes a full-width cropped banner.
 */
package com.ixraria.brirelor.ui.streamlist;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.ui.util.Utilities;
import com.brirelor.R;

import java.util.List;

public class ImageHandler extends BaseHandler {

    public ImageHandler(Context context, ItemView itemView) {
        super(context, itemView);
    }

    @Override
    void update(Model data, NotationItemHolder notationItemHolder) {
        Model scheduledData = data.getModel("scheduled_notation_info");
        if (scheduledData != null) {
            notationItemHolder.updateTitle(data, context.getString(R.string.From_the_coach));
        } else {
            notationItemHolder.updateTitle(data, resources.getString(R.string.Image_note));
        }

        notationItemHolder.imagesLayout.setOrientation(LinearLayout.VERTICAL);
        // Clearing first keeps a holder that was filled before from showing the previous item's
        // images alongside the new ones.
        notationItemHolder.imagesLayout.removeAllViews();

        List<Model> imageDataModels = data.getModelList("images");

        for (Model imageDataModel : imageDataModels) {
            String url = imageDataModel.getString("large_url");
            ImageView imageView = new ImageView(getContext());
            
            // Details mode lets the view size follow the image's proportions.
            if (itemView == ItemView.Details) {
                imageView.setAdjustViewBounds(true);
                Utilities.instance().niceLoad(getContext(), url).into(imageView);
            }
            else {
                LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.FILL_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                imageView.setAdjustViewBounds(false);
                params.setMargins(0, 0, 0, 10);
                imageView.setLayoutParams(params);

                DisplayMetrics dm = resources.getDisplayMetrics();
                // The target box is the screen width by 40% of it, e.g. a 1080 px wide screen
                // gives 1080 x 432, and centerCrop trims the image to fill that box.
                Utilities.instance().niceLoad(getContext(), url)
                    .resize(dm.widthPixels, (int) (dm.widthPixels * 0.4f))
                    .centerCrop()
                    .into(imageView);
            }

            notationItemHolder.imagesLayout.addView(imageView);
        }

        // NotationItemHolder.reset hides this layout, so it has to be made visible again after
        // filling.
        notationItemHolder.imagesLayout.setVisibility(View.VISIBLE);
    }
}
