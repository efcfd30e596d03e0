/*
 * Wraps an image request proto holding an asset id, a numeric image usage and an image id kept as
 * text, with typed getters and setters that read and write that proto directly. The cache key
 * joins the same three fields, so requests that agree on asset, usage and image id map to one
 * cache entry. The asset id and usage setters throw IllegalArgumentException on null. The image id
 * can be given either as an int, which is stored as its decimal text, or as a string.
 */
package com.android.vending.model;

import com.android.vending.cache.Cacheable;
import com.google.common.io.protocol.ProtoBuf;

/**
 * Request for an asset image.
 */
public class GetImageRequest extends BaseRequest implements Cacheable {

    public GetImageRequest() {
        super(11);
        mRequestProto = new ProtoBuf(ApiDefsMessageTypes.GET_IMAGE_REQUEST_PROTO);
    }

    /**
     * Keeps the given proto itself rather than building a new one, so the setters below change the
     * caller's proto too.
     */
    public GetImageRequest(ProtoBuf requestProto) {
        super(11);
        mRequestProto = requestProto;
    }

    @Override
    public String getCacheKey() {
        // Example: asset "a", usage 0 and image id "3" give the key "GIR_a_0_3".
        return "GIR_" + getAssetId() + "_" + mRequestProto.getInt(GetImageRequestProto.IMAGE_USAGE) + "_" + mRequestProto.getString(GetImageRequestProto.IMAGE_ID);
    }

    public String getAssetId() {
        return mRequestProto.getString(GetImageRequestProto.ASSET_ID);
    }

    public void setAssetId(String packageName) {

        if (packageName == null) {
            throw new IllegalArgumentException("Asset ID cannot be null");
        }

        mRequestProto.setString(GetImageRequestProto.ASSET_ID, packageName);
    }

    public boolean hasAssetId() {
        return mRequestProto.has(GetImageRequestProto.ASSET_ID);
    }

    public Asset.AppImageUsage getImageUsage() {
        // The stored int is turned back into the enum through the enum's int lookup, the inverse
        // of the getValue() call in setUsage.
        return Asset.AppImageUsage.valueOf(mRequestProto.getInt(GetImageRequestProto.IMAGE_USAGE));
    }

    public void setUsage(Asset.AppImageUsage usage) {

        if (usage == null) {
            throw new IllegalArgumentException("AppImageUsage cannot be null");
        }

        mRequestProto.setInt(GetImageRequestProto.IMAGE_USAGE, usage.getValue());
    }

    /**
     * Some images have integer IDs.
     * 
     * @return -1 if the id is null.
     */
    public int getImageIdAsInt() {
        // An id set through setImageId(String) that is not decimal text makes parseInt throw
        // NumberFormatException; -1 is returned only when no id string is present.
        String imageId = mRequestProto.getString(GetImageRequestProto.IMAGE_ID);
        if (imageId == null) {
            return -1;
        }
        return Integer.parseInt(imageId);
    }

    /**
     * @param imageId The integer id of the image.
     */
    public void setImageId(int imageId) {
        // Example: 42 is stored as "42", so getImageIdAsInt returns 42 and getCacheKey ends in
        // "_42".
        mRequestProto.setString(GetImageRequestProto.IMAGE_ID, Integer.toString(imageId));
    }

    /**
     * @return String image id or null if not present.
     */
    public String getImageId() {
        return mRequestProto.getString(GetImageRequestProto.IMAGE_ID);
    }

    /**
     * Some images have String IDs.
     * 
     * @param imageId The id of the image.
     */
    public void setImageId(String imageId) {
        mRequestProto.setString(GetImageRequestProto.IMAGE_ID, imageId);
    }

}
