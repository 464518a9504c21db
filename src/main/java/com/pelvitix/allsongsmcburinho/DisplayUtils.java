/*
 * Static helpers that read the context's current configuration and display metrics.
 */
package com.pelvitix.allsongsmcburinho;

import android.content.Context;
import android.content.res.Configuration;

public final class DisplayUtils {
    private DisplayUtils() {
    }

    public static boolean isLargeScreen(Context context) {
        // Masking screenLayout keeps only the size bits; LARGE and XLARGE both count, since the
        // size constants rise with screen size.
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
