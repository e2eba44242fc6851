package com.mivorio.dev459376.app648814;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Where the audio cache lives: the app's external files folder when external storage is mounted,
 * else its internal files folder. The Application class hands over the application context.
 */
public final class CachePrefs {
    private static Context appContext;

    private CachePrefs() {
    }

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /** The cache folder. */
    static File getCacheDirectory() {
        File dir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dir = appContext.getExternalFilesDir(null);
        }
        return dir != null ? dir : appContext.getFilesDir();
    }

    public static boolean isStorageReadable() {
        return getCacheDirectory().canRead();
    }

    public static boolean isStorageWritable() {
        return getCacheDirectory().canWrite();
    }
}
