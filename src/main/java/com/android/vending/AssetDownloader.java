/*
 * Runs one asset download on the calling thread and records each stage in the LocalAssetDatabase.
 * The row moves to DOWNLOADING, then INSTALLING, or it ends as DOWNLOAD_FAILED, DOWNLOAD_CANCELLED
 * or DOWNLOAD_DECLINED. The checks that decide whether to go on are made inside synchronized (db)
 * blocks, so a cancelDownload on another thread and the worker agree on the state. Progress goes
 * both to a static per-asset map and to the notification manager. The temporary files are named
 * after the asset id in the app's external files directory, or in internal files when that is
 * unavailable.
 */
package com.android.vending;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.android.vending.api.LocalAssetDatabase;
import com.android.vending.model.DownloadInfo;
import com.android.vending.model.LocalAssetInfo.AssetState;
import com.android.vending.util.Log;
import com.android.vending.util.Sha1Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads an asset's APK (and OBB, when it has one) straight to a file, checks it against the
 * signature and size from the server, and hands it to the platform installer. The asset's state in
 * the LocalAssetDatabase follows each step.
 */
public class AssetDownloader {

    /**
     * Type given to the ACTION_VIEW intent so that it resolves to the package installer.
     */
    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    /**
     * Latest progress per asset id, written on the download thread and read or cleared from other
     * threads; every access synchronizes on the map itself because HashMap is not thread-safe.
     */
    private static final Map<String, ProgressSnapshot> sKnownProgress =
            new HashMap<String, ProgressSnapshot>();

    /** Last progress reported by a running download, read by DownloadProgress. */
    public static class ProgressSnapshot {
        public final long currentBytes;
        public final long totalBytes;
        public final boolean downloadingObb;

        ProgressSnapshot(long currentBytes, long totalBytes, boolean downloadingObb) {
            this.currentBytes = currentBytes;
            this.totalBytes = totalBytes;
            this.downloadingObb = downloadingObb;
        }
    }

    /**
     * Returns null when no download for the asset has reported progress, or when its entry was
     * cleared.
     */
    public static ProgressSnapshot getKnownProgress(String assetId) {
        synchronized (sKnownProgress) {
            return sKnownProgress.get(assetId);
        }
    }

    public static void clearKnownProgress(String assetId) {
        synchronized (sKnownProgress) {
            sKnownProgress.remove(assetId);
        }
    }

    /** The OBB is downloaded first to a file named after the asset, then moved into place. */
    public static boolean isObbDownloadInProgress(Context context, String assetId) {
        // True only while the temporary OBB file exists: opening its output creates it, and it
        // goes away when it is renamed into place or deleted on a stop or failure.
        return getObbDownloadFile(context, assetId).exists();
    }

    /**
     * Deletes both temporary files and hides the asset's notification.
     */
    public static void cleanupDownloadArtifacts(Context context, String assetId) {
        deleteDownloadFiles(context, assetId);
        ServiceLocator.getVendingNotificationManager().hideNotification(context, assetId);
    }

    /**
     * Blocks until the asset is downloaded and handed to the installer, or until the download
     * fails or stops because the asset left the DOWNLOADING state (cancel, decline).
     */
    public void downloadAndInstall(Context context, DownloadInfo info, String tokenType,
            String authToken) {
        final String assetId = info.getAssetId();
        final String packageName = info.getPackageName();
        LocalAssetDatabase db = ServiceLocator.getLocalAssetDatabase();
        // "signature#size"; an empty signature or a negative size means the server gave none.
        String signatureAndSize = info.getSignatureAndSize();
        // Splits at the last '#', so a '#' inside the signature stays part of it; for example
        // "abc#1234" gives signature "abc" and size 1234.
        int hash = signatureAndSize.lastIndexOf('#');
        String signature = signatureAndSize.substring(0, hash);
        // This size also serves as the expected APK size and is passed to the signature check.
        long size = Long.parseLong(signatureAndSize.substring(hash + 1));
        File apkFile = getApkFile(context, assetId);
        // The state check and the row set-up happen under one lock, so a cancel that arrives in
        // between cannot be overwritten by the DOWNLOADING update.
        synchronized (db) {
            AssetState state = db.getStateOfAsset(assetId);
            // A cancel requested while the job was still queued ends here, before anything is
            // fetched.
            if (state == AssetState.DOWNLOAD_CANCEL_PENDING) {
                stopDownload(context, assetId);
                return;
            }
            // Pushed installs arrive without a row.
            if (state == null) {
                db.insertDownloadPendingAsset(assetId, packageName, Uri.EMPTY,
                        info.getType().getValue(), info.isForwardLocked(),
                        info.getRefundTimeout(), null);
            }
            // The content URI now points at the local file that will receive the APK, and the raw
            // signature#size string is stored with it.
            db.updateContentUriOfAsset(assetId, Uri.fromFile(apkFile), signatureAndSize);
            // Only a positive size is written; zero or a negative size leaves whatever size the
            // row already had.
            if (size > 0) {
                db.updateSizeOfAsset(assetId, size);
            }
            db.updateStateOfAsset(assetId, packageName, AssetState.DOWNLOADING, null);
        }
        // Called once the row is DOWNLOADING and again in the finally block, so it runs before the
        // transfer and after every exit path.
        DownloadWakeLockService.sync(context);
        // Both parts are required; if either is null, no Cookie header is sent. Example: tokenType
        // "T" and token "x" give "T=x".
        String cookie = (tokenType != null && authToken != null) ? tokenType + "=" + authToken : null;
        try {
            // The OBB is fetched and moved into place before the APK, so the installer is only
            // started once the expansion file exists.
            if (info.hasObbUrl()) {
                File obbDownload = getObbDownloadFile(context, assetId);
                // -1 means there is no expected size, so the OBB's progress total comes only from
                // Content-Length; true marks the progress snapshots as OBB.
                if (!download(context, info, info.getObbUrl(), cookie, obbDownload, -1, true)) {
                    stopDownload(context, assetId);
                    return;
                }
                // The final OBB location is Android/obb/<package> on external storage, named after
                // the URL's last path segment, or <assetId>.obb when the URL has none.
                File obbDir = new File(Environment.getExternalStorageDirectory(),
                        "Android/obb/" + packageName);
                String obbName = Uri.parse(info.getObbUrl()).getLastPathSegment();
                // A directory that could not be created makes the rename below return false, which
                // becomes an IOException and takes the DOWNLOAD_FAILED path.
                obbDir.mkdirs();
                if (!obbDownload.renameTo(new File(obbDir, obbName == null ? assetId + ".obb" : obbName))) {
                    throw new IOException("Cannot move OBB into " + obbDir);
                }
            }
            // The APK is written to the file already recorded as the content URI; the server size,
            // when given, stands in for a missing Content-Length.
            if (!download(context, info, info.getBlobUrl(), cookie, apkFile, size, false)) {
                stopDownload(context, assetId);
                return;
            }
            // Verification runs only when a signature was given; a mismatch takes the failure
            // path, which deletes the files.
            if (signature.length() > 0
                    && !Sha1Util.verify(new FileInputStream(apkFile), signature, size)) {
                throw new IOException("Signature or size mismatch for asset " + assetId);
            }
            // State is checked again under the lock, so a cancel or decline that landed after the
            // last block read wins over INSTALLING.
            synchronized (db) {
                if (db.getStateOfAsset(assetId) != AssetState.DOWNLOADING) {
                    stopDownload(context, assetId);
                    return;
                }
                db.updateStateOfAsset(assetId, packageName, AssetState.INSTALLING, null);
            }
            // The sync after the installer returns tells INSTALLED from INSTALL_FAILED.
            LocalDbSyncService.installationOrUninstallationInitiated(context);
            // The intent carries a file: URI to the downloaded APK; NEW_TASK is needed because the
            // context may not be an Activity.
            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            installIntent.setDataAndType(Uri.fromFile(apkFile), APK_MIME_TYPE);
            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The same intent goes into the ready-to-install notification, so the user can reopen
            // the installer from there.
            ServiceLocator.getVendingNotificationManager().showReadyToInstallNotification(
                    context, assetId, info.getAssetName(), installIntent);
            context.startActivity(installIntent);
        } catch (IOException e) {
            // Reached on an HTTP error, an I/O or rename failure, or a signature mismatch; each
            // leaves the asset DOWNLOAD_FAILED, with no temporary files and an error notification.
            Log.w("Download of asset " + assetId + " failed.", e);
            deleteDownloadFiles(context, assetId);
            db.updateStateOfAsset(assetId, null, AssetState.DOWNLOAD_FAILED, null);
            String title = info.getAssetName();
            ServiceLocator.getVendingNotificationManager().showAssetError(assetId,
                    context.getString(R.string.notification_asset_download_failure_status, title),
                    title, context.getString(R.string.notification_asset_download_failure_message),
                    context.getString(R.string.dialog_asset_download_error_title),
                    context.getString(R.string.notification_asset_download_failure_message));
        } finally {
            DownloadWakeLockService.sync(context);
        }
    }

    /**
     * A download that has not started yet is cancelled when its worker picks it up; a running one
     * stops at its next block.
     */
    public void cancelDownload(String assetId, Context context) {
        // Runs on the caller's thread and only marks the request; the worker turns it into
        // DOWNLOAD_CANCELLED in stopDownload, at its first check or at its per-block check.
        LocalAssetDatabase db = ServiceLocator.getLocalAssetDatabase();
        synchronized (db) {
            AssetState state = db.getStateOfAsset(assetId);
            // Only a pending or running download can be cancelled; any other state, including a
            // missing row, returns without touching the notification.
            if (state != AssetState.DOWNLOAD_PENDING && state != AssetState.DOWNLOADING) {
                return;
            }
            db.updateStateOfAsset(assetId, null, AssetState.DOWNLOAD_CANCEL_PENDING, null);
        }
        ServiceLocator.getVendingNotificationManager().hideNotification(context, assetId);
        DownloadWakeLockService.sync(context);
    }

    /**
     * A running download loop sees the new state at its next block and stops; the row stays
     * DOWNLOAD_DECLINED because stopDownload rewrites only DOWNLOAD_CANCEL_PENDING.
     */
    public void downloadDeclined(Context context, String assetId, String assetName, int reason,
            boolean showNotification) {
        ServiceLocator.getLocalAssetDatabase().updateStateOfAsset(assetId, null,
                AssetState.DOWNLOAD_DECLINED, null);
        DownloadWakeLockService.sync(context);
        // AlertUtil turns the reason code into the dialog message, while the status-bar text uses
        // the generic declined strings.
        if (showNotification) {
            ServiceLocator.getVendingNotificationManager().showAssetError(assetId,
                    context.getString(R.string.notification_download_declined_status, assetName),
                    assetName, context.getString(R.string.notification_download_declined_message),
                    context.getString(R.string.dialog_asset_declined_title),
                    AlertUtil.getAssetDeclinedMessage(context, assetName, reason));
        }
    }

    /** Returns false when the asset left DOWNLOADING before the whole file arrived. */
    private boolean download(Context context, DownloadInfo info, String url, String cookie,
            File file, long expectedSize, boolean obb) throws IOException {
        // Returns true only after the stream reaches end of file with the state still DOWNLOADING;
        // HTTP and I/O errors are thrown to the caller.
        String assetId = info.getAssetId();
        LocalAssetDatabase db = ServiceLocator.getLocalAssetDatabase();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Allows 10 s to connect and 30 s between reads; a timeout comes out as an IOException and
        // so as DOWNLOAD_FAILED.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            // Any status other than 200, including 206, fails the download.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            // getContentLength is -1 when the header is absent, and the caller's size is then
            // used. With no header and an expected size of 1234 the total is 1234; the OBB's -1
            // leaves the total at -1.
            long totalBytes = connection.getContentLength();
            if (totalBytes <= 0) {
                totalBytes = expectedSize;
            }
            in = connection.getInputStream();
            // Opening the stream creates or truncates the target, so a file left by an earlier
            // attempt is overwritten.
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            long currentBytes = 0;
            int read;
            reportProgress(context, info, 0, totalBytes, obb);
            // State is read before each block of up to 8192 bytes is written, so a cancel stops
            // the transfer within one block; the caller then removes the partial file.
            while ((read = in.read(buffer)) >= 0) {
                if (db.getStateOfAsset(assetId) != AssetState.DOWNLOADING) {
                    // Returning here still runs the finally block, which closes both streams and
                    // the connection.
                    return false;
                }
                out.write(buffer, 0, read);
                currentBytes += read;
                reportProgress(context, info, currentBytes, totalBytes, obb);
            }
            return true;
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            connection.disconnect();
        }
    }

    private void reportProgress(Context context, DownloadInfo info, long currentBytes,
            long totalBytes, boolean obb) {
        synchronized (sKnownProgress) {
            sKnownProgress.put(info.getAssetId(),
                    new ProgressSnapshot(currentBytes, totalBytes, obb));
        }
        // Called for every block read, so the notification is refreshed once per 8192 bytes or
        // fewer.
        ServiceLocator.getVendingNotificationManager().showDownloadProgress(context,
                info.getAssetId(), info.getAssetName(), currentBytes, totalBytes);
    }

    /** Ends a stopped download; a requested cancel becomes DOWNLOAD_CANCELLED. */
    private void stopDownload(Context context, String assetId) {
        LocalAssetDatabase db = ServiceLocator.getLocalAssetDatabase();
        boolean cancelled;
        // The check and the move to DOWNLOAD_CANCELLED happen under one lock, so a cancel cannot
        // be lost between them.
        synchronized (db) {
            cancelled = db.getStateOfAsset(assetId) == AssetState.DOWNLOAD_CANCEL_PENDING;
            if (cancelled) {
                db.updateStateOfAsset(assetId, null, AssetState.DOWNLOAD_CANCELLED, null);
            }
        }
        // A cancel also hides the notification. Any other stop, such as a decline, deletes the
        // files and clears the progress but leaves the notification, which downloadDeclined may
        // have replaced with its error.
        if (cancelled) {
            cleanupDownloadArtifacts(context, assetId);
        } else {
            deleteDownloadFiles(context, assetId);
            clearKnownProgress(assetId);
        }
    }

    private static void deleteDownloadFiles(Context context, String assetId) {
        getApkFile(context, assetId).delete();
        getObbDownloadFile(context, assetId).delete();
    }

    /**
     * The temporary files are <assetId>.apk and <assetId>.obb in the same directory.
     */
    private static File getApkFile(Context context, String assetId) {
        return new File(getDownloadDir(context), assetId + ".apk");
    }

    private static File getObbDownloadFile(Context context, String assetId) {
        return new File(getDownloadDir(context), assetId + ".obb");
    }

    /** Shared storage, so the platform installer can read the file: URI. */
    private static File getDownloadDir(Context context) {
        // getExternalFilesDir returns null when external storage is unavailable; the internal
        // files directory is used instead.
        File dir = context.getExternalFilesDir(null);
        return dir != null ? dir : context.getFilesDir();
    }
}
