package com.android.vending.model;

/**
 * This is a pseudo-interface class which defines unique integer tags for all the fields in the
 * AssetsResponseProto protobuf definition in ApiDefsMessageTypes.
 */
public interface AssetsResponseProto {
    /**
     * AssetResponse keeps its own copy of tag 2, so the two must stay equal.
     */
    int ASSET = 1;                    // repeated AssetProto
    int NUM_TOTAL_ENTRIES = 2;        // long
}
