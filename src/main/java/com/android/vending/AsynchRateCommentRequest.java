/*
 * Sends one rating of a user's comment on an asset as a managed asynchronous request. doRequest
 * builds the request from the three fields, queues it and runs it on the given RequestManager,
 * then drops cached comment responses for the asset. Failures go to onException, which only logs
 * them.
 */
package com.android.vending;

import com.android.vending.api.ApiException;
import com.android.vending.api.RateCommentService;
import com.android.vending.api.RequestManager;
import com.android.vending.model.RateCommentRequest;
import com.android.vending.util.CommentUtil;
import com.android.vending.util.Log;

import java.io.IOException;

/*
 * Runs a rate comment request and logs the error on failure.
 */
public class AsynchRateCommentRequest implements AsynchRequestRunner.ManagedAsynchRequest {
    private final String mAssetId;
    private final String mCreatorId;
    private final RateCommentRequest.Rating mRating;

    public AsynchRateCommentRequest(String assetId, String creatorId, RateCommentRequest.Rating rating) {
        mAssetId = assetId;
        mCreatorId = creatorId;
        mRating = rating;
    }

    public void doRequest(RequestManager requestManager) throws ApiException, IOException {
        RateCommentRequest request = new RateCommentRequest();
        request.setAssetId(mAssetId);
        request.setCreatorId(mCreatorId);
        request.setRating(mRating);
        RateCommentService service = new RateCommentService(requestManager);
        service.queueRateComment(request);
        requestManager.doRequests();
        // Reached only when doRequests did not throw, so a failed rating leaves the cached
        // comments in place.
        CommentUtil.invalidateCachedCommentsResponses(mAssetId, false);
    }

    public void onException(Throwable exception) {
        Log.d(exception, "Failed to rate comment on %s by user %s", mAssetId, mCreatorId);
    }
}
