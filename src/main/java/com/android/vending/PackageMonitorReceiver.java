package com.android.vending;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Checkin;
import android.widget.Toast;

import com.android.vending.api.ApiException;
import com.android.vending.api.LocalAssetDatabase;
import com.android.vending.api.RefundService;
import com.android.vending.api.RequestManager;
import com.android.vending.model.ApiDefsMessageTypes;
import com.android.vending.model.ContentSyncRequest;
import com.android.vending.model.LocalAssetInfo;
import com.android.vending.model.RefundRequest;
import com.android.vending.model.RefundResponse;
import com.android.vending.model.RequestProperties;
import com.android.vending.util.Base64;
import com.android.vending.util.Log;
import com.google.common.io.protocol.ProtoBuf;

import java.io.IOException;
import java.util.List;

/**
 * Receives package changed events from the system (install/uninstall) and keeps the
 * local asset database in sync with them.
 */
public class PackageMonitorReceiver extends BroadcastReceiver {
    private static final class ServerUpdateThread extends HandlerThread {
        ServerUpdateThread(String name) {
            super(name);
        }

        @Override
        protected void onLooperPrepared() {
            // The looper thread drops to background priority before it handles any message, so
            // checkin updates do not compete with foreground work.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        }
    }

    /**
     * Service to update checkin database.
     */
    public static class UpdateCheckinDatabaseService extends Service {
        private VendingApplication mApplication;
        private Looper mServiceLooper;
        private ServiceHandler mServiceHandler;

        // Handler that receives messages from the thread
        private final class ServiceHandler extends Handler {
            public ServiceHandler(Looper looper) {
                super(looper);
            }

            @Override
            public void handleMessage(Message msg) {
                updateCheckinDatabase();
                // Stop the service after processing the request...
                // note that the request queuing in the framework
                // ensures that the service won't go away until all
                // queued messages are being processed.
                stopSelf(msg.arg1);
            }
        }

        @Override
        public void onCreate() {
            super.onCreate();
            HandlerThread thread = new ServerUpdateThread("UpdateCheckinDatabaseService");
            thread.start();
            mApplication = (VendingApplication) getApplication();
            mServiceLooper = thread.getLooper();
            mServiceHandler = new ServiceHandler(thread.getLooper());
        }

        @Override
        public void onDestroy() {
            // Quitting the looper ends the background thread. Messages still queued are not
            // processed.
            mServiceLooper.quit();
        }

        @Override
        public IBinder onBind(Intent intent) {
            // The service is only started, never bound.
            return null;
        }

        @Override
        public void onStart(Intent intent, int startId) {
            super.onStart(intent, startId);
            // Each start is queued with its startId, so stopSelf(startId) stops the service only
            // after the most recent request has been handled.
            Message msg = mServiceHandler.obtainMessage();
            msg.arg1 = startId;
            msg.obj = intent;
            mServiceHandler.sendMessage(msg);
        }

        /**
         * Stores data about the current state of the content in market
         * in the checkin properties and requests a market-only checkin.
         */
        public void updateCheckinDatabase() {
            // Null only when the request could not be serialized. In that case no property is
            // stored and no checkin is requested.
            String vendingCheckinData = getVendingCheckinData();
            if (vendingCheckinData != null) {
                Context context = mApplication;
                ContentValues values = new ContentValues();
                values.put("tag", Checkin.Properties.Tag.MARKET_CHECKIN.toString());
                values.put("value", vendingCheckinData);
                context.getContentResolver().insert(Checkin.Properties.CONTENT_URI, values);

                Intent checkin = new Intent("android.server.checkin.CHECKIN");
                checkin.putExtra("market_only", true);
                context.sendBroadcast(checkin);
            }
        }

        private String getVendingCheckinData() {
            // create request
            ProtoBuf request = new ProtoBuf(ApiDefsMessageTypes.REQUEST_PROTO);

            // create 'requestgroup'
            ProtoBuf requestgroup = request.createGroup(2);
            // The field numbers here must match the layout REQUEST_PROTO expects: content state
            // inside group 2, request properties in field 1.
            requestgroup.setProtoBuf(9, getContentStateAsProto());
            request.addProtoBuf(2, requestgroup);

            // create and add request properties
            RequestProperties props = mApplication.getRequestProperties(true);
            ProtoBuf properties = props.getProtoBuf();
            request.setProtoBuf(1, properties);

            try {
                // The checkin property value is a string, so the serialized bytes are stored as
                // web-safe Base64.
                return Base64.encodeWebSafe(request.toByteArray(), false);
            } catch (IOException e) {
                Log.w("Error converting protocol buffer to byte array.");
            }
            return null;
        }

        private static ProtoBuf getContentStateAsProto() {
            ContentSyncRequest request = new ContentSyncRequest();
            LocalAssetDatabase db = ServiceLocator.getLocalAssetDatabase();
            List<LocalAssetInfo> localAssets = db.getLocalAssets(null, null, true);
            for (LocalAssetInfo localAsset : localAssets) {
                // A time of 0 is passed on as null rather than as zero.
                Long installTime =
                        localAsset.getInstallTime() == 0L ? null : localAsset.getInstallTime();
                Long uninstallTime =
                        localAsset.getUninstallTime() == 0L ? null : localAsset.getUninstallTime();
                request.addAssetState(localAsset.getServerId(),
                        localAsset.getState(),
                        installTime,
                        uninstallTime);
            }
            return request.getRequestProto();
        }
    }

    public PackageMonitorReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts that arrive before the market is initialized are dropped, and their state
        // changes are never recorded.
        if (!InitializeMarketAction.checkMarketInitialized(context)) {
            return;
        }

        try {
            String action = intent.getAction();
            if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                Bundle extras = intent.getExtras();
                // Missing extras count as not replacing, which makes a refund possible.
                boolean replacing = extras != null &&
                                    extras.getBoolean(Intent.EXTRA_REPLACING, false);
                handlePackageRemoved(context, getPackageName(intent), replacing);
            } else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                handlePackageAdded(context, getPackageName(intent));
            }
        } catch (Throwable th) {
            Log.e("Error handling package monitor broadcast.", th);
        }
    }

    /**
     * If we have any installed or uninstalling assets with the specified package name,
     * marks them as uninstalled in the local asset database and notifies that the set
     * of apps has changed. Unless the package is being replaced, a refund is requested
     * while the asset's refund timeout has not passed.
     *
     * @param context Our context.
     * @param packageName Name of the package removed.
     * @param replacing True if we are replacing an existing package.  When upgrading a
     *            package PACKAGE_REMOVED is broadcast first and then PACKAGE_ADDED.
     */
    public static void handlePackageRemoved(final Context context,
                                            final String packageName,
                                            boolean replacing) {
        boolean contentUpdate = false;
        // Every asset updated for this event gets the same timestamp.
        final Long eventTime = System.currentTimeMillis();
        LocalAssetDatabase database = ServiceLocator.getLocalAssetDatabase();
        // Both package handlers lock the database object returned here, so a state lookup and the
        // updates that follow are not interleaved with another add or remove.
        synchronized (database) {
            String[] installedAssetIds = database.getAssetsForPackageName(packageName,
                    LocalAssetInfo.AssetState.INSTALLED);
            String[] uninstallingAssetIds = database.getAssetsForPackageName(packageName,
                    LocalAssetInfo.AssetState.UNINSTALLING);
            // Installed ids come first and uninstalling ids after them. All of them become
            // UNINSTALLED, so assetIds[0] is an installed asset whenever one exists.
            final String[] assetIds =
                    new String[installedAssetIds.length + uninstallingAssetIds.length];
            System.arraycopy(installedAssetIds, 0, assetIds, 0, installedAssetIds.length);
            System.arraycopy(uninstallingAssetIds, 0, assetIds, installedAssetIds.length,
                    uninstallingAssetIds.length);
            for (final String assetId : assetIds) {
                database.updateStateOfAsset(assetId,
                        packageName, LocalAssetInfo.AssetState.UNINSTALLED, eventTime);
                ServiceLocator.getVendingNotificationManager().hideNotification(
                        context, assetId);
            }
            // No matching assets means no state change, no refund and no checkin update.
            if (assetIds.length > 0) {
                contentUpdate = true;
                // During an upgrade, PACKAGE_REMOVED comes before PACKAGE_ADDED, so a replaced
                // package is never refunded.
                if (!replacing) {
                    try {
                        LocalAssetInfo localAsset = null;
                        // Only the first matching asset is checked for a refund, even when several
                        // ids share the package name.
                        String assetId = assetIds[0];
                        localAsset = database.getLocalAsset(assetId);
                        Long refundTimeout = localAsset != null ?
                                localAsset.getRefundTimeout() : null;

                        // A refund is requested only while the timeout is still in the future. A
                        // missing asset or a null timeout means no refund.
                        if (refundTimeout != null &&
                                refundTimeout > System.currentTimeMillis()) {
                            // The request runs asynchronously. The Handler subclass binds to the
                            // looper of the calling thread, so the toast or notification for the
                            // result runs on that thread.
                            AsynchRequestRunner runner = ServiceLocator.getAsynchRequestRunner();
                            runner.runRequest(
                                    new AsynchRefundRequest(assetId,
                                            new RefundResponseHandler(localAsset,
                                                                      packageName,
                                                                      context,
                                                                      database)));
                        }
                    } catch (Throwable th) {
                        // A failure here is only logged. The state changes above are kept, and the
                        // checkin update still runs.
                        Log.e("Error while scheduling refund after package removal.", th);
                    }
                }
            }
        }

        // Notify that the contents have changed.
        if (contentUpdate) {
            // The service is started after the lock is released.
            notifyContentStateChange(context);
        }
    }

    private static class AsynchRefundRequest implements AsynchRequestRunner.ManagedAsynchRequest {
        private final String mAssetId;
        private final Handler mHandler;

        public AsynchRefundRequest(String assetId, Handler handler) {
            this.mAssetId = assetId;
            this.mHandler = handler;
        }

        public void doRequest(RequestManager requestManager)
                throws ApiException, IOException {
            RefundRequest request = new RefundRequest();
            request.setAssetId(mAssetId);
            RefundService service = new RefundService(requestManager);
            service.queueRefund(request);
            requestManager.doRequests();
            RefundResponse response = service.getRefundResponse();
            Message msg = Message.obtain();
            // The result code travels in arg1 and the detail text in obj. handleMessage converts
            // arg1 back with valueOf.
            msg.arg1 = response.getResult().getValue();
            msg.obj = response.getResultDetail();
            mHandler.sendMessage(msg);
        }

        public void onException(Throwable th) {
            Log.d(th, "Refund failed for asset %s:", mAssetId);
            Message msg = Message.obtain();
            // Every exception is reported as BAD_REQUEST, so the user sees the retryable failure
            // message rather than the permanent one.
            msg.arg1 = RefundResponse.Result.BAD_REQUEST.getValue();
            msg.obj = "exception caught while making refund request";
            mHandler.sendMessage(msg);
        }
    }

    private static class RefundResponseHandler extends Handler {
        private final LocalAssetInfo mAssetInfo;
        private final String mPackageName;
        private final Context mContext;
        private final LocalAssetDatabase mDb;

        public RefundResponseHandler(LocalAssetInfo assetInfo,
                                     String packageName,
                                     Context context,
                                     LocalAssetDatabase db) {
            this.mAssetInfo = assetInfo;
            this.mPackageName = packageName;
            this.mContext = context;
            this.mDb = db;
        }

        @Override
        public void handleMessage(Message msg) {
            // OK clears the refund timeout, so no further refund is attempted. BAD_REQUEST shows a
            // retryable failure and CANNOT_REFUND a permanent one. Any other result is ignored.
            RefundResponse.Result result = RefundResponse.Result.valueOf(msg.arg1);
            switch (result) {
            case OK:
                mDb.updateRefundTimeoutOfAsset(mPackageName, null);
                Toast.makeText(mContext, R.string.refunded, Toast.LENGTH_LONG).show();
                break;
            case BAD_REQUEST:
                showRefundFailedNotification(mContext, mAssetInfo, false);
                Log.d("Bad refund request: %s", msg.obj);
                break;
            case CANNOT_REFUND:
                showRefundFailedNotification(mContext, mAssetInfo, true);
                Log.d("Cannot refund asset removed by package manager: %s",
                        mAssetInfo.getServerId());
                break;
            default:
                break;
            }
        }
    }

    /**
     * Shows a notification in the status bar indicating that the refund request was
     * denied.  Depending on the result code it is possible that we will want to display
     * a message indicating that this app can no longer be refunded.
     *
     * @param context Our context.
     * @param localAsset The {@link LocalAssetInfo} of the asset that was removed.
     * @param permanent True if the refund failure was permanent and cannot be retried
     *            again.
     */
    public static void showRefundFailedNotification(Context context,
                                                    final LocalAssetInfo localAsset,
                                                    boolean permanent) {
        String assetId = localAsset.getServerId();
        // The package name stands in as the app name in every message.
        String appName = localAsset.getPackageName();
        String notificationTitle = context.getString(R.string.notification_refund_failed_title);
        String notificationMessage =
                (permanent) ? context.getString(R.string.notification_not_refundable_message,
                                                appName) :
                              context.getString(R.string.notification_refund_failed_message,
                                                appName);
        String notificationStatus = context.getString(R.string.notification_refund_failed_status,
                                                      appName);
        ServiceLocator.getVendingNotificationManager()
            .showAssetError(assetId,
                    notificationStatus,
                    notificationTitle,
                    notificationMessage,
                    notificationTitle,
                    notificationMessage);
    }

    /**
     * If the newly added package matches our pending app state then we update the local
     * asset database and notify that the set of apps has changed.
     *
     * @param context Our context.
     * @param packageName of the new package
     */
    public static void handlePackageAdded(Context context, String packageName) {
        final Long eventTime = System.currentTimeMillis();
        LocalAssetDatabase database = ServiceLocator.getLocalAssetDatabase();

        // Check the version code on the newly installed package
        PackageManager pm = context.getPackageManager();
        // The version stays null if the package manager cannot find the package. The assets are
        // still marked INSTALLED, with a null version.
        Long versionCode = null;
        try {
            versionCode = (long) pm.getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException nfe) {
            Log.w("PackageManager cannot find package: " + packageName);
        }

        boolean contentUpdate = false;
        synchronized (database) {
            // Assets awaiting installation take priority. UNINSTALLED ones are used only when none
            // are INSTALLING, which covers a reinstall and the PACKAGE_ADDED half of an upgrade.
            String[] assetIds = database.getAssetsForPackageName(packageName,
                    LocalAssetInfo.AssetState.INSTALLING);

            if (assetIds.length <= 0) {
                assetIds = database.getAssetsForPackageName(packageName,
                        LocalAssetInfo.AssetState.UNINSTALLED);
            }

            for (final String assetId : assetIds) {
                database.updateStateOfAsset(assetId,
                        packageName, LocalAssetInfo.AssetState.INSTALLED, eventTime, versionCode);
                // No need to keep any download artifacts after the
                // asset is successfully installed.
                AssetDownloader.cleanupDownloadArtifacts(context, assetId);
            }
            if (assetIds.length > 0) {
                contentUpdate = true;
            }
        }

        // Notify that the contents have changed.
        if (contentUpdate) {
            notifyContentStateChange(context);
        }
    }

    /**
     * Returns the package name from the intent's data.
     */
    private static String getPackageName(Intent intent) {
        // Package broadcasts carry a "package:<name>" URI, and the scheme-specific part is the
        // name. Missing data throws, which onReceive catches.
        return intent.getData().getSchemeSpecificPart();
    }

    /**
     * Launches a service that stores the changed state of installed assets in the
     * checkin database.
     *
     * @param context Our context.
     */
    public static void notifyContentStateChange(Context context) {
        // Repeated calls queue further updates on the running service instead of starting another
        // one.
        Intent updateDatabase = new Intent(context, UpdateCheckinDatabaseService.class);
        context.startService(updateDatabase);
    }
}
