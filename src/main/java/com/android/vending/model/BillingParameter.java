/*
 * Wraps a billing parameter protobuf with typed getters, and a nested set gathers the billing
 * parameters of a market metadata response. Getters read the wrapped proto on each call, except
 * the MNC_MCC list, which the constructor copies out once. BillingParameterSet walks the repeated
 * parameter entries of a response, wraps each one and also collects them into a new metadata
 * response proto.
 */
package com.android.vending.model;

import com.google.android.collect.Lists;
import com.google.common.io.protocol.ProtoBuf;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Object representation of a {@code BillingParameterProto}.
 */
public class BillingParameter {

    private ProtoBuf mParameterProto;
    /**
     * Filled once in the constructor; getMncMcc returns this same list, so changes made by a
     * caller are seen by later callers but are not written to the proto.
     */
    private List<String> mApplicableMncMcc = Lists.newArrayList();

    public BillingParameter(ProtoBuf parameterProto) {
        mParameterProto = parameterProto;
        for (int ix = 0; ix < mParameterProto.getCount(BillingParameterProto.MNC_MCC); ix++) {
            mApplicableMncMcc.add(mParameterProto.getString(BillingParameterProto.MNC_MCC, ix));
        }
    }

    public String getId() {
        return mParameterProto.getString(BillingParameterProto.ID);
    }

    public String getName() {
        return mParameterProto.getString(BillingParameterProto.NAME);
    }

    public List<String> getMncMcc() {
        return mApplicableMncMcc;
    }

    /**
     * BACKEND_URL is repeated: entry 0 is read as the provisioning URL and entry 1 as the
     * credentials URL.
     */
    public String getProvisioningUrl() {
        return mParameterProto.getString(BillingParameterProto.BACKEND_URL, 0);
    }

    public String getCredentialsUrl() {
        return mParameterProto.getString(BillingParameterProto.BACKEND_URL, 1);
    }

    public boolean hasIconId() {
        return mParameterProto.has(BillingParameterProto.ICON_ID);
    }

    /**
     * Call hasIconId first to tell an absent icon id from a set one.
     */
    public String getIconId() {
        return mParameterProto.getString(BillingParameterProto.ICON_ID);
    }

    public static class BillingParameterSet {

        // Tag of the billing parameters in the market metadata response proto
        private static final int BILLING_PARAMETER = 4;

        private ProtoBuf mBillingParameterProto;
        private Set<BillingParameter> mBillingParameterSet;

        public BillingParameterSet(ProtoBuf responseProto) {
            mBillingParameterProto = new ProtoBuf(ApiDefsMessageTypes.GET_MARKET_METADATA_RESPONSE_PROTO);
            
            final int size = responseProto.getCount(BILLING_PARAMETER);
            // Iteration follows the response order, and because BillingParameter does not override
            // equals, every entry is kept, even identical ones.
            mBillingParameterSet = new LinkedHashSet<BillingParameter>(size);

            for (int ix = 0; ix < size; ix++) {
                mBillingParameterSet.add(new BillingParameter(responseProto.getProtoBuf(BILLING_PARAMETER, ix)));
                
                // The same entry also goes into mBillingParameterProto, a new response proto that
                // holds only the billing parameters and is returned by getProto.
                mBillingParameterProto.addProtoBuf(BILLING_PARAMETER, responseProto.getProtoBuf(BILLING_PARAMETER, ix));
            }
        }

        public ProtoBuf getProto() {
            return mBillingParameterProto;
        }

        public Set<BillingParameter> getParameters() {
            return mBillingParameterSet;
        }
    }
}
