package com.mivorio.dev914781.app1048481;

import android.content.Context;

/** The app's label, for the "listening to" share text. */
public class AppNames {
    /** The string resource of the app's label (the manifest's android:label). */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The label from getAppNameResId's value. */
    public static String getAppName(Context context, int resId) {
        return context.getString(resId);
    }
}
