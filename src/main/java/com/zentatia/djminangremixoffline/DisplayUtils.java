package com.zentatia.djminangremixoffline;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen facts that ColumnGridLayoutManager bases its span count on.
 */
public class DisplayUtils
{
    /**
     * The usual 600dp smallest-width boundary for tablets.
     */
    static final int TABLET_SMALLEST_WIDTH_DP = 600;

    public static boolean isTablet(Context context)
    {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= TABLET_SMALLEST_WIDTH_DP;
    }

    /**
     * The display's shorter side in pixels: the width that a given span count is meant for, so a
     * wider view gets more columns.
     */
    public static int getReferenceWidth(Context context)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Taking the shorter side keeps the value the same in both orientations. For example,
        // 1080x1920 gives 1080 either way.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
