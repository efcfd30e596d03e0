/*
 * Wraps one catalog entry held in a ProtoBuf message and exposes its fields through typed getters:
 * top-level fields come from the message, most details from a nested extended-info group under tag
 * 12, and purchase details from a group under tag 9. An optional LocalAssetInfo, attached after
 * construction, overrides the message for the local id and package name and supplies the install
 * state used by the state checks. Beside the message the object caches images per usage through
 * SoftReferences, each with its own BitmapState. Loading follows a set order: callers mark a slot
 * LOADING, store the bitmap with setBitmap, then set LOADED or ERROR themselves, because setBitmap
 * never touches the state. The loaded checks combine that state with whether the soft reference
 * still holds a drawable, and screenshot slots are keyed by index and checked against the
 * screenshot count stored in the extended info.
 */
package com.android.vending.model;

import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.SparseArray;

import com.google.common.io.protocol.ProtoBuf;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

/**
 * This class represents an Asset, a single downloadable entity.
 */
public class Asset {

    /** Maximum number of screenshots that an asset is currently allowed to have. */
    public static final int MAX_NUM_SCREENSHOTS = 2;

    /* Local states that count as the asset having been installed at some point. */
    static final EnumSet<LocalAssetInfo.AssetState> EVER_INSTALLED_STATES =
            EnumSet.of(LocalAssetInfo.AssetState.INSTALLED,
                    LocalAssetInfo.AssetState.UNINSTALLED,
                    LocalAssetInfo.AssetState.UNINSTALLING,
                    LocalAssetInfo.AssetState.UNINSTALLED);

    /**
     * The wrapped message, read by every getter; getProtoBuf returns this same object, so edits
     * made through it show up in this Asset.
     */
    private ProtoBuf mAssetProto;
    /**
     * Null until setLocalAssetInfo is called; while null, getState reports UNINSTALLED and the
     * other local checks fall back to the message or to fixed answers.
     */
    private LocalAssetInfo mLocalAssetInfo;
    /**
     * Icon cache held softly, so the GC may clear it; after that getBitmapDrawable returns null
     * even if mBitmapState still says LOADED.
     */
    private SoftReference<BitmapDrawable> mBitmapDrawable;
    /**
     * Icon load state, changed only through setBitmapState and setLoadingBitmapsState, never by
     * setBitmap.
     */
    private BitmapState mBitmapState = BitmapState.NONE;
    /**
     * Promo badge cache, held softly like the icon and cleared the same way.
     */
    private SoftReference<BitmapDrawable> mPromoBitmapDrawable;
    /**
     * Promo badge load state, kept apart from the drawable in the same way as mBitmapState.
     */
    private BitmapState mPromoBitmapState = BitmapState.NONE;

    // The screenshot thumbnails and their load states, keyed by screenshot index.
    private SparseArray<SoftReference<BitmapDrawable>> mScreenshotThumbBitmapDrawables =
            new SparseArray<SoftReference<BitmapDrawable>>(2);
    /**
     * Thumbnail load states by screenshot index; a missing entry is reported as NONE by
     * getBitmapState.
     */
    private SparseArray<BitmapState> mScreenshotThumbBitmapStates =
            new SparseArray<BitmapState>(2);

    // The following two store the full-size screenshots and their load states.
    private SparseArray<SoftReference<BitmapDrawable>> mScreenshotBitmapDrawables =
            new SparseArray<SoftReference<BitmapDrawable>>(2);
    /**
     * Full-size screenshot load states by index; setLoadingBitmapsState with loc -1 clears and
     * rebuilds this map.
     */
    private SparseArray<BitmapState> mScreenshotBitmapStates =
            new SparseArray<BitmapState>(2);

    /**
     * Load state tracked apart from the cached drawable, so LOADED alone does not promise a
     * drawable: the soft reference can be cleared while the state stays LOADED.
     */
    public enum BitmapState {
        NONE, // No one is using this bitmap.  It can thus be collected at any time.
        LOADING, // Something asked us to fetch data.  Loading has started but not completed.
        LOADED,  // The bitmap is here.
        ERROR;   // There was a problem fetching the bitmap.
    }

    /**
     * Pairs each asset kind with the integer stored in the message and a content MIME type string.
     * The integers are not in declaration order (GAME is 4 but is declared before RINGTONE at 2),
     * so valueOf(int) maps them one by one instead of relying on ordinals.
     */
    public enum AssetType {

        NONE(0, null),
        APPLICATION(1, "vnd.android.cursor.dir/vending_applications"),
        GAME(4, "vnd.android.cursor.dir/vending_games"),
        RINGTONE(2, "vnd.android.cursor.dir/vending_ringtones"),
        WALLPAPER(3, "vnd.android.cursor.dir/vending_wallpapers");

        private final int mValue;
        private final String mMimeType;

        public int getValue() {
            return mValue;
        }

        public String getMimeType() {
            return mMimeType;
        }

        /**
         * Maps the stored integer back to a constant, e.g. 4 gives GAME and 2 gives RINGTONE; any
         * value outside 0 to 4 throws AssertionError, which reaches callers of getType unchanged.
         */
        public static AssetType valueOf(int value) {
            switch (value) {
                case 0:
                    return NONE;
                case 1:
                    return APPLICATION;
                case 2:
                    return RINGTONE;
                case 3:
                    return WALLPAPER;
                case 4:
                    return GAME;
                default:
                    throw new AssertionError();
            }
        }

        AssetType(int v, String mimeType) {
            this.mValue = v;
            this.mMimeType = mimeType;
        }
    }

    /**
     * Selects which image slot a bitmap call works on. BILLING_ICON has no slot in this class, so
     * every bitmap method here throws when given it.
     */
    public enum AppImageUsage {
        ICON(0),
        SCREENSHOT(1),
        SCREENSHOT_THUMBNAIL(2),
        PROMO_BADGE(3),
        BILLING_ICON(4);

        private final int mValue;

        public int getValue() {
            return mValue;
        }

        /**
         * Unlike AssetType.valueOf, an unknown value here throws IllegalStateException rather than
         * AssertionError.
         */
        public static AppImageUsage valueOf(int value) {
            switch (value) {
                case 0:
                    return ICON;
                case 1:
                    return SCREENSHOT;
                case 2:
                    return SCREENSHOT_THUMBNAIL;
                case 3:
                    return PROMO_BADGE;
                case 4:
                    return BILLING_ICON;
                default:
                    throw new IllegalStateException("Unrecognized app usage");
            }
        }

        AppImageUsage(int value) {
            mValue = value;
        }
    }

    /**
     * Creates an {@code Asset} with the specified attributes.
     * @param id the asset's id.
     * @param ownerName the owner name.
     * @param title the asset's title.
     * @param description the asset's description.
     * @param category the catalog category of the asset.
     * @param price the asset's price - {@code null} if the asset is free.
     */
    public Asset(String id, String ownerName, String title, String description,
            String category, String price, long size, boolean fl, int screenshots,
            String promoDesc) {
        // Builds a new message from the arguments; the tags written here are the ones the getters
        // read back, e.g. tag 2 for getTitle and tag 13 inside group 12 for getDescription.
        mAssetProto = new ProtoBuf(ApiDefsMessageTypes.EXTERNAL_ASSET_PROTO);
        mAssetProto.setString(1, id);
        mAssetProto.setString(4, ownerName);
        mAssetProto.setString(2, title);
        // The javadoc's null-for-free convention is exactly what isFree checks through getPrice.
        mAssetProto.setString(6, price);
        // Extended details go in a nested group under tag 12, the group that getExtendedInfo
        // reads.
        ProtoBuf extendedInfo = mAssetProto.createGroup(12);
        mAssetProto.setProtoBuf(12, extendedInfo);
        extendedInfo.setString(13, description);
        extendedInfo.setString(18, category);
        extendedInfo.setLong(16, size);
        extendedInfo.setBool(19, fl);
        // A count above MAX_NUM_SCREENSHOTS is replaced by 0 rather than clamped, e.g. 3 stores 0
        // while 2 stores 2; the screenshot cache methods compare indices against this stored
        // count.
        extendedInfo.setInt(30, screenshots <= MAX_NUM_SCREENSHOTS ? screenshots : 0);
        extendedInfo.setString(31, promoDesc);
    }

    /**
     * Creates an {@code Asset} with the specified attributes.
     * @param proto the protobuf.
     */
    public Asset(ProtoBuf proto) {
        // Adopts the caller's message object itself, with no copy and no checks, so later changes
        // to it by the caller are visible through this Asset.
        mAssetProto = proto;
    }

    public String getId() {
        return mAssetProto.getString(1);
    }

    public String getLocalId() {
        // Prefers the server id recorded locally and falls back to the message id when no
        // LocalAssetInfo is attached.
        return hasLocalAssetInfo() ? getLocalAssetInfo().getServerId() : getId();
    }

    public AssetType getType() {
        return AssetType.valueOf(mAssetProto.getInt(3));
    }

    public String getTitle() {
        return mAssetProto.getString(2);
    }

    public ProtoBuf getExtendedInfo() {
        return mAssetProto.getProtoBuf(12);
    }

    public void clearPurchaseInfo() {
        // Removes the value at index 0 under tag 9, the tag that hasPurchaseInfo, getPurchaseInfo
        // and isOwnedByUser read.
        mAssetProto.remove(9, 0);
    }

    public boolean hasPurchaseInfo() {
        return mAssetProto.has(9);
    }

    public ProtoBuf getPurchaseInfo() {
        return mAssetProto.getProtoBuf(9);
    }

    public boolean hasExtendedInfo() {
        return mAssetProto.has(12);
    }

    public void setExtendedInfo(ProtoBuf extendedInfo) {
        mAssetProto.setProtoBuf(12, extendedInfo);
    }

    public String getDescription() {
        return getExtendedInfo().getString(13);
    }

    public String getPromotionalDescription() {
        return getExtendedInfo().getString(31);
    }

    /**
     * The has-methods for contact details tolerate a missing extended group, while the matching
     * getters read the group directly, so callers check hasContactEmail before calling
     * getContactEmail.
     */
    public boolean hasContactEmail() {
        return hasExtendedInfo() && getExtendedInfo().has(20);
    }

    public String getContactEmail() {
        return getExtendedInfo().getString(20);
    }

    public boolean hasContactPhone() {
        return hasExtendedInfo() && getExtendedInfo().has(26);
    }

    public String getContactPhone() {
        return getExtendedInfo().getString(26);
    }

    public boolean hasContactWebsite() {
        return hasExtendedInfo() && getExtendedInfo().has(27);
    }

    public String getContactWebsite() {
        return getExtendedInfo().getString(27);
    }

    /**
     * This and the next optional extended fields, through isCatalogVerified, return null or false
     * when either the group or the tag is absent, rather than reading a default.
     */
    public String getMinimumAndroidVersion() {
        ProtoBuf ex = getExtendedInfo();
        if (ex != null && ex.has(32)) {
            return ex.getString(32);
        }
        return null;
    }

    public String getCatalogType() {
        ProtoBuf ex = getExtendedInfo();
        if (ex != null && ex.has(33)) {
            return ex.getString(33);
        }
        return null;
    }

    public String getInstallTarget() {
        ProtoBuf ex = getExtendedInfo();
        if (ex != null && ex.has(34)) {
            return ex.getString(34);
        }
        return null;
    }

    public String getObbUrl() {
        ProtoBuf ex = getExtendedInfo();
        if (ex != null && ex.has(35)) {
            return ex.getString(35);
        }
        return null;
    }

    public boolean hasObbUrl() {
        // True only for a non-null, non-empty URL; an absent tag makes getObbUrl return null,
        // which gives false.
        return !TextUtils.isEmpty(getObbUrl());
    }

    public boolean isCatalogVerified() {
        ProtoBuf ex = getExtendedInfo();
        if (ex != null && ex.has(36)) {
            return ex.getBool(36);
        }
        return false;
    }

    public int getNumScreenshots() {
        // Reads the count the constructor stored, or whatever the supplied message carries; the
        // screenshot slot methods below use it as the upper bound for indices.
        return getExtendedInfo().getInt(30);
    }

    public String getPrice() {
        return mAssetProto.getString(6);
    }

    public boolean isFree() {
        // Freeness is judged only by whether the display price string is null, not by
        // getPriceMicros.
        return getPrice() == null;
    }

    public long getPriceMicros() {
        return mAssetProto.getLong(33);
    }

    public String getPriceCurrency() {
        return mAssetProto.getString(32);
    }

    /**
     * Returns whether this asset is still eligible for a refund.
     * @return {@code true} if this asset is still within its refund period, {@code false} otherwise.
     */
    public boolean isRefundable() {
        // Compares against the current time, so the answer flips once the clock passes the refund
        // end; with no purchase group or no refund tag the result is false.
        Date refundTime = getRefundTimeoutTime();
        return refundTime != null && refundTime.after(new Date());
    }

    public boolean isOwnedByUser() {
        // Ownership is judged solely by whether tag 9 is present in the message.
        return hasPurchaseInfo();
    }

    public boolean isEverInstalledByUser() {
        ProtoBuf ex = getExtendedInfo();
        // A server flag under tag 21 decides first. Otherwise the local state must be in
        // EVER_INSTALLED_STATES, so an uninstalled app still counts as once installed; with no
        // LocalAssetInfo and no flag the result is false, even though getState would report
        // UNINSTALLED.
        if (ex != null && ex.has(21) && ex.getBool(21))
            return true;
        return (hasLocalAssetInfo() &&
                EVER_INSTALLED_STATES.contains(getLocalAssetInfo().getState()));

    }

    /**
     * Serves only the single-slot usages ICON and PROMO_BADGE; screenshot usages throw here and
     * must go through getBitmapDrawables. The result is null both when nothing was stored and when
     * the GC has cleared the soft reference.
     */
    public BitmapDrawable getBitmapDrawable(AppImageUsage componentType) {
        BitmapDrawable drawable = null;

        switch (componentType) {
            case ICON:
                if (mBitmapDrawable != null) drawable = mBitmapDrawable.get();
                break;
            case PROMO_BADGE:
                if (mPromoBitmapDrawable != null) drawable = mPromoBitmapDrawable.get();
                break;
            default:
                throw new IllegalArgumentException("Unrecognized image usage");
        }
        if (drawable != null) {
            return drawable;
        }
        return null;
    }

    /**
     * Gathers the live drawables for a usage. For screenshots, loc -1 walks every index below the
     * count and skips gaps and cleared references, so the list may be empty; for ICON and
     * PROMO_BADGE an empty result is turned into null, so callers must handle both an empty list
     * and null.
     */
    public List<BitmapDrawable> getBitmapDrawables(AppImageUsage componentType, int loc) {
        List<BitmapDrawable> bds = new ArrayList<BitmapDrawable>();

        BitmapDrawable drawable = null;
        switch (componentType) {
            case SCREENSHOT_THUMBNAIL:
            case SCREENSHOT:
                SparseArray<SoftReference<BitmapDrawable>> bitmapDrawables =
                    AppImageUsage.SCREENSHOT == componentType ?
                            mScreenshotBitmapDrawables : mScreenshotThumbBitmapDrawables;
                // For example, with 2 screenshots where only index 1 is still cached, loc -1
                // returns a one-element list and loc 0 returns an empty one.
                int numPossibleImagesForAsset = getNumScreenshots();
                SoftReference<BitmapDrawable> softDrawable;

                if (loc == -1) { // Return all screenshots
                    for (int i = 0; i < numPossibleImagesForAsset; i++) {
                        softDrawable = bitmapDrawables.get(i);
                        drawable = softDrawable == null ? null : softDrawable.get();
                        if (drawable != null) bds.add(drawable);
                    }
                } else if (loc < numPossibleImagesForAsset) { // Return just one, the one at loc.
                    softDrawable = bitmapDrawables.get(loc);
                    drawable = softDrawable == null ? null : softDrawable.get();
                    if (drawable != null) bds.add(drawable);
                }
                // The return value is returned outside of the switch statement.
                break;
            case ICON:
                if (mBitmapDrawable != null) {
                    drawable = mBitmapDrawable.get();
                    if (drawable != null) {
                        bds.add(drawable);
                    }
                }
                // Unlike the screenshot branch, an empty result becomes null here.
                if (bds.isEmpty()) {
                    return null;
                } else {
                    return bds;
                }
            case PROMO_BADGE:
                if (mPromoBitmapDrawable != null) {
                    drawable = mPromoBitmapDrawable.get();
                    if (drawable != null) {
                        bds.add(drawable);
                    }
                }
                if (bds.isEmpty()) {
                    return null;
                } else {
                    return bds;
                }
            default:
                throw new IllegalArgumentException("Unrecognized image usage");
        }
        return bds;
    }

    /**
     * Shorthand for the icon slot; loc is ignored for ICON.
     */
    public void setBitmap(BitmapDrawable bitmapDrawable) {
        setBitmap(AppImageUsage.ICON, -1, bitmapDrawable);
    }

    /**
     * This expects the caller to know what they're doing, i.e. the bitmap state is not
     * changed by this routine.
     */
    public void setBitmap(AppImageUsage componentType, int loc, BitmapDrawable bitmap) {
        // For screenshot usages, a null bitmap or an index at or past the count is ignored and any
        // earlier entry stays; for ICON and PROMO_BADGE a null bitmap drops the cached reference.
        switch (componentType) {
            case SCREENSHOT_THUMBNAIL:
                // loc is only used for screenshots.
                if (bitmap != null && (loc < getNumScreenshots())) {
                    // Each stored bitmap gets a new SoftReference, so the cache keeps it only
                    // while memory allows or something else holds it strongly.
                    mScreenshotThumbBitmapDrawables.put(loc, new SoftReference<BitmapDrawable>(bitmap));
                }
                break;
            case SCREENSHOT:
                // loc is only used for screenshots.
                if (bitmap != null && (loc < getNumScreenshots())) {
                    mScreenshotBitmapDrawables.put(loc, new SoftReference<BitmapDrawable>(bitmap));
                }
                break;
            case ICON:
                if (bitmap != null) {
                    mBitmapDrawable = new SoftReference<BitmapDrawable>(bitmap);
                } else {
                    mBitmapDrawable = null;
                }
                break;
            case PROMO_BADGE:
                if (bitmap != null) {
                    mPromoBitmapDrawable = new SoftReference<BitmapDrawable>(bitmap);
                } else {
                    mPromoBitmapDrawable = null;
                }
                break;
            default:
                throw new IllegalStateException("Unrecognized image usage");
        }
    }

    /**
     * Screenshot usages are accepted but leave the caches untouched. For ICON and PROMO_BADGE
     * exactly one bitmap is stored; a null list, an empty list or a list of two or more clears the
     * slot instead.
     */
    public void setLoadingBitmaps(AppImageUsage componentType, int loc,
            List<BitmapDrawable> bitmaps) {
        BitmapDrawable drawable;
        switch (componentType) {
            case SCREENSHOT:
                // Ignore
                break;
            case SCREENSHOT_THUMBNAIL:
                // Ignore
                break;
            case ICON:
                if (bitmaps != null && bitmaps.size() == 1) {
                    drawable = bitmaps.get(0);
                    mBitmapDrawable = new SoftReference<BitmapDrawable>(drawable);
                } else {
                    mBitmapDrawable = null;
                }
                break;
            case PROMO_BADGE:
                if (bitmaps != null && bitmaps.size() == 1) {
                    drawable = bitmaps.get(0);
                    mPromoBitmapDrawable = new SoftReference<BitmapDrawable>(drawable);
                } else {
                    mPromoBitmapDrawable = null;
                }
                break;
            default:
                throw new IllegalStateException("Unrecognized image usage");
        }

    }

    public BitmapState getBitmapState() {
        return getBitmapState(AppImageUsage.ICON, -1);
    }

    /**
     * Screenshot states default to NONE when the index is at or past the count or no state was
     * recorded; the single slots return their fields directly.
     */
    public BitmapState getBitmapState(AppImageUsage componentType, int loc) {
        switch (componentType) {
            case SCREENSHOT_THUMBNAIL:
                if (loc < getNumScreenshots()) {
                    BitmapState state = mScreenshotThumbBitmapStates.get(loc);
                    if (state != null) {
                        return mScreenshotThumbBitmapStates.get(loc);
                    }
                }
                break;
            case SCREENSHOT:
                if (loc < getNumScreenshots()) {
                    BitmapState state = mScreenshotBitmapStates.get(loc);
                    if (state != null) {
                        return mScreenshotBitmapStates.get(loc);
                    }
                }
                break;
            case PROMO_BADGE:
                return mPromoBitmapState;
            case ICON:
                return mBitmapState;
            default:
                throw new IllegalStateException("Unrecognized image usage");
        }
        return BitmapState.NONE;
    }

    public void setBitmapState(BitmapState state) {
        setBitmapState(AppImageUsage.ICON, -1, state);
    }

    /**
     * Screenshot states at indices at or past the count are dropped without notice. Setting LOADED
     * does not check that a drawable is cached; the loaded checks below test both.
     */
    public void setBitmapState(AppImageUsage componentType, int loc, BitmapState state) {
        switch (componentType) {
            case SCREENSHOT_THUMBNAIL:
                if (loc < getNumScreenshots()) {
                    mScreenshotThumbBitmapStates.put(loc, state);
                }
                break;
            case SCREENSHOT:
                if (loc < getNumScreenshots()) {
                    mScreenshotBitmapStates.put(loc, state);
                }
                break;
            case ICON:
                mBitmapState = state;
                break;
            case PROMO_BADGE:
                mPromoBitmapState = state;
                break;
            default:
                throw new IllegalStateException("Unrecognized image usage");
        }

    }

    /**
     * Marks a slot LOADING before a fetch. With loc -1 on screenshots the map is cleared first, so
     * no LOADED or ERROR entry from an earlier run remains, and then indices 0 to count-1 are set;
     * e.g. a count of 2 leaves states {0: LOADING, 1: LOADING}.
     */
    public void setLoadingBitmapsState(AppImageUsage componentType, int loc) {
        switch (componentType) {
            case SCREENSHOT:
            case SCREENSHOT_THUMBNAIL:
                SparseArray<BitmapState> bitmapStates = AppImageUsage.SCREENSHOT == componentType ?
                        mScreenshotBitmapStates : mScreenshotThumbBitmapStates;
                int numPossibleImagesForAsset = getNumScreenshots();

                if (loc == -1) { // Set if for all screenshots
                    bitmapStates.clear();
                    for (int i = 0; i < numPossibleImagesForAsset; i++) {
                        bitmapStates.put(i, BitmapState.LOADING);
                    }
                } else {
                    bitmapStates.put(loc, BitmapState.LOADING);
                }
                break;
            case ICON:
                mBitmapState = BitmapState.LOADING;
                break;
            case PROMO_BADGE:
                mPromoBitmapState = BitmapState.LOADING;
                break;
            default:
                throw new IllegalStateException("Unrecognized image usage");
        }
    }

    public String getDownloadCount() {
        return getExtendedInfo().getString(23);
    }

    /**
     * The rating is stored as text and parsed, e.g. "4.5" gives 4.5; text that does not parse
     * throws NumberFormatException, and an absent tag gives 0.
     */
    public double getRating() {
        if (mAssetProto.has(7))
            return Double.parseDouble(mAssetProto.getString(7));
        else
            return 0D;
    }

    /**
     * An absent tag reports 0 raters.
     */
    public int getNumRaters() {
        if (mAssetProto.has(8))
            return mAssetProto.getInt(8);
        else
            return 0;
    }

    public String getOwnerId() {
        return mAssetProto.getString(22);
    }

    public String getOwnerName() {
        return mAssetProto.getString(4);
    }

    public String getCategory() {
        // Returns null when there is no extended group, unlike getDescription, which reads the
        // group without a check.
        ProtoBuf ext = getExtendedInfo();
        return ext != null ? ext.getString(18) : null;
    }

    public long getRequiredInstallationSize() {
        ProtoBuf ext = getExtendedInfo();
        // Returns 0 when there is no extended group.
        return ext != null ? ext.getLong(16) : 0;
    }

    public String getVersion() {
        return mAssetProto.getString(5);
    }

    /**
     * Returns the time that this asset was purchased by the user.
     * @return the purchase time, or {@code null} if the time isn't current set.
     */
    public Date getPurchaseTime() {
        // Tag 10 of the purchase group holds milliseconds since the epoch, turned into a Date;
        // missing purchase info or a missing tag gives null.
        ProtoBuf purchase = getPurchaseInfo();
        if (purchase != null && purchase.has(10)) {
            return new Date(purchase.getLong(10));
        } else {
            return null;
        }
    }

    /**
     * Returns the end of the refund period for this asset, in milliseconds.
     * @return the refund timeout, or {@code null} if it isn't set.
     */
    public Long getRefundTimeoutLong() {
        // Boxed so that null can mean unset; the value is in milliseconds, as getRefundTimeoutTime
        // expects.
        ProtoBuf purchase = getPurchaseInfo();
        if (purchase != null && purchase.has(11)) {
            return purchase.getLong(11);
        } else {
            return null;
        }
    }

    /**
     * Returns the end of the refund period for this asset.
     * @return the refund timeout, or {@code null} if it isn't set.
     */
    public Date getRefundTimeoutTime() {
        // A null timeout passes through, and isRefundable turns it into false.
        Long timeoutTime = getRefundTimeoutLong();
        if (timeoutTime == null) return null;
        return new Date(timeoutTime);
    }

    public boolean hasLocalAssetInfo() {
        return mLocalAssetInfo != null;
    }

    public LocalAssetInfo getLocalAssetInfo() {
        return mLocalAssetInfo;
    }

    public void setLocalAssetInfo(LocalAssetInfo localAssetInfo) {
        mLocalAssetInfo = localAssetInfo;
    }

    public LocalAssetInfo.AssetState getState() {
        // With no local record the asset reads as UNINSTALLED, so callers of getState such as
        // isDownloadingOrInstalling need no null check.
        return hasLocalAssetInfo() ? getLocalAssetInfo().getState() :
            LocalAssetInfo.AssetState.UNINSTALLED;
    }

    public int getNumPermissions() {
        ProtoBuf ext = getExtendedInfo();
        // Counts the repeated values under tag 15 of the extended group, or 0 when the group is
        // absent.
        return ext != null ? ext.getCount(15) : 0;
    }

    public String getApplicationPermissionId(int index) {
        return getExtendedInfo().getString(15, index);
    }

    public List<String> getApplicationPermissions() {
        // Builds a new list on each call from indices 0 to count-1, so changing it does not affect
        // the message.
        int numPermissions = getNumPermissions();
        List<String> perms = new ArrayList<String>(numPermissions);

        for (int i = 0; i < numPermissions; i++) {
            perms.add(getApplicationPermissionId(i));
        }
        return perms;
    }

    public boolean isUpdate() {
        // An update needs both a local record and a server version code under tag 25, and the
        // local code must be strictly lower; e.g. local 7 and server 8 gives true, while equal
        // codes give false.
        if (mLocalAssetInfo == null || !mAssetProto.has(25)) return false;
        int newVersionCode, oldVersionCode;
        newVersionCode = mAssetProto.getInt(25);
        oldVersionCode = mLocalAssetInfo.getVersionCode();
        return oldVersionCode < newVersionCode;
    }

    public boolean isForwardLocked() {
        ProtoBuf ext = getExtendedInfo();
        // True only when tag 19 is present and set; the constructor writes its boolean argument
        // there.
        return ext != null && ext.has(19) && ext.getBool(19);
    }

    /**
     * Tells an unset flag apart from an explicit false, which isNextPurchaseRefundable alone
     * cannot do.
     */
    public boolean hasNextPurchaseRefundable() {
        ProtoBuf ex = getExtendedInfo();
        return ex != null && ex.has(28);
    }

    public boolean isNextPurchaseRefundable() {
        ProtoBuf ex = getExtendedInfo();
        return ex != null && ex.has(28) && ex.getBool(28);
    }

    public String getApplicationPackageName() {
        // A non-empty local package name overrides tag 24 of the message; a null or empty one
        // falls back to the message.
        if (mLocalAssetInfo != null &&
                !TextUtils.isEmpty(mLocalAssetInfo.getPackageName())) {
                return mLocalAssetInfo.getPackageName();
        }
        return mAssetProto.getString(24);
    }

    public boolean isBundledAsset() {
        return mAssetProto.has(29) && mAssetProto.getBool(29);
    }

    public boolean isInstalled() {
        // Only INSTALLED counts; without local info the compared value is null, which gives false.
        LocalAssetInfo.AssetState localState =
            hasLocalAssetInfo() ? getLocalAssetInfo().getState() : null;
            return LocalAssetInfo.AssetState.INSTALLED == localState;
    }

    public boolean isDownloadable() {
        // With no local record the asset counts as downloadable. Otherwise only the listed
        // uninstalled, failed, cancelled, cancel-pending and declined states allow a new download;
        // e.g. INSTALLED or DOWNLOADING give false.
        if (mLocalAssetInfo == null) {
            return true;
        }
        LocalAssetInfo.AssetState state = mLocalAssetInfo.getState();
        return state == LocalAssetInfo.AssetState.UNINSTALLED ||
            state == LocalAssetInfo.AssetState.DOWNLOAD_FAILED ||
            state == LocalAssetInfo.AssetState.INSTALL_FAILED ||
            state == LocalAssetInfo.AssetState.UNINSTALL_FAILED ||
            state == LocalAssetInfo.AssetState.DOWNLOAD_CANCELLED ||
            state == LocalAssetInfo.AssetState.DOWNLOAD_CANCEL_PENDING ||
            state == LocalAssetInfo.AssetState.DOWNLOAD_DECLINED;
    }

    public boolean isDownloading() {
        if (mLocalAssetInfo == null) {
            return false;
        }
        LocalAssetInfo.AssetState state = mLocalAssetInfo.getState();
        return state == LocalAssetInfo.AssetState.DOWNLOAD_PENDING ||
                state == LocalAssetInfo.AssetState.DOWNLOADING;
    }

    public boolean isDownloadingOrInstalling() {
        // Goes through getState, so a missing local record reads as UNINSTALLED and gives false.
        return getState() == LocalAssetInfo.AssetState.INSTALLING || isDownloading();
    }

    @Override
    public String toString() {
        // Calls getType, so a message with an unknown type integer makes this throw
        // AssertionError.
        StringBuilder buf = new StringBuilder();
        buf.append("Id = ").append(getId());
        buf.append(", Type = ").append(getType());
        buf.append(", OwnerId = ").append(getOwnerId());
        buf.append(", OwnerName = ").append(getOwnerName());
        buf.append(", Title = ").append(getTitle());
        buf.append(", Description = ").append(getDescription());
        buf.append(", Price = ").append(getPrice());
        buf.append(", Size = ").append(getRequiredInstallationSize());
        buf.append(", Category = ").append(getCategory());
        buf.append(", DownloadCount = ").append(getDownloadCount());
        buf.append(", Rating = ").append(getRating());
        buf.append(", NumRaters = ").append(getNumRaters());
        buf.append(", isForwardLocked = ").append(isForwardLocked());
        buf.append(", NumScreenshots = ").append(getNumScreenshots());
        if (hasLocalAssetInfo()) {
            buf.append(mLocalAssetInfo.toString());
        }
        return buf.toString();
    }

    /**
     * Returns the live message rather than a copy, so changes to it alter what every getter
     * returns.
     */
    public ProtoBuf getProtoBuf() {
        return mAssetProto;
    }

    public boolean isBitmapLoadedOrLoading() {
        return areBitmapsLoadedOrLoading(Asset.AppImageUsage.ICON, -1);
    }

    /**
     * For ICON, PROMO_BADGE: @return - true if drawables are loaded or currently loading,
     *                                  otherwise return false;
     * For SCREENSHOT, SCREENSHOT_THUMBNAIL: @param loc - the screenshot index, or -1 for all.
     * @return - true if screenshots are loaded or currently loading, otherwise return false.
     */
    public boolean areBitmapsLoadedOrLoading(AppImageUsage componentType, int loc) {

        // For ICON and PROMO_BADGE the ternary applies to the whole || chain, so the result is
        // true only when the state is LOADING or LOADED and a drawable is still cached. A LOADING
        // icon therefore counts only once setLoadingBitmaps or setBitmap has put a drawable in the
        // slot, unlike screenshots, where LOADING alone is enough.
        switch (componentType) {
            case SCREENSHOT_THUMBNAIL:
                // loc is only used for screenshots.
                return areCollectionImagesLoadedOrLoading(getNumScreenshots(),
                        mScreenshotThumbBitmapDrawables, mScreenshotThumbBitmapStates, loc);
            case SCREENSHOT:
                // loc is only used for screenshots.
                return areCollectionImagesLoadedOrLoading(getNumScreenshots(),
                        mScreenshotBitmapDrawables, mScreenshotBitmapStates, loc);
            case ICON:
                return mBitmapState == BitmapState.NONE ||
                        mBitmapState == BitmapState.ERROR ||
                        getBitmapDrawable(componentType) == null ? false : true;
            case PROMO_BADGE:
                return mPromoBitmapState == BitmapState.NONE ||
                        mPromoBitmapState == BitmapState.ERROR ||
                        getBitmapDrawable(componentType) == null ? false : true;
            default:
                throw new IllegalStateException("Unknown image usage");
        }
    }

    /**
     * Screenshot helper for areBitmapsLoadedOrLoading. For loc -1 every index below the count must
     * be LOADING or LOADED, and each LOADED one must still hold a drawable; a single index passes
     * if it is LOADING, or LOADED with a live drawable. Indices at or past the count give false.
     */
    private boolean areCollectionImagesLoadedOrLoading(int numPossibleImagesForAsset,
            SparseArray<SoftReference<BitmapDrawable>> bitmapDrawables,
            SparseArray<BitmapState> bitmapStates, int loc) {
        // A count of 0 means there is nothing to wait for, so the check passes even with empty
        // maps.
        if (numPossibleImagesForAsset == 0) return true;
        // An empty state map means no load was ever requested, so the answer is false without
        // looking at indices.
        if (bitmapStates.size() <= 0) return false;
        BitmapState curState;
        SoftReference<BitmapDrawable> softDrawable;
        BitmapDrawable drawable = null;

        // For example, with a count of 2 and states {0: LOADED, 1: LOADING}, the result is false
        // if index 0's drawable has been cleared and true if it is still cached.
        if (loc == -1) { // Check all screenshots
            for (int i = 0; i < numPossibleImagesForAsset; i++) {
                curState = bitmapStates.get(i);
                if (curState != BitmapState.LOADED && curState != BitmapState.LOADING) {
                    return false;
                }
                // Just check LOADED for the drawables. For "LOADING", if it's in the process of
                // loading, then the bitmap will be null.
                if (curState == BitmapState.LOADED) {
                    softDrawable = bitmapDrawables.get(i);
                    drawable = softDrawable == null ? null : softDrawable.get();
                    // The soft reference may have been cleared by the GC.
                    if (drawable == null) {
                        return false;
                    }
                }
            }
            return true;

        } else if (loc < numPossibleImagesForAsset) { // Check just one, the one at loc.
            curState = bitmapStates.get(loc);
            softDrawable = bitmapDrawables.get(loc);
            drawable = softDrawable == null ? null : softDrawable.get();

            return (curState == BitmapState.LOADED && drawable != null) ||
                     curState == BitmapState.LOADING;
        }
        return false;
    }

    /**
     * Stricter than areBitmapsLoadedOrLoading: every slot checked must be LOADED and still hold a
     * drawable, so a cleared soft reference makes a LOADED slot fail.
     */
    public boolean areBitmapsLoaded(AppImageUsage componentType, int loc) {

        switch (componentType) {
            case SCREENSHOT_THUMBNAIL:
                return areCollectionImagesLoaded(getNumScreenshots(), mScreenshotThumbBitmapDrawables,
                        mScreenshotThumbBitmapStates, loc);
            case SCREENSHOT:
                return areCollectionImagesLoaded(getNumScreenshots(), mScreenshotBitmapDrawables,
                        mScreenshotBitmapStates, loc);
            case ICON:
                return mBitmapState == BitmapState.LOADED &&
                        getBitmapDrawable(componentType) != null;
            case PROMO_BADGE:
                return mPromoBitmapState == BitmapState.LOADED &&
                        getBitmapDrawable(componentType) != null;
            default:
                throw new IllegalStateException("Unknown image usage");
        }
    }

    /**
     * No screenshots counts as loaded, while an empty drawable map or state map gives false before
     * any index is examined. For loc -1 the loop stops at the first index that is not LOADED or
     * has lost its drawable; e.g. a count of 2 with only index 0 stored and loaded gives false. An
     * index at or past the count also gives false.
     */
    private boolean areCollectionImagesLoaded(int numPossibleImagesForAsset,
            SparseArray<SoftReference<BitmapDrawable>> bitmapDrawables,
            SparseArray<BitmapState> bitmapStates, int loc) {

        if (numPossibleImagesForAsset == 0) return true;
        if (bitmapDrawables.size() <= 0 || bitmapStates.size() <= 0) return false;

        SoftReference<BitmapDrawable> softDrawable;
        BitmapDrawable drawable = null;

        if (loc == -1) { // Check all screenshots
            for (int i = 0; i < numPossibleImagesForAsset; i++) {
                softDrawable = bitmapDrawables.get(i);
                drawable = softDrawable == null ? null : softDrawable.get();
                if (bitmapStates.get(i) != BitmapState.LOADED || drawable == null) {
                    return false;
                }
            }
            return true;
        } else if (loc < numPossibleImagesForAsset) { // Check just one, the one at loc.
            softDrawable = bitmapDrawables.get(loc);
            drawable = softDrawable == null ? null : softDrawable.get();
            return bitmapStates.get(loc) == BitmapState.LOADED && drawable != null;
        }
        return false;
    }
}
