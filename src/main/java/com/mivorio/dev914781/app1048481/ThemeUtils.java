package com.mivorio.dev914781.app1048481;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/** Values of the current theme's attributes. */
public final class ThemeUtils {

	/** The resource id a theme attribute holds (e.g. R.attr.toolbar_theme), 0 if none. */
	public static int getAttrResourceId(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		try {
			return a.getResourceId(0, 0);
		} finally {
			a.recycle();
		}
	}

	/** The string a theme attribute holds, null if none. */
	public static String getStringAttribute(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		try {
			return a.getString(0);
		} finally {
			a.recycle();
		}
	}

	public static Context createThemedContext(Context context, int themeRes) {
		return new ContextThemeWrapper(context, themeRes);
	}

	public static int getPrimaryTextColor(Context themed) {
		return getAttrColor(themed, android.R.attr.textColorPrimary);
	}

	/** The theme's secondary text color, or fallback if it sets none. */
	public static int getInactiveColor(Context themed, int fallback) {
		return getAttrColor(themed, android.R.attr.textColorSecondary, fallback);
	}

	public static int getAttrColor(Context context, int attr) {
		return getAttrColor(context, attr, 0);
	}

	private static int getAttrColor(Context context, int attr, int fallback) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		try {
			return a.getColor(0, fallback);
		} finally {
			a.recycle();
		}
	}
}
