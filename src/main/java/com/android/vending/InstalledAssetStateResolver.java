/*
 * Works out an asset's local install state from its cached LocalAssetInfo, the local asset
 * database and the package manager, writes any correction back to the database, and caches the
 * result on the asset. The record is looked up from the asset's cache, then by server id, then by
 * package name. If the package is installed, a missing record is created as INSTALLED when a
 * server id exists, and a record in a settled state that does not match is rewritten as INSTALLED
 * with the installed version code. If the package is not installed, an INSTALLED record becomes
 * UNINSTALLED.
 */
package com.android.vending;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.android.vending.api.LocalAssetDatabase;
import com.android.vending.model.Asset;
import com.android.vending.model.LocalAssetInfo;

import java.util.EnumSet;

/**
 * Resolves the installed/local state of an asset against the package manager.
 */
public final class InstalledAssetStateResolver {

    /**
     * A download, install or removal still at work, or a removal that the package manager refused:
     * an installed package does not settle these, so they are kept.
     */
    private static final EnumSet<LocalAssetInfo.AssetState> UNSETTLED_STATES = EnumSet.of(
            LocalAssetInfo.AssetState.DOWNLOAD_PENDING, LocalAssetInfo.AssetState.DOWNLOADING,
            LocalAssetInfo.AssetState.DOWNLOAD_CANCEL_PENDING, LocalAssetInfo.AssetState.INSTALLING,
            LocalAssetInfo.AssetState.UNINSTALLING, LocalAssetInfo.AssetState.UNINSTALL_FAILED);

    private InstalledAssetStateResolver() {
    }

    /**
     * Returns null for null arguments; without a database it returns the asset's cached info
     * unchanged and never asks the package manager.
     */
    public static LocalAssetInfo resolve(Context context, Asset asset) {
        if (context == null || asset == null) {
            return null;
        }

        LocalAssetDatabase localAssetDatabase = ServiceLocator.getLocalAssetDatabase();
        LocalAssetInfo localAssetInfo = asset.getLocalAssetInfo();
        if (localAssetDatabase == null) {
            return localAssetInfo;
        }

        String serverId = asset.getId();
        String packageName = asset.getApplicationPackageName();

        // A cached record always wins, and the database is queried only when none is cached.
        if (localAssetInfo == null && !TextUtils.isEmpty(serverId)) {
            localAssetInfo = localAssetDatabase.getLocalAsset(serverId);
        }
        if (localAssetInfo == null && !TextUtils.isEmpty(packageName)) {
            localAssetInfo = localAssetDatabase.getLocalAssetByPackageName(packageName);
        }

        // Without a package name the package manager cannot be asked, so whatever record was found
        // is cached and returned as it is.
        if (TextUtils.isEmpty(packageName)) {
            if (localAssetInfo != null) {
                asset.setLocalAssetInfo(localAssetInfo);
            }
            return localAssetInfo;
        }

        PackageInfo packageInfo = getInstalledPackageInfo(context.getPackageManager(), packageName);
        if (packageInfo != null) {
            if (localAssetInfo == null) {
                // An installed package with no record gets a new INSTALLED row only when the asset
                // has a server id; otherwise null is cached on the asset.
                if (!TextUtils.isEmpty(serverId)) {
                    localAssetInfo = createInstalledLocalAssetInfo(asset, packageName,
                            packageInfo.versionCode);
                    localAssetDatabase.insertAsset(localAssetInfo);
                }
            } else if (!UNSETTLED_STATES.contains(localAssetInfo.getState())
                    && (localAssetInfo.getState() != LocalAssetInfo.AssetState.INSTALLED
                    || localAssetInfo.getVersionCode() != packageInfo.versionCode
                    || !packageName.equals(localAssetInfo.getPackageName()))) {
                // For example, an INSTALLED record at version 3 while the package reports 4, or an
                // UNINSTALLED record while the package is present, is rewritten as INSTALLED at
                // the reported version. The record's own server id is preferred over the asset's,
                // and the row is read again so the returned object matches what was stored.
                String updateServerId = !TextUtils.isEmpty(localAssetInfo.getServerId())
                        ? localAssetInfo.getServerId()
                        : serverId;
                if (!TextUtils.isEmpty(updateServerId)) {
                    localAssetDatabase.updateStateOfAsset(updateServerId, packageName,
                            LocalAssetInfo.AssetState.INSTALLED, null,
                            Long.valueOf(packageInfo.versionCode));
                    localAssetInfo = localAssetDatabase.getLocalAsset(updateServerId);
                }
            }
        } else if (localAssetInfo != null
                && localAssetInfo.getState() == LocalAssetInfo.AssetState.INSTALLED) {
            // The package is gone but the record says INSTALLED, so it is marked UNINSTALLED; if
            // no server id is available at all, the result becomes null.
            String updateServerId = !TextUtils.isEmpty(localAssetInfo.getServerId())
                    ? localAssetInfo.getServerId()
                    : serverId;
            if (!TextUtils.isEmpty(updateServerId)) {
                localAssetDatabase.updateStateOfAsset(updateServerId, packageName,
                        LocalAssetInfo.AssetState.UNINSTALLED, null, null);
                localAssetInfo = localAssetDatabase.getLocalAsset(updateServerId);
            } else {
                localAssetInfo = null;
            }
        }

        // This also stores null on the asset when no record was found or kept.
        asset.setLocalAssetInfo(localAssetInfo);
        return localAssetInfo;
    }

    /**
     * Builds a record for a package found installed with no local row. Only the id, size, type,
     * package, forward lock, refund timeout and version come from the asset and package; the other
     * fields are zero, Uri.EMPTY, an empty string or null.
     */
    private static LocalAssetInfo createInstalledLocalAssetInfo(Asset asset, String packageName,
            int versionCode) {
        long requiredInstallationSize = asset.getRequiredInstallationSize();
        return new LocalAssetInfo(
                asset.getId(),
                LocalAssetInfo.AssetState.INSTALLED,
                0L,
                0L,
                0L,
                0L,
                requiredInstallationSize,
                asset.getType().getValue(),
                packageName,
                Uri.EMPTY,
                asset.isForwardLocked(),
                "",
                asset.getRefundTimeoutLong(),
                versionCode,
                null);
    }

    private static PackageInfo getInstalledPackageInfo(PackageManager packageManager,
            String packageName) {
        try {
            // Flags of 0 ask for basic package info only; a package that is not installed gives
            // null instead of an exception.
            return packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
