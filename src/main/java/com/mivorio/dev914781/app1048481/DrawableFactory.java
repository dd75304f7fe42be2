package com.mivorio.dev914781.app1048481;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

final class DrawableFactory {

	/** The translucent dark background laid behind the banner over a theme's background image. */
	static Drawable createScrimDrawable() {
		return new ColorDrawable(0x80000000);
	}
}
