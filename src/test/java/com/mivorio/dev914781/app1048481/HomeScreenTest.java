package com.mivorio.dev914781.app1048481;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    @Test
    public void launcherOpensHomeScreenListingTheAudioScreens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Activity000.class.getName(), launch.getComponent().getClassName());
        Activity home = Robolectric.buildActivity(Activity000.class, launch).setup().get();
        ListView list = (ListView) ((android.view.ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(Activity000.SCREENS.length, list.getAdapter().getCount());
        assertEquals(Activity000.class.getName(), app.getResources().getStringArray(R.array.activity_000_classes)[0]);
    }
}
