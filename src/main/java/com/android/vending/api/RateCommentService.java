/*
 * Queues comment ratings and, like the other property-only services, keeps no getter for the
 * answer.
 */
package com.android.vending.api;

import com.android.vending.model.ApiDefsMessageTypes;
import com.android.vending.model.BaseResponse;
import com.android.vending.model.RateCommentRequest;

/**
 * The answer carries only its response properties, so no response class of its own is kept.
 */
public class RateCommentService extends BaseService {
	public RateCommentService(RequestManager requestManager) {
		super(requestManager);
	}

	public void queueRateComment(RateCommentRequest request) {
		// RATE_COMMENT_RESPONSE_PROTO has no fields of its own, so an empty anonymous BaseResponse
		// is enough.
		addRequest(request,
				new BaseResponse(ApiDefsMessageTypes.RATE_COMMENT_RESPONSE_PROTO, 16) {}, false);
	}
}
