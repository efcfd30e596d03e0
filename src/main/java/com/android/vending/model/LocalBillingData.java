package com.android.vending.model;

/**
 * Helper to contain provision data and historical data
 */
public class LocalBillingData {

    private CarrierProvisioningResponse mProvisioningData;
    private String mSimIdentifier;
    private long mLastRetrievedTime;

    /**
     * Stored as given. This class does not interpret it.
     */
    private long mEarliestNextCheckTime;

    // Flag indicating a tos has changed
    private boolean mTosNeedsReview;

    // Flag indicating addresses need review
    private boolean mAddressNeedsReview;

    // Flag indicating carrier billing has been shown
    private boolean mCarrierBillingShown;

    // Flag indicating german direct debit has been shown
    private boolean mGermanDebitShown;

    // Zero if no update has been sent to the server
    private long mServerUpdateTime;

    // Hash of the last server update
    private long mServerUpdateHash;

    // Address used for the last server update
    private Address mServerSentAddress;

    /**
     * Argument order differs from the field declarations: simIdentifier comes before
     * provisioningData.
     */
    public LocalBillingData(String simIdentifier, CarrierProvisioningResponse provisioningData,
            long lastRetrievedTime, long earliestNextCheckTime, boolean tosNeedsReview,
            boolean addressNeedsReview, boolean carrierBillingShown, boolean germanDebitShown,
            long serverUpdateTime, long serverUpdateHash, Address serverSentAddress) {

        mSimIdentifier = simIdentifier;
        mProvisioningData = provisioningData;
        mLastRetrievedTime = lastRetrievedTime;
        mEarliestNextCheckTime = earliestNextCheckTime;
        mTosNeedsReview = tosNeedsReview;
        mAddressNeedsReview = addressNeedsReview;
        mCarrierBillingShown = carrierBillingShown;
        mGermanDebitShown = germanDebitShown;
        mServerSentAddress = serverSentAddress;
        mServerUpdateTime = serverUpdateTime;
        mServerUpdateHash = serverUpdateHash;
    }

    public String getSimIdentifier() {
        return mSimIdentifier;
    }

    public CarrierProvisioningResponse getProvisioningData() {
        return mProvisioningData;
    }

    /**
     * @return the carrier name or empty string if unknown.
     */
    public String getCarrierName() {
        // Unlike the other provisioning getters, this returns "" rather than null when there is no
        // provisioning data.
        return mProvisioningData == null ? "" : mProvisioningData.getCarrierName();
    }

    /**
     * @return the tos url or null if unknown.
     */
    public String getTosUrl() {
        return mProvisioningData == null ? null : mProvisioningData.getTosUrl();
    }

    /**
     * @return the tos version number or null if unknown.
     */
    public String getTosVersion() {
        return mProvisioningData == null ? null : mProvisioningData.getTosVersion();
    }

    /**
     * @return the subscriber address or null if unknown.
     */
    public Address getSubscriberAddress() {
        return mProvisioningData == null ? null : mProvisioningData.getSubscriberAddress();
    }

    /**
     * @return true if the sim has been provisioned.
     */
    public boolean isProvisioned() {
        // False when no provisioning data is present.
        return mProvisioningData != null && mProvisioningData.isProvisioned();
    }

    public long getLastRetrievedTime() {
        return mLastRetrievedTime;
    }

    public long getEarliestNextCheckTime() {
        return mEarliestNextCheckTime;
    }

    public boolean isTosNeedsReview() {
        return mTosNeedsReview;
    }

    public boolean isAddressNeedsReview() {
        return mAddressNeedsReview;
    }

    public boolean isCarrierBillingShown() {
        return mCarrierBillingShown;
    }

    public boolean isGermanDebitShown() {
        return mGermanDebitShown;
    }

    public long getServerUpdateTime() {
        return mServerUpdateTime;
    }

    public long getServerUpdateHash() {
        return mServerUpdateHash;
    }

    public Address getServerAddress() {
        return mServerSentAddress;
    }

    /**
     * Checks to see if this record has had an update sent to the server.
     * 
     * @return true if this is the case
     */
    public boolean isSavedOnServer() {
        // Zero is the marker for never sent. Any other value, even a negative one, counts as sent.
        return mServerUpdateTime != 0L;
    }

    public boolean serverNeedsRefresh() {
        // Requires non-null provisioning data, which is dereferenced without a check. Returns true
        // when the provisioning hash differs from the hash recorded at the last server update.
        return mProvisioningData.getServerHash() != mServerUpdateHash;
    }
}
