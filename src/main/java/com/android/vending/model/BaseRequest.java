package com.android.vending.model;

import com.google.common.io.protocol.ProtoBuf;

/**
 * BaseRequest is a class dealing with the generic aspect of a request. Any specialized version of a
 * request derives from this class.
 */
public abstract class BaseRequest {

    /**
     * Tag inside the request group where the subclass proto is stored, for example 4 for
     * AssetRequest.
     */
    protected final int mRequestGroupField;
    protected ProtoBuf mRequestProto;
    protected RequestSpecificProperties mRequestSpecificProperties;

    protected BaseRequest(int requestField) {
        mRequestGroupField = requestField;
    }

    public ProtoBuf getRequestProto() {
        return mRequestProto;
    }

    /**
     * Created lazily. The properties are sent only if this method was called before
     * createAndAddRequestGroup.
     */
    public RequestSpecificProperties getRequestSpecificProperties() {
        if (mRequestSpecificProperties == null) {
            mRequestSpecificProperties = new RequestSpecificProperties();
        }
        return mRequestSpecificProperties;
    }

    /**
     * Each call adds another group, so calling it twice puts this request into the outgoing
     * request twice.
     */
    public void createAndAddRequestGroup(ProtoBuf request) {
        // Field 2 holds the request groups, field 3 of a group its request specific properties
        ProtoBuf requestGroup = request.createGroup(2);
        requestGroup.setProtoBuf(mRequestGroupField, mRequestProto);

        if (mRequestSpecificProperties != null) {
            requestGroup.setProtoBuf(3, mRequestSpecificProperties.getProtoBuf());
        }
        request.addProtoBuf(2, requestGroup);
    }
}
