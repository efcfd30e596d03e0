package com.android.vending.model;

import com.google.common.io.protocol.ProtoBuf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Wraps an ASSETS_REQUEST_PROTO. Asset ids are tracked twice: every id as added, and the distinct
 * ids that go into the proto.
 */
public class AssetRequest extends BaseRequest {

    // Tags in AssetsRequest proto
    private static final int ASSET_TYPE = 1;
    private static final int QUERY = 2;
    private static final int CATEGORY_ID = 3;
    private static final int ASSET_ID = 4;
    private static final int RETRIEVE_VENDING_HISTORY = 5;
    private static final int RETRIEVE_EXTENDED_INFO = 6;
    private static final int SORT_ORDER = 7;
    private static final int START_INDEX = 8;
    private static final int NUM_ENTRIES = 9;
    private static final int VIEW_FILTER = 10;
    private static final int RANKING_TYPE = 11;
    private static final int RETRIEVE_CARRIER_CHANNEL = 12;

    /**
     * Every id in the order added, duplicates kept. This list drives numAssetId, getAssetId and
     * the cache key.
     */
    private final List<String> mAssetIdRequests;

    // Distinct asset ids, in order of first appearance, that are sent to the server.
    private final List<String> mAssetIdRequestsToServer;

    /**
     * The int values must match the SORT_ORDER_* constants in AssetsRequestProto.
     */
    public enum SortOrderType {
        NONE(0), POPULAR(1), NEWEST(2), FEATURED(3);

        private final int mValue;

        public int getValue() {
            return mValue;
        }
        /**
         * Any unrecognised int maps to NONE instead of throwing, so getSortOrder never fails on an
         * unexpected value.
         */
        public static SortOrderType valueOf(int value) {
            switch (value) {
                case 1:
                    return POPULAR;
                case 2:
                    return NEWEST;
                case 3:
                    return FEATURED;
                case 0:
                default:
                    return NONE;
            }
        }
        SortOrderType(int value) {
            mValue = value;
        }
    }

    public enum ViewFilterType {
        ALL(0), FREE(1), PAID(2);

        private final int mValue;

        public int getValue() {
            return mValue;
        }
        /**
         * Any unrecognised int maps to ALL instead of throwing.
         */
        public static ViewFilterType valueOf(int value) {
            switch (value) {
                case 1:
                    return FREE;
                case 2:
                    return PAID;
                case 0:
                default:
                    return ALL;
            }
        }
        ViewFilterType(int value) {
            mValue = value;
        }
    }

    public AssetRequest() {
        // 4 is the tag inside the request group under which createAndAddRequestGroup stores this
        // proto.
        super(4);  // Set the request group field
        mRequestProto = new ProtoBuf(ApiDefsMessageTypes.ASSETS_REQUEST_PROTO);
        mAssetIdRequests = new ArrayList<String>();
        mAssetIdRequestsToServer = new ArrayList<String>();
    }

    public AssetRequest(ProtoBuf requestProto) {
        super(4);  // Set the request group field
        // Any other message type is rejected with an AssertionError, not an
        // IllegalArgumentException.
        if (requestProto.getType() != ApiDefsMessageTypes.ASSETS_REQUEST_PROTO) {
            throw new AssertionError();
        }
        mRequestProto = requestProto;
        mAssetIdRequests = new ArrayList<String>();
        mAssetIdRequestsToServer = new ArrayList<String>();

        // Initialize asset id list from request proto
        int numAssetIds = requestProto.getCount(ASSET_ID);
        // Rebuilds both lists from the repeated ASSET_ID field. For example, ids a, b, a give [a,
        // b, a] and [a, b]. The contains check makes this quadratic in the id count.
        for (int ii = 0; ii < numAssetIds; ++ii) {
            final String assetId = requestProto.getString(ASSET_ID, ii);
            mAssetIdRequests.add(assetId);
            if (!mAssetIdRequestsToServer.contains(assetId)) {
                mAssetIdRequestsToServer.add(assetId);
            }
        }
    }

    public String getQuery() {
        return mRequestProto.getString(QUERY);
    }

    /**
     * Null is rejected, but an empty string is stored and makes hasQuery true.
     */
    public void setQuery(String query) {
        if (query == null) {
            throw new IllegalArgumentException("Query cannot be null");
        }
        mRequestProto.setString(QUERY, query);
    }

    public boolean hasQuery() {
        return mRequestProto.has(QUERY);
    }

    public String getCategoryId() {
        return mRequestProto.getString(CATEGORY_ID);
    }

    public void setCategoryId(String categoryId) {
        if (categoryId == null) {
            throw new IllegalArgumentException("Category ID cannot be null");
        }
        mRequestProto.setString(CATEGORY_ID, categoryId);
    }

    public boolean hasCategoryId() {
        return mRequestProto.has(CATEGORY_ID);
    }

    /**
     * Returns a list of asset ID's included in this request, including duplicates.
     *
     * @return A list of asset id's included in this request
     */
    public List<String> getAssetIdRequests() {
        // Returns the internal list, not a copy. Changes made through it never reach the proto.
        return mAssetIdRequests;
    }

    /**
     * Returns a list of the distinct asset ID's which are sent to the server.
     *
     * @return a list of distinct asset ID's of this request
     */
    public List<String> getAssetIdRequestsToServer() {
        return mAssetIdRequestsToServer;
    }

    public String getAssetId(int idx) {
        return mAssetIdRequests.get(idx);
    }

    /**
     * A duplicate id is counted here and in the cache key, but is sent to the server only once.
     * Adding "a" twice gives numAssetId() == 2 and one ASSET_ID entry in the proto.
     */
    public void addAssetId(String assetId) {
        if (assetId == null) {
            throw new IllegalArgumentException("Asset id cannot be null");
        }
        mAssetIdRequests.add(assetId);

        // If this asset id is a new one just add it to the list and proto
        if (!mAssetIdRequestsToServer.contains(assetId)) {
            mAssetIdRequestsToServer.add(assetId);
            mRequestProto.addString(ASSET_ID, assetId);
        }
    }

    // CHECKSTYLE:OFF
    public int numAssetId() {
        // Counts duplicates, unlike getAssetIdRequestsToServer().size().
        return mAssetIdRequests.size();
    }
    // CHECKSTYLE:ON

    public void setSortOrder(SortOrderType sortOrder) {
        // A null sortOrder throws NullPointerException.
        mRequestProto.setInt(SORT_ORDER, sortOrder.getValue());
    }

    public SortOrderType getSortOrder() {
        return SortOrderType.valueOf(mRequestProto.getInt(SORT_ORDER));
    }

    public boolean hasSortOrder() {
        return mRequestProto.has(SORT_ORDER);
    }

    public void setViewFilter(ViewFilterType viewFilter) {
        // A null viewFilter throws NullPointerException.
        mRequestProto.setInt(VIEW_FILTER, viewFilter.getValue());
    }

    public ViewFilterType getViewFilter() {
        return ViewFilterType.valueOf(mRequestProto.getInt(VIEW_FILTER));
    }

    public boolean hasViewFilter() {
        return mRequestProto.has(VIEW_FILTER);
    }

    public void setStartIndex(long startIndex) {
        mRequestProto.setLong(START_INDEX, startIndex);
    }

    public boolean hasStartIndex() {
        return mRequestProto.has(START_INDEX);
    }

    public long getStartIndex() {
        return mRequestProto.getLong(START_INDEX);
    }

    public void setNumEntries(long numEntries) {
        mRequestProto.setLong(NUM_ENTRIES, numEntries);
    }

    /**
     * Checks for the presence of the NUM_ENTRIES field in this request
     * @return true if set, false otherwise
     */
    public boolean hasNumEntries() {
        return mRequestProto.has(NUM_ENTRIES);
    }

    /**
     * Get the number of entries to return
     * @return long indicating number of entries to return
     */
    public long getNumEntries() {
        return mRequestProto.getLong(NUM_ENTRIES);
    }

    public void setAssetType(Asset.AssetType assetType) {
        // A null assetType throws NullPointerException.
        mRequestProto.setInt(ASSET_TYPE, assetType.getValue());
    }

    /**
     * Checks for the presence of the ASSET_TYPE field in this request
     * @return true if set, false otherwise
     */
    public boolean hasAssetType() {
        return mRequestProto.has(ASSET_TYPE);
    }

    /**
     * The asset type
     * @return asset type of AssetType
     */
    public Asset.AssetType getAssetType() {
        return Asset.AssetType.valueOf(mRequestProto.getInt(ASSET_TYPE));
    }

    /**
     * Gets the retrieve extended info flag value
     * @return boolean the value of the retrieve extended info flag
     */
    public boolean getRetrieveExtendedInfo() {
        return mRequestProto.getBool(RETRIEVE_EXTENDED_INFO);
    }

    /**
     * Sets the retrieve extended info flag
     * @param retrieveExtended
     */
    public void setRetrieveExtendedInfo(boolean retrieveExtended) {
        mRequestProto.setBool(RETRIEVE_EXTENDED_INFO, retrieveExtended);
    }

    /**
     * Checks for the presence of the retrieve extended info flag
     * @return boolean true if set, false otherwise
     */
    public boolean hasRetrieveExtendedInfo() {
        return mRequestProto.has(RETRIEVE_EXTENDED_INFO);
    }

    /**
     * Gets the retrieve vending history flag value
     * @return boolean the value of the retrieve vending history flag
     */
    public boolean getRetrieveVendingHistory() {
        return mRequestProto.getBool(RETRIEVE_VENDING_HISTORY);
    }

    /**
     * Sets the retrieve vending history flag
     * @param filterHistory
     */
    public void setRetrieveVendingHistory(boolean filterHistory) {
        mRequestProto.setBool(RETRIEVE_VENDING_HISTORY, filterHistory);
    }

    /**
     * Checks for the presence of the retrieve vending history flag
     * @return boolean true if set, false otherwise
     */
    public boolean hasRetrieveVendingHistory() {
        return mRequestProto.has(RETRIEVE_VENDING_HISTORY);
    }

    /**
     * Gets the reconstruct vending history flag value
     * @return boolean the value of the reconstruct vending history flag
     */
    public boolean getReconstructVendingHistory() {
        return mRequestProto.getBool(AssetsRequestProto.RECONSTRUCT_VENDING_HISTORY);
    }

    /**
     * Sets the reconstruct vending history flag
     * @param fetchHistory
     */
    public void setReconstructVendingHistory(boolean fetchHistory) {
        mRequestProto.setBool(AssetsRequestProto.RECONSTRUCT_VENDING_HISTORY, fetchHistory);
    }

    /**
     * Checks for the presence of the reconstruct vending history flag
     * @return boolean true if set, false otherwise
     */
    public boolean hasReconstructVendingHistory() {
        return mRequestProto.has(AssetsRequestProto.RECONSTRUCT_VENDING_HISTORY);
    }

    /**
     * Gets the retrieve carrier channel value
     * @return boolean the value of the retrieve carrier channel
     */
    public boolean getRetrieveCarrierChannel() {
        return mRequestProto.getBool(RETRIEVE_CARRIER_CHANNEL);
    }

    /**
     * Sets the retrieve carrier channel if specified
     * @param retrieveCarrierChannel
     */
    public void setRetrieveCarrierChannel(boolean retrieveCarrierChannel) {
        mRequestProto.setBool(RETRIEVE_CARRIER_CHANNEL, retrieveCarrierChannel);
    }

    /**
     * Checks for the presence of retrieve carrier channel
     * @return boolean true if set, false otherwise
     */
    public boolean hasRetrieveCarrierChannel() {
        return mRequestProto.has(RETRIEVE_CARRIER_CHANNEL);
    }

    public String getRankingType() {
        return mRequestProto.getString(RANKING_TYPE);
    }

    public void setRankingType(String rankingType) {
        mRequestProto.setString(RANKING_TYPE, rankingType);
    }

    public boolean hasRankingType() {
        return mRequestProto.has(RANKING_TYPE);
    }

    /**
     * Adds the asset ids of assets which are pending download to the request.
     * @param assetIds
     */
    public void setPendingDownloadAssetIds(String[] assetIds) {
        // Each call appends, so calling twice adds the ids twice. A null array is ignored. These
        // ids are not part of the cache key.
        if (assetIds != null) {
            for (String assetId : assetIds) {
                mRequestProto.addString(AssetsRequestProto.PENDING_DOWNLOAD_ASSET_ID, assetId);
            }
        }
    }

    /**
     * Builds "AR{ids}" followed by eleven fields, each ending in "_", with unset fields left
     * empty. One id "x" with sort POPULAR and nothing else gives "AR{x_}___POPULAR_______".
     */
    public String getCacheKey() {
        StringBuilder cacheKeyBuilder = new StringBuilder();
        cacheKeyBuilder.append("AR");

        // Append all the asset ids in sorted order, so that their ordering does not matter.
        cacheKeyBuilder.append("{");
        int numAssetId = numAssetId();
        // A single id skips the copy and sort. Ids [b, a, b] produce "{a_b_b_}".
        if (numAssetId == 1) {
            cacheKeyBuilder.append(getAssetId(0)).append("_");
        } else if (numAssetId > 1) {
            ArrayList<String> assetIds = new ArrayList<String>();
            for (int ix = 0; ix < numAssetId; ix++) {
                assetIds.add(getAssetId(ix));
            }
            Collections.sort(assetIds);
            for (int ix = 0; ix < numAssetId; ix++) {
                cacheKeyBuilder.append(assetIds.get(ix)).append("_");
            }
        }
        cacheKeyBuilder.append("}");

        if (hasAssetType()) {
            cacheKeyBuilder.append(getAssetType().name());
        }
        cacheKeyBuilder.append("_");

        if (hasQuery()) {
            cacheKeyBuilder.append(getQuery());
        }
        cacheKeyBuilder.append("_");

        if (hasCategoryId()) {
            cacheKeyBuilder.append(getCategoryId());
        }
        cacheKeyBuilder.append("_");

        if (hasSortOrder()) {
            cacheKeyBuilder.append(getSortOrder().name());
        }
        cacheKeyBuilder.append("_");

        if (hasViewFilter()) {
            cacheKeyBuilder.append(getViewFilter().name());
        }
        cacheKeyBuilder.append("_");

        if (hasStartIndex()) {
            cacheKeyBuilder.append(getStartIndex());
        }
        cacheKeyBuilder.append("_");

        if (hasNumEntries()) {
            cacheKeyBuilder.append(getNumEntries());
        }
        cacheKeyBuilder.append("_");

        // A flag set to false adds the same text as an unset flag.
        if (hasRetrieveExtendedInfo() && getRetrieveExtendedInfo()) {
            cacheKeyBuilder.append("rei");
        }
        cacheKeyBuilder.append("_");

        // When both history flags are true only "rdb" is written, so the two cases share one key.
        if (hasReconstructVendingHistory() && getReconstructVendingHistory()) {
            cacheKeyBuilder.append("rdb");
        } else if (hasRetrieveVendingHistory() && getRetrieveVendingHistory()) {
            cacheKeyBuilder.append("rvh");
        }
        cacheKeyBuilder.append("_");

        if (hasRetrieveCarrierChannel() && getRetrieveCarrierChannel()) {
            cacheKeyBuilder.append("rcc");
        }
        cacheKeyBuilder.append("_");

        if (hasRankingType()) {
            cacheKeyBuilder.append(getRankingType());
        }
        cacheKeyBuilder.append("_");

        return cacheKeyBuilder.toString();
    }
}
