package com.mivorio.dev914781.app1048481;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    private final Activity activity = Robolectric.buildActivity(Activity000.class).setup().get();

    @Test
    public void noBannerIsShownAndTheSlotStaysHiddenWithOrWithoutDelayedLoading() {
        LinearLayout adLayout = new LinearLayout(activity);
        adLayout.setId(R.id.contentAdLayout);
        FrameLayout slot = new FrameLayout(activity);
        slot.setId(R.id.bannerAdStaticContainer);
        slot.setVisibility(View.GONE);
        adLayout.addView(slot);
        activity.setContentView(adLayout);
        try {
            for (boolean delayed : new boolean[] { false, true }) {
                AdManager.setDelayedAdLoading(delayed);
                assertFalse(AdManager.showBannerAd(activity, adLayout));
                assertEquals(View.GONE, slot.getVisibility());
                assertEquals(1, adLayout.getChildCount());
            }
        } finally {
            AdManager.setDelayedAdLoading(false);
        }
    }

    @Test
    public void interstitialRunsItsCompletionHandlerExactlyOnce() {
        final int[] runs = { 0 };
        assertFalse(AdManager.showInterstitialAd(activity, new Runnable() {
            @Override
            public void run() {
                runs[0]++;
            }
        }));
        assertEquals(1, runs[0]);
    }
}
