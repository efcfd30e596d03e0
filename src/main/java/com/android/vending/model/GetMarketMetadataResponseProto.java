/*
 * Field numbers of the market metadata response proto, numbered 1 to 5.
 */
package com.android.vending.model;

public interface GetMarketMetadataResponseProto {
    int LATEST_CLIENT_VERSION_CODE = 1;
    int LATEST_CLIENT_URL = 2;
    int PAID_APPS_ENABLED = 3;
    int BILLING_PARAMETER = 4;
    int COMMENT_POST_ENABLED = 5;
}
