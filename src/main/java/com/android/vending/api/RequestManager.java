/*
 * Queues API requests in batches, answers as many as it can from the cache, and fetches the rest
 * over the network, either on the caller's thread or on a background task. addRequest appends to
 * the shared mRequests list. doRequestsFromCache has the RequestDispatcher build a context and
 * fill responses from the cache, then notifies listeners of the cached successes. doRequests then
 * runs the network pass, re-queues failed requests and throws afterwards. reset detaches the batch
 * state so the next addRequest starts a new batch.
 */
package com.android.vending.api;

import android.os.SystemClock;

import com.android.vending.AsynchTask;
import com.android.vending.cache.CacheManager;
import com.android.vending.model.BaseRequest;
import com.android.vending.model.BaseResponse;
import com.android.vending.model.ResponseProperties;
import com.android.vending.util.Log;
import com.google.android.net.GoogleHttpClient;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class RequestManager {

    /**
     * Static, so it is shared by every manager in the process; once true, the server version is
     * not set again.
     */
    private static boolean sHasSetServerVersion = false;

    private final ApiClientContext mClientContext;
    private GoogleHttpClient mGoogleHttpClient;
    private CacheManager mCacheManager;
    private RequestDispatcher mRequestDispatcher;

    /**
     * Lets doRequests skip a second cache pass over the same batch; reset clears it.
     */
    private boolean mIsProcessedFromCache;
    /**
     * Built by the cache pass from mRequests and reused by the network pass for the same batch;
     * null after reset.
     */
    private RequestDispatcher.RequestContext mRequestContext;

    /**
     * mRequests and mNotifiedRequests are created together in addRequest and nulled together in
     * reset. mNotifiedRequests holds requests whose listener already got a successful cached
     * response.
     */
    protected ArrayList<BatchRequest> mRequests;
    protected ArrayList<BatchRequest> mNotifiedRequests;

    public RequestManager(
            ApiClientContext clientContext, GoogleHttpClient googleHttpClient,
            CacheManager cacheManager) {
        mClientContext = clientContext;
        mGoogleHttpClient = googleHttpClient;
        reset();
        mCacheManager = cacheManager;
        mRequestDispatcher =
                new RequestDispatcher(mClientContext, mGoogleHttpClient, mCacheManager);
    }

    public CacheManager getCacheManager() {
        return mCacheManager;
    }

    /**
     * Convenience form: no SSL, no secure token, no post parameters and no EFE fields.
     */
    public synchronized BatchRequest addRequest(ResponseListener listener, BaseRequest baseRequest,
            BaseResponse baseResponse, boolean canPostponeRefresh) {
        BatchRequest br =
                new BatchRequest(listener, baseRequest, baseResponse, canPostponeRefresh);
        addRequest(br);
        return br;
    }

    /**
     * Creating both lists here keeps mNotifiedRequests non-null whenever mRequests is, which the
     * cache pass relies on.
     */
    public synchronized void addRequest(BatchRequest batchRequest) {
        if (mRequests == null) {
            mRequests = new ArrayList<BatchRequest>();
            mNotifiedRequests = new ArrayList<BatchRequest>();
        }

        // the listener should always be prepared for the most recent response
        batchRequest.getListener().clearResponse();

        mRequests.add(batchRequest);
    }

    /**
     * Returns true when nothing is queued; otherwise it returns whether the context judged every
     * request cached or postponable.
     */
    public synchronized boolean doRequestsFromCache() {
        boolean allRequestsSuccessfullyCached = true;

        if (mRequests != null && !mRequests.isEmpty()) {
            SystemClock.elapsedRealtime();
            mRequestContext = mRequestDispatcher.createContext(mRequests);

            mRequestDispatcher.performRequestsFromCache(mRequestContext);

            mIsProcessedFromCache = true;

            // notify the requests that need notification after
            // processing them from the cache
            for (BatchRequest batchRequest : mRequests) {
                BaseResponse baseResponse = batchRequest.getBaseResponse();
                if (isResponseSuccessful(baseResponse)) {
                    // fromCache is true here; the network pass later skips these requests so each
                    // listener is notified once per success.
                    batchRequest.getListener().onResponse(batchRequest, true);
                    mNotifiedRequests.add(batchRequest);
                }
            }
            Log.event("doRequestsFromCache");

            allRequestsSuccessfullyCached = mRequestContext.isAllCachedOrPostponed();

            // The task keeps its own references to the lists and context, and reset then detaches
            // them from the manager. A following doRequests finds no requests and only resets
            // again.
            if (mRequestContext.isAsyncRequestNeeded()) {
                // have a second worker thread to do some of the requests
                new AsynchTaskDoRequestsOverNetwork(
                        mRequests, mNotifiedRequests, mRequestContext).execute();
                reset();
            }
        }

        return allRequestsSuccessfullyCached;
    }

    /**
     * Makes all of the API calls over the network. Notifies each
     * {@link BatchRequest} by calling the associated {@link ResponseListener}
     * 's {@link ResponseListener#onResponse(BatchRequest, boolean)} method.
     *
     * @throws ApiException if any of the API calls return a non-success
     *      response
     * @throws IOException if there is a major network issue
     */
    public synchronized void doRequests() throws ApiException, IOException {
        // If the cache pass started the background task, mRequests is null afterwards and the else
        // branch runs.
        if (!mIsProcessedFromCache) {
            doRequestsFromCache();
        }

        // mRequestContext was set by the cache pass over this same list, so it is non-null when
        // mRequests is non-empty.
        if (mRequests != null && !mRequests.isEmpty()
                && !mRequestContext.isAllCachedOrPostponed()) {
            doRequestsOverNetwork(mRequests, mNotifiedRequests, mRequestContext, false);
        } else {
            reset();
        }
    }

    /**
     * Not synchronized itself; from doRequests it runs under the manager's lock. With
     * fromTaskThread true it skips reset, re-queueing and the final exception, so it leaves the
     * manager's current batch alone.
     */
    public void doRequestsOverNetwork(
            ArrayList<BatchRequest> requests, ArrayList<BatchRequest> notifiedRequests,
            RequestDispatcher.RequestContext requestContext, boolean fromTaskThread)
            throws ApiException, IOException {

        boolean allSuccessful = true;

        mRequestDispatcher.performRequests(requestContext);

        // if from task thread, the reset might have already been done
        if (!fromTaskThread) {
            // Resetting before the loop gives addRequest a new list for the failures. Without it,
            // addRequest would append to the very list being iterated and the loop would fail with
            // ConcurrentModificationException.
            reset();
        }

        // notify the batch requests of their respective responses or throw
        // exceptions if necessary
        for (BatchRequest batchRequest : requests) {
            // Runs for each request, but only the first one with response properties in the whole
            // process sets the version.
            setServerVersion(batchRequest);

            BaseResponse baseResponse = batchRequest.getBaseResponse();

            boolean successful = isResponseSuccessful(baseResponse);

            allSuccessful = allSuccessful && successful;
            if (successful) {
                if (!notifiedRequests.contains(batchRequest)) {
                    batchRequest.getListener().onResponse(batchRequest, false);
                }
            } else {
                if (!fromTaskThread) {
                    // Example: of three requests, one fails; after this loop mRequests holds just
                    // that one, its listener's response cleared, ready for the next doRequests.
                    addRequest(batchRequest);
                }
            }
        }

        // need to throw the exception after all the batch requests
        // get notified; otherwise they wouldn't receive notification
        if (!allSuccessful && !fromTaskThread) {
            // On the task thread, failures are only visible through the response objects; nothing
            // is thrown or re-queued.
            throw new ServiceFailureException("Some requests failed on the server.");
        }
    }

    public synchronized void reset() {
        mRequests = null;
        mNotifiedRequests = null;
        mIsProcessedFromCache = false;
        mRequestContext = null;
    }

    /**
     * Captures exactly what a "success" response result type is.
     *
     * @param baseResponse to be inspected to see if its success response
     * @return true if resultProperties.getResult() is a "success" result type.
     */
    private boolean isResponseSuccessful(BaseResponse baseResponse) {
        // A response with no properties counts as a failure.
        ResponseProperties resultProperties = baseResponse.getResponseProperties();
        if (resultProperties == null) {
            return false;
        }
        ResponseProperties.ResultType result = resultProperties.getResult();
        if (result == ResponseProperties.ResultType.INTERNAL_SERVICE_ERROR
                || result == ResponseProperties.ResultType.BAD_REQUEST) {
            return false;
        } else if (result == ResponseProperties.ResultType.OK
                || result == ResponseProperties.ResultType.NOT_MODIFIED) {
            return true;
        } else {
            // Any other result type ends the pass with this unchecked exception; the catch blocks
            // in doTask do not handle it.
            throw new IllegalArgumentException("Cannot handle this result type: ");
        }
    }

    /**
     * The flag is set before the value is read, so this runs at most once per process. It reads
     * the first network-processed request that has response properties.
     */
    private void setServerVersion(BatchRequest batchRequest) {
        // getBaseResponse cannot be null, since the BatchRequest constructor rejects null
        // responses.
        ResponseProperties responseProperties =
                batchRequest.getBaseResponse().getResponseProperties();
        if (!sHasSetServerVersion && responseProperties != null) {
            // This gets set from the first response processed over the network.
            sHasSetServerVersion = true;
            mClientContext.setServerVersion(responseProperties.getServerVersion());
        }
    }

    /**
     * A non-static inner class, so doTask runs the network pass on the manager that started it,
     * working on the lists and context handed to it.
     */
    private class AsynchTaskDoRequestsOverNetwork extends AsynchTask {

        private final ArrayList<BatchRequest> mRequests;
        protected ArrayList<BatchRequest> mNotifiedRequests;

        private final RequestDispatcher.RequestContext mRequestContext;

        public AsynchTaskDoRequestsOverNetwork(
                ArrayList<BatchRequest> requests,
                ArrayList<BatchRequest> notifiedRequests,
                RequestDispatcher.RequestContext requestContext) {
            mRequests = requests;
            mNotifiedRequests = notifiedRequests;
            mRequestContext = requestContext;
        }

        @Override
        public void doTask() {
            // ApiException and IOException are only logged; listeners of failed requests receive
            // no call.
            try {
                doRequestsOverNetwork(mRequests, mNotifiedRequests, mRequestContext, true);
            } catch (ApiException e) {
                Log.w(e);
            } catch (IOException e) {
                Log.w(e);
            }
        }

        @Override
        public void onException(Throwable exception) {
            Log.w(exception);
        }
    }

    /**
     * Pairs a request with the response object the dispatcher fills and the listener to notify;
     * all fields are final.
     */
    public static class BatchRequest {
        private final ResponseListener mListener;
        private final BaseRequest mBaseRequest;
        private final BaseResponse mBaseResponse;
        private final boolean mRequiresSsl;
        private final boolean mUsesSecureToken;

        private final NameValuePair[] mPostParameters;
        private final String mEfeEncryptedFields;
        private final boolean mCanPostponeRefresh;

        public BatchRequest(ResponseListener listener, BaseRequest baseRequest,
                BaseResponse baseResponse, boolean canPostponeRefresh) {
            this(listener, baseRequest, baseResponse, false, false, canPostponeRefresh);
        }

        public BatchRequest(ResponseListener listener, BaseRequest baseRequest,
                BaseResponse baseResponse, boolean requiresSsl, boolean usesSecureToken,
                boolean canPostponeRefresh) {
            this(listener, baseRequest, baseResponse,
                    requiresSsl, usesSecureToken, null, null, canPostponeRefresh);
        }

        public BatchRequest(ResponseListener listener, BaseRequest baseRequest,
                BaseResponse baseResponse, boolean requiresSsl, boolean usesSecureToken,
                NameValuePair[] postParameters, String efeEncryptedFields,
                boolean canPostponeRefresh) {
            // The listener is not checked, but addRequest calls getListener().clearResponse(), so
            // a null listener fails when queued.
            if (baseRequest == null) {
                throw new NullPointerException("baseRequest cannot be null.");
            }
            if (baseResponse == null) {
                throw new NullPointerException("baseResponse cannot be null.");
            }
            mListener = listener;
            mBaseRequest = baseRequest;
            mBaseResponse = baseResponse;
            // Supplying EFE encrypted fields forces SSL: requiresSsl false with efeEncryptedFields
            // non-null still gives mRequiresSsl true.
            mRequiresSsl = requiresSsl || efeEncryptedFields != null;
            mUsesSecureToken = usesSecureToken;
            mPostParameters = postParameters;
            mEfeEncryptedFields = efeEncryptedFields;
            mCanPostponeRefresh = canPostponeRefresh;
        }

        public boolean isCanPostponeRefresh() {
            return mCanPostponeRefresh;
        }

        public ResponseListener getListener() {
            return mListener;
        }

        public BaseRequest getBaseRequest() {
            return mBaseRequest;
        }

        public BaseResponse getBaseResponse() {
            return mBaseResponse;
        }

        public boolean requiresSsl() {
            return mRequiresSsl;
        }

        public boolean usesSecureToken() {
            return mUsesSecureToken;
        }

        public NameValuePair[] getPostParameters() {
            return mPostParameters;
        }

        public String getEfeEncryptedFields() {
            return mEfeEncryptedFields;
        }

        public boolean requiresEfe() {
            return mEfeEncryptedFields != null;
        }
    }

    /**
     * clearResponse is called each time a request is queued; onResponse reports a successful
     * response, with fromCache telling a cache hit from a network result.
     */
    public static interface ResponseListener {
        void clearResponse();

        void onResponse(BatchRequest batchRequest, boolean fromCache);
    }

}
