/*
 * Field tags of the purchase-post response, the same numbers PurchasePostResponse reads.
 */
package com.android.vending.model;

public interface PurchasePostResponseProto
{

    public static final int PURCHASE_INFO = 2;
    public static final int RESULT_CODE = 1;
    public static final int TERMS_OF_SERVICE_TEXT = 4;
    public static final int TERMS_OF_SERVICE_URL = 3;
}
