/*
 * Writes a blank PNG of a given size to the cache directory, decodes it through
 * ImageDecoder.decodeUri with a 1000-pixel limit and checks the size of the result.
 */
package com.ixraria.brirelor.ui.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.net.Uri;

import com.ixraria.brirelor.AppHost;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes the PNG encode and decode real pixels, so the decoded size is
 * meaningful.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageDecoderTest {

    /** Picked images are halved until neither side is over the limit; small ones are kept. */
    @Test
    public void decodesAtMostMaxSize() throws Exception {
        // 2000x1500 is halved once to 1000x750, which is not over 1000; 1200x900 becomes 600x450,
        // portrait works the same way, and 800x600 is kept as it is.
        assertSize(1000, 750, decode(2000, 1500));
        assertSize(600, 450, decode(1200, 900));
        assertSize(450, 600, decode(900, 1200));
        assertSize(800, 600, decode(800, 600));
    }

    private static Bitmap decode(int width, int height) throws Exception {
        File file = File.createTempFile("picked", ".png", AppHost.context().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return ImageDecoder.decodeUri(AppHost.context(), Uri.fromFile(file), 1000);
    }

    private static void assertSize(int width, int height, Bitmap bitmap) {
        // Width and height are compared as one "WxH" string, so a failure shows both sides.
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
    }
}
