/*
 * Queues a single-asset request with a fresh GetAssetResponse to fill and returns the last
 * delivered response, cast to that type, or null before any arrives.
 */
package com.android.vending.api;

import com.android.vending.model.GetAssetRequest;
import com.android.vending.model.GetAssetResponse;

public class GetAssetService extends BaseService {
	public GetAssetService(RequestManager requestManager) {
		super(requestManager);
	}

	public void queueGetAssetRequest(GetAssetRequest request) {
		addRequest(request, new GetAssetResponse(), false);
	}

	public GetAssetResponse getGetAssetResponse() {
		return (GetAssetResponse) mLastResponse;
	}
}
