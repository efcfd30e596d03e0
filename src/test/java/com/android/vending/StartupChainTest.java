/*
 * Tests the start-up chain that AssetBrowserActivity runs on launch: the terms check, the
 * mandatory market update, the parental-control gate, and the market initialization that writes
 * "last_sync_time" and "reconciled_version". The catalog comes either from TestHosts or from a
 * server over a temporary folder whose apps.txt the test writes; both point "vending.catalog_url"
 * at the running server. The chain finishes its work on worker threads, so tests pump the main
 * looper until a preference key or dialog appears. The update tests go on through DownloadManager
 * to the broadcast that the system updater would receive.
 */
package com.android.vending;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.android.vending.controller.ActivityAccessor;
import com.android.vending.model.LocalAssetInfo;
import com.android.vending.stubs.CatalogServer;
import com.android.vending.util.DownloadManagerUtil;
import com.google.android.net.ParentalControlState;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;

/** Start-up chain, terms of service and parental-control gate as BaseActivity runs them. */
@RunWith(RobolectricTestRunner.class)
public class StartupChainTest {
    /**
     * A new folder for every test, so each written apps.txt is seen only by its own test.
     */
    @Rule public TemporaryFolder mFolder = new TemporaryFolder();
    private final TestHosts mHosts = new TestHosts();
    /**
     * Set only by serveCatalog and null when the test uses the TestHosts catalog, which is why
     * tearDown checks it.
     */
    private CatalogServer mCatalog;

    @After
    public void tearDown() {
        if (mCatalog != null) {
            mCatalog.stop();
        }
        mHosts.stop();
    }

    private void serveCatalog(String appsTxt) throws Exception {
        // Passing null writes no apps.txt, so the server has no catalog file to read; the
        // unreadable-catalog test relies on this.
        if (appsTxt != null) {
            Files.write(new File(mFolder.getRoot(), "apps.txt").toPath(), appsTxt.getBytes("UTF-8"));
        }
        mCatalog = new CatalogServer(mFolder.getRoot());
        // Port 0 lets the server pick a free port; the returned base URL becomes the system
        // property the app reads for its catalog.
        ShadowSystemProperties.override("vending.catalog_url", mCatalog.start(0));
    }

    private static ActivityController<AssetBrowserActivity> launch() {
        return Robolectric.buildActivity(AssetBrowserActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup();
    }

    /** Waits until the chain has handed on to market initialization, which writes the sync time. */
    private static void waitForSync() {
        TestHosts.waitFor(new TestHosts.Condition() {
            public boolean holds() {
                // Both the normal path and the accepted-update path end in this write, so the key
                // shows that the chain ran through.
                return prefs().contains("last_sync_time");
            }
        });
    }

    /** Launches with a catalog naming version 1.1, waits for the notice and accepts it. */
    private ActivityController<AssetBrowserActivity> acceptUpdate() throws Exception {
        // The catalog names market version 1.1 and its package path; the assertions below expect
        // this to raise the update notice.
        serveCatalog("marketversion=1.1\npackage=apks/market.apk\n");
        mHosts.startStoreApi();
        ActivityController<AssetBrowserActivity> home = launch();
        TestHosts.waitFor(new TestHosts.Condition() {
            public boolean holds() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Context context = RuntimeEnvironment.getApplication();
        // The title and message are compared with the resources, with "1.1" formatted into the
        // message, so the version shown must come from the served catalog.
        assertEquals(context.getString(R.string.market_update_required_title),
                shadowOf(dialog).getTitle().toString());
        assertEquals(context.getString(R.string.market_update_required_message, "1.1"),
                shadowOf(dialog).getMessage().toString());
        // Sync has not yet happened while the notice is open: the chain waits for the user before
        // going on.
        assertFalse(prefs().contains("last_sync_time"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForSync();
        return home;
    }

    /**
     * The host completes the store's download with the given status and tells the app, as the
     * system does; the user then leaves the store. Returns the broadcasts the system's updater
     * receives.
     */
    private static List<Intent> hostCompletesUpdateDownload(
            ActivityController<AssetBrowserActivity> home, int status) {
        Context context = RuntimeEnvironment.getApplication();
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // Request 0 is the market package download started after accepting; its status is set
        // before the completion broadcast, so the app reads success or failure from it.
        shadowOf(shadowOf(dm).getRequest(0)).setStatus(status);
        final List<Intent> received = new ArrayList<Intent>();
        BroadcastReceiver host = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        // Matches the updater broadcast with a content URI; the same receiver also takes
        // DOWNLOAD_COMPLETE, so the wait below ends once the completion broadcast is delivered.
        IntentFilter updater = new IntentFilter("com.android.vending.UPDATE_MARKET");
        updater.addDataScheme("content");
        context.registerReceiver(host, updater, Context.RECEIVER_EXPORTED);
        context.registerReceiver(host, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                Context.RECEIVER_EXPORTED);
        // Download id 0 matches request index 0 whose status was set above.
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        TestHosts.waitFor(new TestHosts.Condition() {
            public boolean holds() {
                return !received.isEmpty();
            }
        });
        // Cleared so that the returned list holds only what is sent after the user leaves, not the
        // completion broadcast itself.
        received.clear();
        // Leaving the screen is what hands the downloaded package on; idling the main looper
        // delivers whatever that sends.
        home.pause().stop();
        ShadowLooper.idleMainLooper();
        return received;
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("vending_preferences", 0);
    }

    private static void assertNoUpdateNotice() {
        String title = RuntimeEnvironment.getApplication().getString(
                R.string.market_update_required_title);
        // Checks every dialog shown, not only the latest, so an update notice followed by another
        // dialog is still caught.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof AlertDialog
                    && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle())));
        }
    }

    @Test
    public void launchRunsTheWholeChainWithoutTerms() throws Exception {
        mHosts.startCatalog();
        mHosts.startStoreApi();
        PackageInfo notes = new PackageInfo();
        notes.packageName = "com.example.notes";
        notes.versionCode = 3;
        // Installs a package in the shadow package manager so that reconciliation finds an
        // installed app; its version code 3 must appear in the local asset row.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(notes);
        Activity home = launch().get();
        TestHosts.waitFor(new TestHosts.Condition() {
            public boolean holds() {
                // Waits for "reconciled_version" to reach 1, the value the assertions below
                // expect, so all chain steps before reconciliation have run.
                return prefs().getInt("reconciled_version", 0) == 1;
            }
        });
        // InitializeMarketAction synced metadata and reconciled this version and installed apps.
        assertEquals(1, prefs().getInt("reconciled_version", 0));
        LocalAssetInfo row = ServiceLocator.getLocalAssetDatabase()
                .getLocalAssetByPackageName("com.example.notes");
        assertEquals(LocalAssetInfo.AssetState.INSTALLED, row.getState());
        assertEquals(3, row.getVersionCode());
        assertTrue(prefs().contains("last_sync_time"));
        assertNoUpdateNotice();
        // The legacy catalog counts the terms as accepted, so the screen is not forwarded.
        Intent next = shadowOf(home).getNextStartedActivity();
        // A null next intent also passes, because then nothing was started at all.
        assertTrue(next == null || !TosActivity.class.getName().equals(
                next.getComponent().getClassName()));
    }

    @Test
    public void catalogNamingNewerVersionTellsUserAndUpdateGoesOn() throws Exception {
        acceptUpdate();
        Context context = RuntimeEnvironment.getApplication();
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The download URI ends with the package path from apps.txt, so the download follows the
        // catalog entry.
        assertTrue(shadowOf(shadowOf(dm).getRequest(0)).getUri().toString().endsWith("/apks/market.apk"));
        assertTrue(prefs().contains("last_sync_time"));
    }

    @Test
    public void downloadedUpdateReachesTheSystemUpdaterOnceTheUserLeaves() throws Exception {
        List<Intent> updater = hostCompletesUpdateDownload(acceptUpdate(),
                DownloadManager.STATUS_SUCCESSFUL);
        assertEquals(1, updater.size());
        // Exactly one updater broadcast, carrying the content URI for download id 0 as its data.
        assertEquals(DownloadManagerUtil.getContentUriForDownloadId(0), updater.get(0).getData());
    }

    @Test
    public void failedUpdateDownloadReachesNoUpdater() throws Exception {
        // With a failed status nothing reaches the updater when the user leaves.
        assertTrue(hostCompletesUpdateDownload(acceptUpdate(), DownloadManager.STATUS_FAILED)
                .isEmpty());
    }

    @Test
    public void unreadableCatalogDoesNotStopTheChain() throws Exception {
        // Without apps.txt the chain must still reach sync and must show no update notice.
        serveCatalog(null);
        mHosts.startStoreApi();
        launch();
        waitForSync();
        assertTrue(prefs().contains("last_sync_time"));
        assertNoUpdateNotice();
    }

    @Test
    public void versionsCompareNumericallyPartByPart() {
        // Parts compare as numbers: 10 is greater than 9, so "1.10" is newer although it sorts
        // lower as a string; "1.0.0" is not newer than "1.0", and "0.9" is older than "1.0".
        assertTrue(MandatoryMarketUpdateAction.isNewer("1.10", "1.9"));
        assertFalse(MandatoryMarketUpdateAction.isNewer("1.0.0", "1.0"));
        assertFalse(MandatoryMarketUpdateAction.isNewer("0.9", "1.0"));
    }

    @Test
    public void termsScreenReturnsAcceptedAtOnceWithLegacyCatalog() throws Exception {
        mHosts.startCatalog();
        // Only the catalog server runs here, with no store API; the terms screen must still finish
        // on its own with RESULT_OK.
        Activity tos = Robolectric.buildActivity(TosActivity.class).setup().get();
        TestHosts.waitForFinishing(tos);
        assertTrue(tos.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tos).getResultCode());
    }

    @Test
    public void parentalControlOnStopsTheChainAndOkLeaves() throws Exception {
        // SettingsActivity only serves as a BaseActivity that hosts the checker's dialog.
        BaseActivity home = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        final boolean[] ranNext = {false};
        ParentalControlChecker checker = new ParentalControlChecker();
        // This next action only records that it ran, so the test can tell whether the gate passed
        // control on.
        checker.setNext(new ChainAction() {
            public void runAction(ActivityAccessor activity) {
                ranNext[0] = true;
            }

            public void setNext(ChainAction next) {
            }
        });
        checker.setActivityAccessor(home);
        // The state is built with parental control on, and running the result handler directly
        // skips fetching that state.
        checker.setParentalControlState(new ParentalControlState(true, null));
        checker.getPcResultHandler().run();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.notification_parental_control_enabled_title),
                shadowOf(dialog).getTitle().toString());
        // With parental control on, the chain stops at the dialog instead of running the next
        // action.
        assertFalse(ranNext[0]);
        // Pressing OK closes the screen: once the looper has run the posted work, the activity is
        // finishing.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(home.isFinishing());
    }
}
