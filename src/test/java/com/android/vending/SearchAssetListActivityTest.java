package com.android.vending;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Search as the system's search dialog starts it: ACTION_SEARCH with the typed query. */
@RunWith(RobolectricTestRunner.class)
public class SearchAssetListActivityTest {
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
        SearchAssetListActivity activity =
                Robolectric.buildActivity(SearchAssetListActivity.class, intent).setup().get();
        TestHosts.settle(1500);
        return activity;
    }

    private static Intent query(String query) {
        return new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
    }

    @Test
    public void searchListsMatchesAndRemembersQueryAsSuggestion() throws Exception {
        SearchAssetListActivity activity = search(query("pixel"));

        ListView list = (ListView) activity.findViewById(R.id.list_view);
        assertEquals("2 results for \"pixel\"",
                ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        assertEquals(3, list.getAdapter().getCount());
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
        SearchAssetListActivity activity = search(query("zzz"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.list_empty).getVisibility());
        assertEquals("Nothing matched \"zzz\".",
                ((TextView) activity.findViewById(R.id.no_results_title)).getText().toString());

        activity.onNewIntent(query("e"));
        TestHosts.settle(1500);
        ListView list = (ListView) activity.findViewById(R.id.list_view);
        assertEquals(View.GONE, activity.findViewById(R.id.list_empty).getVisibility());
        assertEquals(1 + 10, list.getAdapter().getCount());
        list.setSelection(9);
        TestHosts.settle(1500);
        assertEquals(1 + 12, list.getAdapter().getCount());
    }

    @Test
    public void missingQueryShowsErrorAndPnameQueryRecordsReferrer() throws Exception {
        search(query("  "));
        assertEquals("An error occurred. Please try again later.",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        search(new Intent(Intent.ACTION_SEARCH).setData(Uri.parse("market://search?q=%20")));
        assertEquals("Type a word to search for.",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        search(new Intent(Intent.ACTION_SEARCH)
                .setData(Uri.parse("market://search?q=pname:com.example.chess&referrer=ad1")));
        assertEquals("ad1", VendingApplication.getVendingApplication()
                .getPackageReferrer("com.example.chess"));
    }
}
