package com.ixraria.brirelor.ui.util;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes picked images at a reduced size, so large photos do not have to be loaded in full.
 */
public class ImageDecoder {

    /**
     * Decodes the image at uri, halving its size until neither side is larger than maxSize. For
     * example, a 4000 x 3000 photo with maxSize 1000 is decoded at 1000 x 750. Returns null when
     * the content is not an image.
     */
    public static Bitmap decodeUri(Context context, Uri uri, int maxSize) throws IOException {
        ContentResolver resolver = context.getContentResolver();

        // First pass reads only the dimensions.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        InputStream input = resolver.openInputStream(uri);
        try {
            BitmapFactory.decodeStream(input, null, bounds);
        } finally {
            input.close();
        }

        int sampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) > maxSize * sampleSize) {
            sampleSize *= 2;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        input = resolver.openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(input, null, options);
        } finally {
            input.close();
        }
    }
}
