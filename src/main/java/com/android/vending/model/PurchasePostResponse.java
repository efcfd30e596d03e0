/*
 * Reads a purchase-post response from the inherited mResponseProto using the tags in
 * PurchasePostResponseProto. Tag 1 is the result code, 2 the purchase info, 3 the terms-of-service
 * URL and 4 the terms-of-service text. Slot 6 is PURCHASE_POST_RESPONSE in ResponseProto.
 */
package com.android.vending.model;

public class PurchasePostResponse extends BaseResponse
{

    public PurchasePostResponse()
    {
        super(ApiDefsMessageTypes.PURCHASE_POST_RESPONSE_PROTO, 6);
    }

    /**
     * Wraps tag 2 on the first call and caches the wrapper, so later calls return the same
     * PurchaseInfo.
     */
    public PurchaseInfo getPurchaseInfo()
    {
        if (mPurchaseInfo == null)
            mPurchaseInfo = new PurchaseInfo(mResponseProto.getProtoBuf(2));
        return mPurchaseInfo;
    }

    /**
     * Converts the code on every call. A code outside 0 to 6 makes fromProtoPurchaseResult throw
     * IllegalArgumentException.
     */
    public PurchaseResult getPurchaseResult()
    {
        return PurchaseResult.fromProtoPurchaseResult(mResponseProto.getInt(1));
    }

    public String getTermsOfServiceText()
    {
        return mResponseProto.getString(4);
    }

    public String getTermsOfServiceUrl()
    {
        return mResponseProto.getString(3);
    }

    public boolean hasTermsOfServiceText()
    {
        return mResponseProto.has(4);
    }

    public boolean hasTermsOfServiceUrl()
    {
        return mResponseProto.has(3);
    }

    /**
     * Adds the terms-of-service parts only when their tags are present.
     */
    public String toString()
    {
        String result = "PurchaseResult=" + getPurchaseResult() + ", PurchaseInfo=" + getPurchaseInfo().toString();
        if (hasTermsOfServiceUrl())
            result = result + ", TermsOfServicesUrl=" + getTermsOfServiceUrl();
        if (hasTermsOfServiceText())
            result = result + ", TermsOfServicesText=" + getTermsOfServiceText();
        return result;
    }

    private PurchaseInfo mPurchaseInfo;
}
