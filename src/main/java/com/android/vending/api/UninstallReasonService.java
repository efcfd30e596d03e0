/*
 * Queues uninstall reasons with no way to read the answer back, since no getter is defined.
 */
package com.android.vending.api;

import com.android.vending.model.ApiDefsMessageTypes;
import com.android.vending.model.BaseResponse;
import com.android.vending.model.UninstallReasonRequest;

/**
 * The answer carries only its response properties, so no response class of its own is kept.
 */
public class UninstallReasonService extends BaseService {
	public UninstallReasonService(RequestManager requestManager) {
		super(requestManager);
	}

	public void queueUninstallReasonRequest(UninstallReasonRequest request) {
		// The anonymous BaseResponse adds nothing; UNINSTALL_REASON_RESPONSE_PROTO is left without
		// fields in ApiDefsMessageTypes.
		addRequest(request,
				new BaseResponse(ApiDefsMessageTypes.UNINSTALL_REASON_RESPONSE_PROTO, 15) {}, false);
	}
}
