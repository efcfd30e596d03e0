package com.android.vending.model;

/**
 * Convenience class for CommentsRequest mappings in the underlying ProtoBuf.
 */
public interface CommentsRequestProto {
    /**
     * Tag numbers in the comments request proto; renumbering changes what the receiver reads.
     */
    static final int ASSET_ID = 1; // string
    static final int START_INDEX = 2;
    static final int NUM_ENTRIES = 3;
    static final int SHOULD_RETURN_SELF_COMMENT = 4; // bool
}
