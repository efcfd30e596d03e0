/*
 * Opens the games screen against the stub catalog host and checks what it shows and where a tap
 * leads. The screen loads in the background, so the test polls until the list has a promoted row
 * at position 0, at least one category row after it, and text in the promoted row. It then asserts
 * the title, the promoted game's text and the intent that opens the tabbed browser for the tapped
 * category.
 */
package com.android.vending;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The games screen the home's games button opens: promoted apps over the sub-categories. */
@RunWith(RobolectricTestRunner.class)
public class CategoriesWithAppsListActivityTest {
    /**
     * Owns the stub hosts a test starts; tearDown stops them so the next test starts clean.
     */
    private final TestHosts mHosts = new TestHosts();

    @After
    public void tearDown() {
        mHosts.stop();
    }

    @Test
    public void gamesScreenShowsPromotedGameAndOpensCategoryTabs() throws Exception {
        mHosts.startCatalog();
        // The type selects the games listing and is passed on unchanged in the tabbed browser
        // intent.
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setClass(RuntimeEnvironment.getApplication(), CategoriesWithAppsListActivity.class)
                .setType("vnd.android.cursor.dir/vending_games");
        final CategoriesWithAppsListActivity games = Robolectric.buildActivity(
                CategoriesWithAppsListActivity.class, intent).setup().get();
        final ListView list = (ListView) games.findViewById(R.id.list_view);
        // Polls until the list is shown, has more than the promoted row, and the promoted row
        // carries text, since the data arrives off the main thread.
        TestHosts.waitFor(new TestHosts.Condition() {
            public boolean holds() {
                return games.findViewById(R.id.asset_list).getVisibility() == View.VISIBLE
                        && list.getAdapter() != null && list.getAdapter().getCount() > 1
                        && promotedDescription(list).length() > 0;
            }
        });

        assertEquals("games", ((TextView) games.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.VISIBLE, games.findViewById(R.id.asset_list).getVisibility());
        // The first promoted game stays on until the refresh period passes.
        assertEquals("Stack falling blocks into full rows.", promotedDescription(list));

        // Position 1 is the first category row after the promoted one; here it is All Games with
        // id games.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent tabs = shadowOf(games).getNextStartedActivity();
        assertEquals(TabbedAppBrowser.class.getName(), tabs.getComponent().getClassName());
        assertEquals("All Games", tabs.getStringExtra("asset_category"));
        assertEquals("games", tabs.getStringExtra("asset_category_id"));
        assertEquals("vnd.android.cursor.dir/vending_games", tabs.getType());
    }

    /**
     * Position 0 is a ViewSwitcher; its current child holds the description, so reading it shows
     * which promoted game is on.
     */
    private static String promotedDescription(ListView list) {
        ViewSwitcher promo = (ViewSwitcher) list.getAdapter().getView(0, null, list);
        return ((TextView) promo.getCurrentView().findViewById(R.id.description)).getText()
                .toString();
    }
}
