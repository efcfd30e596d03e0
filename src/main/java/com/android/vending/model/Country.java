/*
 * Immutable pair of country code and name, set directly or read from proto fields 3 (code) and 4
 * (name); neither constructor checks for null or validates the values.
 */
package com.android.vending.model;

import com.google.common.io.protocol.ProtoBuf;

/**
 * Encapsulation of a country.
 */
public class Country {
    private final String mCountryCode;
    private final String mCountryName;

    public Country(String countryCode, String countryName) {
        mCountryCode = countryCode;
        mCountryName = countryName;
    }

    public Country(ProtoBuf icb) {
        mCountryCode = icb.getString(3);
        mCountryName = icb.getString(4);
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    public String getCountryName() {
        return mCountryName;
    }
}
