/*
 * Opens TabbedAppBrowser for a games category the way the games screen does, with the games MIME
 * type and the category extras. It checks the header texts, which tabs exist and what each tab
 * lists. Robolectric's TabHost shadow keeps each tab's content intent instead of starting it, so
 * tabTitles builds that tab's FilteredAppListActivity from the intent and waits for its list to
 * load from the local catalog. Whether a top paid tab exists follows the
 * "metadata_paid_apps_enabled" preference, and the second test also checks that the chosen tab is
 * remembered by a new instance.
 */
package com.android.vending;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.vending.model.Asset;
import com.android.vending.model.AssetRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Ranked lists in tabs, opened for a games category as the games screen opens them. */
@RunWith(RobolectricTestRunner.class)
public class TabbedAppBrowserTest {
    /**
     * Started per test; tearDown stops the servers and clears shared state so the next test starts
     * afresh.
     */
    private final TestHosts mHosts = new TestHosts();

    @After
    public void tearDown() {
        mHosts.stop();
    }

    private static Intent gamesCategory() {
        // The MIME type and the two category extras are what the browser reads to pick the games
        // category; the category id "games" is what it shows as the title.
        return new Intent(Intent.ACTION_VIEW)
                .setClass(RuntimeEnvironment.getApplication(), TabbedAppBrowser.class)
                .setType("vnd.android.cursor.dir/vending_games")
                .putExtra("asset_category", "All Games").putExtra("asset_category_id", "games");
    }

    /** The host's part: Robolectric records tab intents, so the tab's list is started from it. */
    private static List<String> tabTitles(TabbedAppBrowser browser, String tag) {
        // Looks the spec up by tag; if the browser did not add that tab the spec is null and the
        // next line fails.
        TabHost.TabSpec spec = shadowOf(browser.getTabHost()).getSpecByTag(tag);
        FilteredAppListActivity tab = Robolectric.buildActivity(FilteredAppListActivity.class,
                shadowOf(spec).getContentAsIntent()).setup().get();
        final ListView list = (ListView) tab.findViewById(R.id.list_view);
        TestHosts.waitFor(new TestHosts.Condition() {
            public boolean holds() {
                // Before the load the rows are empty placeholders.
                return list.getAdapter() != null
                        && list.getAdapter().getCount() > list.getHeaderViewsCount()
                        && list.getAdapter().getItem(list.getAdapter().getCount() - 1) != null;
            }
        });
        List<String> titles = new ArrayList<String>();
        // Starts after the header views, so each index maps onto an asset; items are cast to Asset
        // and only their titles are kept.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            titles.add(((Asset) list.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    @Test
    public void topFreeTabListsCategoryAppsByPopularity() throws Exception {
        mHosts.startCatalog();
        TabbedAppBrowser browser = Robolectric.buildActivity(TabbedAppBrowser.class, gamesCategory())
                .setup().get();

        // The title shows the category id "games", while the category line shows the display name
        // "All Games".
        assertEquals("games", ((TextView) browser.findViewById(R.id.title_text)).getText().toString());
        assertEquals("All Games",
                ((TextView) browser.findViewById(R.id.category_text)).getText().toString());
        // The tab indicator is a custom view whose tab_label holds the tab's text.
        View free = shadowOf(shadowOf(browser.getTabHost()).getSpecByTag(
                TabbedAppBrowser.TOP_FREE_TAG)).getIndicatorAsView();
        assertEquals("Top free", ((TextView) free.findViewById(R.id.tab_label)).getText().toString());
        // The catalog reports paid apps off, so there is no top paid tab.
        assertNull(shadowOf(browser.getTabHost()).getSpecByTag(TabbedAppBrowser.TOP_PAID_TAG));
        // The expected order is the catalog's popularity ranking for the games category.
        assertEquals(Arrays.asList("Block Drop", "Space Race", "Chess", "Sudoku", "Street Racer",
                "Tile Puzzle"), tabTitles(browser, TabbedAppBrowser.TOP_FREE_TAG));
    }

    @Test
    public void paidTabOnlyWithPaidAppsNewestFirstAndLastTabReopens() throws Exception {
        mHosts.startCatalog();
        // commit writes synchronously, so the preference is in place before the browser is built
        // and decides its tabs.
        RuntimeEnvironment.getApplication().getSharedPreferences("vending_preferences",
                Context.MODE_PRIVATE).edit().putBoolean("metadata_paid_apps_enabled", true).commit();
        ActivityController<TabbedAppBrowser> first =
                Robolectric.buildActivity(TabbedAppBrowser.class, gamesCategory()).setup();
        TabHost tabs = first.get().getTabHost();
        // The paid tab's content intent carries the PAID view filter and the "popular" sort, which
        // is how each tab's list is told what to show.
        Intent paid = shadowOf(shadowOf(tabs).getSpecByTag(TabbedAppBrowser.TOP_PAID_TAG))
                .getContentAsIntent();
        assertEquals(AssetRequest.ViewFilterType.PAID.getValue(), paid.getIntExtra("view_filter", -1));
        assertEquals("popular", paid.getStringExtra("sort"));

        // The newest tab lists the same six apps in the reverse of the top free order.
        assertEquals(Arrays.asList("Tile Puzzle", "Street Racer", "Sudoku", "Chess", "Space Race",
                "Block Drop"), tabTitles(first.get(), TabbedAppBrowser.NEWEST_TAG));

        // The tab is selected before the activity is destroyed; the new instance must open on
        // NEWEST_TAG, so the choice is kept outside the instance.
        tabs.setCurrentTabByTag(TabbedAppBrowser.NEWEST_TAG);
        first.pause().stop().destroy();
        TabbedAppBrowser second = Robolectric.buildActivity(TabbedAppBrowser.class, gamesCategory())
                .setup().get();
        assertEquals(TabbedAppBrowser.NEWEST_TAG, second.getTabHost().getCurrentTabTag());
    }
}
