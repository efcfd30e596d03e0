/*
 * Queues purchase orders and casts the base class's last response to PurchaseOrderResponse, the
 * one response type it ever queues.
 */
package com.android.vending.api;

import com.android.vending.model.PurchaseOrderRequest;
import com.android.vending.model.PurchaseOrderResponse;

public class PurchaseOrderService extends BaseService {
	public PurchaseOrderService(RequestManager requestManager) {
		super(requestManager);
	}

	public void queuePurchaseOrder(PurchaseOrderRequest request) {
		addRequest(request, new PurchaseOrderResponse(), false);
	}

	public PurchaseOrderResponse getPurchaseOrderResponse() {
		return (PurchaseOrderResponse) mLastResponse;
	}
}
