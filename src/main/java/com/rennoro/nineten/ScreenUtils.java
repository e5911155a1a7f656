/*
 * Reads two display settings: the user's auto_fit preference, which is off when never set, and the
 * preferred width resource in whole pixels.
 */
package com.rennoro.nineten;

import android.content.Context;
import android.preference.PreferenceManager;

public class ScreenUtils
{

    static boolean isAutoFitEnabled(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("auto_fit", false);
    }

    static int getPreferredWidth(Context context)
    {
        return context.getResources().getDimensionPixelSize(R.dimen.preferred_width);
    }
}
