/*
 * Builds a content sync request. setIncremental sets a flag, and each addAssetState call appends
 * one more install-state group, so one request can report many assets.
 */
package com.android.vending.model;

import com.google.common.io.protocol.ProtoBuf;

/**
 * Represents a ContentSyncRequest message.
 */
public class ContentSyncRequest extends BaseRequest {

    public ContentSyncRequest() {
        super(9);
        mRequestProto = new ProtoBuf(ApiDefsMessageTypes.CONTENT_SYNC_REQUEST_PROTO);
    }

    public void addAssetState(String assetId, LocalAssetInfo.AssetState state,
            Long installTime, Long uninstallTime) {
        // The group is created and attached first, then filled. Asset id and state are always set,
        // while each time is set only when it is not null.
        ProtoBuf subMsg = mRequestProto.createGroup(ContentSyncRequestProto.ASSET_INSTALL_STATE);
        mRequestProto.addProtoBuf(ContentSyncRequestProto.ASSET_INSTALL_STATE, subMsg);
        subMsg.setString(ContentSyncRequestProto.ASSET_INSTALL_STATE_ASSET_ID, assetId);
        // The state is stored as its numeric value in an int64 field.
        subMsg.setLong(ContentSyncRequestProto.ASSET_INSTALL_STATE_ASSET_STATE, state.getValue());
        if (installTime != null) {
            subMsg.setLong(ContentSyncRequestProto.ASSET_INSTALL_STATE_INSTALL_TIME, installTime);
        }
        if (uninstallTime != null) {
            subMsg.setLong(ContentSyncRequestProto.ASSET_INSTALL_STATE_UNINSTALL_TIME,
                    uninstallTime);
        }
    }

    public void setIncremental(boolean incremental) {
        mRequestProto.setBool(ContentSyncRequestProto.INCREMENTAL, incremental);
    }

}
