/*
 * Queues comment changes and offers no getter, so callers cannot read the answer through this
 * class.
 */
package com.android.vending.api;

import com.android.vending.model.ApiDefsMessageTypes;
import com.android.vending.model.BaseResponse;
import com.android.vending.model.ModifyCommentRequest;

/**
 * The answer carries only its response properties, so no response class of its own is kept.
 */
public class ModifyCommentService extends BaseService {
	public ModifyCommentService(RequestManager requestManager) {
		super(requestManager);
	}

	public void queueModifyComment(ModifyCommentRequest request) {
		// An empty anonymous BaseResponse on MODIFY_COMMENT_RESPONSE_PROTO, a type given no fields
		// in ApiDefsMessageTypes.
		addRequest(request,
				new BaseResponse(ApiDefsMessageTypes.MODIFY_COMMENT_RESPONSE_PROTO, 5) {}, false);
	}
}
