package com.android.vending.model;

/**
 * This is a pseudo-interface class which defines unique integer tags for all the fields in the
 * AssetsRequestProto protobuf definition in ApiDefsMessageTypes.
 */
public interface AssetsRequestProto {
    /**
     * Tags 1 to 12 are duplicated as private constants in AssetRequest, so any change must be made
     * in both places.
     */
    int ASSET_TYPE = 1;
    int QUERY = 2;
    int CATEGORY_ID = 3;
    int ASSET_ID = 4;
    int RETRIEVE_VENDING_HISTORY = 5;
    int RETRIEVE_EXTENDED_INFO = 6;
    int SORT_ORDER = 7;
    int START_INDEX = 8;
    int NUM_ENTRIES = 9;
    int VIEW_FILTER = 10;
    int RANKING_TYPE = 11;
    int RETRIEVE_CARRIER_CHANNEL = 12;
    /**
     * Tag numbers need not be declared in order, but each must match the proto definition.
     */
    int RECONSTRUCT_VENDING_HISTORY = 14;
    int PENDING_DOWNLOAD_ASSET_ID = 13;

    // SortOrder enum values
    int SORT_ORDER_NONE = 0;
    int SORT_ORDER_POPULAR = 1;
    int SORT_ORDER_NEWEST = 2;
    int SORT_ORDER_FEATURED = 3;

    // ViewFilter enum values
    int VIEW_FILTER_ALL = 0;
    int VIEW_FILTER_FREE_ONLY = 1;
    int VIEW_FILTER_PAID_ONLY = 2;
}
