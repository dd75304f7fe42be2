/*
 * View helpers: replacing a view with a freshly inflated layout at the same spot in its parent, a
 * small-screen test by pixel height, and integer constants for three ad slots.
 */
package com.mivorio.dev914781.app1048481;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class ViewUtils {

	/**
	 * Returns the new view, or null when the old view is null, has no parent or no inflater is
	 * available. The new view takes the old view's child index, so sibling order is kept.
	 */
	public static View replaceViewWithLayout(View oldView, int newLayoutId)
	{
		View retVal = null;
		if (oldView != null) {
			LayoutInflater inflater = (LayoutInflater) oldView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (inflater != null) {
				ViewGroup owner = (ViewGroup) oldView.getParent();
				if (owner != null) {
					int oldIndex = owner.indexOfChild(oldView);

					owner.removeView(oldView);

					// Inflate against the parent without attaching, so the new view gets layout params
					// from the parent, then add it at the old view's position.
					View newView = inflater.inflate(newLayoutId, owner, false);

					owner.addView(newView, oldIndex);

					retVal = newView;
				}
			}
		}
		return retVal;
	}

    public static final class ScreenSize {
        public static boolean isSmallScreen(Context context) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            if (context != null) {
                if (context instanceof Activity) {
                    Activity activity = (Activity) context;
                    Display display = activity.getWindowManager().getDefaultDisplay();
                    display.getMetrics(displayMetrics);
                } else {

                    Resources resources = context.getResources();
                    displayMetrics = new DisplayMetrics();
                    if (resources != null)
                    {
                        displayMetrics = resources.getDisplayMetrics();
                    }
                }
            }

            boolean isSmallScreen = false;
            if (context != null && displayMetrics != null) {
                // The threshold is 500 raw pixels, not dp. With a null context the result is
                // false.
                isSmallScreen = displayMetrics.heightPixels <= 500;
            }

            return isSmallScreen;
        }
    }

    public static final class AdSlotType {
        public static final int FIRST = 1;
        public static final int SECOND = 2;
        public static final int THIRD = 3;
        private static final int[] VALUES = {FIRST, SECOND, THIRD};

        public static int[] values() {
            // A copy is returned so callers cannot change the shared array.
            return (int[]) VALUES.clone();
        }

        protected AdSlotType() {
        }
    }
}
