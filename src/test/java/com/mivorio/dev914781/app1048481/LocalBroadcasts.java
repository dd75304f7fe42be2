package com.mivorio.dev914781.app1048481;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;

/** Hears the app's local broadcasts as its screens do (category DEFAULT). */
final class LocalBroadcasts {
    private LocalBroadcasts() {}

    /** The list that the broadcasts of the actions prefix + name go into, in the order they come. */
    static List<Intent> record(String prefix, String... names) {
        final List<Intent> heard = new ArrayList<Intent>();
        IntentFilter filter = new IntentFilter();
        for (String name : names) {
            filter.addAction(prefix + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        return heard;
    }
}
