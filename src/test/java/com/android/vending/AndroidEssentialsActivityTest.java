/*
 * Robolectric tests that reach the Android-version app catalogue the way a user does, by clicking
 * the home screen's first nav button and then starting the activity from the intent it fired. Each
 * test starts the catalog host through TestHosts, which tearDown stops, and waits for the asset
 * list to show before reading the selected version, the titles and the summary line. The filter
 * test moves the version seek bar, checks the prompt to apply, clicks Apply and polls until the
 * summary reports the filtered count.
 */
package com.android.vending;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.vending.model.Asset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Android-version catalogue the home screen's apps button opens. */
@RunWith(RobolectricTestRunner.class)
public class AndroidEssentialsActivityTest {
    /**
     * Holds the hosts that a test starts; tearDown stops them after every test.
     */
    private final TestHosts mHosts = new TestHosts();

    @After
    public void tearDown() {
        mHosts.stop();
    }

    /**
     * The catalog is started before the home screen is set up, so the home screen's load can reach
     * it. The intent is taken from the home activity's shadow, so the essentials screen receives
     * exactly the extras the button put in.
     */
    private AndroidEssentialsActivity openFromHome() throws Exception {
        mHosts.startCatalog();
        AssetBrowserActivity home = Robolectric.buildActivity(AssetBrowserActivity.class).setup().get();
        home.findViewById(R.id.nav_button1).performClick();
        Intent apps = shadowOf(home).getNextStartedActivity();
        AndroidEssentialsActivity essentials =
                Robolectric.buildActivity(AndroidEssentialsActivity.class, apps).setup().get();
        // Loading runs off the test thread, so the list is read only after asset_list is shown.
        TestHosts.waitForShown(essentials, R.id.asset_list);
        return essentials;
    }

    private static String text(AndroidEssentialsActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static List<String> titles(AndroidEssentialsActivity a) {
        ListView list = (ListView) a.findViewById(R.id.list_view);
        List<String> titles = new ArrayList<String>();
        // Titles are collected in adapter order, so the list assertions check the sorting as well
        // as the contents.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((Asset) list.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    @Test
    public void listsAllAppsForDeviceVersionByTitle() throws Exception {
        AndroidEssentialsActivity essentials = openFromHome();

        // The device release (15 on this host) is the preselected version.
        assertEquals("Android 15", text(essentials, R.id.android_essentials_selected_version));
        assertEquals(Arrays.asList("Alarm Clock", "Calculator", "Flashlight", "Music Player",
                "Notes", "Weather"), titles(essentials));
        assertEquals("6 of 6 apps run on Android 15.",
                text(essentials, R.id.android_essentials_results_summary));
    }

    @Test
    public void filterKeepsAppsWhoseMinimumIsAtOrBelowTheAppliedVersion() throws Exception {
        final AndroidEssentialsActivity essentials = openFromHome();
        SeekBar versions = (SeekBar) essentials.findViewById(R.id.android_essentials_seekbar);

        // Per the summary asserted next, progress 3 selects 1.6 Donut. Moving the bar only prompts
        // for Apply and does not filter the list.
        versions.setProgress(3);
        assertEquals("Tap Apply to list apps for Android 1.6 Donut.",
                text(essentials, R.id.android_essentials_results_summary));
        essentials.findViewById(R.id.android_essentials_apply_button).performClick();
        // Applying filters in the background, so the summary is polled until it reports the new
        // count rather than read at once.
        TestHosts.waitFor(new TestHosts.Condition() {
            public boolean holds() {
                return text(essentials, R.id.android_essentials_results_summary)
                        .equals("3 of 6 apps run on Android 1.6 Donut.");
            }
        });

        // Alarm Clock names no minimum and counts as 1.0; 1.6 itself is kept, 2.1 and up are not.
        assertEquals(Arrays.asList("Alarm Clock", "Calculator", "Notes"), titles(essentials));
        assertEquals("3 of 6 apps run on Android 1.6 Donut.",
                text(essentials, R.id.android_essentials_results_summary));
    }
}
