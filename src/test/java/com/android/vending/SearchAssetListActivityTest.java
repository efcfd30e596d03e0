package com.android.vending;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Search as the system's search dialog starts it (ACTION_SEARCH with the typed query) and as
 * another app's market://search link does.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchAssetListActivityTest {
    /**
     * Owns the catalog server; started in setUp and stopped in tearDown.
     */
    private final TestHosts mHosts = new TestHosts();

    @Before
    public void setUp() throws Exception {
        mHosts.startCatalog();
    }

    @After
    public void tearDown() {
        mHosts.stop();
    }

    private static SearchAssetListActivity search(Intent intent) {
        return Robolectric.buildActivity(SearchAssetListActivity.class, intent).setup().get();
    }

    /**
     * Waits for an exact row count and a non-empty header, because the adapter may first exist
     * with an empty header or a partial count.
     */
    private static ListView waitForRows(SearchAssetListActivity activity, final int count) {
        final ListView list = (ListView) activity.findViewById(R.id.list_view);
        TestHosts.waitFor(new TestHosts.Condition() {
            public boolean holds() {
                // The result count heads the rows once the results are in.
                return list.getAdapter() != null && list.getAdapter().getCount() == count
                        && ((TextView) list.getAdapter().getView(0, null, list)).length() > 0;
            }
        });
        assertEquals(count, list.getAdapter().getCount());
        return list;
    }

    /**
     * Waits until the latest dialog is an AlertDialog showing this exact message, then asserts it.
     */
    private static void assertAlertMessage(final String message) {
        TestHosts.waitFor(new TestHosts.Condition() {
            public boolean holds() {
                return ShadowDialog.getLatestDialog() instanceof AlertDialog && message.equals(
                        String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog())
                                .getMessage()));
            }
        });
        assertEquals(message,
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    /**
     * Mimics the search dialog, which puts the typed text in the QUERY extra.
     */
    private static Intent query(String query) {
        return new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
    }

    @Test
    public void searchListsMatchesAndRemembersQueryAsSuggestion() throws Exception {
        SearchAssetListActivity activity = search(query("pixel"));

        // 3 rows are the header plus 2 matches, as the header text confirms.
        ListView list = waitForRows(activity, 3);
        assertEquals("2 results for \"pixel\"",
                ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        // The search dialog asks the provider for recent queries starting with what is typed.
        Cursor suggestions = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://" + SuggestionsProvider.AUTHORITY + "/search_suggest_query"),
                null, " ?", new String[] {"pix"}, null);
        assertTrue(suggestions.moveToFirst());
        assertEquals("pixel", suggestions.getString(
                suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY)));
        suggestions.close();
    }

    @Test
    public void noMatchShowsNoResultsViewAndMorePagesLoadOnScroll() throws Exception {
        final SearchAssetListActivity activity = search(query("zzz"));
        TestHosts.waitFor(new TestHosts.Condition() {
            public boolean holds() {
                return activity.findViewById(R.id.list_empty).getVisibility() == View.VISIBLE
                        && ((TextView) activity.findViewById(R.id.no_results_title)).length() > 0;
            }
        });
        assertEquals(View.VISIBLE, activity.findViewById(R.id.list_empty).getVisibility());
        assertEquals("Nothing matched \"zzz\".",
                ((TextView) activity.findViewById(R.id.no_results_title)).getText().toString());

        // A new intent reuses the same screen; "e" fills a first page of 10 results under the
        // header and hides the empty view.
        activity.onNewIntent(query("e"));
        ListView list = waitForRows(activity, 1 + 10);
        assertEquals(View.GONE, activity.findViewById(R.id.list_empty).getVisibility());
        // Selecting row 9, near the end of the page, loads more results, growing the list to 12.
        list.setSelection(9);
        waitForRows(activity, 1 + 12);
    }

    @Test
    public void missingQueryShowsErrorAndPnameQueryRecordsReferrer() throws Exception {
        search(query("  "));
        assertAlertMessage("An error occurred. Please try again later.");
        search(new Intent(Intent.ACTION_SEARCH).setData(Uri.parse("market://search?q=%20")));
        assertAlertMessage("Type a word to search for.");

        // A pname: query carrying a referrer parameter records that referrer against the package.
        search(new Intent(Intent.ACTION_SEARCH)
                .setData(Uri.parse("market://search?q=pname:com.example.chess&referrer=ad1")));
        assertEquals("ad1", VendingApplication.getVendingApplication()
                .getPackageReferrer("com.example.chess"));
    }

    @Test
    public void searchLinkFromAnotherAppReachesTheSearchScreen() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pixel"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        List<ResolveInfo> screens = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(link, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(1, screens.size());
        assertEquals(SearchAssetListActivity.class.getName(), screens.get(0).activityInfo.name);
        ListView list = waitForRows(search(link), 3);
        assertEquals("2 results for \"pixel\"",
                ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());

        // A link with an empty q asks the user to type a word.
        search(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=")));
        assertAlertMessage("Type a word to search for.");
    }
}
