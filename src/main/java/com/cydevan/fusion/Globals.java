package com.cydevan.fusion;

import android.app.Activity;

/**
 * Holds the app's activity, which hands itself in at start, for the code that needs it.
 */
public class Globals {
    private static Activity s_activity;

    public static void setActivity(Activity activity) {
        s_activity = activity;
    }

    public static Activity getActivity() {
        return s_activity;
    }

    public static void runOnUiThread(Runnable runnable) {
        s_activity.runOnUiThread(runnable);
    }
}
