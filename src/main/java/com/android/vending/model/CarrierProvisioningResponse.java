/*
 * Carries the outcome of a carrier provisioning exchange as a mutable bean. It holds a provisioned
 * flag, provisioning id, terms-of-service link and version, the subscriber's name, currency,
 * transaction limit, address and identifier, a credentials response, an account type, and the
 * carrier's name, id and icon id. Setters only overwrite their field and nothing is validated, so
 * any field may stay null, false or zero. toString reports the provisioning and subscriber fields
 * but leaves out the account type and the three carrier fields. getServerHash folds five
 * subscriber fields into one long through the static overload, which can also be called with
 * values held elsewhere to get a comparable hash.
 */
package com.android.vending.model;

/**
 * Encapsulation of a carrier provisioning response.
 */
public class CarrierProvisioningResponse {
    /**
     * Written by both setIsProvisioned and setProvisioned, which do the same thing.
     */
    private boolean mIsProvisioned;
    private String mProvisioningId;
    private String mTosUrl;
    private String mTosVersion;
    private String mSubscriberName;
    private String mSubscriberCurrency;
    private long mTransactionLimit;
    private Address mSubscriberAddress;
    private String mSubscriberIdentifier;
    private CarrierCredentialsResponse mCredentialsResponse;
    private String mAccountType;

    private String mCarrierName;
    private String mCarrierId;
    private String mCarrierIconId;

    public boolean isProvisioned() {
        return mIsProvisioned;
    }

    public void setIsProvisioned(boolean isProvisioned) {
        this.mIsProvisioned = isProvisioned;
    }

    public String getSubscriberCurrency() {
        return mSubscriberCurrency;
    }

    public void setSubscriberCurrency(String subscriberCurrency) {
        this.mSubscriberCurrency = subscriberCurrency;
    }

    public long getTransactionLimit() {
        return mTransactionLimit;
    }

    public void setTransactionLimit(long transactionLimit) {
        mTransactionLimit = transactionLimit;
    }

    public void setProvisioned(boolean isProvisioned) {
        this.mIsProvisioned = isProvisioned;
    }

    public String getProvisioningId() {
        return mProvisioningId;
    }

    public void setProvisioningId(String provisioningId) {
        this.mProvisioningId = provisioningId;
    }

    public String getTosUrl() {
        return mTosUrl;
    }

    public void setTosUrl(String tosUrl) {
        this.mTosUrl = tosUrl;
    }

    public String getTosVersion() {
        return mTosVersion;
    }

    public void setTosVersion(String tosVersion) {
        this.mTosVersion = tosVersion;
    }

    public String getSubscriberName() {
        return mSubscriberName;
    }

    public void setSubscriberName(String subscriberName) {
        this.mSubscriberName = subscriberName;
    }

    public Address getSubscriberAddress() {
        return mSubscriberAddress;
    }

    public void setSubscriberAddress(Address subscriberAddress) {
        this.mSubscriberAddress = subscriberAddress;
    }

    public String getSubscriberIdentifier() {
        return mSubscriberIdentifier;
    }

    public void setSubscriberIdentifier(String subscriberIdentifier) {
        this.mSubscriberIdentifier = subscriberIdentifier;
    }

    public CarrierCredentialsResponse getCredentialsResponse() {
        return mCredentialsResponse;
    }

    public void setCredentialsResponse(CarrierCredentialsResponse credentialsResponse) {
        this.mCredentialsResponse = credentialsResponse;
    }

    public String getAccountType() {
        return mAccountType;
    }

    public void setAccountType(String accountType) {
        this.mAccountType = accountType;
    }

    public void setCarrierName(String carrierName) {
        this.mCarrierName = carrierName;
    }

    public String getCarrierName() {
        return mCarrierName;
    }

    public void setCarrierId(String carrierId) {
        this.mCarrierId = carrierId;
    }

    public String getCarrierId() {
        return mCarrierId;
    }

    public void setCarrierIconId(String carrierIconId) {
        this.mCarrierIconId = carrierIconId;
    }

    public String getCarrierIconId() {
        return mCarrierIconId;
    }

    @Override
    public String toString() {
        return new StringBuilder("Provisioning {")
            .append(" isProvisioned = ").append(isProvisioned())
            .append(", provisioningId = ").append(getProvisioningId())
            .append(", tosUrl = ").append(getTosUrl())
            .append(", tosVersion = ").append(getTosVersion())
            .append(", subscriberCurrency = ").append(getSubscriberCurrency())
            .append(", transactionLimit = ").append(getTransactionLimit())
            .append(", subscriberName = ").append(getSubscriberName())
            .append(", subscriberAddress = ").append(getSubscriberAddress())
            .append(", subscriberIdentifier = ").append(getSubscriberIdentifier())
            .append(", credentialsResponse = ").append(getCredentialsResponse())
            .append("}").toString();
    }

    /**
     * Returns a hash to identify the subscriber based on subscriber info stored on the server.
     */
    public long getServerHash() {
        // Arguments follow the static overload's parameter order, with the subscriber identifier
        // in the phone number slot; reordering them would give a different hash for the same data.
        return getServerHash(mSubscriberName, mSubscriberAddress, mSubscriberIdentifier,
                mSubscriberCurrency, mTransactionLimit);
    }

    /**
     * Returns a hash to identify a subscriber based on subscriber info passed in.
     */
    public static long getServerHash(String userName, Address userAddress,
            String userPhoneNumber, String limitCurrency, long transactionLimit) {
        // Null values contribute 7 to the hash
        long hashCode = 17;

        // Each step multiplies the running value by 37 and adds the next term, so field order
        // matters and long overflow simply wraps. With every object null and a limit of 0:
        // 17*37+7=636, 636*37+7=23539, 23539*37+7=870950, 870950*37+7=32225157, then
        // 32225157*37+0=1192330809.
        hashCode = (hashCode * 37)
                + ((userName != null) ? userName.hashCode() : 7);
        // The address term is whatever Address.hashCode returns, so this hash can only tell two
        // addresses apart as far as that method does.
        hashCode = (hashCode * 37)
                + ((userAddress != null) ? userAddress.hashCode() : 7);
        hashCode = (hashCode * 37)
                + ((userPhoneNumber != null) ? userPhoneNumber.hashCode() : 7);
        hashCode = (hashCode * 37)
                + ((limitCurrency != null) ? limitCurrency.hashCode() : 7);
        // The limit is added as is rather than hashed, so two hashes whose other fields match
        // differ by exactly the difference of their limits.
        hashCode = (hashCode * 37)
                + transactionLimit;

        return hashCode;
    }
}
