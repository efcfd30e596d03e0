/*
 * Runs a getAsset request for one asset and starts its installation. It first makes sure the local
 * asset database holds a download-pending entry. Assets known to LegacyCatalogSource skip the
 * server entirely: a store package opens a store intent, a spec without a resolved download URL
 * opens the install target as a web page, and otherwise an install intent is built from the spec.
 * All other assets go through GetAssetService, and the nested proto in field 1 of the response
 * becomes the install intent. Any failure marks the asset DOWNLOAD_FAILED and posts an error
 * notification.
 */
package com.android.vending;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.android.vending.api.ApiException;
import com.android.vending.api.GetAssetService;
import com.android.vending.api.LegacyCatalogSource;
import com.android.vending.api.LocalAssetDatabase;
import com.android.vending.api.RequestManager;
import com.android.vending.controller.ActivityAccessor;
import com.android.vending.model.Asset;
import com.android.vending.model.GetAssetRequest;
import com.android.vending.model.GetAssetResponse;
import com.android.vending.model.LocalAssetInfo;
import com.google.common.io.protocol.ProtoBuf;

import java.io.IOException;
import java.util.Date;

/**
 * This object provides the implementation for the server request, and
 * response processing for a getAsset rpc. This object is able to
 * generate the appropriate request, initiate the request, start the
 * install from the response, and handle exceptions.
 */
public class GetAssetAsynchRequest implements AsynchRequestRunner.ManagedAsynchRequest {
    private final Asset mAsset;
    private final ActivityAccessor mActivityAccessor;

    public GetAssetAsynchRequest(Asset asset, ActivityAccessor activityAccessor) {
        mAsset = asset;
        mActivityAccessor = activityAccessor;
    }

    @Override
    public void doRequest(RequestManager requestManager) throws ApiException, IOException {
        // Runs before either path, so an entry exists even when the asset is installed from a
        // legacy spec or opened as a web page.
        ensureDownloadPendingAsset();

        // If the install can be done without going through the push
        // mechanism, then do that.
        LegacyCatalogSource.InstallSpec installSpec =
                LegacyCatalogSource.getInstallSpec(mAsset.getId());
        if (installSpec != null) {
            // Opening the vending store is a special case.
            if (installSpec.isStorePackage()) {
                openStoreInstall(installSpec.getInstallTarget());
                return;
            }

            String urlStr = installSpec.getResolvedDownloadUrl();
            // A spec without a resolved download URL is treated as a web link, and its install
            // target is opened in a viewer.
            if (urlStr == null) {
                openExternalUrl(installSpec.getInstallTarget());
                return;
            }
            sendDirectInstallIntent(urlStr, installSpec.getPackageName(),
                    installSpec.getResolvedObbUrl());
            return;
        }

        // Setup and do the request.
        final String assetId = mAsset.getId();
        GetAssetRequest getAssetRequest = new GetAssetRequest();
        getAssetRequest.setAssetId(assetId);

        GetAssetService getAssetService = new GetAssetService(requestManager);
        getAssetService.queueGetAssetRequest(getAssetRequest);
        // Executes the queued request synchronously; ApiException and IOException propagate to the
        // runner, which is expected to route them to onException.
        requestManager.doRequests();

        // Check the response.
        GetAssetResponse getAssetResponse = getAssetService.getGetAssetResponse();
        ProtoBuf getAssetProto = getAssetResponse.getResponseProto();
        // Nothing is sent when the response has no proto or no field 1, so the pending entry stays
        // in place without an install.
        if (getAssetProto != null && getAssetProto.has(1)) {
            sendInstallIntent(getAssetProto.getProtoBuf(1));
        }
    }

    /**
     * Add a pending asset to the local asset database if an entry for
     * this asset does not already exist.
     */
    private void ensureDownloadPendingAsset() {
        LocalAssetDatabase localAssetDatabase = ServiceLocator.getLocalAssetDatabase();
        LocalAssetInfo.AssetState assetState = localAssetDatabase.getStateOfAsset(mAsset.getId());
        // Any existing state, including a failed one, leaves the entry untouched.
        if (assetState != null) {
            return;
        }

        // Construct a download pending entry.
        Date refundTimeoutDate = mAsset.getRefundTimeoutTime();
        VendingApplication vendingApp = VendingApplication.getVendingApplication();
        String packageName = mAsset.getApplicationPackageName();
        final String referrer = vendingApp.getPackageReferrer(packageName);
        localAssetDatabase.insertDownloadPendingAsset(mAsset.getId(),
            mAsset.getApplicationPackageName(),
            Uri.EMPTY, mAsset.getType().getValue(),
            mAsset.isForwardLocked(),
            refundTimeoutDate == null ? null : Long.valueOf(refundTimeoutDate.getTime()), referrer);
    }

    /**
     * Install assets from the vending store need to be handled
     * specially.
     *
     * @param installTarget Defines the app to install from the
     * vending store.
     */
    private void openStoreInstall(final String installTarget) {
        // The store activity is started through postRunnable on the accessor rather than directly
        // from doRequest.
        mActivityAccessor.postRunnable(new Runnable() {
            @Override
            public void run() {
                Intent intent = LegacyCatalogSource.buildStoreIntent(installTarget);
                try {
                    mActivityAccessor.startActivity(intent);
                } catch (Throwable t) {
                    String url = intent.getStringExtra("fallback_web_url");
                    if (url != null) {
                        mActivityAccessor.startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                }
            }
        });
    }

    /**
     * Start the download and install of this previously populated
     * asset.
     */
    private void sendDirectInstallIntent(String urlStr, String packageName, String obbUrlStr) {
        // Uses the same extra keys as sendInstallIntent, so the install service handles both paths
        // alike.
        Intent i = new Intent();
        i.putExtra("assetid", mAsset.getId());
        i.putExtra("asset_name", mAsset.getTitle());
        i.putExtra("asset_package", packageName);
        i.putExtra("asset_blob_url", urlStr);
        if (obbUrlStr != null) {
            i.putExtra("asset_obb_url", obbUrlStr);
        }
        // The spec provides no signature, size or lock flags, so the intent carries an empty
        // signature, "-1" as the size, and "false" for forward locking and secure.
        i.putExtra("asset_signature", "");
        i.putExtra("asset_size", "-1");
        i.putExtra("asset_type", mAsset.getType().name());
        i.putExtra("asset_is_forward_locked", Boolean.toString(false));
        i.putExtra("asset_secure", Boolean.toString(false));

        startInstallService(i);
    }

    /**
     * For assets that are external web pages, just start a browser
     * view intent.
     */
    private void openExternalUrl(final String url) {
        mActivityAccessor.postRunnable(new Runnable() {
            @Override
            public void run() {
                mActivityAccessor.startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
    }

    /**
     * Extract asset information from the server response proto buffer
     * and start download/install action with an intent.
     *
     * @param getAssetProto The server getAsset response proto buffer.
     */
    private void sendInstallIntent(ProtoBuf getAssetProto) {
        Intent i = new Intent();
        // Every value is put as a String, including numbers and booleans, matching the
        // direct-install path.
        i.putExtra("assetid", getAssetProto.getString(2));
        i.putExtra("asset_name", getAssetProto.getString(3));
        i.putExtra("asset_package", getAssetProto.getString(5));
        i.putExtra("asset_blob_url", getAssetProto.getString(6));
        i.putExtra("asset_signature", getAssetProto.getString(7));
        i.putExtra("asset_size", Long.toString(getAssetProto.getLong(8)));
        i.putExtra("asset_type", getAssetProto.getString(4));

        // The optional fields 9–11 are added only when present, so the service must tolerate their
        // absence.
        if (getAssetProto.has(9)) { // refund timeout
            i.putExtra("asset_refundtimeout", Long.toString(getAssetProto.getLong(9)));
        }
        if (getAssetProto.has(10)) { // forward lock
            i.putExtra("asset_is_forward_locked", Boolean.toString(getAssetProto.getBool(10)));
        }
        if (getAssetProto.has(11)) { // secure
            i.putExtra("asset_secure", Boolean.toString(getAssetProto.getBool(11)));
        }

        startInstallService(i);
    }

    /**
     * Send the download/install intent to the install service.
     */
    private void startInstallService(Intent intent) {
        Context context = mActivityAccessor.getContext();
        // The intent is made explicit for InstallAssetService and started with the accessor's
        // context.
        intent.setClass(context, InstallAssetReceiver.InstallAssetService.class);
        context.startService(intent);
    }

    @Override
    public void onException(Throwable e) {
        LocalAssetDatabase localAssetDatabase = ServiceLocator.getLocalAssetDatabase();
        // Marks the asset DOWNLOAD_FAILED even if the failure came from the legacy path or from
        // starting the service.
        localAssetDatabase.updateStateOfAsset(mAsset.getId(), mAsset.getApplicationPackageName(),
                LocalAssetInfo.AssetState.DOWNLOAD_FAILED, null);

        Context context = VendingApplication.getVendingApplication().getApplicationContext();
        String title = mAsset.getTitle();
        String tickerText = context.getString(
                R.string.notification_asset_download_failure_status, title);
        String errorMessageShort = context.getString(R.string.notification_asset_download_failure_message);
        // The same message is used for both the short and the long error text.
        String errorMessageLong = errorMessageShort;
        String errorDialogTitle = context.getString(R.string.dialog_asset_download_error_title);

        ServiceLocator.getVendingNotificationManager()
                .showAssetError(mAsset.getId(), tickerText, title, errorMessageShort,
                errorDialogTitle, errorMessageLong);
    }
}
