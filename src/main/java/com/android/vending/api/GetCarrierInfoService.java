/*
 * Queues a carrier info request that takes no parameters; hasResponse reports whether a response
 * has arrived since construction or since the last clearResponse.
 */
package com.android.vending.api;

import com.android.vending.model.GetCarrierInfoRequest;
import com.android.vending.model.GetCarrierInfoResponse;

public class GetCarrierInfoService extends BaseService {
	public GetCarrierInfoService(RequestManager requestManager) {
		super(requestManager);
	}

	public void queueRequest() {
		addRequest(new GetCarrierInfoRequest(), new GetCarrierInfoResponse(), false);
	}

	public boolean hasResponse() {
		return mLastResponse != null;
	}

	/** Null until a response arrived. */
	public GetCarrierInfoResponse getResponse() {
		return (GetCarrierInfoResponse) mLastResponse;
	}
}
