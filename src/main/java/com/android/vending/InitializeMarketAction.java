/*
 * Decides at startup whether to sync market metadata with the server and reconcile the local asset
 * database against installed packages, then passes control to the next chain action. runAction
 * checks two things: whether the last sync time plus an interval is earlier than now, and whether
 * the app version is newer than the last reconciled version. If either holds, a
 * MetadataAndDownloadsAction queues a database-reconstruct request and a metadata request. When
 * results arrive it persists the metadata, may download a newer client, saves billing parameters
 * and reconciles assets on a background thread. A static request counter lets only the most
 * recently started sync apply its results, and the chain continues through runNextAction either at
 * once or after the results or an error.
 */
package com.android.vending;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.android.vending.api.AssetService;
import com.android.vending.api.BillingParametersService;
import com.android.vending.api.GetMarketMetadataService;
import com.android.vending.api.LocalAssetDatabase;
import com.android.vending.api.RequestManager;
import com.android.vending.controller.ActivityAccessor;
import com.android.vending.model.Asset;
import com.android.vending.model.DeviceConfiguration;
import com.android.vending.model.GetMarketMetadataRequest;
import com.android.vending.model.GetMarketMetadataResponse;
import com.android.vending.model.LocalAssetInfo;
import com.android.vending.util.DownloadManagerUtil;
import com.android.vending.util.Log;
import com.android.vending.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Chain action that syncs market metadata and initializes the local DB of assets.
 */
public class InitializeMarketAction implements ChainAction {

    /**
     * Preference key for the hash of the device configuration last sent with a successful metadata
     * request; a missing value reads as -1, which makes prepare send the configuration.
     */
    static final String DEVICE_CONFIG_HASH_PREFS_KEY = "device_configuration_hash";
    /**
     * Preference key for the app version code whose full asset reconciliation has finished;
     * runAction, checkMarketInitialized and displayResults all read it with a default of 0.
     */
    static final String RECONCILED_VERSION_KEY = "reconciled_version";

    private static final boolean DISPLAY_DOWNLOAD_NOTIFICATION = false;

    /**
     * Only picks the cookie name in startDownload; the token itself is always requested for the
     * ANDROID_SECURE service.
     */
    private static final boolean USE_SECURE_AUTH = true;

    /**
     * The download manager broadcasts whenever a download is completed.
     */
    public static class DownloadBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // A broadcast without the download id extra yields -1, which is still turned into a
            // content URI and queried for its status.
            final Uri contentUri = DownloadManagerUtil.getContentUriForDownloadId(
                    intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1));
            int status = DownloadManagerUtil.getStatus(context, contentUri);
            // On an auth failure the blocking token invalidation runs on its own thread, so
            // onReceive does not wait on it.
            if (DownloadManagerUtil.isStatusAuthFailure(status)) {
                new Thread() {
                    @Override
                    public void run() {
                        VendingApplication.getVendingApplication().invalidateAuthTokenBlocking(
                                BaseActivity.AuthService.ANDROID_SECURE);
                    }
                }.start();
            } else if (DownloadManagerUtil.isStatusSuccess(status)) {
                // On success the UPDATE_MARKET broadcast is handed to BaseActivity as a background
                // runnable rather than sent from onReceive; statuses that are neither failure nor
                // success are ignored.
                BaseActivity.setBackgroundRunnable(new Runnable() {
                    @Override
                    public void run() {
                        final Context app = VendingApplication.getVendingApplication();
                        // contentUri is made from the download broadcast's id and passed on in
                        // the UPDATE_MARKET broadcast.
                        app.sendBroadcast(new Intent(UPDATE_MARKET_ACTION, contentUri));
                    }
                });
            }
        }
    }

    /** The amount of time we should wait between server checks for metadata updates */
    private static final long DEFAULT_SYNC_FREQUENCY_MS = DateUtils.DAY_IN_MILLIS;

    /**
     * Shared by all instances and only changed inside the synchronized getNextRequestId, so ids
     * rise by one per started sync.
     */
    private static long sLastRequestId;
    private long mStartTime;
    private ChainAction mNextAction;
    private ActivityAccessor mActivityAccessor;
    protected RequestManager mRequestManager;
    /**
     * Id of the sync this instance started most recently; displayResults drops its results if a
     * newer id has since been issued.
     */
    private long mRequestId;
    private AssetItemAdapter mAssetItemAdapter;
    /**
     * Sent with the downloaded file's content URI as its data once a client download succeeds.
     */
    private static final String UPDATE_MARKET_ACTION = "com.android.vending.UPDATE_MARKET";

    /** Last successful sync time. Only grab from the shared preferences once. */
    private static long sLastSyncTimeMs = -1;

    /**
     * Stores the wall-clock time in ms when a sync was last started.
     */
    private static final String LAST_SYNC_TIME_PREFS_KEY = "last_sync_time";

    /**
     * Each instance builds its own RequestManager, which both services of its
     * MetadataAndDownloadsAction share.
     */
    public InitializeMarketAction() {
        this.mRequestManager = new RequestManager(
                VendingApplication.getVendingApplication(),
                ServiceLocator.getGoogleHttpClient(),
                ServiceLocator.getCacheManager());
    }

    @Override
    public void setNext(ChainAction nextAction) {
        this.mNextAction = nextAction;
    }

    @Override
    public void runAction(ActivityAccessor activityAccessor) {

        mStartTime = SystemClock.elapsedRealtime();


        final Context context = activityAccessor.getContext();

        // If the last sync time was too many days ago, then re-initiate a sync. Also, re-initiate
        // a sync if we have upgraded to a new version.

        boolean willUpdate;
        final long currentTime = System.currentTimeMillis();
        final long lastSynctimeMs = getLastSyncTimeMs(context);
        final VendingApplication application = VendingApplication.getVendingApplication();

        final long syncIntervalMs = getSyncIntervalMs(context);
        // Worked example with the default one-day interval: a stored time of 0 (never synced)
        // gives 0 + 86,400,000 < now, so a sync starts; a sync started two hours ago does not
        // pass, and the version rule below decides.
        if (lastSynctimeMs + syncIntervalMs < currentTime) {
            initiateMarketInitialization(activityAccessor, context);
            willUpdate = true;
        } else {
            final SharedPreferences sharedPreferences =
                    context.getSharedPreferences("vending_preferences", 0);
            final int lastReconciledVersion = sharedPreferences.getInt(RECONCILED_VERSION_KEY, 0);
            // The time rule was not met, so a sync starts only if this build is newer than the
            // last version that finished reconciliation.
            if (application.getVersionCode() > lastReconciledVersion) {
                initiateMarketInitialization(activityAccessor, context);
                willUpdate = true;
            } else {
                willUpdate = false;
            }
        }
        // When a sync starts, the next action is not run here; MetadataAndDownloadsAction runs it
        // once the results or an error arrive.
        if (!willUpdate) {
            runNextAction(activityAccessor);
        }
    }

    /**
     * Start asynchronously reconciling the market DB with the android package
     * manager.
     */
    private void initiateMarketInitialization(final ActivityAccessor activityAccessor,
            final Context context) {
        // The new id makes this the latest sync, so any earlier sync still in flight will fail
        // checkLastRequestId and skip its updates.
        this.mRequestId = getNextRequestId();
        BaseActivity baseActivity = activityAccessor.getBaseActivity();
        this.mActivityAccessor = activityAccessor;
        // The adapter is the target of the reconstruct-database request queued in prepare;
        // displayResults reads its assets.
        this.mAssetItemAdapter = new AssetItemAdapter(baseActivity, baseActivity.mHandler);
        final MetadataAndDownloadsAction handler = new MetadataAndDownloadsAction(baseActivity,
                this.mRequestManager);
        handler.setRequestManager(this.mRequestManager);
        handler.start();
        // The sync time is saved when the sync starts, not when it succeeds, so a failed sync does
        // not trigger another time-based sync until the interval passes again; the version rule
        // can still trigger one.
        setLastSyncTimeMs(context, System.currentTimeMillis());
    }

    /**
     * Checks the market has been initialized by verifying that the version
     * number saved in the preferences is the current application version.
     */
    public static boolean checkMarketInitialized(Context context) {
        final SharedPreferences sharedPrefs =
                context.getSharedPreferences("vending_preferences", 0);
        final VendingApplication application = VendingApplication.getVendingApplication();
        // With the default 0, a device that never finished reconciliation reports uninitialized
        // for any positive version code.
        return sharedPrefs.getInt(RECONCILED_VERSION_KEY, 0) >= application.getVersionCode();
    }

    /**
     * prepare queues the requests; displayResults or displayErrorUi handles the outcome, and each
     * of their paths ends by continuing the chain.
     */
    private class MetadataAndDownloadsAction extends BaseActivity.BaseAction {

        private final GetMarketMetadataService mGetMarketMetadataService;
        private final AssetService mAssetService;

        /**
         * Non-null only when this request carried the device configuration; it is saved to
         * preferences after a non-null response, so after a failure the configuration is sent
         * again next time.
         */
        private Integer mUpdatedDeviceConfigurationHash;

        public MetadataAndDownloadsAction(final BaseActivity baseActivity,
                final RequestManager requestManager) {
            super(baseActivity);
            this.mAssetService = new AssetService(requestManager, ServiceLocator.getCacheManager());
            this.mGetMarketMetadataService = new GetMarketMetadataService(requestManager);
        }

        @Override
        public void prepare() {
            final Context context = mActivityAccessor.getContext();
            mAssetService.queueGetReconstructDatabase(mAssetItemAdapter);
            final GetMarketMetadataRequest request = new GetMarketMetadataRequest();
            final VendingApplication application = VendingApplication.getVendingApplication();
            final DeviceConfiguration deviceConfig = application.getDeviceConfiguration();
            final int configHash = deviceConfig.hashCode();
            // The configuration is attached only when no hash is stored or the stored hash differs
            // from the current one.
            if (checkDeviceConfigurationHashUpdated(context, configHash)) {
                this.mUpdatedDeviceConfigurationHash = configHash;
                request.setDeviceConfiguration(deviceConfig);
            }
            final TelephonyManager telephonyManager =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The roaming flag is set on every request, whether or not the configuration is sent.
            request.setDeviceRoaming(telephonyManager.isNetworkRoaming());
            mGetMarketMetadataService.queueRequest(request);
        }

        @Override
        public void displayResults() {
            // A newer sync has started, so these results are discarded and no preferences are
            // written, but the chain still continues.
            if (!checkLastRequestId(mRequestId)) {
                runNextAction(mActivityAccessor);
                return;
            }
            final GetMarketMetadataResponse response = mGetMarketMetadataService.getResponse();
            if (response != null) {
                final Context context = mActivityAccessor.getContext();
                final VendingApplication app = VendingApplication.getVendingApplication();
                final VendingApplicationMetadata md = new VendingApplicationMetadata(response);
                // The metadata is saved to storage and also installed on the application object
                // for in-memory use.
                md.persist(context);
                app.setMetadata(md);

                final int latestVersionCode = response.getLatestClientVersionCode();
                final PackageInfo packageInfo = getMarketPackageInfo(context);

                // Example: installed versionCode 10 and latest 12 start a download; a failed
                // lookup of the app's own package (null) also starts one.
                if (packageInfo == null || packageInfo.versionCode < latestVersionCode) {
                    // We are running an out of date version of the app store
                    // so let's re-download it
                    final String latestClientUrl = response.getLatestClientUrl();
                    // The download runs on a new thread because startDownload blocks while
                    // fetching the auth token.
                    new Thread() {
                        @Override
                        public void run() {
                            startDownload(context, latestClientUrl);
                        }}.start();
                }

                if (response.hasBillingParameters()) {
                    new BillingParametersService().saveBillingParameters(context,
                            response.getBillingParameters());
                }

                final SharedPreferences sharedPrefs =
                        context.getSharedPreferences("vending_preferences", 0);
                final int versionCode = app.getVersionCode();
                final int lastReconciledVersion = sharedPrefs.getInt(RECONCILED_VERSION_KEY, 0);
                // Example: versionCode 5 with a stored 4 is an upgrade and reconciles every asset;
                // a stored 5 reconciles only the non-bundled ones.
                final boolean upgrade = versionCode > lastReconciledVersion;
                final List<Asset> assetsList = mAssetItemAdapter.getAssets();
                final List<Asset> assets;
                if (upgrade) {
                    // We have installed an upgrade. In addition to reconciling
                    // new assets that came with this apk, we also want to reconcile
                    // all other assets to make sure that the ones that are installed
                    // are marked as such.
                    assets = assetsList;
                } else {
                    // Without an upgrade, only the non-bundled assets are reconciled.
                    assets = filterNonBundledAssets(assetsList);
                }
                
                // The reconciled version is written only after populateDB returns on the
                // background thread, so if that work does not complete, the next run still sees an
                // upgrade; with an upgrade and no assets it is written at once.
                if (assets.size() > 0) {
                    new Thread() {
                       public void run() {
                           populateDB(context, assets);
                           if (upgrade) {
                               sharedPrefs.edit().putInt(RECONCILED_VERSION_KEY,
                                       versionCode).commit();
                           }
                       }
                    }.start();
                } else if (upgrade) {
                    sharedPrefs.edit().putInt(RECONCILED_VERSION_KEY, versionCode).commit();
                }
                // The configuration hash is stored only here, after a non-null response, so
                // prepare sends the configuration again until a sync gets this far.
                if (mUpdatedDeviceConfigurationHash != null) {
                    sharedPrefs.edit().putInt(DEVICE_CONFIG_HASH_PREFS_KEY,
                            mUpdatedDeviceConfigurationHash).commit();
                }
                // The chain continues while populateDB may still be running on its background
                // thread.
                runNextAction(mActivityAccessor);
            } else {
                // A null response is handled like any server error: it is logged, this action is
                // cancelled and the chain continues.
                abortOnServerError(new NullPointerException("Null metadata response."));
            }
        }

        @Override
        protected void displayErrorUi(final Throwable error) {
            abortOnServerError(error);
        }

        /**
         * No preferences are changed on this path, so the version rule can start another sync on
         * the next run; the sync time was already saved when the sync started.
         */
        private void abortOnServerError(final Throwable error) {
            Log.e("Server error in InitializeMarketAction: ", error);
            cancel();
            runNextAction(mActivityAccessor);
        }

        private boolean checkDeviceConfigurationHashUpdated(final Context context,
                final int deviceHashCode) {
            final SharedPreferences sharedPrefs =
                    context.getSharedPreferences("vending_preferences", 0);
            final int oldHashCode = sharedPrefs.getInt(DEVICE_CONFIG_HASH_PREFS_KEY, -1);
            // True when nothing is stored (read as -1) or the stored hash differs from the current
            // one.
            return (oldHashCode == -1 || oldHashCode != deviceHashCode);
        }

        /**
         * Blocks on getAuthTokenBlocking, so it must not run on the UI thread; the enqueued
         * download has no visible notification and reports completion to DownloadBroadcastReceiver
         * by class name.
         */
        public void startDownload(Context context, String url) {
            url = forceHttps(url);
            String authToken = VendingApplication.getVendingApplication()
                    .getAuthTokenBlocking(BaseActivity.AuthService.ANDROID_SECURE);
            String authKey = USE_SECURE_AUTH ? "ANDROIDSECURE" : "ANDROID";
            DownloadManagerUtil.Request request = new DownloadManagerUtil.Request(url)
                    .setNotification(context.getPackageName(),
                            DownloadBroadcastReceiver.class.getName())
                    .setCookieData(authKey, authToken)
                    .setVisibleNotification(false)
                    .setTitle(context.getString(R.string.notification_downloading_update));

            DownloadManagerUtil.enqueueDownload(context, request);
        }

        private String forceHttps(String url) {
            if (!url.startsWith("https:")) {
                // Change the protocol from http to https.
                return "https" + url.substring(4);
            } else {
                return url;
            }
        }
    }

    /** Updates the current request ID and returns the new one. */
    private static synchronized long getNextRequestId() {

        // The last request ID is always assigned to the next request.
        sLastRequestId++;
        // The counter starts at 0, so the first id issued is 1.
        return sLastRequestId;
    }

    /**
     * Returns true if after updating the current request ID, no other requests
     * have been assigned.
     */
    public static synchronized boolean checkLastRequestId(long requestId) {
        // Only the newest id passes; for example, after ids 1 and 2 are issued, checking 1 returns
        // false and checking 2 returns true.
        return (requestId >= sLastRequestId);
    }

    private static long getLastSyncTimeMs(final Context context) {
        // -1 means the preference has not been read yet; once loaded, the cached value is kept
        // current by setLastSyncTimeMs and the preference is not read again.
        if (sLastSyncTimeMs != -1) {
            return sLastSyncTimeMs;
        }
        final SharedPreferences sharedPreferences =
                context.getSharedPreferences("vending_preferences", 0);

        // A missing preference reads as 0, which counts as never synced and makes the time rule
        // start a sync.
        sLastSyncTimeMs = sharedPreferences.getLong(LAST_SYNC_TIME_PREFS_KEY, 0);
        return sLastSyncTimeMs;
    }

    private static void setLastSyncTimeMs(final Context context, final long syncTimeMs) {
        final SharedPreferences sharedPreferences =
                    context.getSharedPreferences("vending_preferences", 0);
        // commit writes the preference before the static cache is updated.
        sharedPreferences.edit().putLong(LAST_SYNC_TIME_PREFS_KEY, syncTimeMs).commit();
        sLastSyncTimeMs = syncTimeMs;
    }

    private static long getSyncIntervalMs(final Context context) {
        final String syncIntervalStr =
                Util.getGServiceString(context, "vending_sync_frequency_ms", null);
        // A missing or empty server setting falls back to one day.
        if (TextUtils.isEmpty(syncIntervalStr)) {
            return DEFAULT_SYNC_FREQUENCY_MS;
        }

        try {
            // Any parsable value is used as is; for example, "3600000" allows a time-based sync at
            // most about once an hour, while an unparsable string falls back to one day.
            return Long.parseLong(syncIntervalStr);
        } catch (NumberFormatException nfe) {
            return DEFAULT_SYNC_FREQUENCY_MS;
        }
    }

    /** Fills the database with the corresponding asset entries */
    public static void populateDB(Context context, List<Asset> assets) {
        PackageManager pm = context.getPackageManager();
        LocalAssetDatabase db = ServiceLocator.getLocalAssetDatabase();
        // Each asset is checked against both its database record and the package manager, and the
        // record is changed only when they disagree.
        for (Asset asset : assets) {
            String assetId = asset.getId();
            final LocalAssetInfo localAssetInfo = db.getLocalAsset(assetId);
            // Null when the asset's package is not installed on the device.
            PackageInfo packageInfo = getPackageInfo(pm, asset);
            if (localAssetInfo != null) {
                String packageName = localAssetInfo.getPackageName();
                if (packageInfo != null) {
                    // The device still has this asset, so update DB if
                    // we see a change in version.
                    if (localAssetInfo.getState() != LocalAssetInfo.AssetState.INSTALLED
                            || localAssetInfo.getVersionCode() != packageInfo.versionCode) {
                        // The record is marked INSTALLED with the installed version when it was in
                        // another state or held a different version code.
                        db.updateStateOfAsset(assetId, packageName,
                                LocalAssetInfo.AssetState.INSTALLED, null,
                                Long.valueOf(packageInfo.versionCode));
                    }
                } else if (localAssetInfo.getState() != LocalAssetInfo.AssetState.UNINSTALLED) {
                    // The record exists but the package is gone, so it is marked UNINSTALLED
                    // unless it already is.
                    db.updateStateOfAsset(assetId, packageName,
                            LocalAssetInfo.AssetState.UNINSTALLED, null, null);
                }
            } else {
                // We don't have any local records for this asset. If this asset
                // is installed on the device, add it to the database.
                if (packageInfo != null) {
                    // An asset with no record that is also not installed leaves the database
                    // untouched.
                    db.insertAsset(generateLocalAssetInfo(packageInfo, asset));
                }
            }
        }
    }

    /** Fills the database with the corresponding asset entries */
    public static void populateDBWithBundledAssets(Context context, List<Asset> allassets) {
        // Only the non-bundled assets are passed on to populateDB.
        final List<Asset> assets = filterNonBundledAssets(allassets);
        populateDB(context, assets);
    }

    public static List<Asset> filterNonBundledAssets(List<Asset> allassets) {
        // Builds a new list in the input order and leaves the input list unchanged.
        final List<Asset> nonBundledAssets = new ArrayList<Asset>(allassets.size());
        for (Asset asset : allassets) {
            if (!asset.isBundledAsset()) {
                nonBundledAssets.add(asset);
            }
        }
        return nonBundledAssets;
    }

    /**
     * Grabs package information from the given pm for the given assets.
     *
     * @param pm PackageManager to retrieve information from
     * @return returns {@link PackageInfo} or null if no package found
     */
    private static PackageInfo getPackageInfo(PackageManager pm, Asset asset) {
        try {
            // Looks up the asset's package with flags 0; a missing package is reported as null
            // instead of an exception.
            return pm.getPackageInfo(asset.getApplicationPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Looks up this app's own package; displayResults treats null as out of date and starts a
     * client download.
     */
    public static PackageInfo getMarketPackageInfo(final Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static LocalAssetInfo generateLocalAssetInfo(PackageInfo packageInfo, Asset asset) {
        String assetId = asset.getId();
        long downloadSize = asset.getRequiredInstallationSize();
        long type = asset.getType().getValue();
        String packageName = asset.getApplicationPackageName();
        boolean forwardLocked = asset.isForwardLocked();
        Long refundTimeout = asset.getRefundTimeoutLong();
        int versionCode = packageInfo.versionCode;

        // New records start INSTALLED with the installed version code; the remaining numeric
        // fields are 0, the URI is Uri.EMPTY, one string field is empty and the last argument is
        // null.
        return new LocalAssetInfo(assetId, LocalAssetInfo.AssetState.INSTALLED,
                0, 0, 0, 0, downloadSize, type, packageName, Uri.EMPTY, forwardLocked, "",
                refundTimeout, versionCode, null);
    }

    /**
     * Logs the completion event even when no next action was set, in which case the chain ends
     * here.
     */
    public void runNextAction(ActivityAccessor activityAccessor) {
        Log.event("InitializeMarket completing");
        if (mNextAction != null) {
            mNextAction.runAction(activityAccessor);
        }
    }
}
