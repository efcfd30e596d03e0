/*
 * Robolectric tests of the asset details screen and the screens it starts: gallery, permissions,
 * comments and flag content. setUp starts the catalog and store API hosts through TestHosts. Tests
 * look up a catalog asset by title, sometimes edit its extended info and put it into the app
 * cache, then open details with an assetid extra or a market URI. Loading runs off the test
 * thread, so helpers poll with TestHosts.waitFor before reading views and find section rows by
 * their view tags. Requests the screens post are read back from StoreApiServer as ProtoBuf
 * messages and checked field by field.
 */
package com.android.vending;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AppSecurityPermissions;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.vending.api.AssetService;
import com.android.vending.api.LegacyCatalogSource;
import com.android.vending.cache.CacheManager;
import com.android.vending.model.ApiDefsMessageTypes;
import com.android.vending.model.Asset;
import com.android.vending.model.AssetRequest;
import com.android.vending.model.ResponseProperties;
import com.android.vending.stubs.StoreApiServer;
import com.android.vending.util.CommentUtil;
import com.google.common.io.protocol.ProtoBuf;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The details screen and the screens it opens, driven through the catalog and store API stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class AssetInfoActivityTest {
    private final TestHosts mHosts = new TestHosts();
    private final Context mApp = RuntimeEnvironment.getApplication();
    /**
     * Collects the requests the screens post, in the order they arrive; tests index into it by
     * that order.
     */
    private StoreApiServer mApi;

    @Before
    public void setUp() throws Exception {
        mHosts.startCatalog();
        mApi = mHosts.startStoreApi();
    }

    @After
    public void tearDown() {
        mHosts.stop();
    }

    @Test
    public void detailsFromListRowShowSections() throws Exception {
        // The asset is looked up by title, so the test uses the id the catalog itself assigns.
        AssetInfoActivity details = open(details(catalogAsset("Notes").getId()));

        // text wraps each TextView's text in brackets, so the snippet starts with the bracketed
        // title.
        assertTrue(text(details.findViewById(R.id.asset_snippet)).startsWith("[Notes]"));
        assertEquals(View.VISIBLE, details.findViewById(R.id.installbutton).getVisibility());
        String rows = allRows(details);
        assertTrue(rows, rows.contains("[Write and keep short notes.][Version 1.0]"));
        assertTrue(rows, rows.contains("[No comments yet]"));
        assertTrue(rows, rows.contains("[More from this developer]"));
        assertTrue(rows, rows.contains("[Flag as inappropriate]"));
        // Thumbnails load separately from the rows, so the image is polled until it has a
        // drawable.
        final ImageView screenshot = (ImageView) details.findViewById(R.id.info_screenshot_th_2_p);
        TestHosts.waitFor(new TestHosts.Condition() {
            public boolean holds() {
                return screenshot.getDrawable() != null;
            }
        });
        assertNotNull(screenshot.getDrawable());
    }

    @Test
    public void unknownAssetShowsNotFoundAndFinishes() throws Exception {
        // open is not used here because it waits for the sections. This screen is expected to show
        // a Not found dialog instead.
        AssetInfoActivity details = Robolectric.buildActivity(AssetInfoActivity.class,
                details("no_such_asset")).setup().get();
        TestHosts.waitFor(new TestHosts.Condition() {
            public boolean holds() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog instanceof AlertDialog
                        && "Not found".equals(shadowOf((AlertDialog) dialog).getTitle());
            }
        });

        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Not found", shadowOf(alert).getTitle());
        // Confirming the dialog makes the screen finish. Finishing is polled rather than checked
        // at once.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHosts.waitForFinishing(details);
        assertTrue(details.isFinishing());
    }

    @Test
    public void screenshotThumbnailOpensGallery() throws Exception {
        AssetInfoActivity details = open(details(catalogAsset("Chess").getId()));

        // Clicking this thumbnail passes gallery position 1, which is zero-based, so the gallery
        // opens on the second image.
        details.findViewById(R.id.info_screenshot_th_2_p).performClick();
        Intent intent = shadowOf(details).getNextStartedActivity();
        assertEquals(1, intent.getIntExtra("full_image_gall_curr_pos", -1));
        FullImageGalleryActivity gallery =
                Robolectric.buildActivity(FullImageGalleryActivity.class, intent).setup().get();
        final ImageView image =
                (ImageView) gallery.findViewById(R.id.full_image_gallery_current_image);
        TestHosts.waitFor(new TestHosts.Condition() {
            public boolean holds() {
                return image.getDrawable() != null;
            }
        });
        final Drawable second = image.getDrawable();
        assertNotNull(second);

        // Stepping back from position 1 reaches position 0, where the prev button is hidden. Both
        // the new drawable and the hidden button are polled.
        final View prev = gallery.findViewById(R.id.full_image_gallery_prev_image);
        prev.performClick();
        TestHosts.waitFor(new TestHosts.Condition() {
            public boolean holds() {
                return image.getDrawable() != second && prev.getVisibility() == View.GONE;
            }
        });
        assertNotSame(second, image.getDrawable());
        assertEquals(View.GONE, gallery.findViewById(R.id.full_image_gallery_prev_image).getVisibility());
        gallery.findViewById(R.id.full_image_gallery_close_button).performClick();
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void securityMenuListsPermissionsAndMarksDangerousOnes() throws Exception {
        Asset asset = catalogAsset("Weather");
        // Two permission names are added to the asset's extended info under field 15 before it is
        // cached, so the details screen reads them from the cache.
        asset.getExtendedInfo().addString(15, "android.permission.CAMERA");
        asset.getExtendedInfo().addString(15, "android.permission.INTERNET");
        cache(asset);
        // CAMERA is made dangerous, combined with the instant flag bit, and INTERNET normal. The
        // icon comparisons below depend on this split.
        addPermission("android.permission.CAMERA",
                PermissionInfo.PROTECTION_DANGEROUS | PermissionInfo.PROTECTION_FLAG_INSTANT);
        addPermission("android.permission.INTERNET", PermissionInfo.PROTECTION_NORMAL);
        AssetInfoActivity details = open(details(asset.getId()));

        shadowOf(details).clickMenuItem(R.id.details_security_menu_item);
        AssetPermissionsSubActivity permissions = Robolectric.buildActivity(
                AssetPermissionsSubActivity.class, shadowOf(details).getNextStartedActivity())
                .setup().get();
        final ViewGroup list = (ViewGroup) permissions.findViewById(R.id.security_settings);
        TestHosts.waitFor(new TestHosts.Condition() {
            public boolean holds() {
                return list.getChildCount() == 2;
            }
        });
        assertEquals(2, list.getChildCount());
        assertTrue(text(list.getChildAt(0)).contains("CAMERA"));
        // The expected icon comes from the platform's own item view built with dangerous set to
        // true. Constant states are compared because separate drawable instances never match by
        // identity.
        Drawable dangerous = icon(AppSecurityPermissions.getPermissionItemView(permissions, "", "", true));
        assertSame(dangerous.getConstantState(), icon(list.getChildAt(0)).getConstantState());
        assertNotSame(dangerous.getConstantState(), icon(list.getChildAt(1)).getConstantState());
        // Only OK is shown; clicking it sets RESULT_OK on the permissions screen.
        assertEquals(View.GONE, permissions.findViewById(R.id.cancel_button).getVisibility());

        permissions.findViewById(R.id.ok_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(permissions).getResultCode());
    }

    @Test
    public void developerRowsStartWebEmailPhoneAndSearch() throws Exception {
        Asset asset = catalogAsset("Weather");
        // The intents asserted below show what these fields feed: 20 the email row, 26 the dial
        // row and 27 the web row.
        asset.getExtendedInfo().setString(20, "dev@example.com");
        asset.getExtendedInfo().setString(26, "555-0100");
        asset.getExtendedInfo().setString(27, "example.com/weather");
        cache(asset);
        // Opening through a market URI also checks that the referrer query parameter is decoded,
        // so src%3Dmail becomes src=mail, and stored for the asset id.
        Intent viewUri = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + asset.getId() + "&referrer=src%3Dmail"));
        AssetInfoActivity details = open(viewUri.setClass(mApp, AssetInfoActivity.class));
        assertEquals("src=mail", ((VendingApplication) mApp).getPackageReferrer(asset.getId()));

        clickRow(details, 15);
        assertEquals("http://example.com/weather",
                shadowOf(details).getNextStartedActivity().getDataString());
        clickRow(details, 6);
        Intent email = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        assertEquals("dev@example.com", email.getData().getSchemeSpecificPart());
        assertEquals("Weather", email.getStringExtra(Intent.EXTRA_SUBJECT));
        clickRow(details, 16);
        Intent dial = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:555-0100", dial.getDataString());
        clickRow(details, 8);
        Intent search = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        assertEquals("pub:" + asset.getOwnerId(), search.getStringExtra(SearchManager.QUERY));
    }

    @Test
    public void launchOpensInstalledAppOnceItHasALauncher() throws Exception {
        // The package has no launcher activity yet, so the launch button is shown but disabled.
        installPackage("com.example.notes");
        ActivityController<AssetInfoActivity> screen = Robolectric.buildActivity(
                AssetInfoActivity.class, details(catalogAsset("Notes").getId())).setup();
        final View launch = screen.get().findViewById(R.id.launchbutton);
        // The installed state is read in the background after the asset has loaded.
        TestHosts.waitForShown(screen.get(), R.id.launchbutton);
        assertEquals(View.VISIBLE, launch.getVisibility());
        assertFalse(launch.isEnabled());

        // An update of the app adds a launcher activity; the screen re-reads the local state.
        ComponentName main = new ComponentName("com.example.notes", "com.example.notes.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(main, filter);
        // The full pause, stop, restart, start and resume cycle drives the callbacks after which
        // the screen reads the package state again.
        screen.pause().stop().restart().start().resume();
        TestHosts.waitFor(new TestHosts.Condition() {
            public boolean holds() {
                return launch.isEnabled();
            }
        });
        assertTrue(launch.isEnabled());
        launch.performClick();
        // The click starts the component registered with the MAIN action and LAUNCHER category.
        assertEquals(main, shadowOf(screen.get()).getNextStartedActivity().getComponent());
    }

    @Test
    public void readAllCommentsOpensCommentsScreen() throws Exception {
        String id = catalogAsset("Notes").getId();
        // Page 0 of the comments is written straight into the cache, where the details and
        // comments screens read it.
        cacheComments(id, "ann", "bob");
        AssetInfoActivity details = open(details(id));

        CommentsActivity comments = openComments(details);
        ListView list = (ListView) comments.findViewById(R.id.list_view);
        assertEquals(2, list.getAdapter().getCount());
        // Row 1 is the second cached comment; its author is shown as 'User ' followed by the
        // creator.
        assertTrue(text(list.getAdapter().getView(1, null, list)).contains("[User bob]"));
    }

    @Test
    public void rateAndReviewPostToStoreApi() throws Exception {
        installPackage("com.example.notes");
        String id = catalogAsset("Notes").getId();
        AssetInfoActivity details = open(details(id));

        // Each action posts one request. The next click happens only after waitForPosts sees both
        // the new count and no running action, so the three posts arrive in order.
        clickRow(details, -2);
        AlertDialog rating = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RatingBar) rating.findViewById(R.id.rating_setter)).setRating(4);
        rating.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForPosts(details, 1);
        clickRow(details, -3);
        AlertDialog review = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) review.findViewById(R.id.comment_box)).setText("Handy");
        review.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForPosts(details, 2);
        assertTrue(allRows(details).contains("[My comment][Handy]"));
        shadowOf(details).clickMenuItem(R.id.details_clear_review_item);
        waitForPosts(details, 3);

        // Field 1 of the first post is the asset id. The rating 4 sits at field 2 of group 2, the
        // review text at field 1 of group 2, and the clear post sets field 3 to true.
        List<ProtoBuf> received = mApi.getReceived();
        assertEquals(3, received.size());
        assertEquals(id, received.get(0).getString(1));
        assertEquals(4, received.get(0).getProtoBuf(2).getInt(2));
        assertEquals("Handy", received.get(1).getProtoBuf(2).getString(1));
        assertTrue(received.get(2).getBool(3));
        // After clearing, the screen shows the Rate it row again.
        assertTrue(allRows(details).contains("[Rate it]"));
    }

    @Test
    public void spamMarkSendsRatingRemovesCommentAndReloadsDetails() throws Exception {
        final String id = catalogAsset("Notes").getId();
        cacheComments(id, "ann", "bob");
        AssetInfoActivity details = open(details(id));
        CommentsActivity comments = openComments(details);
        ListView list = (ListView) comments.findViewById(R.id.list_view);

        // The spam icon on row 0 opens a confirm dialog; confirming it sends the mark.
        list.getAdapter().getView(0, null, list).findViewById(R.id.spam_icon).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The mark is sent in the background, which then drops the cached comment pages.
        TestHosts.waitFor(new TestHosts.Condition() {
            public boolean holds() {
                CacheManager.CacheResult page = ServiceLocator.getCacheManager()
                        .get(CommentUtil.createCommentsRequest(id, 0));
                // The page counts as dropped when the cache has no entry for it or only an expired
                // one.
                return !mApi.getReceived().isEmpty() && (page == null || page.isExpired);
            }
        });
        ProtoBuf spam = mApi.getReceived().get(0);
        assertEquals(id, spam.getString(1));
        // The mark sends back the creator value that cacheComments stored at field 5 of the
        // comment.
        assertEquals("ann", spam.getString(2));
        assertEquals(0, spam.getInt(3));
        // The marked comment is already gone from the list, leaving one of the two.
        assertEquals(1, list.getAdapter().getCount());

        // Marking drops the cached pages, so the details screen reloads them (the catalog has none).
        shadowOf(details).receiveResult(shadowOf(details).getNextStartedActivity(),
                shadowOf(comments).getResultCode(), null);
        // The comments screen's result has just been handed to details as though that screen had
        // returned. The empty comments row is polled because the reload runs in the background.
        TestHosts.waitFor(new TestHosts.Condition() {
            public boolean holds() {
                return allRows(details).contains("[No comments yet]");
            }
        });
        assertTrue(allRows(details).contains("[No comments yet]"));
    }

    @Test
    public void flagContentSendsReportWithMessage() throws Exception {
        AssetInfoActivity details = open(details(catalogAsset("Notes").getId()));
        // Row tag 5 starts the flag content screen; its intent is kept so its result can be fed
        // back later.
        clickRow(details, 5);
        Intent intent = shadowOf(details).getNextStartedActivity();
        FlagContentActivity flag =
                Robolectric.buildActivity(FlagContentActivity.class, intent).setup().get();
        waitForSnippet(flag);
        // The device-harm choice is hidden, and submit stays disabled until a reason is picked.
        assertEquals(View.GONE, flag.findViewById(R.id.harmful_to_device).getVisibility());
        assertFalse(flag.findViewById(R.id.submit_button).isEnabled());

        flag.findViewById(R.id.other_objection).performClick();
        // Once other_objection is picked, submit asks for a message in a dialog before anything is
        // sent.
        flag.findViewById(R.id.submit_button).performClick();
        AlertDialog message = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) message.findViewById(R.id.flag_message)).setText("Misleading");
        message.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHosts.waitFor(new TestHosts.Condition() {
            public boolean holds() {
                return !mApi.getReceived().isEmpty();
            }
        });
        ProtoBuf report = mApi.getReceived().get(0);
        // For this choice the report carries 5 at field 5 and the typed message at field 6.
        assertEquals(5, report.getInt(5));
        assertEquals("Misleading", report.getString(6));
        assertTrue(flag.isFinishing());

        // Feeding the flag screen's result code back into details produces the thank-you toast.
        shadowOf(details).receiveResult(intent, shadowOf(flag).getResultCode(), null);
        assertEquals("Thanks, your report was sent.", ShadowToast.getTextOfLatestToast());
    }

    private static Intent details(String assetId) {
        // As a list row opens the screen.
        return new Intent(Intent.ACTION_VIEW)
                .setClass(RuntimeEnvironment.getApplication(), AssetInfoActivity.class)
                .putExtra("assetid", assetId);
    }

    /** Opens the details screen and waits until it shows its sections and its comments. */
    private static AssetInfoActivity open(Intent intent) {
        final AssetInfoActivity activity =
                Robolectric.buildActivity(AssetInfoActivity.class, intent).setup().get();
        TestHosts.waitFor(new TestHosts.Condition() {
            public boolean holds() {
                // The comments section ends with row 10 (read all, or none yet) once loaded.
                return activity.findViewById(R.id.info_section_list_container).getVisibility()
                        == View.VISIBLE && rowPosition(activity, 10) >= 0;
            }
        });
        return activity;
    }

    private static CommentsActivity openComments(AssetInfoActivity details) {
        // peekNextStartedActivity leaves the intent queued, so a later getNextStartedActivity can
        // still return it for receiveResult.
        clickRow(details, 10);
        CommentsActivity comments = Robolectric.buildActivity(CommentsActivity.class,
                shadowOf(details).peekNextStartedActivity()).setup().get();
        waitForSnippet(comments);
        return comments;
    }

    /** The screen shows the asset's snippet together with what it loaded for it. */
    private static void waitForSnippet(final Activity screen) {
        TestHosts.waitFor(new TestHosts.Condition() {
            public boolean holds() {
                // The snippet container gets children only after the screen has loaded its asset,
                // so any child ends the wait.
                return ((ViewGroup) screen.findViewById(R.id.asset_snippet)).getChildCount() > 0;
            }
        });
    }

    /** The stand-in has received that many posts and the screen's action has ended. */
    private void waitForPosts(final BaseActivity screen, final int count) {
        TestHosts.waitFor(new TestHosts.Condition() {
            public boolean holds() {
                // mExecutingAction goes back to null when the screen's background action ends.
                // Waiting for it as well as the count keeps the next click from overlapping the
                // previous action.
                return mApi.getReceived().size() >= count && screen.mExecutingAction == null;
            }
        });
    }

    private static Asset catalogAsset(String title) throws Exception {
        // Matching is by exact title. A missing title fails the test with that title as the
        // message.
        for (Asset asset : LegacyCatalogSource.queryAssets(new AssetRequest()).getAssets()) {
            if (title.equals(asset.getTitle())) {
                return asset;
            }
        }
        throw new AssertionError(title);
    }

    /** The asset as a store server answer left it in the app's cache. */
    private static void cache(Asset asset) {
        AssetRequest request = new AssetRequest();
        request.addAssetId(asset.getId());
        request.setRetrieveExtendedInfo(true);
        // The asset is cached under a request that names its id and asks for extended info,
        // together with the OK properties from fresh().
        AssetService.cacheAssets(ServiceLocator.getCacheManager(), request,
                new ResponseProperties(fresh()), Collections.singletonList(asset));
    }

    /** Page 0 of comments as a store server answer left it in the app's cache. */
    private static void cacheComments(String assetId, String... creators) {
        // Builds a single response in which field 2 holds the properties and group 4 holds the
        // page. Each comment goes at field 1 of the page and the comment count at field 2.
        ProtoBuf group = new ProtoBuf(ApiDefsMessageTypes.SINGLE_RESPONSE_PROTO);
        group.setProtoBuf(2, fresh());
        ProtoBuf page = group.createGroup(4);
        for (String creator : creators) {
            // Each comment gets a review text, a rating of 4, the displayed 'User ' name and the
            // raw creator at field 5.
            ProtoBuf comment = new ProtoBuf(ApiDefsMessageTypes.EXTERNAL_COMMENT_PROTO);
            comment.setString(1, "Review by " + creator);
            comment.setInt(2, 4);
            comment.setString(3, "User " + creator);
            comment.setString(5, creator);
            page.addProtoBuf(1, comment);
        }
        page.setLong(2, creators.length);
        group.setProtoBuf(4, page);
        // Stored under the same key that CommentUtil builds for page 0, which the spam test later
        // checks has been dropped.
        ServiceLocator.getCacheManager().put(CommentUtil.createCommentsRequest(assetId, 0),
                group, null, "", 3600, 3600);
    }

    private static ProtoBuf fresh() {
        ProtoBuf properties = new ProtoBuf(ApiDefsMessageTypes.RESPONSE_PROPERTIES_PROTO);
        // Marks the response OK, with 3600 at fields 2 and 6.
        properties.setInt(1, ResponseProperties.ResultType.OK.getValue());
        properties.setInt(2, 3600);
        properties.setInt(6, 3600);
        return properties;
    }

    private void installPackage(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // The package is registered with no activities, so it is installed but has nothing to
        // launch.
        shadowOf(mApp.getPackageManager()).installPackage(info);
    }

    private void addPermission(String name, int protectionLevel) {
        PermissionInfo info = new PermissionInfo();
        info.name = name;
        // The label is the text after the last dot; for example, android.permission.CAMERA gives
        // CAMERA, which the permission row then shows.
        info.nonLocalizedLabel = name.substring(name.lastIndexOf('.') + 1);
        info.protectionLevel = protectionLevel;
        shadowOf(mApp.getPackageManager()).addPermissionInfo(info);
    }

    /** Clicks the row with the tag once the screen shows it. */
    private static void clickRow(final Activity details, final Object tag) {
        TestHosts.waitFor(new TestHosts.Condition() {
            public boolean holds() {
                return rowPosition(details, tag) >= 0;
            }
        });
        // The position is looked up again after the wait; an AssertionError naming the tag is
        // thrown if the row has gone.
        int i = rowPosition(details, tag);
        if (i < 0) {
            throw new AssertionError("no row " + tag);
        }
        ListView list = (ListView) details.findViewById(R.id.info_section_list);
        // getView builds a fresh row view, and the click passes i as both the position and the id.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    private static int rowPosition(Activity details, Object tag) {
        ListView list = (ListView) details.findViewById(R.id.info_section_list);
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // Tags are compared with equals on a freshly built view, so Integer tags such as 10 or
            // -2 match by value.
            if (tag.equals(rows.getView(i, null, list).getTag())) {
                return i;
            }
        }
        return -1;
    }

    private static String allRows(Activity details) {
        ListView list = (ListView) details.findViewById(R.id.info_section_list);
        StringBuilder text = new StringBuilder();
        // Joins the bracketed text of every row, so assertions can look for neighbouring texts,
        // such as a description followed by its version.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            text.append(text(list.getAdapter().getView(i, null, list)));
        }
        return text.toString();
    }

    private static String text(View view) {
        // A TextView counts as a leaf: its text is returned in brackets and nothing below it is
        // read.
        if (view instanceof TextView) {
            return "[" + ((TextView) view).getText() + "]";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    private static Drawable icon(View view) {
        if (view instanceof ImageView) {
            return ((ImageView) view).getDrawable();
        }
        // Depth-first search that returns the first non-null drawable of an ImageView, or null if
        // none is found.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Drawable found = icon(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // Scratch view dumps that other developers' exploration tests call; not used by these tests.
    static String texts(View view) {
        return text(view);
    }

    static void dump(View view, String indent) {
        System.out.println(indent + view.getClass().getSimpleName() + " " + text(view));
    }
}
