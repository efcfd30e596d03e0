/*
 * Turns one prefetched server message into a typed request and response pair so callers can reuse
 * the answer without sending the request again. The constructor reads the request container from
 * field 1 and the response group from field 2. It then picks the request kind by the first
 * populated field it finds in the request container. It builds the matching request wrapper and a
 * response whose protos come from the response group. The getters only hand back what the
 * constructor stored.
 */
package com.android.vending.model;

import com.google.common.io.protocol.ProtoBuf;

/**
 * Contains models and responses for a single prefetch request.
 */
public class PrefetchedBundle {

    public enum RequestType {
        ASSET,
        GET_IMAGE,
        GET_CARRIER_INFO,
        GET_CATEGORIES,
        COMMENTS,
        PURCHASE_METADATA,
        SUB_CATEGORIES
    }

    /**
     * The whole prefetched message as received, kept so getProto can return it unchanged.
     */
    private ProtoBuf mProtoBuf;

    // This is the prefetched response wrapper in a response for the outside
    // data model.
    private ProtoBuf mResponseGroup;

    private BaseRequest mRequest;

    private BaseResponse mResponse;
    private RequestType mRequestType;

    /**
     * Precondition: fields 1 and 2, and field 2 inside the response group, are expected to be
     * present, since each is read before any branch is chosen.
     */
    public PrefetchedBundle(ProtoBuf prefetchedProto) {
        mProtoBuf = prefetchedProto;
        final ProtoBuf prefetchReq = prefetchedProto
                .getProtoBuf(1);
        mResponseGroup = prefetchedProto
                .getProtoBuf(2);
        // Read once and passed to every response type, so all branches share the same response
        // properties.
        final ProtoBuf responseProperties =
                mResponseGroup.getProtoBuf(
                        2);

        // The branches are tested in this fixed order and only the first present field is used. If
        // none of the seven fields is present, the request, response and request type all stay
        // null.
        if (prefetchReq.has(4)) {
            mRequestType = RequestType.ASSET;
            mRequest = new AssetRequest(prefetchReq.getProtoBuf(4));
            mResponse = new AssetResponse();
            // Each response sits in the response group one field below its request field: asset 4
            // to 3, image 11 to 10, carrier info 22 to 21, categories 21 to 20, comments 5 to 4,
            // purchase metadata 13 to 12, subcategories 14 to 13.
            mResponse.setProtos(mResponseGroup.getProtoBuf(3),
                    responseProperties, mResponseGroup);
        } else if (prefetchReq.has(11)) {
            mRequestType = RequestType.GET_IMAGE;
            mRequest = new GetImageRequest(prefetchReq
                    .getProtoBuf(11));
            mResponse = new GetImageResponse();
            mResponse.setProtos(mResponseGroup.getProtoBuf(10),
                    responseProperties, mResponseGroup);
        } else if (prefetchReq.has(22)) {
            mRequestType = RequestType.GET_CARRIER_INFO;
            mRequest = new GetCarrierInfoRequest(prefetchReq
                    .getProtoBuf(22));
            mResponse = new GetCarrierInfoResponse();
            mResponse.setProtos(
                    mResponseGroup.getProtoBuf(21),
                    responseProperties, mResponseGroup);
        } else if (prefetchReq.has(21)) {
            mRequestType = RequestType.GET_CATEGORIES;
            mRequest = new GetCategoriesRequest(prefetchReq
                    .getProtoBuf(21));
            mResponse = new GetCategoriesResponse();
            mResponse.setProtos(
                    mResponseGroup.getProtoBuf(20),
                    responseProperties, mResponseGroup);
        } else if (prefetchReq.has(5)) {
            mRequestType = RequestType.COMMENTS;
            mRequest = new CommentsRequest(prefetchReq
                    .getProtoBuf(5));
            mResponse = new CommentsResponse();
            mResponse.setProtos(mResponseGroup.getProtoBuf(4),
                    responseProperties, mResponseGroup);
        } else if (prefetchReq.has(13)) {
            mRequestType = RequestType.PURCHASE_METADATA;
            mRequest = new PurchaseMetadataRequest(prefetchReq
                    .getProtoBuf(13));
            mResponse = new PurchaseMetadataResponse();
            mResponse.setProtos(
                    mResponseGroup.getProtoBuf(12),
                    responseProperties,
                    mResponseGroup);
        } else if (prefetchReq.has(14)) {
            mRequestType = RequestType.SUB_CATEGORIES;
            mRequest = new GetSubCategoriesRequest(prefetchReq
                    .getProtoBuf(14));
            mResponse = new GetSubCategoriesResponse();
            mResponse.setProtos(
                    mResponseGroup.getProtoBuf(13),
                    responseProperties, mResponseGroup);
        }
    }

    /**
     * Null when the constructor matched no known request field; getResponse and getRequestType
     * return null in that case too.
     */
    public BaseRequest getRequest() {
        return mRequest;
    }

    public BaseResponse getResponse() {
        return mResponse;
    }

    public ProtoBuf getResponseGroup() {
        return mResponseGroup;
    }

    public RequestType getRequestType() {
        return mRequestType;
    }

    public ProtoBuf getProto() {
        return mProtoBuf;
    }

}
