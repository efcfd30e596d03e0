package com.android.vending.model;

import com.android.vending.util.Log;
import com.google.android.collect.Lists;
import com.google.common.io.protocol.ProtoBuf;
import com.google.common.io.protocol.ProtoBufType;

import java.util.List;

/**
 * A bundle of protobufs wrapping one single response.
 */
public class BaseResponse {

    protected ProtoBuf mResponseProto;
    protected ResponseProperties mResponseProperties;
    protected final ProtoBufType mProtoBufType;
    protected final int mResponseGroupField;

    private List<PrefetchedBundle> mPrefetchedBundles;

    /**
     * Constructs with the proto type and response group field of another response instance.
     *
     * @param other the other response instance
     */
    public BaseResponse(BaseResponse other) {
       mProtoBufType = other.mProtoBufType;
       mResponseGroupField = other.mResponseGroupField;
    }

    protected BaseResponse(ProtoBufType protoBufType, int responseGroupField) {
        if (protoBufType == null) {
            throw new NullPointerException("protoBufType cannot be null");
        }
        mProtoBufType = protoBufType;
        mResponseGroupField = responseGroupField;
    }

    public ProtoBuf getResponseProto() {
        return mResponseProto;
    }

    /**
     * Sets the protocol buffers of the response.
     *
     * @param responseProto the response proto to set
     * @param responseProperties the response properties proto to set
     * @param group the response group proto holding the prefetched bundles
     *
     * @throws IllegalArgumentException if the response proto or the response properties proto is
     *      of a different type than expected.
     */
    public void setProtos(ProtoBuf responseProto, ProtoBuf responseProperties, ProtoBuf group) {
        // A null responseProto is accepted. responseProperties and group must be non-null, because
        // their methods are called unconditionally.
        if (responseProto != null) {
            if (!mProtoBufType.equals(responseProto.getType())) {
               throw new IllegalArgumentException("setProtos: Wrong responseProto type. expected: "
                       + mProtoBufType + " / actual: " + responseProto.getType());
            }
        }

        if (!ApiDefsMessageTypes.RESPONSE_PROPERTIES_PROTO.equals(responseProperties.getType())) {
            throw new IllegalArgumentException("Response properties proto has wrong ProtoBufType.");
        }

        // Assigned only after both type checks pass, so a rejected call leaves the earlier state
        // unchanged.
        mResponseProto = responseProto;
        mResponseProperties = new ResponseProperties(responseProperties);

        // Clearing prevents repeated setProtos calls from piling up bundles. The list is null
        // until an eligible bundle has been seen, and empty after a clear with none.
        if (mPrefetchedBundles != null) {
            mPrefetchedBundles.clear();
        }
        // Field 19 of the response group holds the prefetched bundles
        int prefetchedBundleCount = group.getCount(19);
        for (int ix = 0; ix < prefetchedBundleCount; ix++) {
            ProtoBuf prefetchedBundle = group.getProtoBuf(19, ix);
            if (prefetchedBundle == null) {
                continue;
            }
            // A bundle that throws while being read is skipped, and the remaining bundles are
            // still processed.
            try {
                PrefetchedBundle bundle = new PrefetchedBundle(prefetchedBundle);
                // Ignore any prefetched bundle that does not have both the request and the response
                // components. Then lazily create the {@code mPrefetchedBundles} to ensure it is not
                // null if there is at least one eligible {@code prefetchedBundle} tag.
                if ((bundle.getRequest() != null) && (bundle.getResponse() != null)) {
                    if (mPrefetchedBundles == null) {
                        mPrefetchedBundles = Lists.newArrayList();
                    }
                    mPrefetchedBundles.add(bundle);
                }
            } catch (RuntimeException re) {
                // Skip bundles that cannot be read.
                Log.w("Ignoring invalid prefetched bundle from response cache.", re);
            }
        }
    }

    public int getResponseGroupField() {
        return mResponseGroupField;
    }

    public ProtoBufType getProtoBufType() {
        return mProtoBufType;
    }

    public ResponseProperties getResponseProperties() {
        return mResponseProperties;
    }

    /**
     * Initializes this response object with the contents of the input response group.
     * @param responseGroup the response group to initialize this response object with.
     */
    public void readFromResponseGroup(ProtoBuf responseGroup) {
        // Field 2 of the response group holds the response properties
        setProtos(responseGroup.getProtoBuf(mResponseGroupField),
                responseGroup.getProtoBuf(2),
                responseGroup);
    }

    /**
     * Gets the prefetched bundles associated with this response.
     */
    public List<PrefetchedBundle> getPrefetchedBundles() {
        // May return null when no eligible bundle has ever been read.
        return mPrefetchedBundles;
    }
}
