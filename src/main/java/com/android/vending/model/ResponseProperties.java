/*
 * Wraps the response-properties message and reads its result code, etag, cache ages and server
 * version, using defaults when optional tags are missing. The constructor checks the message type,
 * so a wrapper only exists for the right kind of message.
 */
package com.android.vending.model;

import com.android.vending.util.Log;
import com.google.common.io.protocol.ProtoBuf;

public class ResponseProperties
{
    public enum ResultType
    {
        OK(0),
        BAD_REQUEST(1),
        INTERNAL_SERVICE_ERROR(2),
        NOT_MODIFIED(3);

        /**
         * Unknown codes are logged and treated as OK rather than rejected, so 7 logs an error and
         * returns OK. PurchaseResult throws in the same situation.
         */
        public static ResultType valueOf(int value)
        {
            ResultType resultType;
            switch (value)
            {
            default:
                Log.e((new StringBuilder()).append("Unknown response properties result: ").append(value).toString());
                resultType = OK;
                break;
            case 0:
                resultType = OK;
                break;
            case 1:
                resultType = BAD_REQUEST;
                break;
            case 2:
                resultType = INTERNAL_SERVICE_ERROR;
                break;
            case 3:
                resultType = NOT_MODIFIED;
                break;
            }
            return resultType;
        }

        public int getValue()
        {
            return value;
        }

        private final int value;

        private ResultType(int v)
        {
            value = v;
        }
    }


    public ResponseProperties(ProtoBuf protobuf)
    {
        // Throws AssertionError directly rather than using the assert statement, so the check runs
        // even when assertions are disabled.
        if (!protobuf.getType().equals(ApiDefsMessageTypes.RESPONSE_PROPERTIES_PROTO))
            throw new AssertionError();
        mProtoBuf = protobuf;
    }

    /**
     * Returns an empty string, not null, when tag 3 is missing.
     */
    public String getEtag()
    {
        String etag;
        if (mProtoBuf.has(3))
            etag = mProtoBuf.getString(3);
        else
            etag = "";
        return etag;
    }

    /**
     * Returns 0 when tag 2 is missing. getMaxAgeConsumable does the same for tag 6.
     */
    public int getMaxAge()
    {
        int maxAge;
        if (mProtoBuf.has(2))
            maxAge = mProtoBuf.getInt(2);
        else
            maxAge = 0;
        return maxAge;
    }

    public int getMaxAgeConsumable()
    {
        int maxAge;
        if (mProtoBuf.has(6))
            maxAge = mProtoBuf.getInt(6);
        else
            maxAge = 0;
        return maxAge;
    }

    public ProtoBuf getProtoBuf()
    {
        return mProtoBuf;
    }

    /**
     * Reads tag 1 without checking whether it is present. hasResult can test that first.
     */
    public ResultType getResult()
    {
        return ResultType.valueOf(mProtoBuf.getInt(1));
    }

    /**
     * Defaults to 1, not 0, when tag 4 is missing.
     */
    public int getServerVersion()
    {
        int version = 1;
        if (mProtoBuf.has(4))
            version = mProtoBuf.getInt(4);
        return version;
    }

    public boolean hasResult()
    {
        return mProtoBuf.has(1);
    }

    /**
     * Writes into the wrapped message, which is the same object getProtoBuf returns.
     */
    public void setResult(ResultType resultType)
    {
        mProtoBuf.setInt(1, resultType.getValue());
    }
    private ProtoBuf mProtoBuf;
}
