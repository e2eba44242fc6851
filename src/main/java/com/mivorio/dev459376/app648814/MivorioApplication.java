package com.mivorio.dev459376.app648814;

import android.app.Application;

/**
 * Hands the application context to the classes that are called without one.
 */
public class MivorioApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkChecker.init(this);
        CachePrefs.init(this);
    }
}
