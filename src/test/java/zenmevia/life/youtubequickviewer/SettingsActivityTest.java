/*
 * Robolectric tests of SettingsActivity and of MainActivity's response to it. Settings are stored
 * in the shared preferences named by the SettingsActivity constants and are read back when
 * settings reopens. When they have changed, MainActivity restarts itself with the loaded link on
 * resume. The first test reuses MainActivityTest's server and helpers for a real load and redraw;
 * the others build SettingsActivity directly.
 */
package zenmevia.life.youtubequickviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Opens settings through MainActivity's button, asserting that the intent targets
     * SettingsActivity before building it.
     */
    private static SettingsActivity openFrom(MainActivity main) {
        main.findViewById(R.id.settings_image_button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    @Test
    public void storedSettingsRedrawLoadedGrid() {
        String link = MainActivityTest.link("qvDemo0001");
        ActivityController<MainActivity> main = MainActivityTest.share(link);
        // A pause and resume with no change in between must start nothing.
        main.pause();
        main.resume();
        assertNull("nothing changed, no restart", shadowOf(main.get()).getNextStartedActivity());

        // The main screen is paused first, as it would be in the background while settings is
        // open.
        main.pause();
        SettingsActivity settings = openFrom(main.get());
        ((SeekBar) settings.findViewById(R.id.numbers_of_images_in_a_row_seekbar)).setProgress(3);
        ((Switch) settings.findViewById(R.id.timestamp_switch)).setChecked(false);
        // The seekbar is zero-based: progress 3 shows and stores 4 images a row.
        assertEquals("4", ((TextView) settings.findViewById(R.id.numbers_of_images_in_a_row_textview)).getText().toString());
        SharedPreferences preferences = settings.getSharedPreferences(SettingsActivity.SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // The values are in the preferences while settings is still open, so they are written as
        // the controls change.
        assertEquals(4, preferences.getInt(SettingsActivity.NUMBER_OF_IMAGES_IN_ROW, 0));
        assertFalse(preferences.getBoolean(SettingsActivity.SHOW_TIMESTAMP, true));

        // A second settings screen reads them back, giving progress 4 − 1 = 3 and the switch off.
        SettingsActivity reopened = openFrom(main.get());
        assertEquals(3, ((SeekBar) reopened.findViewById(R.id.numbers_of_images_in_a_row_seekbar)).getProgress());
        assertFalse(((Switch) reopened.findViewById(R.id.timestamp_switch)).isChecked());

        main.resume();
        // On resume MainActivity sees the changed settings and starts itself again with the same
        // link as EXTRA_TEXT. The test then builds an activity from that intent itself.
        Intent restart = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(link, restart.getStringExtra(Intent.EXTRA_TEXT));
        MainActivity redrawn = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        MainActivityTest.waitForLoad(redrawn);
        List<List<String>> grid = MainActivityTest.grid(redrawn);
        // 53 tiles, four to a row and no times; the last row holds one tile and the end mark.
        assertEquals(14, grid.size());
        assertEquals(List.of("", "", "", ""), grid.get(0));
        assertEquals(List.of("", "", "", "END"), grid.get(13));
        assertEquals(53, MainActivityTest.tiles(redrawn.findViewById(R.id.linear_1), new java.util.ArrayList<>()).size());
    }

    @Test
    public void purchaseWithoutStoreChangesNothingAndStoredRemovalHidesViews() {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        // Without a billing store, the purchase button changes no stored flag and stays visible.
        settings.findViewById(R.id.remove_ads_button).performClick();
        SharedPreferences preferences = settings.getSharedPreferences(SettingsActivity.SHARED_PREF_NAME, Context.MODE_PRIVATE);
        assertFalse(preferences.getBoolean("REMOVE_ADS", false));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.remove_ads_button).getVisibility());

        // With REMOVE_ADS already stored, a newly created settings screen sets the purchase button
        // and the remove_line and ad_text views to GONE.
        preferences.edit().putBoolean("REMOVE_ADS", true).apply();
        SettingsActivity paid = Robolectric.setupActivity(SettingsActivity.class);
        assertEquals(View.GONE, paid.findViewById(R.id.remove_ads_button).getVisibility());
        assertEquals(View.GONE, paid.findViewById(R.id.remove_line).getVisibility());
        assertEquals(View.GONE, paid.findViewById(R.id.ad_text).getVisibility());
    }

    @Test
    public void rateOpensStorePage() {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        settings.findViewById(R.id.rate_5_stars_button).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The rating link is the market: details page for the app's own package.
        assertEquals("market://details?id=zenmevia.life.youtubequickviewer", intent.getDataString());
    }
}
