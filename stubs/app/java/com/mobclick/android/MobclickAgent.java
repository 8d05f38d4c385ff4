package com.mobclick.android;

import android.content.Context;

/**
 * Stand-in for the analytics service's client. The service can't be reached here, so the screen
 * visits it is told of are only counted.
 */
public class MobclickAgent {
    static int resumed;
    static int paused;

    public static void onResume(Context context) {
        resumed++;
    }

    public static void onPause(Context context) {
        paused++;
    }
}
