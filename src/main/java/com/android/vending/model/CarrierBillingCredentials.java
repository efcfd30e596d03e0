/*
 * Copies a carrier credentials response into a CARRIER_BILLING_CREDENTIALS_PROTO for a purchase
 * order.
 */
package com.android.vending.model;

import com.google.common.io.protocol.ProtoBuf;

/**
 * Carrier credentials sent with a purchase order.
 */
public class CarrierBillingCredentials {

    private final ProtoBuf mProto = new ProtoBuf(ApiDefsMessageTypes.CARRIER_BILLING_CREDENTIALS_PROTO);

    /**
     * Reads the response once, putting the credential string in field 1 and its expiration time in
     * field 2.
     */
    public CarrierBillingCredentials(CarrierCredentialsResponse credentials) {
        mProto.setString(1, credentials.getCredentials());
        mProto.setLong(2, credentials.getExpirationTime());
    }

    public ProtoBuf getProto() {
        return mProto;
    }
}
