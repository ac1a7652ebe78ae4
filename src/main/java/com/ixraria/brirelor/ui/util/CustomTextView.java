package com.ixraria.brirelor.ui.util;

import android.content.Context;
import android.widget.TextView;

/**
 * TextView drawn in the app's Roboto Light typeface from FontProvider, which loads it from the
 * assets ("fonts/Roboto-Light.ttf").
 */
public class CustomTextView extends TextView {

    public CustomTextView(Context context) {
        super(context);
        setTypeface(FontProvider.getFontLight(context));
    }
}
