/*
 * Corrects local database records stuck in INSTALLING or UNINSTALLING by checking them against the
 * packages that are actually installed, on a background thread. onStart launches at most one sync
 * thread at a time through a static flag that is checked under the class lock. The thread runs the
 * sync, clears the flag and the stored sync-required preference, then stops the service.
 * installationOrUninstallationInitiated sets that preference and isSyncRequired reads it, and a
 * static test switch turns the service and both helpers into no-ops.
 */
package com.android.vending;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Process;

import com.android.vending.api.LocalAssetDatabase;
import com.android.vending.model.LocalAssetInfo;
import com.android.vending.model.LocalAssetInfo.AssetState;
import com.android.vending.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Makes sure the LocalAssetDatabase is in-sync with what is actually installed.
 */
public class LocalDbSyncService extends Service implements Runnable {

    private static final String PREF_DB_SYNC_REQUIRED = "local_db_sync_required";

    /**
     * While set, onStart stops the service at once, isSyncRequired reports false and
     * installationOrUninstallationInitiated stores nothing.
     */
    private static boolean mDeactivatedForTests = false;

    public static void deactivateForTests() {
        mDeactivatedForTests = true;
    }

    public static void activateAfterTests() {
        mDeactivatedForTests = false;
    }

    /**
     * True while a sync thread is running; it is checked and set under the class lock in onStart
     * and cleared by run.
     */
    private static boolean mRunning = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        if (mDeactivatedForTests) {
            stopSelf();
            return;
        }
        synchronized (LocalDbSyncService.class) {
            // A start that arrives while a sync is running is ignored; the running thread calls
            // stopSelf when it ends.
            if (mRunning) return;
            mRunning = true;
            Thread t = new Thread(this, "Vending-LocalDbSyncService");
            t.start();
        }
    }

    @Override
    public void run() {
        Log.d("Syncing local DB with package manager...");
        syncLocalDbWithPackageManager(this);
        mRunning = false;
        // The preference is cleared even when the sync returned early because nothing needed
        // fixing.
        setIsSyncRequired(this, false);
        Log.d("Syncing done.");
        stopSelf();
    }

    public static void syncLocalDbWithPackageManager(Context context) {
        // Lowers the priority of whichever thread calls this, including a caller other than run.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        LocalAssetDatabase localAssetDatabase = ServiceLocator.getLocalAssetDatabase();
        PackageManager packageManager = context.getPackageManager();

        // With no record in either state, the whole pass, including the package list query, is
        // skipped.
        if (!localAssetDatabase.hasInstallingOrUninstallingAssets()) {
            Log.d("No INSTALLING or UNINSTALLING assets.");
            return;
        }

        // Hold the database lock while the states are corrected.
        synchronized (localAssetDatabase) {
            // Indexes installed packages by name so that each record can be checked with a single
            // map lookup.
            List<PackageInfo> installedPackages = packageManager.getInstalledPackages(0);
            Map<String, PackageInfo> installedPackageNames = new HashMap<String, PackageInfo>(
                    installedPackages.size());
            for (PackageInfo pkgInfo : installedPackages) {
                installedPackageNames.put(pkgInfo.packageName, pkgInfo);
            }

            List<LocalAssetInfo> installingAssets = localAssetDatabase.getLocalAssets(null,
                    AssetState.INSTALLING, false);
            // For an INSTALLING record, a package that is present means INSTALLED at its reported
            // version code, and an absent one means INSTALL_FAILED.
            for (LocalAssetInfo localInfo : installingAssets) {
                AssetState actualState;
                Long versionCode = null;
                if (installedPackageNames.containsKey(localInfo.getPackageName())) {
                    actualState = AssetState.INSTALLED;
                    PackageInfo packageInfo = installedPackageNames.get(localInfo.getPackageName());
                    versionCode = Long.valueOf(packageInfo.versionCode);
                } else {
                    actualState = AssetState.INSTALL_FAILED;
                }
                localAssetDatabase.updateStateOfAsset(
                        localInfo.getServerId(), localInfo.getPackageName(), actualState, null,
                        versionCode);
                Log.d("Corrected state of asset %s from INSTALLING to %s.",
                        localInfo.getServerId(), actualState);
            }

            List<LocalAssetInfo> uninstallingAssets = localAssetDatabase.getLocalAssets(null,
                    AssetState.UNINSTALLING, false);
            // For an UNINSTALLING record, a package that is still present means UNINSTALL_FAILED
            // and an absent one means UNINSTALLED; no version code is passed here.
            for (LocalAssetInfo localInfo : uninstallingAssets) {
                AssetState actualState;
                if (installedPackageNames.containsKey(localInfo.getPackageName())) {
                    actualState = AssetState.UNINSTALL_FAILED;
                } else {
                    actualState = AssetState.UNINSTALLED;
                }
                localAssetDatabase.updateStateOfAsset(localInfo.getServerId(),
                        localInfo.getPackageName(), actualState, null);
                Log.d("Corrected state of asset %s from UNINSTALLING to %s.",
                        localInfo.getServerId(), actualState);
            }
        }
    }

    /**
     * False when the test switch is on or the flag was never stored.
     */
    public static boolean isSyncRequired(Context context) {
        if (mDeactivatedForTests) return false;
        SharedPreferences preferences =
                context.getSharedPreferences("vending_preferences", Context.MODE_PRIVATE);
        return preferences.getBoolean(PREF_DB_SYNC_REQUIRED, false);
    }

    public static void installationOrUninstallationInitiated(Context context) {
        if (mDeactivatedForTests) return;
        // Marks a sync as due; only a completed run of the service clears it again.
        setIsSyncRequired(context, true);
    }

    private static void setIsSyncRequired(Context context, boolean value) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                "vending_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
        prefsEditor.putBoolean(PREF_DB_SYNC_REQUIRED, value);
        // commit writes the change synchronously before returning.
        prefsEditor.commit();
    }

}
