/*
 * Builds a paged comments request on a proto: asset id, start index, entry count and whether to
 * include the caller's own comment, each with a getter, setter and presence check. getCacheKey
 * turns the fields that are present into a string that serves as this request's cache key.
 */
package com.android.vending.model;

import com.android.vending.cache.Cacheable;
import com.google.common.io.protocol.ProtoBuf;

/**
 * Represents a comments request
 */
public class CommentsRequest extends BaseRequest implements Cacheable {

    public CommentsRequest() {
        super(5);
        mRequestProto = new ProtoBuf(ApiDefsMessageTypes.COMMENTS_REQUEST_PROTO);
    }

    /**
     * Adopts the given proto as is, without the message type check that Comment makes, so callers
     * must pass a comments request proto.
     */
    public CommentsRequest(ProtoBuf commentsRequest) {
        super(5);
        mRequestProto = commentsRequest;
    }

    public long getStartIndex() {
        return mRequestProto.getLong(CommentsRequestProto.START_INDEX);
    }

    public void setStartIndex(long index) {
        mRequestProto.setLong(CommentsRequestProto.START_INDEX, index);
    }

    public boolean hasStartIndex() {
        return mRequestProto.has(CommentsRequestProto.START_INDEX);
    }

    public long getNumEntries() {
        return mRequestProto.getLong(CommentsRequestProto.NUM_ENTRIES);
    }

    public void setNumEntries(long numEntries) {
        mRequestProto.setLong(CommentsRequestProto.NUM_ENTRIES, numEntries);
    }

    public boolean hasNumEntries() {
        return mRequestProto.has(CommentsRequestProto.NUM_ENTRIES);
    }

    public String getAssetId() {
        return mRequestProto.getString(CommentsRequestProto.ASSET_ID);
    }

    public void setAssetId(String assetId) {
        // A null asset id throws instead of leaving the field unset; this setter offers no way to
        // clear the field.
        if (assetId != null) {
            mRequestProto.setString(CommentsRequestProto.ASSET_ID, assetId);
        } else {
            throw new IllegalArgumentException("Asset ID cannot be null");
        }
    }

    public boolean hasAssetId() {
        return mRequestProto.has(CommentsRequestProto.ASSET_ID);
    }

    public boolean getShouldReturnSelfComment() {
        return mRequestProto.getBool(CommentsRequestProto.SHOULD_RETURN_SELF_COMMENT);
    }

    public void setShouldReturnSelfComment(boolean returnSelfComment) {
        mRequestProto.setBool(CommentsRequestProto.SHOULD_RETURN_SELF_COMMENT,
                returnSelfComment);
    }

    public boolean hasShouldReturnSelfComment() {
        return mRequestProto.has(CommentsRequestProto.SHOULD_RETURN_SELF_COMMENT);
    }

    @Override
    public String getCacheKey() {
        // Fields go in a fixed order, each followed by an underscore, and a missing field leaves
        // its slot empty, so an absent field and a zero field give different keys. Asset abc,
        // start 0, 10 entries and self true give CRabc_0_10_self_; a request with nothing set
        // gives CR____.
        StringBuilder key = new StringBuilder();
        key.append("CR");
        if (hasAssetId()) {
            key.append(getAssetId());
        }
        key.append("_");
        if (hasStartIndex()) {
            key.append(getStartIndex());
        }
        key.append("_");
        if (hasNumEntries()) {
            key.append(getNumEntries());
        }
        key.append("_");
        if (hasShouldReturnSelfComment()) {
            key.append(getShouldReturnSelfComment() ? "self" : "noself");
        }
        key.append("_");
        return key.toString();
    }
}
