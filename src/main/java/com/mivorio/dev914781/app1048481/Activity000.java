/*
 * Builds the home screen in code as a ListView with no layout file. The titles come from the
 * TITLES string resources, and a tapped row starts the activity at the same index in SCREENS.
 */
package com.mivorio.dev914781.app1048481;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen (activity_000): lists the audio screens by their titles and opens the one tapped.
 */
public class Activity000 extends AppCompatActivity {
    /**
     * SCREENS must match TITLES index for index, because row i shows TITLES[i] and opens
     * SCREENS[i]. Both arrays hold nine entries.
     */
    static final Class<?>[] SCREENS = {Audio609123.class, Audio609124.class, Audio609127.class, Audio609151.class,
            Audio609153.class, Audio609155.class, Audio609156.class, Audio609158.class, Audio609159.class};
    static final int[] TITLES = {R.string.Audio609123_activity_title, R.string.Audio609124_activity_title,
            R.string.Audio609127_activity_title, R.string.Audio609151_activity_title,
            R.string.Audio609153_activity_title, R.string.Audio609155_activity_title,
            R.string.Audio609156_activity_title, R.string.Audio609158_activity_title, R.string.Audio609159_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each resource id is turned into text first, because ArrayAdapter shows its items'
        // toString and a bare int id would show up as a number.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) titles[i] = getString(TITLES[i]);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position is the tapped row. It is a valid SCREENS index only while SCREENS is at
                // least as long as TITLES; otherwise this throws ArrayIndexOutOfBoundsException.
                startActivity(new Intent(Activity000.this, SCREENS[position]));
            }
        });
        setContentView(list);
    }
}
