/*
 * Holds a postal address as six immutable strings, any of which may be null. Instances behave as
 * plain values: equals and hashCode both cover all six fields and treat null as a value of its
 * own, so two addresses with the same fields act as the same key in a hash map or set.
 */
package com.android.vending.model;

public class Address {
    private final String mAddress1;
    private final String mAddress2;
    private final String mCity;
    private final String mState;
    private final String mPostalCode;
    private final String mCountry;

    public Address(String address1, String address2, String city, String state, String postalCode, String country) {
        this.mAddress1 = address1;
        this.mAddress2 = address2;
        this.mCity = city;
        this.mState = state;
        this.mPostalCode = postalCode;
        this.mCountry = country;
    }

    public String getAddress1() {
        return mAddress1;
    }

    public String getAddress2() {
        return mAddress2;
    }

    public String getCity() {
        return mCity;
    }

    public String getState() {
        return mState;
    }

    public String getPostalCode() {
        return mPostalCode;
    }

    /**
     * Returns the country field; toString labels it Country.
     */
    public String getCountryCode() {
        return mCountry;
    }

    @Override
    public String toString() {
        return "[Address1=" + getAddress1() 
            + ", Address2=" + getAddress2()
            + ", City=" + getCity()
            + ", State=" + getState()
            + ", PostalCode=" + getPostalCode()
            + ", Country=" + getCountryCode() + "]";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Comparing with getClass rather than instanceof means an instance of a subclass never
        // equals a plain Address, which keeps equals symmetric.
        if (obj == null || obj.getClass() != this.getClass()) {
            return false;
        }
        Address other = (Address)obj;
        // For each field, two nulls match and a null never matches a non-null; for example, two
        // addresses whose mAddress2 is null in both still compare equal.
        return (mAddress1 == null ? other.mAddress1 == null : mAddress1.equals(other.mAddress1))
                && (mAddress2 == null ? other.mAddress2 == null : mAddress2.equals(other.mAddress2))
                && (mCity == null ? other.mCity == null : mCity.equals(other.mCity))
                && (mState == null ? other.mState == null : mState.equals(other.mState))
                && (mPostalCode == null ? other.mPostalCode == null : mPostalCode.equals(other.mPostalCode))
                && (mCountry == null ? other.mCountry == null : mCountry.equals(other.mCountry));
    }

    @Override
    public int hashCode() {
        // Each field is folded in as result times 37 plus its hash, with 7 used for null; for
        // example, a null mAddress1 gives 17*37+7 = 636 after the first step. Equal addresses
        // always hash alike because equals checks the same six fields.
        int result = 17;
        result = 37 * result + (mAddress1 == null ? 7 : mAddress1.hashCode());
        result = 37 * result + (mAddress2 == null ? 7 : mAddress2.hashCode());
        result = 37 * result + (mCity == null ? 7 : mCity.hashCode());
        result = 37 * result + (mState == null ? 7 : mState.hashCode());
        result = 37 * result + (mPostalCode == null ? 7 : mPostalCode.hashCode());
        result = 37 * result + (mCountry == null ? 7 : mCountry.hashCode());

        return result;
    }
}
