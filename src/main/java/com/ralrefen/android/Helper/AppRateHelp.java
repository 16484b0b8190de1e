package com.ralrefen.android.Helper;

import android.content.Context;

/**
 * Counts launches of the match screen and, once the app has been used on enough launches and days,
 * raises "rate_fire"; AppUsrActivity.onResume then shows its rating dialog (which clears the flag
 * again). Nothing happens after the user rated ("rate_done") or chose "Later" in this run.
 */
public class AppRateHelp {
    private static final int DAYS_UNTIL_PROMPT = 3;
    private static final int LAUNCHES_UNTIL_PROMPT = 7;

    public static void app_launched(Context context) {
        if (UtilSh.getInt("rate_done", 0) == 1 || GlobalAppFunc.rt_later == 1) {
            return;
        }
        long launchCount = UtilSh.getLong("rate_launch_count", 0) + 1;
        UtilSh.putValue("rate_launch_count", launchCount);
        long firstLaunch = UtilSh.getLong("rate_first_launch", 0);
        if (firstLaunch == 0) {
            firstLaunch = System.currentTimeMillis();
            UtilSh.putValue("rate_first_launch", firstLaunch);
        }
        if (launchCount >= LAUNCHES_UNTIL_PROMPT
                && System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000) {
            UtilSh.putValue("rate_fire", 1);
            // Counting starts again, so a dismissed prompt comes back only after as many launches.
            UtilSh.putValue("rate_launch_count", 0L);
        }
        UtilSh.save();
    }
}
