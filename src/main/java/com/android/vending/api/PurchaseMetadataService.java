package com.android.vending.api;

import com.android.vending.model.PurchaseMetadataRequest;
import com.android.vending.model.PurchaseMetadataRequestProto;
import com.android.vending.model.PurchaseMetadataResponse;

public class PurchaseMetadataService extends BaseService {
	public PurchaseMetadataService(RequestManager requestManager) {
		super(requestManager);
	}

	public void queueGetPurchaseMetadata(PurchaseMetadataRequest request) {
		// The request keeps its billing-countries flag apart from its proto; copy it there.
		request.getRequestProto().setBool(PurchaseMetadataRequestProto.RETRIEVE_BILLING_COUNTRIES,
				request.isBillingCountriesRequested());
		addRequest(request, new PurchaseMetadataResponse(), false);
	}

	public PurchaseMetadataResponse getPurchaseMetadataResponse() {
		return (PurchaseMetadataResponse) mLastResponse;
	}
}
