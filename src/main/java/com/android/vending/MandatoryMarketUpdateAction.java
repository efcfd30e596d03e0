/*
 * One link in a ChainAction chain. runAction fetches the market update info on an AsynchTask,
 * compares its required version with the installed versionName, and posts the result back through
 * the ActivityAccessor. When an update is needed, a non-persisted dialog offers to download it
 * through DownloadManagerUtil; otherwise, and after any failure, the next action runs. The update
 * button, cancelling the dialog, no update and a failed check all end in runNextAction.
 */
package com.android.vending;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import com.android.vending.api.LegacyCatalogSource;
import com.android.vending.controller.ActivityAccessor;
import com.android.vending.controller.DialogAccessor;
import com.android.vending.util.DownloadManagerUtil;
import com.android.vending.util.Log;

/**
 * Action that tells the user when the catalog names a newer version of the market, then hands on
 * to the next action. A catalog that cannot be read only skips the check.
 */
public class MandatoryMarketUpdateAction implements ChainAction {
    /**
     * Null when this is the last link; runNextAction then only logs.
     */
    private ChainAction mNextAction;

    @Override
    public void setNext(ChainAction nextAction) {
        mNextAction = nextAction;
    }

    @Override
    public void runAction(final ActivityAccessor activityAccessor) {
        final Context context = activityAccessor.getContext();
        // The catalog is read over the network, so the check runs off the UI thread.
        new AsynchTask() {
            @Override
            public void doTask() throws Exception {
                final LegacyCatalogSource.MarketUpdateInfo info =
                        LegacyCatalogSource.getMarketUpdateInfo();
                // A null info counts as no update. Any exception thrown here, such as a
                // NameNotFoundException or a NumberFormatException from isNewer, goes to
                // onException.
                final boolean updateRequired = info != null && isNewer(info.getRequiredVersion(),
                        context.getPackageManager().getPackageInfo(
                                context.getPackageName(), 0).versionName);
                // The result is posted back, so the dialog and the next action run through the
                // accessor rather than on this worker thread.
                activityAccessor.postRunnable(new Runnable() {
                    public void run() {
                        if (updateRequired) {
                            activityAccessor.displayNonPersistedDialog(
                                    new MarketUpdateAlertAccessor(activityAccessor, info));
                        } else {
                            runNextAction(activityAccessor);
                        }
                    }
                });
            }

            @Override
            public void onException(Throwable exception) {
                // A failure is logged and treated like no update, so the next action still runs.
                Log.w("Could not check for a market update", exception);
                activityAccessor.postRunnable(new Runnable() {
                    public void run() {
                        runNextAction(activityAccessor);
                    }
                });
            }
        }.execute();
    }

    /**
     * Called from the worker's posted runnables and from both of the dialog's listeners.
     */
    public void runNextAction(ActivityAccessor activityAccessor) {
        Log.event("MandatoryMarketUpdate completing");
        if (mNextAction != null) {
            mNextAction.runAction(activityAccessor);
        }
    }

    /**
     * Compares dotted version names part by part as numbers; a missing part counts as 0.
     */
    static boolean isNewer(String version, String currentVersion) {
        // Example: "3.1" against "3.0.9" compares 3 with 3, then 1 with 0, and returns true; "2.0"
        // against "2" finds every part equal and returns false.
        String[] parts = version.split("\\.");
        String[] currentParts = currentVersion.split("\\.");
        // Runs to the length of the longer list, treating the shorter one's missing parts as
        // zeros.
        for (int i = 0; i < parts.length || i < currentParts.length; i++) {
            // Spaces around a part are trimmed; a part that is not a plain integer, such as "1b",
            // throws NumberFormatException.
            int part = i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
            int currentPart = i < currentParts.length ? Integer.parseInt(currentParts[i].trim()) : 0;
            if (part != currentPart) {
                return part > currentPart;
            }
        }
        return false;
    }

    /**
     * Builds the update prompt from the info it was given; the prompt is not persisted, so nothing
     * is saved or restored.
     */
    class MarketUpdateAlertAccessor implements DialogAccessor {
        private final ActivityAccessor mActivityAccessor;
        private final LegacyCatalogSource.MarketUpdateInfo mInfo;

        MarketUpdateAlertAccessor(ActivityAccessor activityAccessor,
                LegacyCatalogSource.MarketUpdateInfo info) {
            mActivityAccessor = activityAccessor;
            mInfo = info;
        }

        @Override
        public Dialog create() {
            final Context context = mActivityAccessor.getContext();
            // Both the button and a cancel hand on to the next action, so the screen still loads.
            return new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.market_update_required_title))
                .setMessage(context.getString(R.string.market_update_required_message,
                        mInfo.getRequiredVersion()))
                .setPositiveButton(R.string.market_update_button,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The package URL goes to the platform download manager under a
                        // "downloading" title; a null from enqueueDownload is reported only by a
                        // long toast.
                        DownloadManagerUtil.Request request =
                                new DownloadManagerUtil.Request(mInfo.getPackageUrl())
                                .setTitle(context.getString(R.string.market_update_downloading));
                        if (DownloadManagerUtil.enqueueDownload(context, request) == null) {
                            Toast.makeText(context, R.string.market_update_download_failed,
                                    Toast.LENGTH_LONG).show();
                        }
                        // The next action runs at once, without waiting for the download.
                        runNextAction(mActivityAccessor);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        runNextAction(mActivityAccessor);
                    }
                })
                .create();
        }

        /**
         * Nothing to prepare, save or restore, because the dialog is not persisted.
         */
        @Override
        public void prepare(Dialog dialog) {
        }

        @Override
        public void saveState(Bundle bundle, int dialogId) {
        }

        @Override
        public void restoreState(Bundle manageDialogsState, int dialogId) {
        }
    }
}
