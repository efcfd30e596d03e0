/*
 * Queues a license check with an empty CheckLicenseResponse to fill, never letting the refresh be
 * postponed, and returns the last delivered response cast to that type.
 */
package com.android.vending.api;

import com.android.vending.model.CheckLicenseRequest;
import com.android.vending.model.CheckLicenseResponse;

public class CheckLicenseService extends BaseService {
	public CheckLicenseService(RequestManager requestManager) {
		super(requestManager);
	}

	public void queueCheckLicense(CheckLicenseRequest request) {
		addRequest(request, new CheckLicenseResponse(), false);
	}

	public CheckLicenseResponse getCheckLicenseResponse() {
		return (CheckLicenseResponse) mLastResponse;
	}
}
