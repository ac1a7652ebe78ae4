/*
 * Screenshot helper used by StartApp: capture lays out and draws an activity's window at a fixed
 * pixel size, and savePng takes that bitmap and returns the file it wrote, so the caller can print
 * the path.
 */
package com.ixraria.brirelor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Draws an activity's window into a Bitmap and writes it as a PNG. Needs NATIVE graphics. */
final class Screenshots {

    private Screenshots() {
    }

    static Bitmap capture(Activity activity, int width, int height) {
        View decor = activity.getWindow().getDecorView();
        // EXACTLY specs force the whole window to the requested size, for example 480 x 800,
        // whatever the earlier layout was, so the drawing fills the bitmap exactly.
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Writes target/screenshots/NAME.png (surefire runs in the project folder). */
    static File savePng(Bitmap bitmap, String name) throws IOException {
        File dir = new File(System.getProperty("user.dir"), "target/screenshots");
        // isDirectory is checked first because mkdirs returns false when the folder already
        // exists.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        // A screenshot with the same name is overwritten.
        File file = new File(dir, name + ".png");
        OutputStream out = new FileOutputStream(file);
        try {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        return file;
    }
}
