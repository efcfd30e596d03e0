/*
 * Builds a purchase order request by writing each value straight into its buffer, using the field
 * numbers in PurchaseOrderRequestProto. Each getter reads the same field that its setter writes,
 * and no value is kept outside the buffer.
 */
package com.android.vending.model;

import com.google.common.io.protocol.ProtoBuf;

/**
 * Represents a PurchaseOrderRequest instance.
 */
public class PurchaseOrderRequest extends BaseRequest {

    public PurchaseOrderRequest() {
        super(8);
        mRequestProto = new ProtoBuf(ApiDefsMessageTypes.PURCHASE_ORDER_REQUEST_PROTO);
    }

    /**
     * Convenience constructor: it fills in the token, asset, transaction and instrument IDs in one
     * call.
     */
    public PurchaseOrderRequest(String gaiaAuthToken,
            String assetId, String transactionId,
            String billingInstrumentId) {
        // Must run first, because it creates the buffer that the setters below write into.
        this();
        setGaiaAuthToken(gaiaAuthToken);
        setAssetId(assetId);
        setTransactionId(transactionId);
        setBillingInstrumentId(billingInstrumentId);
    }

    public String getGaiaAuthToken() {
        return mRequestProto.getString(PurchaseOrderRequestProto.GAIA_AUTH_TOKEN);
    }

    public String getAssetId() {
        return mRequestProto.getString(PurchaseOrderRequestProto.ASSET_ID);
    }

    public String getTransactionId() {
        return mRequestProto.getString(PurchaseOrderRequestProto.TRANSACTION_ID);
    }

    public String getBillingInstrumentId() {
        return mRequestProto.getString(PurchaseOrderRequestProto.BILLING_INSTRUMENT_ID);
    }

    public void setGaiaAuthToken(String gaiaAuthToken) {
        mRequestProto.setString(PurchaseOrderRequestProto.GAIA_AUTH_TOKEN, gaiaAuthToken);
    }

    public void setAssetId(String assetId) {
        mRequestProto.setString(PurchaseOrderRequestProto.ASSET_ID, assetId);
    }

    public void setTransactionId(String transactionId) {
        mRequestProto.setString(PurchaseOrderRequestProto.TRANSACTION_ID, transactionId);
    }

    public void setBillingInstrumentId(String billingInstrumentId) {
        mRequestProto.setString(PurchaseOrderRequestProto.BILLING_INSTRUMENT_ID,
                billingInstrumentId);
    }

    /**
     * The value is sent as given, with no check against any other field.
     */
    public void setTosAccepted(boolean value) {
        mRequestProto.setBool(PurchaseOrderRequestProto.TOS_ACCEPTED, value);
    }

    /**
     * Sets the credentials used for carrier billing purchases.
     */
    public void setCredentials(CarrierBillingCredentials credentials) {
        // Stores the credentials' own buffer as a nested message, so credentials must be non-null
        // here.
        mRequestProto.setProtoBuf(PurchaseOrderRequestProto.CARRIER_BILLING_CREDENTIALS,
                credentials.getProto());
    }
}
