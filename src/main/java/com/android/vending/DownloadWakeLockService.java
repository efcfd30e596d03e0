/*
 * Keeps a wake lock held while the local asset database lists any asset in the DOWNLOADING state.
 * Callers invoke sync, which starts the service. Each start command rechecks the database. If
 * downloads are active, it acquires a screen-dim lock when the app is visible or a partial lock
 * otherwise; if nothing is downloading, it releases the lock and stops itself. The lock and its
 * level are the only state, and onDestroy releases the lock.
 */
package com.android.vending;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import com.android.vending.api.LocalAssetDatabase;
import com.android.vending.model.LocalAssetInfo;
import com.android.vending.util.Log;

/**
 * Keeps the device from sleeping while downloads are active, and releases the lock when done.
 */
public class DownloadWakeLockService extends Service {

    private static final String FOREGROUND_WAKE_LOCK_TAG = "vending:download_screen";
    private static final String BACKGROUND_WAKE_LOCK_TAG = "vending:download_background";

    private PowerManager.WakeLock mWakeLock;
    /**
     * -1 means no lock exists; otherwise it records the level the current lock was created with.
     */
    private int mWakeLockLevel = -1;

    /**
     * Ensure the wake lock service is running or stopped based on active download state.
     */
    public static void sync(Context context) {
        if (context == null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        // Each call delivers a new start command, which rechecks download state even when the
        // service is already running.
        appContext.startService(new Intent(appContext, DownloadWakeLockService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        syncWakeLockState(startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        syncWakeLockState(startId);
        // START_STICKY asks the system to recreate the service after it is killed, so the recheck
        // runs again.
        return START_STICKY;
    }

    private void syncWakeLockState(int startId) {
        if (hasActiveDownloads()) {
            acquireWakeLock(resolveWakeLockLevel());
        } else {
            releaseWakeLock();
            // stopSelf(startId) stops only if startId is the latest start request, so a newer sync
            // already queued keeps the service alive.
            stopSelf(startId);
        }
    }

    private int resolveWakeLockLevel() {
        VendingApplication app = VendingApplication.getVendingApplication();
        return (app != null && app.isAppVisible())
                ? PowerManager.SCREEN_DIM_WAKE_LOCK
                : PowerManager.PARTIAL_WAKE_LOCK;
    }

    private boolean hasActiveDownloads() {
        LocalAssetDatabase db = ServiceLocator.getLocalAssetDatabase();
        if (db == null) {
            return false;
        }
        String[] downloading = db.getAssetsForAssetState(
                LocalAssetInfo.AssetState.DOWNLOADING);
        return downloading != null && downloading.length > 0;
    }

    private void acquireWakeLock(int wakeLockLevel) {
        // When visibility changes the level, for example from dim to partial, the old lock is
        // released so a new one is built with the matching level and tag.
        if (mWakeLock != null && mWakeLockLevel != wakeLockLevel) {
            releaseWakeLock();
        }
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm == null) {
                Log.w("PowerManager unavailable; unable to keep device awake during downloads.");
                return;
            }
            mWakeLockLevel = wakeLockLevel;
            mWakeLock = pm.newWakeLock(
                    wakeLockLevel,
                    wakeLockLevel == PowerManager.SCREEN_DIM_WAKE_LOCK
                            ? FOREGROUND_WAKE_LOCK_TAG
                            : BACKGROUND_WAKE_LOCK_TAG);
            // The lock is not reference counted, so repeated acquire calls from later syncs are
            // undone by a single release.
            mWakeLock.setReferenceCounted(false);
        }
        if (!mWakeLock.isHeld()) {
            mWakeLock.acquire();
            if (wakeLockLevel == PowerManager.SCREEN_DIM_WAKE_LOCK) {
                Log.i("Held dim wake lock while downloads are active in the foreground.");
            } else {
                Log.i("Held partial wake lock while downloads are active in the background.");
            }
        }
    }

    private void releaseWakeLock() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            mWakeLock = null;
            mWakeLockLevel = -1;
            Log.i("Released download wake lock.");
        } else {
            mWakeLock = null;
            mWakeLockLevel = -1;
        }
    }

    @Override
    public void onDestroy() {
        releaseWakeLock();
        super.onDestroy();
    }
}
