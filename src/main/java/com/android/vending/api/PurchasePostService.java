/*
 * Sends purchase post requests through the shared queue and reads back the last response as a
 * PurchasePostResponse.
 */
package com.android.vending.api;

import com.android.vending.model.PurchasePostRequest;
import com.android.vending.model.PurchasePostResponse;

public class PurchasePostService extends BaseService {
	public PurchasePostService(RequestManager requestManager) {
		super(requestManager);
	}

	public void purchasePost(PurchasePostRequest request) {
		addRequest(request, new PurchasePostResponse(), false);
	}

	public PurchasePostResponse getPurchasePostResponse() {
		return (PurchasePostResponse) mLastResponse;
	}
}
