/*
 * Reads a refund response, slot 11 in ResponseProto, with the result code at tag 1 and optional
 * detail text at tag 3.
 */
package com.android.vending.model;

public class RefundResponse extends BaseResponse
{

    public RefundResponse()
    {
        super(ApiDefsMessageTypes.REFUND_RESPONSE_PROTO, 11);
    }

    /**
     * Returns null both when tag 1 is missing and when its code is not 0, 1 or 2, so a caller
     * cannot tell those two cases apart.
     */
    public Result getResult()
    {
        Result result;
        if (mResponseProto.has(1))
        {
            result = Result.valueOf(mResponseProto.getInt(1));
        } else
        {
            result = null;
        }
        return result;
    }

    /**
     * Returns null, not an empty string, when tag 3 is missing.
     */
    public String getResultDetail()
    {
        String detail;
        if (mResponseProto.has(3))
            detail = mResponseProto.getString(3);
        else
            detail = null;
        return detail;
    }

    public enum Result
    {
        OK(0),
        BAD_REQUEST(1),
        CANNOT_REFUND(2);

        /**
         * Unlike PurchaseResult, an unknown code gives null instead of throwing. For example, 5
         * returns null.
         */
        public static Result valueOf(int value)
        {
            Result result;
            switch (value)
            {
            default:
                result = null;
                break;
            case 0:
                result = OK;
                break;
            case 1:
                result = BAD_REQUEST;
                break;
            case 2:
                result = CANNOT_REFUND;
                break;
            }
            return result;
        }

        public int getValue()
        {
            return mValue;
        }

        private int mValue;

        private Result(int value)
        {
            mValue = value;
        }
    }

}
