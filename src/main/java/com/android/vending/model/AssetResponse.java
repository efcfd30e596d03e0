package com.android.vending.model;

import com.google.common.io.protocol.ProtoBuf;

import java.util.ArrayList;
import java.util.List;

public class AssetResponse extends BaseResponse {

    // Tags in AssetsResponse proto
    private static final int NUM_TOTAL_ENTRIES = 2;

    public AssetResponse() {
        // 3 is the response group field that readFromResponseGroup reads this proto from.
        super(ApiDefsMessageTypes.ASSETS_RESPONSE_PROTO, 3);
    }

    public int getNumAssets() {
        return mResponseProto.getCount(AssetsResponseProto.ASSET);
    }

    /**
     * Wraps a new Asset on every call. idx must be below getNumAssets().
     */
    public Asset getAsset(int idx) {
        ProtoBuf assetProto = mResponseProto.getProtoBuf(AssetsResponseProto.ASSET, idx);
        return new Asset(assetProto);
    }

    /**
     * Get the assets of this response in the form of a new ArrayList. Note, the underlying asset
     * proto's are not copied so this should be used read-only.
     *
     * @return a new list with one Asset per asset proto of the response
     */
    public List<Asset> getAssets() {
        List<Asset> assetList = new ArrayList<Asset>();
        final int numAssets = getNumAssets();
        for (int ii = 0; ii < numAssets; ++ii) {
            assetList.add(getAsset(ii));
        }
        return assetList;
    }

    // Optional
    public long getNumTotalAssets() {
        // Returns -1 when the field is absent, which keeps it distinct from a real total of 0.
        if (mResponseProto.has(NUM_TOTAL_ENTRIES)) {
            return mResponseProto.getLong(NUM_TOTAL_ENTRIES);
        } else {
            return -1;
        }
    }
}
