/*
 * Answers orientation and display-size questions from a Context's resources. For example, a 1920
 * by 1080 display gives 1080 in either orientation.
 */
package dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public final class DisplayUtils {
    private DisplayUtils() {
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** The display's width in portrait: its shorter side, in pixels. */
    public static int getPortraitWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
