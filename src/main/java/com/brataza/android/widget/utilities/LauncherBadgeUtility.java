package com.brataza.android.widget.utilities;

import android.content.Context;
import android.content.Intent;

import com.brataza.android.widget.Brataza;

public class LauncherBadgeUtility {

    /**
     * Sends the launcher badge broadcast for the launcher activity; a count of 0 clears the badge.
     */
    public static void showBadge(int count, Context context) {
        Intent badgeIntent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        badgeIntent.putExtra("badge_count", count);
        badgeIntent.putExtra("badge_count_package_name", context.getPackageName());
        // The badge belongs to the icon of the activity named here, so this must stay the launcher
        // activity class.
        badgeIntent.putExtra("badge_count_class_name", Brataza.class.getName());
        context.sendBroadcast(badgeIntent);
    }

}
