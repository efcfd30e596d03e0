/*
 * Field numbers of the market metadata request proto; field 2 holds a nested message.
 */
package com.android.vending.model;

public interface GetMarketMetadataRequestProto {
    int LAST_REQUEST_TIME = 1;
    int DEVICE_CONFIGURATION = 2; // protobuf
    int DEVICE_ROAMING = 3;
}
