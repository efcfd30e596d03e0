package com.android.vending.model;

import com.google.common.io.protocol.ProtoBuf;

/**
 * Request for market metadata.
 */
public class GetMarketMetadataRequest extends BaseRequest {

    public GetMarketMetadataRequest() {
        super(19);
        mRequestProto = new ProtoBuf(ApiDefsMessageTypes.GET_MARKET_METADATA_REQUEST_PROTO);
    }

    /**
     * Sets the device configuration info.
     */
    public void setDeviceConfiguration(DeviceConfiguration configuration) {
        // configuration must be non-null, since its proto is read directly.
        ProtoBuf configProto = configuration.getProtoBuf();
        // This replaces any configuration already set.
        mRequestProto.setProtoBuf(GetMarketMetadataRequestProto.DEVICE_CONFIGURATION, configProto);
    }

    public void clearDeviceConfiguration() {
        // Removes the single value at index 0 of the configuration field.
        mRequestProto.remove(GetMarketMetadataRequestProto.DEVICE_CONFIGURATION, 0);
    }

    public boolean hasDeviceConfiguration() {
        return mRequestProto.has(GetMarketMetadataRequestProto.DEVICE_CONFIGURATION);
    }

    public DeviceConfiguration getDeviceConfiguration() {
        // Each call wraps the stored proto in a new DeviceConfiguration.
        ProtoBuf configProto =
                mRequestProto.getProtoBuf(GetMarketMetadataRequestProto.DEVICE_CONFIGURATION);
        if (configProto != null) {
            return new DeviceConfiguration(configProto);
        }
        return null;
    }

    /**
     * Return whether the device roaming status is set.
     * 
     * @return {@code True} if set, {@code False} otherwise
     */
    public boolean hasDeviceRoaming() {
        // Check this before getDeviceRoaming to tell an unset status from false.
        return mRequestProto.has(GetMarketMetadataRequestProto.DEVICE_ROAMING);
    }

    /**
     * Return the current device roaming status.
     * 
     * @return {@code True} if roaming, {@code False} otherwise
     */
    public boolean getDeviceRoaming() {
        return mRequestProto.getBool(GetMarketMetadataRequestProto.DEVICE_ROAMING);
    }

    /**
     * Sets the device roaming status.
     * 
     * @param deviceRoaming {@code True} if roaming, {@code false} otherwise
     */
    public void setDeviceRoaming(boolean deviceRoaming) {
        mRequestProto.setBool(GetMarketMetadataRequestProto.DEVICE_ROAMING, deviceRoaming);
    }
}
