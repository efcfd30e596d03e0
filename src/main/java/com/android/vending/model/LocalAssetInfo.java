/*
 * Holds a fixed record of one local asset: its server id, its state, the times of each download,
 * install and uninstall step, its size, type, package name, content URI, lock flag, refund
 * timeout, version code and referrer. Each field is set once in the constructor and read through a
 * getter. The nested AssetState enum maps each state to a fixed int from 1 to 12 and back, so a
 * state can be stored as a number and restored.
 */
package com.android.vending.model;

import android.net.Uri;

public class LocalAssetInfo {
    private final String mServerId;
    private final AssetState mState;
    private final long mSize;
    private final long mDownloadTime;
    private final long mDownloadPendingTime;
    private final long mInstallTime;
    private final long mUninstallTime;
    private final Asset.AssetType mType;
    private final String mPackageName;
    private final String mSignatureAndSize;
    private final Uri mContentUri;
    private final boolean mForwardLocked;
    /**
     * A boxed Long, so unlike the primitive times it can be null.
     */
    private final Long mRefundTimeout;
    private final int mVersionCode;
    private final String mReferrer;

    public String getServerId() {
        return mServerId;
    }

    public long getDownloadPendingTime() {
        return mDownloadPendingTime;
    }

    public long getDownloadTime() {
        return mDownloadTime;
    }

    public long getInstallTime() {
        return mInstallTime;
    }

    public long getUninstallTime() {
        return mUninstallTime;
    }

    public long getSize() {
        return mSize;
    }

    public AssetState getState() {
        return mState;
    }

    public Asset.AssetType getType() {
        return mType;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getSignatureAndSize() {
        return mSignatureAndSize;
    }

    public Uri getContentUri() {
        return mContentUri;
    }

    public boolean isForwardLocked() {
        return mForwardLocked;
    }

    public Long getRefundTimeout() {
        return mRefundTimeout;
    }

    public int getVersionCode() {
        return mVersionCode;
    }

    public String getReferrer() {
        return mReferrer;
    }

    /**
     * The parameter order differs from the field order: the download pending time comes before the
     * download time, and the size comes after the uninstall time, so positional callers must
     * follow this list. The type arrives as a long.
     */
    public LocalAssetInfo(String serverId, AssetState state, long downloadPendingTime,
            long downloadTime, long installTime, long uninstallTime, long size, long type,
            String packageName, Uri contentUri, boolean isForwardLocked, String signatureAndSize,
            Long refundTimeout, int versionCode, String referrer) {
        super();
        mServerId = serverId;
        mState = state;
        mInstallTime = installTime;
        mUninstallTime = uninstallTime;
        mSize = size;
        mDownloadPendingTime = downloadPendingTime;
        mDownloadTime = downloadTime;
        // The cast to int keeps only the low 32 bits, so a type value outside int range becomes a
        // different int before the enum lookup.
        mType = Asset.AssetType.valueOf((int) type);
        mPackageName = packageName;
        mContentUri = contentUri;
        mForwardLocked = isForwardLocked;
        mSignatureAndSize = signatureAndSize;
        mRefundTimeout = refundTimeout;
        mVersionCode = versionCode;
        mReferrer = referrer;
    }

    @Override
    public String toString() {
        // Lists every field, with the string fields in single quotes; the referrer, also a string,
        // is printed without quotes.
        return "LocalAssetInfo{" + "mContentUri=" + mContentUri + ", mServerId='" + mServerId
                + '\'' + ", mState=" + mState + ", mSize=" + mSize + ", mDownloadPendingTime="
                + mDownloadPendingTime + ", mDownloadTime=" + mDownloadTime + ", mInstallTime="
                + mInstallTime + ", mUninstallTime=" + mUninstallTime + ", mType=" + mType
                + ", mPackageName='" + mPackageName + '\'' + ", mSignatureAndSize='"
                + mSignatureAndSize + '\'' + ", mForwardLocked=" + mForwardLocked
                + ", mRefundTimeout=" + mRefundTimeout + ", mVersionCode=" + mVersionCode
                + ", mReferrer=" + mReferrer + '}';
    }

    /**
     * Each constant stores an explicit int, 1 to 12 in declaration order. These numbers are
     * separate from ordinal(), so reordering the constants must not change them.
     */
    public enum AssetState {
        DOWNLOADING(1),
        INSTALLED(2),
        UNINSTALLED(3),
        INSTALL_FAILED(4),
        DOWNLOAD_FAILED(5),
        INSTALLING(6),
        UNINSTALLING(7),
        UNINSTALL_FAILED(8),
        DOWNLOAD_PENDING(9),
        DOWNLOAD_DECLINED(10),
        DOWNLOAD_CANCEL_PENDING(11),
        DOWNLOAD_CANCELLED(12);

        /**
         * Overloads the built-in valueOf(String) with an int lookup. Example: 9 returns
         * DOWNLOAD_PENDING. Any value outside 1 to 12, including 0 or a negative number, throws
         * AssertionError instead of returning null.
         */
        public static AssetState valueOf(int value) {
            switch (value) {
            case 1:
                return DOWNLOADING;

            case 2:
                return INSTALLED;

            case 3:
                return UNINSTALLED;

            case 4:
                return INSTALL_FAILED;

            case 5:
                return DOWNLOAD_FAILED;

            case 6:
                return INSTALLING;

            case 7:
                return UNINSTALLING;

            case 8:
                return UNINSTALL_FAILED;

            case 9:
                return DOWNLOAD_PENDING;

            case 10:
                return DOWNLOAD_DECLINED;

            case 11:
                return DOWNLOAD_CANCEL_PENDING;

            case 12:
                return DOWNLOAD_CANCELLED;
            }
            throw new AssertionError();
        }

        /**
         * The inverse of valueOf(int): for each constant, valueOf(getValue()) returns that same
         * constant.
         */
        public int getValue() {
            return value;
        }

        private final int value;

        private AssetState(int value) {
            this.value = value;
        }
    }
}
