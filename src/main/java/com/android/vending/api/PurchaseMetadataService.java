/*
 * Queues purchase metadata requests and returns the last stored response cast to
 * PurchaseMetadataResponse, the only response type this class hands to addRequest.
 */
package com.android.vending.api;

import com.android.vending.model.PurchaseMetadataRequest;
import com.android.vending.model.PurchaseMetadataResponse;

public class PurchaseMetadataService extends BaseService {
	public PurchaseMetadataService(RequestManager requestManager) {
		super(requestManager);
	}

	public void queueGetPurchaseMetadata(PurchaseMetadataRequest request) {
		addRequest(request, new PurchaseMetadataResponse(), false);
	}

	public PurchaseMetadataResponse getPurchaseMetadataResponse() {
		return (PurchaseMetadataResponse) mLastResponse;
	}
}
