/*
 * Loads the light and bold Roboto typefaces from assets on first request and caches each one
 * statically, so later calls return the same object whatever context they pass.
 */
package com.ixraria.brirelor.ui.util;

import android.content.Context;
import android.graphics.Typeface;

public class FontProvider {
	private static Typeface mFont = null;
	private static Typeface mFontBold = null;
	public static Typeface getFontLight(Context ctx) {
		if(mFont==null) {
		mFont = Typeface.createFromAsset(ctx.getAssets(), "fonts/Roboto-Light.ttf");
		}
			
		return mFont;
	}
	
	public static Typeface getFontBold(Context ctx) {
		if(mFontBold==null) {
		mFontBold = Typeface.createFromAsset(ctx.getAssets(), "fonts/Roboto-Bold.ttf");
		}
			
		return mFontBold;
	}
	

}
