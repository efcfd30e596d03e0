/*
 * Wraps a REQUEST_SPECIFIC_PROPERTIES_PROTO whose only setter is setIfNoneMatch. getProtoBuf hands
 * out the same object for the caller to attach to the request group.
 */
package com.android.vending.model;

import com.google.common.io.protocol.ProtoBuf;

/**
 * Properties of one request, sent in field 3 of its request group.
 */
public class RequestSpecificProperties {

    private final ProtoBuf mProtoBuf =
            new ProtoBuf(ApiDefsMessageTypes.REQUEST_SPECIFIC_PROPERTIES_PROTO);

    public ProtoBuf getProtoBuf() {
        return mProtoBuf;
    }

    /**
     * The etag of the cached response; the server answers NOT_MODIFIED while it still matches.
     */
    public void setIfNoneMatch(String etag) {
        mProtoBuf.setString(1, etag);
    }
}
