package com.android.vending;

import android.os.SystemClock;

import com.android.vending.api.AssetService;
import com.android.vending.api.GetImageService;
import com.android.vending.api.PurchaseMetadataService;
import com.android.vending.api.PurchasePostService;
import com.android.vending.model.Asset;
import com.android.vending.model.AssetRequest;
import com.android.vending.model.GetImageResponse;
import com.android.vending.model.PurchaseMetadataRequest;
import com.android.vending.model.PurchaseMetadataResponse;
import com.android.vending.model.PurchasePostRequest;
import com.android.vending.model.PurchasePostResponse;

/**
 * Centralizes network communications regarding posting purchases, fetching
 * purchase metadata and displaying asset-related information.
 */
public class PurchasePostAction extends BaseActivity.BaseAction {
    /**
     * Start time used for a request that is not running. Adding REQUEST_TIMEOUT
     * to it yields a time that has already passed, so the request is never
     * considered pending.
     */
    private static final long NOT_PENDING_VALUE = -3 * 20 * 1000;

    /**
     * Time after which a started request is no longer considered pending.
     */
    private static final long REQUEST_TIMEOUT = 60 * 1000;

    /** Service that fetches purchase metadata. */
    private PurchaseMetadataService mPurchaseMetadataService;

    /** Service that fetches extended asset information such as the description. */
    private AssetService mAssetService;

    /** Service that posts purchases. */
    private PurchasePostService mPurchasePostService;

    /** Service that fetches images. */
    private GetImageService mImageService;

    private PurchasePostActionListener mListener;

    /** Requests queued for the next execution. */
    private PurchaseMetadataRequest mPurchaseMetadataRequest;
    /**
     * Each queued request is cleared by displayResults, cancel or a failed run. Only after that
     * may a new one of the same kind be queued.
     */
    private AssetRequest mAssetRequest;
    private PurchasePostRequest mPurchasePostRequest;
    private String mImageId;

    /** Receives the results of the asset request. */
    private AssetItemAdapter mAssetAdapter;

    /** Stores the AppImageUsage value of the queued image request. */
    private Asset.AppImageUsage mImageUsage;

    /** Last request used in case the current request has to be retried. */
    private PurchaseMetadataRequest mLastPurchaseMetadataRequest;
    /**
     * Copies kept after a failed run so that retry can queue the same requests again.
     */
    private PurchasePostRequest mLastPurchasePostRequest;
    private AssetRequest mLastAssetRequest;
    private String mLastImageId;

    /**
     * Start time used for checking how long the purchase post request
     * has been pending.
     */
    private long mPurchasePostStarted = NOT_PENDING_VALUE;

    /**
     * Start time used for checking how long the asset request has been pending.
     */
    private long mAssetStarted = NOT_PENDING_VALUE;

    /**
     * Start time used for checking how long the metadata request has been pending.
     */
    private long mPurchaseMetadataStarted = NOT_PENDING_VALUE;

    /**
     * Start time used for checking how long the image request has been pending.
     */
    private long mImageStarted = NOT_PENDING_VALUE;

    @Override
    public void setActivity(BaseActivity activity) {
        super.setActivity(activity);

        // All four services are created together on the first call and share one request manager.
        // Later activities reuse them.
        if (mPurchasePostService == null) {
            mPurchasePostService = new PurchasePostService(mActionRequestManager);
            mAssetService = new AssetService(mActionRequestManager,
                    ServiceLocator.getCacheManager());
            mPurchaseMetadataService = new PurchaseMetadataService(mActionRequestManager);
            mImageService = new GetImageService(mActionRequestManager);
        }
    }

    public void setListener(PurchasePostActionListener listener) {
        this.mListener = listener;
    }

    /**
     * Starts the executing the request stored in the member variable. This is
     * not started immediately, instead it is passed to an asynchronous runner
     * to be executed.
     *
     * @param activity The activity that created this object.
     * @param listener The listener that will receive the object.
     */
    public void start(BaseActivity activity,
            PurchasePostActionListener listener) {
        setActivity(activity);
        setListener(listener);
        start();
    }

    /**
     * Executes a post request on an asynchronous thread pool.
     *
     * @param request The post request to execute.
     * @param activity The activity that created this object.
     * @param listener The listener that wants to be notified when the request is complete.
     */
    public void executePostRequest(PurchasePostRequest request, BaseActivity activity,
            PurchasePostActionListener listener) {
        setActivity(activity);
        setListener(listener);

        // Throws IllegalStateException before start if a post request is already queued.
        queuePostRequest(request);
        start();
    }

    /**
     * Queues the submission of a purchase request.
     * <p>
     * This method can only be called once before this action is executed. Calling
     * it after the request was queue throws an exception.
     *
     * @param request The request to be queued.
     * @throws IllegalStateException Thrown if a purchase request was already queued.
     */
    public void queuePostRequest(PurchasePostRequest request) {
        if (mPurchasePostRequest != null) {
            throw new IllegalStateException("Attempting to queue a PurchasePostRequest request "
                    + "when one was already present");
        }

        mPurchasePostRequest = request;
    }

    public void queueAssetRequest(AssetRequest assetRequest, AssetItemAdapter adapter) {
        // Only one asset request is allowed per run. The adapter receives its results, and
        // onAssetLoaded carries no data.
        if (mAssetRequest != null) {
            throw new IllegalStateException("Attempting to queue an asset request "
                    + "when one was already present");
        }

        mAssetRequest = assetRequest;
        mAssetAdapter = adapter;
    }

    public void queueMetadataRequest(PurchaseMetadataRequest request) {
        if (mPurchaseMetadataRequest != null) {
            throw new IllegalStateException("Attempting to queue a PurchaseMetadataRequest request "
                    + "when one was already present");
        }

        this.mPurchaseMetadataRequest = request;
    }

    public void queueImageRequest(Asset.AppImageUsage usage, String imageId) {
        // The check is on the id, so queuing with a null imageId leaves no image request queued.
        if (mImageId != null) {
            throw new IllegalStateException("Attempting to queue an image request "
                    + "when one was already present");
        }

        this.mImageId = imageId;
        this.mImageUsage = usage;
    }

    /**
     * Queues the calls for action. This method should be called from an asynchronous thread.
     */
    @Override
    public void prepare() {
        // All requests queued in one run share a single start time.
        long timeStarted = SystemClock.elapsedRealtime();

        if (mPurchaseMetadataRequest != null) {
            mPurchaseMetadataStarted = timeStarted;
            mPurchaseMetadataService.queueGetPurchaseMetadata(mPurchaseMetadataRequest);
        }

        if (mAssetRequest != null) {
            mAssetStarted = timeStarted;
            mAssetService.queueGetAssets(mAssetRequest, mAssetAdapter);
        }

        if (mPurchasePostRequest != null) {
            mPurchasePostStarted = timeStarted;
            mPurchasePostService.purchasePost(mPurchasePostRequest);
        }

        if (mImageId != null) {
            mImageStarted = timeStarted;
            mImageService.getImage(mImageUsage, mImageId);
        }
    }

    /**
     * Notifies the listener of the results of the asset response(s). This method
     * will be called from the main thread.
     */
    @Override
    public void displayResults() {
        // Listener callbacks follow a fixed order: metadata, asset, post, then image. Each one
        // fires only if that request was queued.
        if (mPurchaseMetadataRequest != null) {
            PurchaseMetadataResponse response = mPurchaseMetadataService
                    .getPurchaseMetadataResponse();
            mListener.onPurchaseMetadataResponse(response);
        }

        if (mAssetRequest != null) {
            mListener.onAssetLoaded();
        }

        if (mPurchasePostRequest != null) {
            PurchasePostResponse response = mPurchasePostService.getPurchasePostResponse();
            mListener.onPostResponse(response);
        }

        if (mImageId != null) {
            GetImageResponse imageResponse = mImageService.getResponse();
            mListener.onImageLoaded(imageResponse);
        }

        // Clears current and saved requests, so the queue methods accept new ones and nothing is
        // reported as pending.
        resetRequests();
    }

    /**
     * Cancel any pending requests if possible.
     */
    @Override
    public void cancel() {
        super.cancel();
        // Saved requests are dropped as well, so a retry after cancel has nothing to resend.
        resetRequests();
    }

    /**
     * Resets state for a new request to be made. This should be called upon
     * request cancellation or successful completion.
     */
    private void resetRequests() {
        mPurchaseMetadataRequest = null;
        mLastPurchaseMetadataRequest = null;
        mPurchaseMetadataStarted = NOT_PENDING_VALUE;

        mAssetRequest = null;
        mLastAssetRequest = null;
        mAssetStarted = NOT_PENDING_VALUE;

        mPurchasePostRequest = null;
        mLastPurchasePostRequest = null;
        mPurchasePostStarted = NOT_PENDING_VALUE;

        mImageId = null;
        mLastImageId = null;
        mImageStarted = NOT_PENDING_VALUE;
    }

    /**
     * Handles any special processing after the completion of one or many
     * requests.
     */
    @Override
    protected void onRequestComplete(boolean success) {
        // Have the listener handle any error cases.
        if (!success) {
            // On failure the queued requests move to the saved fields. This frees the queue slots
            // and clears pending state before the listener is told.
            mLastPurchaseMetadataRequest  = mPurchaseMetadataRequest;
            mLastAssetRequest = mAssetRequest;
            mLastPurchasePostRequest = mPurchasePostRequest;
            mLastImageId = mImageId;

            mPurchaseMetadataRequest = null;
            mAssetRequest = null;
            mPurchasePostRequest = null;
            mImageId = null;

            mPurchaseMetadataStarted = NOT_PENDING_VALUE;
            mAssetStarted = NOT_PENDING_VALUE;
            mPurchasePostStarted = NOT_PENDING_VALUE;
            mImageStarted = NOT_PENDING_VALUE;

            mListener.onPurchasePostError();
        }
    }

    /**
     * Allows all the actions to be retried.
     */
    @Override
    public void retry() {
        // Saved requests are restored with a fresh start time before the base retry reruns the
        // action. Any request that was not saved stays unqueued.
        long timeStarted = SystemClock.elapsedRealtime();

        if (mLastPurchasePostRequest != null) {
            mPurchasePostStarted = timeStarted;
            mPurchasePostRequest = mLastPurchasePostRequest;
        }

        if (mLastAssetRequest != null) {
            mAssetStarted = timeStarted;
            mAssetRequest = mLastAssetRequest;
        }

        if (mLastPurchaseMetadataRequest != null) {
            mPurchaseMetadataStarted = timeStarted;
            mPurchaseMetadataRequest = mLastPurchaseMetadataRequest;
        }

        if (mLastImageId != null) {
            mImageStarted = timeStarted;
            mImageId = mLastImageId;
        }

        super.retry();
    }

    /**
     * Returns the AssetService. This method allowed other services to use the
     * same instance.
     *
     * @return The AssetService object used by this Action.
     */
    public AssetService getAssetService() {
        return mAssetService;
    }

    /**
     * Returns true if there is a purchase post request pending. This method should
     * be called with caution from the UI thread to prevent multiple network
     * requests from being executed at the same time.
     *
     * @return True if there is a purchase post request pending.
     */
    public boolean isPendingPurchasePostRequest() {
        // elapsedRealtime counts from boot, so changes to the wall clock do not affect the
        // timeout.
        long timeElapsed = SystemClock.elapsedRealtime();
        // A request stays pending for 60 s from its start: started at 100000 ms, this is true
        // until 160000 ms. For NOT_PENDING_VALUE the limit is -60000 + 60000 = 0, so the result is
        // false. A successful run ends the window through resetRequests.
        return timeElapsed < (mPurchasePostStarted + REQUEST_TIMEOUT);
    }

    /**
     * Returns true if there is a asset request pending. This method should be
     * called with caution from the UI thread to prevent multiple network
     * requests from being executed at the same time.
     *
     * @return True if there is a asset request pending.
     */
    public boolean isPendingAssetRequest() {
        long timeElapsed = SystemClock.elapsedRealtime();
        // Uses the same 60 s window as the post request, measured from the asset request start.
        return timeElapsed < (mAssetStarted + REQUEST_TIMEOUT);
    }

    /**
     * Returns true if there is a metadata request pending. This method should
     * be called with caution from the UI thread to prevent multiple network
     * requests from being executed at the same time.
     *
     * @return True if there is a metadata request pending.
     */
    public boolean isPendingPurchaseMetadataRequest() {
        long timeElapsed = SystemClock.elapsedRealtime();
        // Uses the same 60 s window, measured from the metadata request start.
        return timeElapsed < (mPurchaseMetadataStarted + REQUEST_TIMEOUT);
    }

    /**
     * Returns true if there is a image request pending. This method should
     * be called with caution from the UI thread to prevent multiple network
     * requests from being executed at the same time.
     *
     * @return True if there is a image request pending.
     */
    public boolean isPendingImageRequest() {
        long timeElapsed = SystemClock.elapsedRealtime();
        // Uses the same 60 s window, measured from the image request start.
        return timeElapsed < (mImageStarted + REQUEST_TIMEOUT);
    }

    /**
     * Callback listener for the class.
     */
    public interface PurchasePostActionListener {
        /**
         * Called when an Purchase Post response from the Market server is received.
         *
         * @param response Response from the Market server.
         */
        public void onPostResponse(PurchasePostResponse response);

        /**
         * Called when an Asset response from the Market server is received.
         */
        public void onAssetLoaded();

        /**
         * Called when an Purchase Metadata response from the Market server is received.
         *
         * @param response Response from the Market server.
         */
        public void onPurchaseMetadataResponse(PurchaseMetadataResponse response);

        /**
         * Called when an Image service response from the Market server is received.
         *
         * @param response Response from the Market server.
         */
        public void onImageLoaded(GetImageResponse response);

        /**
         * Called when an an error occurs.
         */
        public void onPurchasePostError();
    }

}
