/*
 * Drives the store's package lifecycle end to end under Robolectric against stub catalog and store
 * API hosts: installing from the details screen, the My Downloads list, uninstalling with a reason
 * or a report, refunds on removal, local database repair, and pushed install, remove and decline
 * messages. Each test seeds the local asset database and Robolectric's package manager, then plays
 * the host by hand. It runs started services itself, adds or removes packages, and sends package
 * broadcasts through deliver, which honours manifest filters. Work runs off the main thread, so
 * checks poll through the wait helpers before asserting. Results are read from the database,
 * views, notifications and the requests the store API stub received.
 */
package com.android.vending;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ApplicationPackageManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.api.LegacyCatalogSource;
import com.android.vending.api.LocalAssetDatabase;
import com.android.vending.model.Asset;
import com.android.vending.model.AssetRequest;
import com.android.vending.model.LocalAssetInfo;
import com.android.vending.model.LocalAssetInfo.AssetState;
import com.android.vending.model.UninstallReasonRequest;
import com.android.vending.stubs.StoreApiServer;
import com.android.vending.util.Base64;
import com.google.common.io.protocol.ProtoBuf;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Install, my downloads, uninstall and refund, package tracking, local DB sync, update
 * notifications and push messages. The test does the host's part: it answers the space check,
 * runs started services, installs and removes packages and delivers broadcasts as the manifest
 * filters them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PackageJobsTest.ShadowStorage.class)
public class PackageJobsTest {
    /**
     * Package name of the catalog's Notes app; it also names the APK file under stubs/catalog/apks
     * that the push test reads.
     */
    private static final String NOTES = "com.example.notes";

    /** The host answers the space check (Robolectric's package manager never calls back). */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class ShadowStorage extends ShadowApplicationPackageManager {
        /**
         * Reports success at once, so the space check before an install always passes and the
         * download goes on; a RemoteException fails the test as an AssertionError.
         */
        @Implementation
        protected void freeStorageAndNotify(long size, IPackageDataObserver observer) {
            try {
                observer.onRemoveCompleted(null, true);
            } catch (RemoteException e) {
                throw new AssertionError(e);
            }
        }
    }

    private final TestHosts mHosts = new TestHosts();
    /**
     * Base URL of the catalog host; the push tests append apks/ and the file name to build a blob
     * URL.
     */
    private String mCatalog;
    /**
     * Store API stub: tests read the requests it received, and stopping it makes store calls fail.
     */
    private StoreApiServer mApi;
    private Application mApp;
    private LocalAssetDatabase mDb;

    /**
     * Without the reconciled-version key, package broadcasts are ignored, as
     * packageBroadcastsBeforeMarketInitializationAreIgnored shows by removing it.
     */
    @Before
    public void setUp() throws Exception {
        mCatalog = mHosts.startCatalog();
        mApi = mHosts.startStoreApi();
        mApp = RuntimeEnvironment.getApplication();
        mDb = ServiceLocator.getLocalAssetDatabase();
        // The store has been used before: the market was initialized and synced today.
        mApp.getSharedPreferences("vending_preferences", 0).edit()
                .putInt(InitializeMarketAction.RECONCILED_VERSION_KEY, 1)
                .putLong("last_sync_time", System.currentTimeMillis()).commit();
    }

    @After
    public void tearDown() {
        mHosts.stop();
    }

    @Test
    public void installFreeAppFromDetailsScreen() throws Exception {
        String id = catalogId("Notes");
        AssetInfoActivity details = openDetails(id, R.id.installbutton);
        // Clicking install queues the download and moves on: the details screen finishes and the
        // next activity started is My Downloads.
        details.findViewById(R.id.installbutton).performClick();
        TestHosts.waitForFinishing(details);
        assertTrue(details.isFinishing());
        Intent next = shadowOf(mApp).getNextStartedActivity();
        assertEquals(MyDownloadsActivity.class.getName(), next.getComponent().getClassName());
        MyDownloadsActivity downloads =
                Robolectric.buildActivity(MyDownloadsActivity.class, next).setup().get();
        final ListView list = (ListView) downloads.findViewById(R.id.list_view);
        // Two rows: a section header and the Notes row under it.
        waitForRows(list, 2);

        // The click only started the install service; the test runs it, which downloads the APK
        // and starts the installer activity.
        runStartedInstallService();
        Intent installer = waitForInstaller();
        waitForState(id, AssetState.INSTALLING);
        TestHosts.waitFor(new TestHosts.Condition() {
            public boolean holds() {
                return list.getAdapter().getCount() > 1
                        && text(list, 1).contains(mApp.getString(R.string.installing));
            }
        });
        assertTrue(text(list, 1).contains(mApp.getString(R.string.installing)));
        // The installer intent carries the downloaded file's path with the package-archive type,
        // and that file must be non-empty.
        assertEquals("application/vnd.android.package-archive", installer.getType());
        final File apk = new File(installer.getData().getPath());
        assertTrue(apk.length() > 0);

        // The host installs version 3 and broadcasts PACKAGE_ADDED; the row turns INSTALLED, the
        // downloaded file is removed and the list shrinks to one row.
        hostInstalls(NOTES, 3);
        waitForState(id, AssetState.INSTALLED);
        TestHosts.waitFor(new TestHosts.Condition() {
            public boolean holds() {
                return !apk.exists() && list.getAdapter().getCount() == 1;
            }
        });
        // The stored version code is the one the host installed.
        assertEquals(3, mDb.getLocalAsset(id).getVersionCode());
        assertFalse(apk.exists());
        assertEquals(1, list.getAdapter().getCount());
        // Reopening details now waits for the uninstall button, which replaces the install button.
        AssetInfoActivity installed = openDetails(id, R.id.uninstallbutton);
        assertEquals(View.GONE, installed.findViewById(R.id.installbutton).getVisibility());
        assertEquals(View.VISIBLE, installed.findViewById(R.id.uninstallbutton).getVisibility());
    }

    @Test
    public void cancelDownloadFromDetailsScreen() throws Exception {
        String id = catalogId("Notes");
        openDetails(id, R.id.installbutton).findViewById(R.id.installbutton).performClick();
        // Before the service runs, the row is DOWNLOAD_PENDING, and the details screen offers
        // cancel instead of install.
        waitForState(id, AssetState.DOWNLOAD_PENDING);
        AssetInfoActivity details = openDetails(id, R.id.canceldownloadbutton);
        assertEquals(View.VISIBLE, details.findViewById(R.id.canceldownloadbutton).getVisibility());
        details.findViewById(R.id.canceldownloadbutton).performClick();
        // Cancel only marks the row, and it does so at once on the main thread, before any service
        // runs.
        assertEquals(AssetState.DOWNLOAD_CANCEL_PENDING, mDb.getStateOfAsset(id));

        // Running the queued install service acts on the cancel mark and ends in
        // DOWNLOAD_CANCELLED instead of downloading.
        runStartedInstallService();
        waitForState(id, AssetState.DOWNLOAD_CANCELLED);
        TestHosts.waitForShown(details, R.id.installbutton);
        assertEquals(View.VISIBLE, details.findViewById(R.id.installbutton).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.canceldownloadbutton).getVisibility());
        // Drains every started activity: none may carry a type, so no installer was launched for
        // the APK type.
        for (Intent started; (started = shadowOf(mApp).getNextStartedActivity()) != null; ) {
            assertNull(started.getType());
        }
    }

    @Test
    public void myDownloadsListsDownloadingAndInstalledAppsAndSetsUpdateNotifications() {
        String notes = catalogId("Notes");
        String calculator = catalogId("Calculator");
        // One installed row whose package is present and one pending download, so both sections of
        // the list appear.
        installedRow(notes, NOTES, null);
        mDb.insertDownloadPendingAsset(calculator, "com.example.calculator", Uri.EMPTY,
                Asset.AssetType.APPLICATION.getValue(), false, null, null);
        MyDownloadsActivity downloads =
                Robolectric.buildActivity(MyDownloadsActivity.class).setup().get();
        ListView list = (ListView) downloads.findViewById(R.id.list_view);
        // Four rows: downloading header, Calculator, My Downloads header, Notes; the downloading
        // section comes first.
        waitForRows(list, 4);
        assertEquals(4, list.getAdapter().getCount());
        assertEquals(mApp.getString(R.string.downloading_section), text(list, 0));
        assertTrue(text(list, 1).contains("Calculator"));
        assertEquals(mApp.getString(R.string.my_downloads_section), text(list, 2));
        assertTrue(text(list, 3).contains("Notes"));

        assertTrue(shadowOf(downloads).clickMenuItem(R.id.notifications_item));
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the notification options, confirmed with the positive button, turns
        // notify_updates off.
        shadowOf(options).clickOnItem(1);
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(mApp.getSharedPreferences("vending_preferences", 0)
                .getBoolean("notify_updates", true));
        // With update notifications off, the updates receiver posts nothing even for three
        // updates.
        new UpdatesAvailableReceiver().onReceive(mApp, new Intent().putExtra("num_updates", "3"));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void uninstallWithReasonFromDetailsScreen() throws Exception {
        String id = catalogId("Notes");
        // startUninstall confirms the uninstall; hostCompletesUninstall lets the package manager
        // answer the delete and broadcasts the removal.
        UninstallActivity uninstall = hostCompletesUninstall(startUninstall(id));
        chooseReason(uninstall, R.id.uninstall_reason_storage);
        assertTrue(uninstall.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(uninstall).getResultCode());

        // The reason is the first request the store receives: field 1 holds the asset id, field 2
        // the reason's RPC id.
        ProtoBuf reason = waitForReceived(1).get(0);
        assertEquals(id, reason.getString(1));
        assertEquals(UninstallReasonRequest.Reason.NEED_STORAGE.getRpcId(), reason.getInt(2));
    }

    @Test
    public void refusedUninstallShowsTheFailureMessage() throws Exception {
        String id = catalogId("Notes");
        UninstallActivity uninstall = startUninstall(id);
        // Takes the delete observer Robolectric stored for the package out of its private map, so
        // it is answered only once, and answers it with the device-policy failure code.
        Map<String, IPackageDeleteObserver> pending = ReflectionHelpers.getStaticField(
                ShadowPackageManager.class, "pendingDeleteCallbacks");
        pending.remove(NOTES).packageDeleted(NOTES,
                PackageManager.DELETE_FAILED_DEVICE_POLICY_MANAGER);
        waitForStatusStep(uninstall);
        assertEquals(View.VISIBLE,
                uninstall.findViewById(R.id.uninstall_failed_message).getVisibility());
        // The failed delete leaves the row UNINSTALL_FAILED, and the status step shows the failure
        // message.
        assertEquals(AssetState.UNINSTALL_FAILED, mDb.getStateOfAsset(id));
    }

    @Test
    public void maliciousReasonReportsTheApp() throws Exception {
        String id = catalogId("Notes");
        UninstallActivity uninstall = hostCompletesUninstall(startUninstall(id));
        chooseReason(uninstall, R.id.uninstall_reason_malicious);
        // The malicious reason does not finish the screen; it opens a report dialog whose send
        // button stays disabled until a message is entered.
        assertFalse(uninstall.isFinishing());
        AlertDialog report = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(report.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((TextView) report.findViewById(R.id.flag_message)).setText("Sends texts");
        report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(uninstall.isFinishing());

        // Two requests arrive: the uninstall reason first, then the report, with the asset id in
        // field 1 and the typed message in field 6.
        ProtoBuf flag = waitForReceived(2).get(1);
        assertEquals(id, flag.getString(1));
        assertEquals(4, flag.getInt(5));
        assertEquals("Sends texts", flag.getString(6));
    }

    @Test
    public void refundAfterRemovalIsRefusedWithNotification() throws Exception {
        String id = catalogId("Notes");
        // A refund timeout an hour ahead means removing the app starts a refund attempt, which is
        // refused here.
        long refundTimeout = System.currentTimeMillis() + 3600000L;
        installedRow(id, NOTES, refundTimeout);
        hostRemoves(NOTES, false);
        assertEquals(AssetState.UNINSTALLED, mDb.getStateOfAsset(id));

        assertEquals(mApp.getString(R.string.notification_not_refundable_message, NOTES),
                shadowOf(waitForNotification()).getContentText());
        // The refusal leaves the stored refund timeout unchanged.
        assertEquals(Long.valueOf(refundTimeout), mDb.getLocalAsset(id).getRefundTimeout());
    }

    @Test
    public void refundThatCannotReachTheStoreShowsRetryableFailure() throws Exception {
        installedRow("a1", NOTES, System.currentTimeMillis() + 3600000L);
        // With the store API stopped, the refund request cannot be sent, so the notification shows
        // the retryable failure text instead of a refusal.
        mApi.stop();
        hostRemoves(NOTES, false);
        assertEquals(mApp.getString(R.string.notification_refund_failed_message, NOTES),
                shadowOf(waitForNotification()).getContentText());
    }

    @Test
    public void upgradeKeepsAppInstalledWithNewVersionAndRequestsNoRefund() throws Exception {
        installedRow("a1", NOTES, System.currentTimeMillis() + 3600000L);
        // EXTRA_REPLACING marks the removal as half of an upgrade: the row goes UNINSTALLED, no
        // refund notification follows, and the next PACKAGE_ADDED brings the row back as INSTALLED
        // with version 4.
        hostRemoves(NOTES, true);
        assertEquals(AssetState.UNINSTALLED, mDb.getStateOfAsset("a1"));
        hostInstalls(NOTES, 4);
        waitForState("a1", AssetState.INSTALLED);
        assertEquals(4, mDb.getLocalAsset("a1").getVersionCode());
        assertTrue(notifications().isEmpty());
        // The upgrade also starts the check-in database update service.
        assertNotNull(
                nextStartedService(PackageMonitorReceiver.UpdateCheckinDatabaseService.class));
    }

    @Test
    public void packageBroadcastsBeforeMarketInitializationAreIgnored() throws Exception {
        installedRow("a1", NOTES, null);
        // Removing the reconciled-version key makes the market count as not initialized, so the
        // removal broadcast leaves the row INSTALLED.
        mApp.getSharedPreferences("vending_preferences", 0).edit()
                .remove(InitializeMarketAction.RECONCILED_VERSION_KEY).commit();
        hostRemoves(NOTES, false);
        assertEquals(AssetState.INSTALLED, mDb.getStateOfAsset("a1"));
    }

    @Test
    public void localDbSyncCorrectsInstallingAndUninstallingStates() throws Exception {
        // Three rows disagree with the package manager: done is INSTALLING and its package is
        // present at version 2, lost is INSTALLING with no package, and kept is UNINSTALLING
        // though its package is still installed.
        installedPackage(NOTES, 2);
        mDb.insertDownloadPendingAsset("done", NOTES, Uri.EMPTY, 1, false, null, null);
        mDb.updateStateOfAsset("done", NOTES, AssetState.INSTALLING, null);
        mDb.insertDownloadPendingAsset("lost", "com.example.gone", Uri.EMPTY, 1, false, null,
                null);
        mDb.updateStateOfAsset("lost", "com.example.gone", AssetState.INSTALLING, null);
        installedRow("kept", "com.example.kept", null);
        mDb.updateStateOfAsset("kept", "com.example.kept", AssetState.UNINSTALLING, null);
        LocalDbSyncService.activateAfterTests();
        // Marks a sync as required; the service clears that flag when it finishes, which the poll
        // below waits for.
        LocalDbSyncService.installationOrUninstallationInitiated(mApp);

        Robolectric.buildService(LocalDbSyncService.class).create().startCommand(0, 1);
        TestHosts.waitFor(new TestHosts.Condition() {
            public boolean holds() {
                return !LocalDbSyncService.isSyncRequired(mApp);
            }
        });
        assertFalse(LocalDbSyncService.isSyncRequired(mApp));
        // The repairs: a present package becomes INSTALLED with its real version, a missing one
        // INSTALL_FAILED, and one still installed after an uninstall UNINSTALL_FAILED.
        assertEquals(AssetState.INSTALLED, mDb.getStateOfAsset("done"));
        assertEquals(2, mDb.getLocalAsset("done").getVersionCode());
        assertEquals(AssetState.INSTALL_FAILED, mDb.getStateOfAsset("lost"));
        assertEquals(AssetState.UNINSTALL_FAILED, mDb.getStateOfAsset("kept"));
    }

    @Test
    public void updatesAvailableNotificationOpensMyDownloads() {
        // num_updates is a string extra; for 2 the content text is the plural message for two, and
        // the content intent opens My Downloads.
        new UpdatesAvailableReceiver().onReceive(mApp, new Intent().putExtra("num_updates", "2"));
        Notification updates = notifications().get(0);
        assertEquals(mApp.getResources().getQuantityString(
                R.plurals.notification_updates_available_message, 2, 2),
                shadowOf(updates).getContentText());
        assertEquals(MyDownloadsActivity.class.getName(), shadowOf(updates.contentIntent)
                .getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void pushMessagesInstallRemoveAndDecline() throws Exception {
        // Reads the catalog's APK so the push can carry its true size and digest.
        byte[] apk = Files.readAllBytes(new File("stubs/catalog/apks/" + NOTES + ".apk").toPath());
        Intent install = push("INSTALL_ASSET", "p1");
        install.putExtra("asset_package", NOTES);
        install.putExtra("asset_blob_url", mCatalog + "apks/com.example.notes.apk");
        // The signature is the APK's SHA-1 digest in web-safe Base64, and the size is its byte
        // count as a decimal string.
        install.putExtra("asset_signature",
                Base64.encodeWebSafe(MessageDigest.getInstance("SHA-1").digest(apk), false));
        install.putExtra("asset_size", Integer.toString(apk.length));
        install.putExtra("asset_type", "APPLICATION");
        // A handled push install sets the broadcast result to RESULT_OK and starts the install
        // service, which the test then runs.
        assertEquals(Activity.RESULT_OK, deliver(install));
        runStartedInstallService();
        assertNotNull(waitForInstaller());
        hostInstalls(NOTES, 1);
        waitForState("p1", AssetState.INSTALLED);

        // A remove push starts the uninstall at once: the row goes UNINSTALLING and a notification
        // names the removed app.
        deliver(push("REMOVE_ASSET", "p1"));
        assertEquals(AssetState.UNINSTALLING, mDb.getStateOfAsset("p1"));
        assertEquals(mApp.getString(R.string.notification_asset_removed_status, "Notes"),
                notifications().get(0).tickerText);
        // Completing the pending delete and broadcasting the removal finish the uninstall, leaving
        // the row UNINSTALLED.
        shadowOf(mApp.getPackageManager()).doPendingUninstallCallbacks();
        hostRemoves(NOTES, false);
        assertEquals(AssetState.UNINSTALLED, mDb.getStateOfAsset("p1"));

        // A decline acts on an existing row; with show_notification set to true it marks the row
        // DOWNLOAD_DECLINED and posts a notification, the last one posted.
        mDb.insertDownloadPendingAsset("p2", NOTES, Uri.EMPTY, 1, false, null, null);
        Intent decline = push("DECLINE_ASSET", "p2").putExtra("show_notification", "true");
        deliver(decline);
        assertEquals(AssetState.DOWNLOAD_DECLINED, mDb.getStateOfAsset("p2"));
        assertEquals(mApp.getString(R.string.notification_download_declined_status, "Notes"),
                notifications().get(notifications().size() - 1).tickerText);
    }

    @Test
    public void pushInstallIgnoresUntrustedAndRepeatedTickles() throws Exception {
        // A push not from a trusted server starts no install service, and neither does a trusted
        // one without the INSTALL_ASSET category.
        Intent untrusted = push("INSTALL_ASSET", "p1").putExtra("from_trusted_server", false);
        deliver(untrusted);
        assertNull(nextStartedService(InstallAssetReceiver.InstallAssetService.class));
        Intent withoutCategory = new Intent(untrusted).putExtra("from_trusted_server", true);
        withoutCategory.removeCategory("INSTALL_ASSET");
        deliver(withoutCategory);
        assertNull(nextStartedService(InstallAssetReceiver.InstallAssetService.class));

        // Tickle id 7 tags the push; the copy below keeps it and changes only the asset id, so the
        // second delivery is a repeat.
        Intent install = push("INSTALL_ASSET", "p1").putExtra("tickle_id", "7")
                .putExtra("asset_blob_url", mCatalog + "apks/com.example.notes.apk")
                .putExtra("asset_type", "APPLICATION");
        deliver(install);
        runStartedInstallService();
        deliver(new Intent(install).putExtra("assetid", "p2"));
        runStartedInstallService();
        // The first download has ended, so a second install would have its row by now.
        TestHosts.waitFor(new TestHosts.Condition() {
            public boolean holds() {
                AssetState state = mDb.getStateOfAsset("p1");
                return state != null && state != AssetState.DOWNLOAD_PENDING
                        && state != AssetState.DOWNLOADING;
            }
        });
        assertNotNull(mDb.getStateOfAsset("p1"));
        // The repeated tickle made no row for p2.
        assertNull(mDb.getStateOfAsset("p2"));
    }

    /**
     * Finds the catalog id of the asset with exactly this title through the legacy catalog source;
     * a failed query or no match fails the test with an AssertionError.
     */
    private String catalogId(String title) {
        try {
            for (Asset asset : LegacyCatalogSource.queryAssets(new AssetRequest()).getAssets()) {
                if (title.equals(asset.getTitle())) {
                    return asset.getId();
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError(title);
    }

    /** Opens the details screen and waits until it has loaded and shows the given button. */
    private AssetInfoActivity openDetails(String id, int shownButton) {
        Intent intent = new Intent(Intent.ACTION_VIEW).setClass(mApp, AssetInfoActivity.class)
                .putExtra("assetid", id);
        AssetInfoActivity details =
                Robolectric.buildActivity(AssetInfoActivity.class, intent).setup().get();
        TestHosts.waitForShown(details, shownButton);
        return details;
    }

    /**
     * Seeds an installed Notes row, taps uninstall on its details screen and confirms the dialog;
     * the test builds the uninstall activity from the intent that started. Returns once the row is
     * UNINSTALLING, with the delete still pending in the package manager.
     */
    private UninstallActivity startUninstall(String id) throws Exception {
        installedRow(id, NOTES, null);
        AssetInfoActivity details = openDetails(id, R.id.uninstallbutton);
        details.findViewById(R.id.uninstallbutton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(details).getNextStartedActivity();
        UninstallActivity uninstall =
                Robolectric.buildActivity(UninstallActivity.class, intent).setup().get();
        waitForState(id, AssetState.UNINSTALLING);
        return uninstall;
    }

    /** The host removes the package, and the screen moves on to its status step. */
    private UninstallActivity hostCompletesUninstall(UninstallActivity uninstall)
            throws Exception {
        shadowOf(mApp.getPackageManager()).doPendingUninstallCallbacks();
        hostRemoves(NOTES, false);
        waitForStatusStep(uninstall);
        // A successful removal keeps the failure message hidden.
        assertEquals(View.GONE,
                uninstall.findViewById(R.id.uninstall_failed_message).getVisibility());
        return uninstall;
    }

    private static void waitForStatusStep(UninstallActivity uninstall) {
        TestHosts.waitForShown(uninstall, R.id.uninstall_status_step);
        assertEquals(View.VISIBLE,
                uninstall.findViewById(R.id.uninstall_status_step).getVisibility());
    }

    /**
     * Selects a reason's radio button, then presses the left button to send it.
     */
    private static void chooseReason(UninstallActivity uninstall, int radioId) {
        uninstall.findViewById(radioId).performClick();
        uninstall.findViewById(R.id.left_button).performClick();
    }

    /**
     * Waits for at least count requests, then insists on exactly count, so an extra request also
     * fails the test.
     */
    private List<ProtoBuf> waitForReceived(final int count) {
        TestHosts.waitFor(new TestHosts.Condition() {
            public boolean holds() {
                return mApi.getReceived().size() >= count;
            }
        });
        assertEquals(count, mApi.getReceived().size());
        return mApi.getReceived();
    }

    /** An INSTALLED row whose package the package manager has. */
    private void installedRow(String id, String pkg, Long refundTimeout) {
        // The package manager gets version 1; a null refund timeout gives a row with no refund
        // timeout.
        mDb.insertAsset(new LocalAssetInfo(id, AssetState.INSTALLED, 0, 0, 0, 0, 0,
                Asset.AssetType.APPLICATION.getValue(), pkg, Uri.EMPTY, false, "", refundTimeout,
                1, null));
        installedPackage(pkg, 1);
    }

    private void installedPackage(String pkg, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(mApp.getPackageManager()).installPackage(info);
    }

    /**
     * The package is added before the broadcast so receivers that read the package manager find it
     * and its version code.
     */
    private void hostInstalls(String pkg, int versionCode) throws Exception {
        installedPackage(pkg, versionCode);
        deliver(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
    }

    /**
     * Removed before the broadcast so receivers see the package gone; replacing sets
     * EXTRA_REPLACING, as an upgrade would.
     */
    private void hostRemoves(String pkg, boolean replacing) throws Exception {
        shadowOf(mApp.getPackageManager()).removePackage(pkg);
        deliver(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + pkg))
                .putExtra(Intent.EXTRA_REPLACING, replacing));
    }

    /**
     * Every push starts trusted and names the asset Notes; tests override extras or categories as
     * needed.
     */
    private static Intent push(String category, String assetId) {
        return new Intent("android.intent.action.GTALK_DATA_MESSAGE_RECEIVED")
                .addCategory(category).putExtra("from_trusted_server", true)
                .putExtra("assetid", assetId).putExtra("asset_name", "Notes");
    }

    /**
     * Delivers an ordered broadcast to each receiver whose manifest filter matches (Robolectric's
     * own delivery ignores the filters' categories and data) and returns the last result code.
     */
    private int deliver(Intent intent) throws Exception {
        int result = 0;
        for (ResolveInfo info : mApp.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            BroadcastReceiver receiver =
                    (BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance();
            // Each receiver gets a fresh pending result marked ordered, so it may set a result
            // code the caller can read.
            receiver.setPendingResult(new BroadcastReceiver.PendingResult(0, null, null, 0, true,
                    false, null, 0, 0));
            receiver.onReceive(mApp, intent);
            result = receiver.getResultCode();
        }
        // Runs work the receivers posted to the main thread before the caller checks the outcome.
        ShadowLooper.idleMainLooper();
        return result;
    }

    /**
     * Consumes started services in order, discarding those of other classes, and returns the first
     * match, or null once none remain.
     */
    private Intent nextStartedService(Class<?> serviceClass) {
        Intent service;
        while ((service = shadowOf(mApp).getNextStartedService()) != null) {
            if (serviceClass.getName().equals(service.getComponent().getClassName())) {
                return service;
            }
        }
        return null;
    }

    private void runStartedInstallService() {
        // Fails the test if no install service was started; otherwise it runs one start command,
        // as the host would.
        Intent service = nextStartedService(InstallAssetReceiver.InstallAssetService.class);
        assertNotNull(service);
        Robolectric.buildService(InstallAssetReceiver.InstallAssetService.class, service)
                .create().startCommand(0, 1);
    }

    /**
     * Polls until any activity is started and returns it, taking it off the queue; callers expect
     * it to be the installer.
     */
    private Intent waitForInstaller() {
        final Intent[] started = new Intent[1];
        TestHosts.waitFor(new TestHosts.Condition() {
            public boolean holds() {
                started[0] = shadowOf(mApp).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }

    private void waitForState(final String id, final AssetState state) {
        TestHosts.waitFor(new TestHosts.Condition() {
            public boolean holds() {
                return mDb.getStateOfAsset(id) == state;
            }
        });
        assertEquals(state, mDb.getStateOfAsset(id));
    }

    private Notification waitForNotification() {
        TestHosts.waitFor(new TestHosts.Condition() {
            public boolean holds() {
                return !notifications().isEmpty();
            }
        });
        // Returns the first notification once any has been posted.
        return notifications().get(0);
    }

    private static void waitForRows(final ListView list, final int count) {
        TestHosts.waitFor(new TestHosts.Condition() {
            public boolean holds() {
                // Requires an exact count, so a list with more rows keeps the poll waiting.
                return list.getAdapter() != null && list.getAdapter().getCount() == count;
            }
        });
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    private static String text(ListView list, int position) {
        return texts(list.getAdapter().getView(position, null, list));
    }

    /**
     * Joins the text of all TextViews under a view, depth first, each followed by a space; views
     * that are neither kind add nothing.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i))).append(' ');
        }
        return all.toString();
    }
}
