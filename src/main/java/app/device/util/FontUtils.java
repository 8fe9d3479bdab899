/*
 * Loads the default font from the app's assets on first use and hands the same Typeface to every
 * later caller.
 */
package app.device.util;

import android.app.Activity;
import android.graphics.Typeface;

/**
 * The app's default font, the one set up for Calligraphy in SHGApplication.initFonts.
 */
public final class FontUtils {

    public static final String DEFAULT_FONT_PATH = "fonts/IntelClear_Rg.ttf";

    private static Typeface typeface;

    private FontUtils() {
    }

    public static Typeface getTypeface(Activity activity) {
        // The Typeface is built on the first call only, from that activity's assets. Later calls
        // return the stored object whatever activity they pass.
        if (typeface == null) {
            typeface = Typeface.createFromAsset(activity.getAssets(), DEFAULT_FONT_PATH);
        }
        return typeface;
    }
}
