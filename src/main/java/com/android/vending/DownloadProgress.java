package com.android.vending;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.vending.model.Asset;
import com.android.vending.model.LocalAssetInfo;
import com.android.vending.model.LocalAssetInfo.AssetState;
import com.android.vending.util.DownloadManagerUtil;
import com.android.vending.util.Log;

import java.io.File;

/**
 * Shows live progress for one asset, either from a download-manager cursor or, for file: URIs, by
 * polling the file on mHandler. The view may be swapped or cleared while tracking continues.
 */
class DownloadProgress {

    private static CharSequence sDownloadStatusFormat = null;
    private static CharSequence sDownloadStatusObbFormat = null;

    private Cursor mCursor;
    private Context mContext;
    private Handler mHandler;
    private Asset mAsset;

    private View mProgressView;
    private ProgressBar mProgressBar;
    private ProgressBar mProgressBarIndeterminate;
    private TextView mProgressStatus;
    private boolean mFileProgressPolling;

    public DownloadProgress(Context context, Asset asset, Handler handler) {
        mContext = context;
        mAsset = asset;
        mHandler = handler;
        // The formats are static and filled by the first instance only, so every later instance
        // reuses strings resolved from the first context.
        if (sDownloadStatusFormat == null) {
             // Html.fromHtml keeps the markup styling, and TextUtils.expandTemplate keeps those
             // spans when it fills in the values.
             sDownloadStatusFormat = Html.fromHtml(context
                    .getString(R.string.download_progress_size));
             sDownloadStatusObbFormat = Html.fromHtml(context.getString(R.string.download_progress_size_obb));
        }
    }

    /**
     * Unlike destroyCursor, this keeps the cursor, so a later activateCursor can requery it
     * instead of opening a new one.
     */
    public void deactivateCursor() {
        stopFileProgressPolling();
        if (mCursor != null) {
            mCursor.deactivate();
        }
    }

    /**
     * Stop requerying and release the download manager cursor.
     */
    public void destroyCursor() {
        stopFileProgressPolling();
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
    }

    /**
     * Clean up and clear the download progress view.
     */
    public void destroy() {
        destroyCursor();
        mProgressView = null;
    }

    /**
     * Start tracking download progress.
     */
    private void activateCursor() {
        // If the cursor already exists, force the results now
        if (mCursor != null) {
            // Requerying the existing cursor avoids opening a second cursor and registering a
            // second observer.
            mCursor.requery();
            return;
        }

        // Cursor does not exist, create one to refresh the state
        LocalAssetInfo localAssetInfo = getFreshLocalAssetInfo();
        if (localAssetInfo == null) {
            Log.w("Cannot track download progress of asset w/o local info: " + mAsset.getId());
            return;
        }
        // Downloads written straight to a file have no download-manager row, so progress comes
        // from polling the file size.
        if (isDirectFileDownload(localAssetInfo.getContentUri())) {
            startFileProgressPolling(localAssetInfo);
            return;
        }
        mCursor = DownloadManagerUtil.queryDownload(mContext, localAssetInfo
                .getContentUri());
        if (mCursor == null) {
            // Try simply querying the content URI instead
            mCursor = mContext.getContentResolver().query(localAssetInfo.getContentUri(), null, null, null, null);
        }
        if (mCursor == null) {
            Log.w("Download progress cursor null: " + localAssetInfo.getContentUri());
            // Negative values leave the bar indeterminate, since the progress cannot be read.
            setDownloadIndicators(-1, -1, -1);
        } else {
            ContentObserver downloadObserver = new ContentObserver(mHandler) {
                @Override
                public boolean deliverSelfNotifications() {
                    // Don't notify observers from self updates
                    return false;
                }

                @Override
                public void onChange(boolean selfChange) {
                    // This returns true once the download has finished, failed or lost its row.
                    // Closing the cursor then also drops this observer.
                    if (updateProgressView(mCursor)) {
                        // Download is complete or failed, stop tracking
                        destroyCursor();
                    }
                }
            };
            mCursor.registerContentObserver(downloadObserver);
        }
    }

    /**
     * Call to create or destroy download manager cursor. You can call this
     * without being certain of transitions.
     */
    public void refresh() {
        AssetState state = mAsset.getState();
        if (state == AssetState.DOWNLOADING) {
            activateCursor();
        } else {
            destroyCursor();
            updateProgressView(state);
        }
    }

    public void setProgressView(View progressView) {
        if (progressView != mProgressView) {
            mProgressView = progressView;
            mProgressBar = (ProgressBar) progressView
                    .findViewById(R.id.progress_bar);
            mProgressBarIndeterminate = (ProgressBar) progressView
                    .findViewById(R.id.progress_bar_indeterminate);
            // One indeterminate bar and one determinate bar are kept, and only one is visible at a
            // time.
            mProgressBarIndeterminate.setIndeterminate(true);
            mProgressStatus = (TextView) progressView
                    .findViewById(R.id.downloading_status);
            // A new view starts indeterminate until the first progress data arrives.
            setDownloadIndicators(-1, -1, -1);
        }
    }

    /**
     * Sets the progress view to one of a few generic download management states
     * like DOWNLOAD_PENDING, INSTALLING, UNINSTALLING.
     *
     * @param assetState state of the asset being tracked
     */
    private void updateProgressView(AssetState assetState) {
        switch (assetState) {
        case DOWNLOAD_PENDING:
            setDownloadIndicators(-1, -1, R.string.download_pending);
            break;
        case INSTALLING:
            setDownloadIndicators(-1, -1, R.string.installing);
            break;
        case UNINSTALLING:
            setDownloadIndicators(-1, -1, R.string.uninstalling);
            break;
        // Other states, including DOWNLOADING, leave the view as it is.
        default:
            // Do nothing
            break;
        }
    }

    /**
     * Refresh the local asset info of the asset being tracked.
     *
     * @return local asset info of the asset being tracked after refreshing
     */
    private LocalAssetInfo getFreshLocalAssetInfo() {
        LocalAssetInfo localAssetInfo = ServiceLocator
                .getLocalAssetDatabase().getLocalAsset(mAsset.getId());
        // The database copy is preferred and written back to the asset. If no row exists, the copy
        // already cached on the asset is used.
        if (localAssetInfo != null) {
            mAsset.setLocalAssetInfo(localAssetInfo);
        } else {
            localAssetInfo = mAsset.getLocalAssetInfo();
        }
        return localAssetInfo;
    }

    private boolean isDirectFileDownload(Uri contentUri) {
        return contentUri != null && "file".equals(contentUri.getScheme());
    }

    private void startFileProgressPolling(LocalAssetInfo localAssetInfo) {
        updateFileDownloadIndicators(localAssetInfo);
        // The flag stops a second chain of 500 ms polls from being posted when this is called
        // again.
        if (!mFileProgressPolling && mHandler != null) {
            mFileProgressPolling = true;
            mHandler.postDelayed(mFileProgressRunnable, 500);
        }
    }

    private void stopFileProgressPolling() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mFileProgressRunnable);
        }
        mFileProgressPolling = false;
    }

    private final Runnable mFileProgressRunnable = new Runnable() {
        @Override
        public void run() {
            refreshFileDownloadProgress();
        }
    };

    public void refreshFileDownloadProgress() {
        LocalAssetInfo localAssetInfo = getFreshLocalAssetInfo();
        if (localAssetInfo != null && isDirectFileDownload(localAssetInfo.getContentUri())) {
            // Once the state leaves DOWNLOADING, refresh switches the view to the state text or to
            // cursor tracking.
            if (localAssetInfo.getState() != AssetState.DOWNLOADING) {
                stopFileProgressPolling();
                refresh();
                return;
            }
            updateFileDownloadIndicators(localAssetInfo);
            // This reposts only while polling is still on, so a stop in between ends the chain.
            if (mFileProgressPolling && mHandler != null) {
                mHandler.postDelayed(mFileProgressRunnable, 500);
            }
            return;
        }
        // There is no local info, or the URI is no longer a file, so polling stops.
        stopFileProgressPolling();
    }

    private void updateFileDownloadIndicators(LocalAssetInfo localAssetInfo) {
        File downloadFile = new File(localAssetInfo.getContentUri().getPath());
        AssetDownloader.ProgressSnapshot snapshot =
                AssetDownloader.getKnownProgress(mAsset.getId());
        // A missing file counts as 0 bytes. The larger of the file length and the snapshot is
        // used, so the shown value does not drop below what the downloader already reported.
        long currentBytes = downloadFile.exists() ? downloadFile.length() : 0;
        if (snapshot != null) {
            currentBytes = Math.max(currentBytes, snapshot.currentBytes);
        }
        long totalBytes = -1;
        // The total comes from the snapshot, then from the asset size. If neither is positive, it
        // stays -1 (unknown).
        if (snapshot != null && snapshot.totalBytes > 0) {
            totalBytes = snapshot.totalBytes;
        } else if (localAssetInfo.getSize() > 0) {
            totalBytes = localAssetInfo.getSize();
        }
        boolean downloadingObb = (snapshot != null)
                ? snapshot.downloadingObb
                : AssetDownloader.isObbDownloadInProgress(mContext, mAsset.getId());
        setDownloadIndicators(currentBytes, totalBytes, -1, downloadingObb);
    }

    /**
     * Update the download progress view to the state of the download in the
     * cursor.
     *
     * @param downloadCursor that contains the progress of the downloading asset
     * @return true if downloading has ended or failed, or the cursor is null or
     *         empty; false otherwise
     */
    public boolean updateProgressView(Cursor downloadCursor) {

        if (downloadCursor == null) {
            return true; // nothing to track anymore
        }

        // Try querying the cursor to get fresh data
        downloadCursor.requery();

        // Confirm cursor has results
        if (!downloadCursor.moveToFirst()) {
            Log.w("No download manager row found.");
            return true;
        }

        // Several column names are tried because download providers name them differently. A
        // negative index means the column is absent.
        int bytesSoFarColumn = DownloadManagerUtil.getColumnIndex(
                downloadCursor, "current_bytes", "bytes_so_far", "bytes_so_far");
        int totalBytesColumn = DownloadManagerUtil.getColumnIndex(
                downloadCursor, "total_bytes", "total_size", "total_size");
        int statusColumn = DownloadManagerUtil.getColumnIndex(downloadCursor, "status", "status");

        long totalBytes = totalBytesColumn >= 0 ? downloadCursor.getLong(totalBytesColumn) : -1;
        long bytesSoFar = bytesSoFarColumn >= 0 ? downloadCursor.getLong(bytesSoFarColumn) : -1;
        if (statusColumn < 0) {
            // Without a status column, show the progress that is available and keep tracking.
            setDownloadIndicators(bytesSoFar, totalBytes, -1);
            return false;
        }

        // Retrieve current download status
        int status = downloadCursor.getInt(statusColumn);

        if (DownloadManagerUtil.isStatusCompleted(status)) {
            if (DownloadManagerUtil.isStatusSuccess(status)) {
                // On success the bar is shown full by passing the total as both values.
                setDownloadIndicators(totalBytes, totalBytes, -1);
            } else {
                // Failed download
                setDownloadIndicators(-1, -1, R.string.download_failed);
            }
            return true;
        }

        if (DownloadManagerUtil.isStatusPending(status)) {
            setDownloadIndicators(-1, -1, R.string.download_pending);
        } else if (DownloadManagerUtil.isStatusPaused(status)) {
            setDownloadIndicators(bytesSoFar, totalBytes,
                    R.string.download_paused);
        } else {
            setDownloadIndicators(bytesSoFar, totalBytes, -1);
        }
        return false;
    }

    /**
     * Set download indicators - available size as well as download progress.
     * If a valid status string is passed in, then only that details are shown in the progress view.
     * If there is no status string, then details of download progress are shown.
     * @param bytesSoFar Current progress
     * @param totalBytes Total size of the download
     * @param statusString String to show instead of progress information.
     */
    private void setDownloadIndicators(long bytesSoFar, long totalBytes,
            int statusString) {
        setDownloadIndicators(bytesSoFar, totalBytes, statusString, false);
    }

    private void setDownloadIndicators(long bytesSoFar, long totalBytes,
            int statusString, boolean downloadingObb) {

        if (mProgressView != null) {
            // The percentage is shown only when the total is positive and the byte count is not
            // negative. Otherwise the bar is indeterminate.
            boolean knownTotal = totalBytes > 0 && bytesSoFar >= 0;
            // Clamp to [0, total]. For a total of 1000, 1200 bytes shows 1000 (100%) and 250 bytes
            // shows 25%.
            long clampedBytes = knownTotal
                    ? Math.min(totalBytes, Math.max(0, bytesSoFar))
                    : bytesSoFar;
            int percent = 0;
            if (knownTotal) {
                // The multiplication is done in long, so large byte counts do not overflow before
                // the division.
                percent = (int) ((100 * clampedBytes) / totalBytes);
                mProgressBarIndeterminate.setVisibility(View.GONE);
                mProgressBar.setProgress(percent);
                mProgressBar.setVisibility(View.VISIBLE);
            } else {
                mProgressBar.setVisibility(View.GONE);
                mProgressBarIndeterminate.setVisibility(View.VISIBLE);
                // A pending paid asset that was never installed shows the authorizing text and
                // returns, ignoring any status string.
                if (mAsset.getState() == AssetState.DOWNLOAD_PENDING
                        && !mAsset.isFree()
                        && !mAsset.isEverInstalledByUser()) {
                    // Show user that we are communicating with the purchase
                    // backend.
                    mProgressStatus.setText(R.string.authorizing_purchase);
                    return;
                }
            }

            // Resource ids are positive, so -1 means no status string.
            if (statusString > 0) {

                String statusStringText = mContext.getString(statusString);
                mProgressStatus.setText(statusStringText);

            } else {
                if (knownTotal) {

                    CharSequence progressTemplate = downloadingObb
                            ? sDownloadStatusObbFormat
                            : sDownloadStatusFormat;

                    // The template's ^1, ^2 and ^3 placeholders are replaced with the percent, the
                    // current size and the total size, in that order.
                    CharSequence statusStringText = TextUtils.expandTemplate(
                            progressTemplate,
                            Integer.toString(percent),
                            Formatter.formatFileSize(mContext, clampedBytes),
                            Formatter.formatFileSize(mContext, totalBytes));
                    mProgressStatus.setText(statusStringText);
                } else {
                    mProgressStatus.setText(downloadingObb
                            ? R.string.download_downloading_obb
                            : R.string.download_downloading);
                }
            }

        }

    }

}
