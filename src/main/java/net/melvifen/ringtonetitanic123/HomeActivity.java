/*
 * Fills a single ListView with the screens' titles and starts the tapped screen's activity by
 * class name within the app's package.
 */
package net.melvifen.ringtonetitanic123;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's home screen: lists the playlist screens by their titles and opens the one tapped.
 */
public class HomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * SCREENS and TITLES are parallel arrays, and a list position indexes both, so they must keep
     * the same length and order.
     */
    private static final String[] SCREENS = {"Audio314551", "Audio314552", "Audio314554", "Audio314555", "Audio314556"};

    private static final int[] TITLES = {R.string.Audio314551_activity_title, R.string.Audio314552_activity_title,
            R.string.Audio314554_activity_title, R.string.Audio314555_activity_title, R.string.Audio314556_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The class is looked up by name at runtime, so position 2 opens the package's
        // Audio314554. A name with no declared activity fails only when tapped.
        startActivity(new Intent().setClassName(this, getPackageName() + "." + SCREENS[position]));
    }
}
