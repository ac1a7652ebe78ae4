/*
 * Builds the save call for a diary notation of any type: the path comes from the model's
 * notation_type through Notation.getNotationPath, and the body is the model passed through that
 * type's save transformer. getRequest builds the transformed body on its first call and caches it,
 * so later calls return the same object. Workout intensity is cut to its lowercase first letter,
 * and a Bitmap list under "images" is replaced by base64 JPEG entries. After a result, image
 * notations make OfflineDataManager refresh data for the original model.
 */
package com.ixraria.brirelor.logic.request.diary;

import android.graphics.Bitmap;
import android.util.Base64;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.ModelRequest;
import com.ixraria.brirelor.logic.request.diary.util.Notation;
import com.ixraria.brirelor.logic.service.OfflineDataManager;
import com.ixraria.brirelor.logic.transform.ModelTransformer;
import com.ixraria.brirelor.logic.transform.ModelTransformers;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class SaveNotationRequest extends ModelRequest {

    private String       notationType;
    private Model        model;
    /**
     * Cached output of getRequest; null until the first call builds it.
     */
    private Model        transformed;

    public SaveNotationRequest(Model model) {
        this.model = model;
        notationType = model.getString("notation_type");
    }

    @Override
    public String getPath() {
        return Notation.getNotationPath(notationType, "save");
    }

    @Override
    public Model getModel() {
        return model;
    }

    @Override
    public Model getRequest() {
        if (transformed == null) {
            ModelTransformer transformer = ModelTransformers.instance.getSaveForType(notationType);
            transformed = transformer.transform(model);

            // Example: an intensity of "Medium" is sent as "m".
            if (notationType.equals("workout")) {
                String intensity = transformed.getString("intensity");
                if (intensity != null) {
                    transformed.put("intensity",
                        intensity.substring(0, 1).toLowerCase());
                }
            }

            // Unchecked cast; the same key is overwritten below with the encoded list, so the
            // Bitmaps never reach the body.
            List<Bitmap> images = (List<Bitmap>) transformed.get("images");
            if (images != null) {
                transformed.put("_unsigned_", true);
                List<Model> encodedImages = new ArrayList<>();
                for (Bitmap image : images) {
                    Model imageJson = new Model();

                    // Images are sent inline as base64-encoded JPEG data
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // Quality 100 keeps full JPEG quality, so the encoded string grows with the
                    // image size.
                    image.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    byte[] data = bos.toByteArray();
                    String encodedImage = Base64.encodeToString(data, Base64.DEFAULT);
                    imageJson.put("base64_string", encodedImage);
                    imageJson.put("image_type", "jpg");
                    encodedImages.add(imageJson);
                }
                transformed.put("images", encodedImages);
            }
        }

        return transformed;
    }

    @Override
    public void onResult(Model response) throws Exception {
        // Only image notations trigger a refresh, and the response itself is not read.
        if (notationType.equals("image")) {
            OfflineDataManager.instance.refreshData(model, false);
        }
    }
}
