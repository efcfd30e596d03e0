/*
 * Queues a comments request with a new CommentsResponse to fill, without a postponable refresh;
 * the last delivered response is null until one arrives or after clearResponse.
 */
package com.android.vending.api;

import com.android.vending.model.CommentsRequest;
import com.android.vending.model.CommentsResponse;

public class CommentsService extends BaseService {
	public CommentsService(RequestManager requestManager) {
		super(requestManager);
	}

	public void queueCommentsRequest(CommentsRequest request) {
		addRequest(request, new CommentsResponse(), false);
	}

	public CommentsResponse getCommentResponse() {
		return (CommentsResponse) mLastResponse;
	}
}
