package com.android.vending;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Checkin;

import com.android.vending.api.LocalAssetDatabase;
import com.android.vending.model.LocalAssetInfo;
import com.android.vending.util.Log;

import java.lang.reflect.Method;

/**
 * Receive messages to remove assets and perform them.
 */
public class RemoveAssetReceiver extends BroadcastReceiver {

    private PackageManager mPackageManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.intent.action.GTALK_DATA_MESSAGE_RECEIVED")) {
            // The result is set to OK before any filtering, so every message with this action
            // reports OK, including the ones dropped below.
            setResultCode(Activity.RESULT_OK);
            // Refuse messages not from the server.
            if (!intent.getBooleanExtra("from_trusted_server", false)) {
                return;
            }
            // Only REMOVE_ASSET messages are handled here.
            if (!intent.hasCategory("REMOVE_ASSET")) {
                return;
            }
            String assetId = intent.getStringExtra("assetid");
            // Having no assetId value effectively empties the message; do nothing.
            if (assetId == null) {
                return;
            }
            String name = intent.getStringExtra("asset_name");
            // Only the exact string "true" marks the asset malicious; a missing extra or any other
            // value counts as not malicious.
            boolean isConsideredMalicious = "true".equals(intent.getStringExtra("asset_malicious"));

            LocalAssetDatabase localAssetDatabase = ServiceLocator.getLocalAssetDatabase();
            LocalAssetInfo assetRecord = localAssetDatabase.getLocalAsset(assetId);

            // We only need to do something to this asset if it is listed in our local db.
            if (assetRecord != null) {
                // The user is told about the removal only when the record says INSTALLED. Removal
                // is still attempted for other states, and submitPackageForRemoval then refuses
                // any asset whose state is not INSTALLED.
                if (LocalAssetInfo.AssetState.INSTALLED == assetRecord.getState()) {
                    VendingNotificationManager notificationManager =
                            ServiceLocator.getVendingNotificationManager();
                    String statusBarTickerText = context.getString(
                            R.string.notification_asset_removed_status);
                    statusBarTickerText = String.format(statusBarTickerText, name);
                    String statusBarMessageText = context.getString(
                            R.string.notification_asset_removed_message);
                    String dialogTitle = context.getString(R.string.dialog_asset_removed_title);
                    String dialogMessage = AlertUtil.getAssetRemovedMessage(
                            context, name, isConsideredMalicious);
                    // The key is the asset id plus a fixed suffix, so repeated messages for one
                    // asset reuse the same key.
                    notificationManager.showAssetError(assetId + "REMOVED_MESSAGE",
                            statusBarTickerText, name, statusBarMessageText,
                            name, dialogMessage, true);
                }

                mPackageManager = context.getPackageManager();

                String assetPackageName = assetRecord.getPackageName();

                // If we're removing this package because it is malicious, delete all the package
                // names that use this same uid.
                if (isConsideredMalicious) {
                    try {
                        // getPackageInfo throws NameNotFoundException when the package is not on
                        // the device; the catch below then skips this whole branch, including the
                        // logging and every removal.
                        PackageInfo packageInfo = mPackageManager.getPackageInfo(assetPackageName,
                                0);
                        String[] packageNames =
                                mPackageManager.getPackagesForUid(packageInfo.applicationInfo.uid);
                        // Every package sharing the uid is removed, the asset's own package among
                        // them, and each is logged under the asset id from the message.
                        for (String removePackageName : packageNames) {
                            Checkin.logEvent(context.getContentResolver(),
                                    Checkin.Events.Tag.MARKET_REMOVE,
                                    "Scheduled " + assetId + ": Malicious " + removePackageName);
                            // A sharing package with no INSTALLED record gives null here;
                            // submitPackageForRemoval then skips the state check and database
                            // update but still requests the delete.
                            String removeAssetId = localAssetDatabase.getAssetForPackageName(
                                    removePackageName, LocalAssetInfo.AssetState.INSTALLED);
                            submitPackageForRemoval(removeAssetId, removePackageName,
                                    localAssetDatabase, context);
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        // Asset to remove is not installed; nothing to do.
                    }
                } else {
                    Checkin.logEvent(context.getContentResolver(),
                            Checkin.Events.Tag.MARKET_REMOVE, "Scheduled " + assetId);
                    // This path keys the database by the record's server id, not by the assetId
                    // from the message.
                    submitPackageForRemoval(assetRecord.getServerId(), assetPackageName,
                            localAssetDatabase, context);
                }
            }
        }
    }

    /**
     * Submits a request to delete the given package name to the {@link PackageManager}. It also
     * updates the internal state of the asset in the database to indicate that it is uninstalling.
     */
    public static void submitPackageForRemoval(String assetId, String packageName,
            LocalAssetDatabase localAssetDatabase, Context context) {
        // A null assetId skips the state check and the UNINSTALLING update; the delete request
        // below is still issued.
        if (assetId != null) {
            // Holding the database lock across the read and the write makes check-then-mark one
            // step for callers that lock the same object, so two removals of one asset cannot both
            // pass the INSTALLED check.
            synchronized (localAssetDatabase) {
                LocalAssetInfo.AssetState assetState =
                        localAssetDatabase.getStateOfAsset(assetId);
                // Do not change the state of the asset to UNINSTALLING unless it
                // is INSTALLED.
                if (!isUninstallable(assetState)) {
                    Checkin.logEvent(context.getContentResolver(),
                            Checkin.Events.Tag.MARKET_REMOVE, "Aborted " + assetId + ": "
                            + assetState);
                    Log.d("Asset %s submitted for removal, but is in state %s, " +
                            "ignoring.", assetId, assetState);
                    return;
                }
                LocalDbSyncService.installationOrUninstallationInitiated(context);
                // Assume everything is ok. Mark it as uninstalling, and ask. If it is a
                // system package or something, it'll fail and we'll update the value later.
                localAssetDatabase.updateStateOfAsset(
                        assetId, packageName, LocalAssetInfo.AssetState.UNINSTALLING, null);
            }
        }
        PackageManager packageManager = context.getPackageManager();
        // The observer gets the delete result and marks the asset UNINSTALL_FAILED when the delete
        // does not succeed.
        IPackageDeleteObserver observer = new RemoveAssetObserver(
            assetId, localAssetDatabase, context);
        try {
            // deletePackage() is a hidden API, so call it through reflection.
            Class<?> observerClass = Class.forName("android.content.pm.IPackageDeleteObserver");
            Method method = packageManager.getClass().getMethod(
                    "deletePackage", new Class[] {String.class, observerClass, int.class});
            // Flags are 0. Any failure here, including an exception thrown by deletePackage
            // itself, lands in the catch below.
            method.invoke(packageManager, new Object[] {packageName, observer, 0});
        } catch (Exception e) {
            // Fall back to the standard package removal dialog.
            Log.w("deletePackage hidden API unavailable; launching package installer fallback."
                    , e);
            Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
            // Started from a non-Activity context, so the Activity needs a new Task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Only INSTALLED may move to UNINSTALLING; a null state, meaning no record, is not
     * uninstallable.
     */
    private static boolean isUninstallable(LocalAssetInfo.AssetState state) {
        return (state == LocalAssetInfo.AssetState.INSTALLED);
    }

    public static class RemoveAssetObserver extends IPackageDeleteObserver.Stub {
        private String mAssetId;
        private LocalAssetDatabase mAssetDb;
        private Context mContext;

        public RemoveAssetObserver(String assetId, LocalAssetDatabase assetDb, Context context) {
            mAssetId = assetId;
            mAssetDb = assetDb;
            mContext = context;
        }

        @Override
        public void packageDeleted(String packageName, int returnCode) {
            boolean succeeded = returnCode == PackageManager.DELETE_SUCCEEDED;
            // On success nothing is written to the database here; the record keeps the
            // UNINSTALLING state set before the request.
            if (succeeded && mContext != null) {
                Checkin.logEvent(mContext.getContentResolver(), Checkin.Events.Tag.MARKET_REMOVE,
                        "Succeeded " + mAssetId);
            }
            if (!succeeded) {
                if (mContext != null) {
                    Checkin.logEvent(mContext.getContentResolver(), Checkin.Events.Tag.MARKET_REMOVE,
                            "Failed " + mAssetId);
                }
                // With a null asset id there is no record to mark.
                if (mAssetId != null) {
                    mAssetDb.updateStateOfAsset(mAssetId, null,
                            LocalAssetInfo.AssetState.UNINSTALL_FAILED, null);
                }
            }
        }
    }
}
