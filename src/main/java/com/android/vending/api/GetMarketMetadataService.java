/*
 * Queues market metadata requests with a fresh GetMarketMetadataResponse each time and returns the
 * base class's last response cast to that type.
 */
package com.android.vending.api;

import com.android.vending.model.GetMarketMetadataRequest;
import com.android.vending.model.GetMarketMetadataResponse;

public class GetMarketMetadataService extends BaseService {
	public GetMarketMetadataService(RequestManager requestManager) {
		super(requestManager);
	}

	public void queueRequest(GetMarketMetadataRequest request) {
		addRequest(request, new GetMarketMetadataResponse(), false);
	}

	public GetMarketMetadataResponse getResponse() {
		return (GetMarketMetadataResponse) mLastResponse;
	}
}
