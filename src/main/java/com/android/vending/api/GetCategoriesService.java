/*
 * Queues the categories request with promo prefetch turned on. hasResponse and getResponse both
 * read the one field that the base class sets in onResponse.
 */
package com.android.vending.api;

import com.android.vending.model.GetCategoriesRequest;
import com.android.vending.model.GetCategoriesResponse;

public class GetCategoriesService extends BaseService {
	public GetCategoriesService(RequestManager requestManager) {
		super(requestManager);
	}

	/** Asks for the promo data too, so the response can carry the promo images. */
	public void queueRequest() {
		GetCategoriesRequest request = new GetCategoriesRequest();
		request.setPrefetchPromoData(true);
		addRequest(request, new GetCategoriesResponse(), false);
	}

	public boolean hasResponse() {
		// Turns false again after clearResponse.
		return mLastResponse != null;
	}

	/** Null until a response arrived. */
	public GetCategoriesResponse getResponse() {
		return (GetCategoriesResponse) mLastResponse;
	}
}
