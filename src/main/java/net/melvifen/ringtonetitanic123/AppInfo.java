package net.melvifen.ringtonetitanic123;

import android.content.Context;

/** The app's name, for share texts. */
public final class AppInfo {

    private AppInfo() {
    }

    /** @return the resource id of the app's name */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int appNameResId) {
        return context.getString(appNameResId);
    }
}
