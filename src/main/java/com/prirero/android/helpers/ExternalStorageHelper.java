package com.prirero.android.helpers;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/** The app's cache folder on external storage when it is mounted, else the internal one. */
public final class ExternalStorageHelper {

    private ExternalStorageHelper() {
    }

    public static File getCacheDir(Context context) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File external = context.getExternalCacheDir();
            if (external != null && (external.isDirectory() || external.mkdirs())) {
                return external;
            }
        }
        return context.getCacheDir();
    }

    /** The bytes free for the app on the storage that holds its data. */
    public static long getFreeMemory() {
        File dataDir = Environment.getDataDirectory();
        StatFs stat = new StatFs(dataDir.getPath());
        return stat.getAvailableBytes();
    }
}
