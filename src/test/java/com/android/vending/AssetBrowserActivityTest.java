/*
 * Drives the home screen end to end with Robolectric: each test starts a stub catalog through a
 * shared TestHosts (or leaves it unreachable), builds the activity, then polls with
 * TestHosts.waitFor until the asynchronously loaded list, header or dialog is ready before
 * asserting. The promoted header is read by asking the list's adapter for position 0, and item
 * clicks and nav buttons are checked through the shadow's next started activity. The badge test
 * works on a bare PromotedCategoryView without any catalog, measuring and drawing it by hand to
 * read its frame width.
 */
package com.android.vending;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.android.vending.model.Asset;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemProperties;

/** The launcher's home screen over the stub catalog, and over no catalog. */
@RunWith(RobolectricTestRunner.class)
public class AssetBrowserActivityTest {
    /**
     * Shared by every test; stopped after each one so a started catalog does not outlive its test.
     */
    private final TestHosts mHosts = new TestHosts();

    @After
    public void tearDown() {
        mHosts.stop();
    }

    private static AssetBrowserActivity startHome() {
        // setup() runs the activity through create, start and resume, so the catalog load has
        // begun when this returns.
        return Robolectric.buildActivity(AssetBrowserActivity.class).setup().get();
    }

    /** Waits until the home list shows its entries below the promoted header. */
    private static ListView waitForEntries(AssetBrowserActivity home, final int count) {
        final ListView list = (ListView) home.findViewById(R.id.list_view);
        TestHosts.waitFor(new TestHosts.Condition() {
            public boolean holds() {
                // The adapter is unset until data arrives, and header rows are subtracted so the
                // threshold counts only catalog entries.
                return list.getAdapter() != null
                        && list.getCount() - list.getHeaderViewsCount() >= count;
            }
        });
        return list;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void homeShowsPromotedCategoriesFeaturedAppsAndReleaseNotes() throws Exception {
        mHosts.startCatalog();
        AssetBrowserActivity home = startHome();

        final ListView list = waitForEntries(home, 12);
        // The list filling up is not enough: the release notes dialog and the promoted header's
        // category name arrive separately, and asserting before both are present would read an
        // empty header.
        TestHosts.waitFor(new TestHosts.Condition() {
            public boolean holds() {
                return ShadowAlertDialog.getLatestAlertDialog() != null && text(((ViewSwitcher)
                        list.getAdapter().getView(0, null, list)).getCurrentView(),
                        R.id.category_name).length() > 0;
            }
        });
        // A fresh header view is built from the adapter rather than taken from the screen, and its
        // switcher's current child holds the category texts.
        View promo = ((ViewSwitcher) list.getAdapter().getView(0, null, list)).getCurrentView();
        assertEquals("apps", text(promo, R.id.category_name));
        assertEquals("Browse Apps", text(promo, R.id.subcategory_name));
        // Featured entries come first: the recommended Notes, padded with the next ones in order.
        assertEquals("Notes", ((Asset) list.getItemAtPosition(2)).getTitle());
        assertEquals("Flashlight", ((Asset) list.getItemAtPosition(5)).getTitle());
        // Exactly twelve, so the featured padding adds no extra entries beyond the catalog's.
        assertEquals(12, list.getCount() - list.getHeaderViewsCount());
        assertEquals(View.VISIBLE, home.findViewById(R.id.nav_button3_alt).getVisibility());

        AlertDialog notes = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("What's New in Version 1.0", text(notes.getWindow().getDecorView(),
                R.id.release_notes_title));
        // The stored preference shows the dialog above records the version it displayed.
        assertEquals("1:1.0", home.getSharedPreferences("vending_preferences", 0)
                .getString("release_notes_shown_version", null));

        // Clicking the promoted header opens the category browser for the header's own category
        // id.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent browse = shadowOf(home).getNextStartedActivity();
        assertEquals(TabbedAppBrowser.class.getName(), browse.getComponent().getClassName());
        assertEquals("apps", browse.getStringExtra("asset_category_id"));
        home.findViewById(R.id.nav_button2).performClick();
        // The games button starts its activity by MIME type rather than by class name.
        assertEquals("vnd.android.cursor.dir/vending_games",
                shadowOf(home).getNextStartedActivity().getType());
    }

    /** Lays the view out at the given width, draws it and returns its frame's width. */
    private static int frameWidthAfterDraw(PromotedCategoryView view, int width) {
        // Both dimensions are exact so the badge widths below depend only on the width passed in.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, 200);
        view.draw(new Canvas(Bitmap.createBitmap(width, 200, Bitmap.Config.ARGB_8888)));
        Rect frame = new Rect();
        view.getFrameLocation(frame);
        return frame.width();
    }

    @Test
    public void promotedBadgesFollowTheBitmapCountAndTheViewWidth() {
        PromotedCategoryView view = new PromotedCategoryView(RuntimeEnvironment.getApplication());
        Bitmap badge = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        view.setBitmaps(Arrays.asList(badge));
        // Gives the view one drawn state with a single badge before the count changes.
        frameWidthAfterDraw(view, 480);

        // Two badges share the width: 1 px spacing, then each 480 / 2 - 2 wide and 1 px spacing.
        view.setBitmaps(Arrays.asList(badge, badge));
        assertTrue(view.isDirty());
        assertEquals(1 + 2 * (238 + 1), frameWidthAfterDraw(view, 480));
        // At 800 px each badge is 800 / 2 - 2 = 398 wide, so the frame is 1 + 2 * 399 = 799.
        assertEquals(1 + 2 * (398 + 1), frameWidthAfterDraw(view, 800));
    }

    @Test
    public void unreachableCatalogShowsRetryPanelAndRetryLoads() throws Exception {
        // Points the catalog at a local address before any catalog is started, so the first load
        // fails.
        ShadowSystemProperties.override("vending.catalog_url", "http://127.0.0.1:9/");
        final AssetBrowserActivity home = startHome();
        TestHosts.waitFor(new TestHosts.Condition() {
            public boolean holds() {
                AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
                // The wait matches on the message text, so only the networking error dialog ends
                // it.
                return latest != null && home.getString(R.string.catalog_networking_error)
                        .equals(String.valueOf(shadowOf(latest).getMessage()));
            }
        });
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.catalog_networking_error),
                shadowOf(retry).getMessage().toString());
        // While the load has failed the navigation area stays hidden.
        assertEquals(View.GONE, home.findViewById(R.id.nav_area).getVisibility());

        // The catalog starts only once the failure is on screen, so it is the retry button that
        // loads the entries.
        mHosts.startCatalog();
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForEntries(home, 3);
        // The navigation area reappears after the list fills, so it is awaited separately.
        TestHosts.waitForShown(home, R.id.nav_area);
        assertEquals(View.VISIBLE, home.findViewById(R.id.nav_area).getVisibility());
        // Counts headers too, so more than two rows means catalog entries were added.
        assertTrue(((ListView) home.findViewById(R.id.list_view)).getCount() > 2);
    }
}
