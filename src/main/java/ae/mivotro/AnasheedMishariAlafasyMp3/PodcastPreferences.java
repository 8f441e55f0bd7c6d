/*
 * Hosts PodcastPreferencesFragment under a toolbar with an up arrow, and gives static access to
 * the play-mode preference that the fragment edits.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * Returns STREAM when DEFAULT_PLAY_MODE is unset. Enum.valueOf throws if the stored string is
     * not a PlayerType constant name, so the list preference's values must be those names.
     */
    public static PlayerType getDefaultPlayMode(Context context) {
        PlayerType defaultPlayMode = PlayerType.STREAM;
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPreferences != null) {
            defaultPlayMode = PlayerType.valueOf(sharedPreferences.getString("DEFAULT_PLAY_MODE",
                            PlayerType.STREAM.name()));
        }
        return defaultPlayMode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);

        // replace, not add: when the activity is recreated, the restored fragment is swapped out
        // and only one stays in the container.
        getSupportFragmentManager()
            .beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
            .commit();

        // The layout's toolbar becomes the action bar only if present; otherwise
        // getSupportActionBar returns whatever the theme gives, possibly null.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        final ActionBar actionBar = getSupportActionBar();
        if ((actionBar != null)) {
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);

            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen rather than navigating to a declared parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // AdManager is told each time this screen stops.
        AdManager.onActivityStopped(this);
    }
}
