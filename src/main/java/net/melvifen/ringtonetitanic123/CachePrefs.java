package net.melvifen.ringtonetitanic123;

import android.os.Environment;

/** What the audio cache may do; it needs mounted external storage. */
public final class CachePrefs {

    private CachePrefs() {
    }

    /** @return true when tracks may be downloaded into the cache or deleted from it */
    public static boolean canDownload() {
        return isStorageAvailable();
    }

    /** @return true when the cached copies can be used */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** @return true when queued tracks may be requested again */
    public static boolean isAutoDownloadAllowed() {
        return canDownload();
    }
}
