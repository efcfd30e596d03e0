/*
 * Serializable holder for what is needed to fetch one asset: IDs, names, signature and size,
 * download URLs, type, a forward-lock flag and a refund timeout. The constructor sets every field,
 * the getters read them back, and hasObbUrl is the one derived check.
 */
package com.android.vending.model;

import java.io.Serializable;

public class DownloadInfo implements Serializable {

    private final String mAssetId;

    private final String mPackageName;

    private final String mSignatureAndSize;

    private final String mBlobUrl;

    private final String mObbUrl;

    /**
     * A boxed Long, so the timeout can be passed as null, and getRefundTimeout returns it
     * unchanged.
     */
    private final Long mRefundTimeout;

    private Asset.AssetType mType;

    private final String mAssetName;

    private boolean mForwardLocked;

    public DownloadInfo(String assetId, String packageName, String signatureAndSize,
            String assetName, String blobUrl, String obbUrl, Asset.AssetType type,
            boolean forwardLocked, Long refundTimeout) {
        mAssetId = assetId;
        mPackageName = packageName;
        mSignatureAndSize = signatureAndSize;
        mAssetName = assetName;
        mBlobUrl = blobUrl;
        mObbUrl = obbUrl;
        mType = type;
        mForwardLocked = forwardLocked;
        mRefundTimeout = refundTimeout;
    }

    public String getAssetId() {
        return mAssetId;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getSignatureAndSize() {
        return mSignatureAndSize;
    }

    public String getBlobUrl() {
        return mBlobUrl;
    }

    public String getObbUrl() {
        return mObbUrl;
    }

    /**
     * True only for a non-null URL with at least one non-whitespace character. For example, "  "
     * trims to "" (length 0) and gives false, while " x " gives true.
     */
    public boolean hasObbUrl() {
        return mObbUrl != null && mObbUrl.trim().length() > 0;
    }

    public Asset.AssetType getType() {
        return mType;
    }

    public boolean isForwardLocked() {
        return mForwardLocked;
    }

    public String getAssetName() {
        return mAssetName;
    }

    public Long getRefundTimeout() {
        return mRefundTimeout;
    }
}
