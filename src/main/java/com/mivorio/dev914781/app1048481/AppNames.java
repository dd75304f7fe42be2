package com.mivorio.dev914781.app1048481;

import android.content.Context;

/** The app's label, for the "listening to" share text. */
public class AppNames {
    /** The string resource of the app's label, or -1 when the label is no resource. */
    public static int getAppNameResId(Context context) {
        int resId = context.getApplicationInfo().labelRes;
        return resId != 0 ? resId : -1;
    }

    /** The label from getAppNameResId's value; for -1 the package manager's label. */
    public static String getAppName(Context context, int resId) {
        return resId != -1 ? context.getString(resId)
                : context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
