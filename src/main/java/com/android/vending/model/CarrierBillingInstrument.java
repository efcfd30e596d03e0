/*
 * Holds a carrier billing account as a CARRIER_BILLING_INSTRUMENT_PROTO that callers fill through
 * setters and send via getProto. The address getters read the same fields back. getServerHash
 * combines them with the subscriber fields so a posted instrument can be matched to later
 * provisioning data. Every setter writes straight into the proto, so the ProtoBuf already handed
 * out shows each later change.
 */
package com.android.vending.model;

import com.google.common.io.protocol.ProtoBuf;

/**
 * A carrier billing account as posted to the server, backed by a CARRIER_BILLING_INSTRUMENT_PROTO.
 */
public class CarrierBillingInstrument {

    /**
     * Proto field numbers of the instrument message, and each setter writes the field of the same
     * name. INSTRUMENT_KEY and ACCOUNT_TYPE are only ever written here, never read.
     */
    private static final int INSTRUMENT_KEY = 1;
    private static final int ACCOUNT_TYPE = 2;
    private static final int ADDRESS1 = 3;
    private static final int ADDRESS2 = 4;
    private static final int CITY = 5;
    private static final int STATE = 6;
    private static final int POSTAL_CODE = 7;
    private static final int COUNTRY = 8;
    private static final int SUBSCRIBER_CURRENCY = 9;
    private static final int SUBSCRIBER_IDENTIFIER = 10;
    private static final int SUBSCRIBER_NAME = 11;
    private static final int TRANSACTION_LIMIT = 12;

    /**
     * One proto per instance that is never replaced. getProto hands out this same object rather
     * than a copy.
     */
    private final ProtoBuf mProto = new ProtoBuf(ApiDefsMessageTypes.CARRIER_BILLING_INSTRUMENT_PROTO);

    public ProtoBuf getProto() {
        return mProto;
    }

    /**
     * Same hash as CarrierProvisioningResponse.getServerHash over the same subscriber values, so
     * a saved post can be compared with later provisioning data.
     */
    public long getServerHash() {
        // The argument order matters: name, then an Address rebuilt from the six address fields,
        // then identifier, currency and limit. Swapping identifier and currency would change the
        // hash and break the match with provisioning data.
        return CarrierProvisioningResponse.getServerHash(mProto.getString(SUBSCRIBER_NAME),
                new Address(getAddress1(), getAddress2(), getCity(), getState(), getPostalCode(),
                        getCountry()),
                mProto.getString(SUBSCRIBER_IDENTIFIER), mProto.getString(SUBSCRIBER_CURRENCY),
                mProto.getLong(TRANSACTION_LIMIT));
    }

    public void setInstrumentKey(String instrumentKey) {
        mProto.setString(INSTRUMENT_KEY, instrumentKey);
    }

    public void setAccountType(String accountType) {
        mProto.setString(ACCOUNT_TYPE, accountType);
    }

    public void setAddress1(String address1) {
        mProto.setString(ADDRESS1, address1);
    }

    public void setAddress2(String address2) {
        mProto.setString(ADDRESS2, address2);
    }

    public void setCity(String city) {
        mProto.setString(CITY, city);
    }

    public void setState(String state) {
        mProto.setString(STATE, state);
    }

    public void setPostalCode(String postalCode) {
        mProto.setString(POSTAL_CODE, postalCode);
    }

    public void setCountry(String country) {
        mProto.setString(COUNTRY, country);
    }

    public void setSubscriberCurrency(String subscriberCurrency) {
        mProto.setString(SUBSCRIBER_CURRENCY, subscriberCurrency);
    }

    public void setSubscriberIdentifier(String subscriberIdentifier) {
        mProto.setString(SUBSCRIBER_IDENTIFIER, subscriberIdentifier);
    }

    public void setSubscriberName(String subscriberName) {
        mProto.setString(SUBSCRIBER_NAME, subscriberName);
    }

    /**
     * Stored as a long in field 12, which is the last input to the server hash.
     */
    public void setTransactionLimit(long transactionLimit) {
        mProto.setLong(TRANSACTION_LIMIT, transactionLimit);
    }

    public String getAddress1() {
        return mProto.getString(ADDRESS1);
    }

    public String getAddress2() {
        return mProto.getString(ADDRESS2);
    }

    public String getCity() {
        return mProto.getString(CITY);
    }

    public String getState() {
        return mProto.getString(STATE);
    }

    public String getPostalCode() {
        return mProto.getString(POSTAL_CODE);
    }

    public String getCountry() {
        return mProto.getString(COUNTRY);
    }
}
