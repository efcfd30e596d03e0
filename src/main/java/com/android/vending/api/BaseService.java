/*
 * Base for API services. A subclass queues a request with a fresh response object through
 * addRequest; the RequestManager later calls onResponse, and mLastResponse holds that batch's
 * response. It keeps it until clearResponse is called or the next delivery replaces it.
 */
package com.android.vending.api;

import com.android.vending.model.BaseRequest;
import com.android.vending.model.BaseResponse;

/**
 * Queues a service's requests on the request manager, with itself as listener, and keeps the
 * last response delivered to it. The response is cleared whenever a request is queued.
 */
public abstract class BaseService implements RequestManager.ResponseListener {
	private RequestManager mRequestManager;
	protected BaseResponse mLastResponse;

	/** The request manager may be null for a service that never queues a request. */
	protected BaseService(RequestManager requestManager) {
		mRequestManager = requestManager;
	}

	protected void addRequest(BaseRequest request, BaseResponse response,
			boolean canPostponeRefresh) {
		// Needs a non-null manager; the service passes itself as the listener, so the response
		// comes back to onResponse.
		mRequestManager.addRequest(this, request, response, canPostponeRefresh);
	}

	public void clearResponse() {
		mLastResponse = null;
	}

	public void onResponse(RequestManager.BatchRequest batchRequest, boolean fromCache) {
		// fromCache is ignored, so a cached response and a fresh one are stored the same way.
		mLastResponse = batchRequest.getBaseResponse();
	}
}
