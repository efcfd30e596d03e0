/*
 * Gives the field numbers for a purchase order request, one constant for each field.
 */
package com.android.vending.model;

public interface PurchaseOrderRequestProto {
    final static int GAIA_AUTH_TOKEN = 1;

    final static int ASSET_ID = 2;

    final static int TRANSACTION_ID = 3;

    final static int BILLING_INSTRUMENT_ID = 4;

    final static int TOS_ACCEPTED = 5;

    final static int CARRIER_BILLING_CREDENTIALS = 6;

    final static int EXISTING_ORDER_ID = 7;
}
