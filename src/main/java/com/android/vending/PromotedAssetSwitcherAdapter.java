package com.android.vending;

import android.graphics.Bitmap;
import android.os.Handler;

import com.android.vending.api.ApiException;
import com.android.vending.api.AssetService;
import com.android.vending.api.GetImageService;
import com.android.vending.api.RequestManager;
import com.android.vending.model.Asset;
import com.android.vending.model.AssetRequest;
import com.android.vending.model.GetImageRequest;
import com.android.vending.model.GetImageResponse;
import com.android.vending.util.Log;

import java.io.IOException;
import java.util.List;

/**
 * A helper class to load promotional assets for the Promo Switcher.
 */
public class PromotedAssetSwitcherAdapter
        implements AssetService.GetAssetsReceiver, GetImageService.GetImageReceiver {
    /** The promo assets to be displayed */
    private final List<String> mPromotedList;

    /** The asynch runner to execute preload requests */
    private final AsynchRequestRunner mAsynchRunner;

    /** The ui thread handler */
    private final Handler mHandler;

    /** Synchronizes access to preload data */
    private final Object mPreloadedDataLock = new Object();

    /** The preloaded data */
    private PromotedAssetData mPreloadedData = null;

    /** The initial load complete listener */
    private InitialLoadListener mInitialLoadListener;

    /** The full load complete listener */
    private FullLoadListener mFullLoadListener;

    /** Whether we have finished the initial load */
    private boolean mInitialLoadComplete;

    /**
     * No preload starts here. If handler is null, notices that must be posted to the UI thread are
     * only logged.
     */
    public PromotedAssetSwitcherAdapter(List<String> promotedList,
            InitialLoadListener initialLoadListener, Handler handler) {
        mInitialLoadComplete = false;
        mFullLoadListener = null;
        mPromotedList = promotedList;
        mInitialLoadListener = initialLoadListener;
        mHandler = handler;
        mAsynchRunner = ServiceLocator.createAsynchRequestRunner();
    }

    /**
     * Returns the number of promoted assets
     */
    public int getNumPromotedAssets() {
        return mPromotedList.size();
    }

    /**
     * Notify this class when a full preload has completed.
     *
     * @param fullLoadListener The listener to notify
     */
    public void setFullLoadListener(FullLoadListener fullLoadListener) {
        mFullLoadListener = fullLoadListener;
    }

    /**
     * Returns a copy of the promo asset data for the given promo list position.
     * <p>
     * Will trigger a preload for the requested item, then return immediately. If the data
     * has been successfully loaded for this item we return that data, otherwise null is
     * returned and the listeners are notified when data is returned.
     * <p>
     * This may trigger an asynch task to start.
     * <p>
     * This method should be called on the UI thread as it notifies listeners via events posted to
     * the UI thread.
     *
     * @param promotedListPosition the position in the list to preload
     * @return Information about the preloaded entity
     */
    public PromotedAssetData getPromoAssetData(final int promotedListPosition) {
        // Returns a copy only when the preloaded data belongs to this position and has a
        // description. Otherwise it starts or forces a load and returns null, and the listeners
        // are told later.
        synchronized (mPreloadedDataLock) {
            if (mPreloadedData != null && promotedListPosition == mPreloadedData
                    .getPositionInPromoList()) {
                // Is our data loaded enough to be displayed?
                if (mPreloadedData.hasLoadedEnoughForDisplay()) {
                    // A copy, so callers cannot change the adapter's own data.
                    return mPreloadedData.copy();
                } else if (mPreloadedData.hasError()) {
                    // Refetch the data
                    requestPreload(mPreloadedData.getPositionInPromoList(), true);
                }
                // continue on, if something in flight has already triggered the preload nothing
                // will happen below
                // will wait for load completion
            } else { // not there keep it going
                requestPreload(promotedListPosition, false);
            }
        }
        return null;
    }

    /**
     * Requests a preload of a PromotedData and catches its completion callback internally.
     */
    public void requestPreload(final int promotedListPosition, boolean force) {
        // readyToPreload replaces mPreloadedData before the request runs. Responses for the
        // previous position then fail the asset id check in the callbacks and are dropped.
        if (readyToPreload(promotedListPosition, force)) {
                mAsynchRunner.runRequest(new PreloadPromoAssetsRequest(promotedListPosition));
        }
    }

    /**
     * Attempt to load only assets that already exist in cache for the given list position.
     *
     * @param promotedListPosition the position in the promo list to load
     * @param requestManager the request manager to load on
     * @return true if all requests were successfully loaded from cache
     */
    public boolean attemptToPreloadFromCache(int promotedListPosition,
            RequestManager requestManager) {
        // Like requestPreload, this resets the preloaded data before queueing, so the cached
        // responses have a target. It returns false if the position is already current.
        if (!readyToPreload(promotedListPosition, false)) {
            return false;
        }
        queueRequests(requestManager, promotedListPosition);
        return requestManager.doRequestsFromCache();
    }

    /**
     * Notification of the response for a get asset request, load the response data into the
     * mPreloadedData.
     */
    @Override
    public void onGetAssetsResponse(List<Asset> assets) {
        synchronized (mPreloadedDataLock) {
            // A response is applied only when its asset id matches the position being preloaded.
            // An empty list changes nothing.
            for (Asset asset : assets) {
                if (mPreloadedData != null && mPromotedList.get(
                        mPreloadedData.getPositionInPromoList()).equals(asset.getId())) {
                    // Make sure the promo description is not null.
                    String promoDescription = asset.getPromotionalDescription();
                    if (promoDescription == null) {
                        Log.w("Missing promotional description for:" + asset.getId());
                        // An empty description still counts as loaded, because
                        // hasLoadedEnoughForDisplay only tests for null. A missing description
                        // therefore never blocks display.
                        promoDescription = "";
                    }
                    mPreloadedData.setPromoDescription(promoDescription);
                    // Passing true means listeners are reached through mHandler.
                    checkLoadCompletions(true);
                    // Only the first matching asset is used
                    break;
                }
            }
        }
    }

    /**
     * Notification of the response for a get image request, load the response data into the
     * mPreloadedData.
     */
    @Override
    public void onGetImageResponse(GetImageRequest request, GetImageResponse response) {
        final Asset.AppImageUsage imageUsage = request.getImageUsage();
        final String assetId = request.getAssetId();
        final Bitmap image = response.getImage();
        // Images of any other usage are ignored.
        if (Asset.AppImageUsage.PROMO_BADGE == imageUsage) {
            synchronized (mPreloadedDataLock) {
                if (mPreloadedData != null && mPromotedList.get(
                        mPreloadedData.getPositionInPromoList()).equals(assetId)) {
                    mPreloadedData.setPromoBadge(image);
                    checkLoadCompletions(true);
                }
            }
        }
    }

    /**
     * Checks to see if the initial page load has completed, and the promo info has been fully
     * loaded.
     */
    private void checkLoadCompletions(boolean fromUi) {
        // The initial-load notice fires once. The full-load notice has no flag and fires on every
        // call that finds the data fully loaded.
        synchronized (mPreloadedDataLock) {
            if (!mInitialLoadComplete && mPreloadedData != null
                    && mPreloadedData.hasLoadedEnoughForDisplay()) {
                mInitialLoadComplete = true;
                notifyInitialLoadCompleteOnUiThread(mPreloadedData.copy(), fromUi);
            }
            // Callers reach this point only after finding mPreloadedData non-null.
            if (mPreloadedData.isFullyLoaded()) {
                notifyFullLoadCompleteOnUiThread(mPreloadedData.copy(), fromUi);
            }
        }
    }

    /**
     * Notifies the initial load listener, posting to the UI thread handler if requested.
     */
    private void notifyInitialLoadCompleteOnUiThread(final PromotedAssetData promotedAssetData,
            boolean fromUi) {
        // If fromUi is true, the call is posted to mHandler. If it is false, the listener is
        // called on the current thread. If fromUi is true and there is no handler, the notice is
        // logged and dropped.
        if (mInitialLoadListener != null) {
            if (fromUi && mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mInitialLoadListener.notifyInitialLoadComplete(promotedAssetData);
                    }
                });
            } else if (!fromUi) {
                mInitialLoadListener.notifyInitialLoadComplete(promotedAssetData);
            } else {
                Log.e("Unable to execute runnable because there is no UI thread handler.");
            }
        }
    }

    /**
     * Notifies the full load listener, posting to the UI thread handler if requested.
     */
    private void notifyFullLoadCompleteOnUiThread(final PromotedAssetData promotedAssetData,
            boolean fromUi) {
        // Same dispatch rules as the initial-load notice.
        if (mFullLoadListener != null) {
            if (fromUi && mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mFullLoadListener.notifyFullLoadComplete(promotedAssetData);
                    }
                });
            } else if (!fromUi) {
                mFullLoadListener.notifyFullLoadComplete(promotedAssetData);
            } else {
                Log.e("Unable to execute runnable because there is no UI thread handler.");
            }
        }
    }

    /**
     * Determines if the request for the given position is ready to be preloaded based the
     * currently preloaded data. e.g. If we have already kicked off a request for
     * promotedListPosition and force is not set we return false.
     *
     * @param promotedListPosition the position we want to load
     * @return true if we should load the given position
     */
    private boolean readyToPreload(int promotedListPosition, boolean force) {
        int numPromotedAssets = getNumPromotedAssets();
        if (numPromotedAssets == 0) {
            // An empty promo list reports the initial load as complete with null data, so
            // listeners must accept null.
            notifyInitialLoadCompleteOnUiThread(null, true);
            return false;
        }

        // Out-of-range positions are ignored without notifying anyone.
        if (promotedListPosition < 0 || promotedListPosition >= numPromotedAssets) {
            // data is not readyToPreload, doesn't exist
            return false;
        }

        synchronized (mPreloadedDataLock) {
            // A position that is already current is not reloaded unless forced. The force flag is
            // used to refetch after an error.
            if (!force && isCurrentPreloadDataPosition(promotedListPosition)) {
                // already preloading existing position
                return false;
            }
            // If we are on to a new promoted position, clear out the preloaded data
            mPreloadedData = new PromotedAssetData(promotedListPosition,
                    mPromotedList.get(promotedListPosition));

            // either no preloaded data, a different position or a forced reload
            return true;
        }

    }

    /**
     * Returns true if the preloaded data belongs to the given promo list position.
     */
    public boolean isCurrentPreloadDataPosition(final int promotedListPosition) {
        synchronized (mPreloadedDataLock) {
            return mPreloadedData != null
                    && mPreloadedData.getPositionInPromoList() == promotedListPosition;
        }
    }

    /**
     * Modifies the request manager to perform the necessary requests for the given
     * promo list position.
     *
     * @param requestManager the manager to register the requests with
     * @param positionToLoad the position that needs to be loaded
     */
    public void queueRequests(RequestManager requestManager, int positionToLoad) {
        // This only queues requests and does not run them; the caller runs the manager. Both this
        // adapter and the image service get it as receiver, so results arrive through
        // onGetAssetsResponse and onGetImageResponse. positionToLoad must be within mPromotedList.
        final AssetService assetService = new AssetService(requestManager,
                ServiceLocator.getCacheManager());
        final GetImageService imageService = new GetImageService(requestManager, this);
        final AssetRequest assetRequest = new AssetRequest();
        assetRequest.addAssetId(mPromotedList.get(positionToLoad));

        imageService.getImage(mPromotedList.get(positionToLoad),
                Asset.AppImageUsage.PROMO_BADGE, -1);
        assetRequest.setRetrieveExtendedInfo(true);
        assetService.queueGetAssets(assetRequest, this);
    }

    /**
     * The promotional data for a given promotion.
     */
    public static class PromotedAssetData {
        private final int mPosition;
        private final String mAssetId;
        private String mPromoDescription;
        private Bitmap mPromoBadge;
        private Throwable mError;

        PromotedAssetData(int positionInList, String assetId) {
            mPosition = positionInList;
            mAssetId = assetId;
        }

        public int getPositionInPromoList() {
            return mPosition;
        }

        public String getAssetId() {
            return mAssetId;
        }

        public String getPromoDescription() {
            return mPromoDescription;
        }

        public void setPromoDescription(String promoDescription) {
            mPromoDescription = promoDescription;
        }

        public Bitmap getPromoBadge() {
            return mPromoBadge;
        }

        public void setPromoBadge(Bitmap promoBadge) {
            mPromoBadge = promoBadge;
        }

        public void setError(Throwable error) {
            mError = error;
        }

        public boolean hasError() {
            return mError != null;
        }

        /**
         * @return true if the data has loaded enough to display
         */
        public boolean hasLoadedEnoughForDisplay() {
            return mPromoDescription != null; // promo badge is optional
        }

        /**
         * @return true if the data is fully loaded
         */
        public boolean isFullyLoaded() {
            // Full load needs both description and badge with no error. Initial load needs only
            // the description.
            return mPromoDescription != null && mPromoBadge != null && !hasError();
        }

        /**
         * Create a copy of the current preloaded data so clients can't modify our internal data.
         *
         * @return a copy of this PromotedAssetData
         */
        public PromotedAssetData copy() {
            // Shallow copy: the badge Bitmap and the error object are shared with the original.
            final PromotedAssetData clonePromotedData =
                    new PromotedAssetData(getPositionInPromoList(), getAssetId());
            clonePromotedData.setPromoBadge(mPromoBadge);
            clonePromotedData.setPromoDescription(mPromoDescription);
            clonePromotedData.setError(mError);
            return clonePromotedData;
        }
    }

    /**
     * The basic asynch request that queues and performs the preload requests on a background
     * thread.
     */
    private class PreloadPromoAssetsRequest implements AsynchRequestRunner.ManagedAsynchRequest {
        private int mPositionToPreload;

        public PreloadPromoAssetsRequest(int positionToPreload) {
            mPositionToPreload = positionToPreload;
        }

        /**
         * Performs the basic preload of a promoted asset on a background thread
         * throws IOException
         * throws ApiException
         */
        @Override
        public void doRequest(RequestManager manager) throws ApiException, IOException {
            queueRequests(manager, mPositionToPreload);
            manager.doRequests();
        }

        @Override
        public void onException(Throwable e) {
            Log.d(e, "Failed to fetch promoted assets: ");
            synchronized (mPreloadedDataLock) {
                // The error is recorded only if this position is still current. A later
                // getPromoAssetData call then sees hasError and forces a refetch.
                if (isCurrentPreloadDataPosition(mPositionToPreload)
                        && mPreloadedData != null) {
                    mPreloadedData.setError(e);
                }
            }
        }
    }

    /**
     * Interface to notify a client that the initial load has finished, but
     * the full load is not necessarily complete. This can be used to notify the client that some
     * initial views can be displayed.
     *
     */
    public static interface InitialLoadListener {
        /**
         * promotedAssetData is null when the promo list is empty.
         */
        public void notifyInitialLoadComplete(PromotedAssetData promotedAssetData);
    }

    /**
     * Interface to notify a client that the full load has finished. Can expect notification of
     * initial load to occur prior to this full load finished notification.
     *
     */
    public static interface FullLoadListener {
        public void notifyFullLoadComplete(PromotedAssetData promotedAssetData);
    }
}
