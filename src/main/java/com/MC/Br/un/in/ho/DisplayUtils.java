package com.MC.Br.un.in.ho;

import android.content.Context;

/**
 * Display facts for laying out the screens.
 */
final class DisplayUtils {
    private DisplayUtils() {
    }

    /**
     * The display's width in pixels.
     */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Whether grids fit their column count to their width (the fit_columns resource).
     */
    static boolean shouldFitColumns(Context context) {
        return context.getResources().getBoolean(R.bool.fit_columns);
    }
}
