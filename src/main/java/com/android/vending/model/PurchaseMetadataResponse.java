/*
 * Reads the billing countries from a purchase metadata response and wraps each one in a Country.
 */
package com.android.vending.model;

import com.google.common.io.protocol.ProtoBuf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Represents a PurchaseMetadataResponse instance.
 */
public class PurchaseMetadataResponse extends BaseResponse {

    public PurchaseMetadataResponse() {
        super(ApiDefsMessageTypes.PURCHASE_METADATA_RESPONSE_PROTO,
                12);
    }

    /**
     * Returns an immutable empty list when field 1 is absent. Otherwise it wraps each entry of the
     * repeated field 2 inside field 1, in order, in a new list.
     */
    public List<Country> getBillingCountries() {
        if (!mResponseProto.has(1)) {
            return Collections.emptyList();
        }

        final ProtoBuf countries =
                mResponseProto.getProtoBuf(1);
        final int numCountries = countries
                .getCount(2);

        final List<Country> result = new ArrayList<Country>(numCountries);
        for (int i = 0; i < numCountries; i++) {
            result.add(new Country(countries.getProtoBuf(
                    2, i)));
        }
        return result;
    }
}
