/*
 * Builds the message for the REQUEST_PROPERTIES slot of RequestProto in a single constructor call,
 * with getters that read back from that message. It covers locale, carrier names and codes, auth
 * token, version, device and identifiers.
 */
package com.android.vending.model;

import com.google.common.io.protocol.ProtoBuf;

import java.util.Locale;

public class RequestProperties
{

    /**
     * There are no setters, so these values stay in place unless someone changes the message
     * returned by getProtoBuf. locale is dereferenced, so it must not be null.
     */
    public RequestProperties(String authToken, boolean isSecureAuthToken, Locale locale, String aid, int softwareVersion, String operatorName, String simOperatorName, String operatorNumericName, String simOperatorNumericName, String deviceName, 
            String sdkVersion, String clientId, String loggingId)
    {
        mProtoBuf = new ProtoBuf(ApiDefsMessageTypes.REQUEST_PROPERTIES_PROTO);
        mProtoBuf.setString(6, locale.getLanguage());
        mProtoBuf.setString(7, locale.getCountry());
        mProtoBuf.setString(8, operatorName);
        mProtoBuf.setString(9, simOperatorName);
        mProtoBuf.setString(10, operatorNumericName);
        mProtoBuf.setString(11, simOperatorNumericName);
        mProtoBuf.setString(4, aid);
        mProtoBuf.setString(1, authToken);
        mProtoBuf.setBool(2, isSecureAuthToken);
        mProtoBuf.setInt(3, softwareVersion);
        // Joins device name and SDK version with a colon, so "dev" and "8" become "dev:8". A null
        // part appears as the text "null" through string concatenation.
        mProtoBuf.setString(5, deviceName + ":" + sdkVersion);
        mProtoBuf.setString(12, clientId);
        mProtoBuf.setString(13, loggingId);
    }

    public String getAid()
    {
        return mProtoBuf.getString(4);
    }

    public String getClientId()
    {
        return mProtoBuf.getString(12);
    }

    public String getLanguage()
    {
        return mProtoBuf.getString(6);
    }

    /**
     * Returns the field itself, so any change made through it also shows in the getters.
     */
    public ProtoBuf getProtoBuf()
    {
        return mProtoBuf;
    }

    public String getSimOperatorNumericName()
    {
        return mProtoBuf.getString(11);
    }

    private ProtoBuf mProtoBuf;
}
