package com.jalvolix.ar;

import android.content.Context;

/**
 * Start of the SDK: keeps the application context that the SDK's parts read and starts the
 * usage-log upload and licence check.
 */
public class MaxstAR {

    private static Context applicationContext;

    public static void init(Context context) {
        applicationContext = context.getApplicationContext();
        IndexController.uploadLogToServer();
    }

    /**
     * The context given to init, or null before it.
     */
    static Context getApplicationContext() {
        return applicationContext;
    }
}
