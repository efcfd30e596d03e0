/*
 * Helpers that read an installed asset's ApplicationInfo flags through PackageManager to decide
 * whether it can be uninstalled and how the uninstall action is labelled. getUninstallActionLabel
 * relies on isUpdatedSystemApp. Both flag checks return false when the package is not found.
 */
package com.android.vending.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.android.vending.R;
import com.android.vending.model.Asset;

/**
 * Utility methods for installed assets.
 */
public class AssetUtil {

    /**
     * Returns String for uninstall menu item depending on
     * package type and existence of refund timeout.
     */
    public static String getUninstallActionLabel(Context context, Asset asset,
            boolean shortLabel) {
        int longLabelId = R.string.uninstall_application;
        int label;

        if (shortLabel) {
            label = R.string.uninstall;
        } else {
            label = longLabelId;
        }

        // A refundable asset overrides both the short or long choice and the updated-system case.
        // For example, a refundable updated system app with shortLabel true still gets
        // uninstall_application_and_cancel.
        if (asset.isRefundable()) {
            label = R.string.uninstall_application_and_cancel;
        } else if (isUpdatedSystemApp(context, asset)) {
            label = R.string.uninstall_system_app_updates;
        }

        return context.getString(label);
    }

    public static boolean canUninstall(Context context, Asset asset) {
        try {
            String packageName = asset.getApplicationPackageName();
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo appInfo =
                    packageManager.getApplicationInfo(packageName, 0);
            // True for non-system apps and for system apps carrying updates; a system app without
            // updates yields false.
            if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0
                    || (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Also reached when getApplicationInfo throws NameNotFoundException.
        return false;
    }

    public static boolean isUpdatedSystemApp(Context context, Asset asset) {
        try {
            String packageName = asset.getApplicationPackageName();
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo appInfo =
                    packageManager.getApplicationInfo(packageName, 0);
            if ((appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }
}
