package com.umeng.update;

import android.content.Context;

/**
 * Stand-in for the update service's client. The service can't be reached here, so a check finds
 * no update; the app's own version check (Login) is what offers one.
 */
public class UmengUpdateAgent {
    public static void update(Context context) {
    }
}
