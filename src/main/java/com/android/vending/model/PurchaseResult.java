/*
 * Maps the result codes 0 to 6 of a purchase-post response to enum constants and back.
 */
package com.android.vending.model;

public enum PurchaseResult
{

    OK(0), ERROR_GENERAL_RETRY(1), ERROR_GENERAL_PERMANENT(2), ERROR_GAIA_AUTH(3), ERROR_BAD_CREDIT_CARD_INPUT(4), ERROR_CC_AUTH_FAILED(5), ERROR_CC_AUTH_DELAYED(6);

    private PurchaseResult(int protoPurchaseResult)
    {
        mPurchaseResult = protoPurchaseResult;
    }
    
    /**
     * Uses an explicit switch on the code rather than ordinal position. Any other value, such as 7
     * or -1, throws IllegalArgumentException with no message.
     */
    public static PurchaseResult fromProtoPurchaseResult(int protoPurchaseResult)
    {
        switch (protoPurchaseResult)
        {
        default:
            throw new IllegalArgumentException();
        case 0:
            return OK;
        case 1:
            return ERROR_GENERAL_RETRY;
        case 2:
            return ERROR_GENERAL_PERMANENT;
        case 3:
            return ERROR_GAIA_AUTH;
        case 4:
            return ERROR_BAD_CREDIT_CARD_INPUT;
        case 5:
            return ERROR_CC_AUTH_FAILED;
        case 6:
            return ERROR_CC_AUTH_DELAYED;
        }
    }
    
    /**
     * Returns the code given at construction, so
     * fromProtoPurchaseResult(x.toProtoPurchaseResult()) returns x for every constant.
     */
    public int toProtoPurchaseResult()
    {
        return mPurchaseResult;
    }
    
    private final int mPurchaseResult;
}
