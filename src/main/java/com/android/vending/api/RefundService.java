/*
 * Queues refund requests and returns the last stored answer cast to RefundResponse, the only type
 * queued here.
 */
package com.android.vending.api;

import com.android.vending.model.RefundRequest;
import com.android.vending.model.RefundResponse;

public class RefundService extends BaseService {
	public RefundService(RequestManager requestManager) {
		super(requestManager);
	}

	public void queueRefund(RefundRequest request) {
		addRequest(request, new RefundResponse(), false);
	}

	public RefundResponse getRefundResponse() {
		return (RefundResponse) mLastResponse;
	}
}
