package com.android.vending;

import android.content.Context;

import com.android.vending.model.Asset;

/**
 * Mutable place to hold data relevant to a specific asset type. This is mostly used to
 * hold a set of resource identifiers that apply to the asset type.
 * 
 * Each of these instances has a unique id that is used for hashing(e.g., the 
 * applicable hashCode() and equals() methods).
 *
 */
public class AssetTypeData {
    /**
     * The constructor is private and called only by the four constants. Ids therefore follow
     * declaration order: APPLICATION 0, WALLPAPER 1, RINGTONE 2, GAME 3.
     */
    private static int sAssetTypeCount = 0;

    /**
     * The slot constants index mResourceIdentifiers. NUM_RESOURCES must stay one more than the
     * highest slot, or registering that slot throws.
     */
    public static final int NUM_RESOURCES = 4;
    public static final int STR_ASSET_NAME_SINGULAR = 0;
    public static final int STR_ASSET_NAME_PLURAL = 1;
    public static final int IMAGE_THUMBNAIL = 2;
    public static final int STR_FLAG_DESCRIPTION = 3;
    
    /**
     * Each static block runs right after the field above it, so every constant is fully registered
     * before the next one is built.
     */
    public static final AssetTypeData APPLICATION = new AssetTypeData(Asset.AssetType.APPLICATION);
    static {
        APPLICATION.registerResource(STR_ASSET_NAME_SINGULAR, R.string.application);
        APPLICATION.registerResource(STR_ASSET_NAME_PLURAL, R.string.apps_lowercase);
        APPLICATION.registerResource(IMAGE_THUMBNAIL, R.drawable.applications);
        APPLICATION.registerResource(STR_FLAG_DESCRIPTION, R.string.app_flag_description);
    }
    public static final AssetTypeData WALLPAPER = new AssetTypeData(Asset.AssetType.WALLPAPER);
    static {
        WALLPAPER.registerResource(STR_ASSET_NAME_SINGULAR, R.string.wallpaper);
        WALLPAPER.registerResource(STR_ASSET_NAME_PLURAL, R.string.wallpapers);
        WALLPAPER.registerResource(IMAGE_THUMBNAIL, R.drawable.wallpapers);
        WALLPAPER.registerResource(STR_FLAG_DESCRIPTION, R.string.wall_flag_description);
    }
    public static final AssetTypeData RINGTONE = new AssetTypeData(Asset.AssetType.RINGTONE);
    static {
        RINGTONE.registerResource(STR_ASSET_NAME_SINGULAR, R.string.ringtone);
        RINGTONE.registerResource(STR_ASSET_NAME_PLURAL, R.string.ringtones);
        RINGTONE.registerResource(IMAGE_THUMBNAIL, R.drawable.ringtones);
        RINGTONE.registerResource(STR_FLAG_DESCRIPTION, R.string.ring_flag_description);
    }
    public static final AssetTypeData GAME = new AssetTypeData(Asset.AssetType.GAME);
    static {
        GAME.registerResource(STR_ASSET_NAME_SINGULAR, R.string.game);
        GAME.registerResource(STR_ASSET_NAME_PLURAL, R.string.games_lowercase);
        // GAME shares the applications thumbnail with APPLICATION.
        GAME.registerResource(IMAGE_THUMBNAIL, R.drawable.applications);
        GAME.registerResource(STR_FLAG_DESCRIPTION, R.string.game_flag_description);
    }
    
    private AssetTypeData(Asset.AssetType assetType) {
        mAssetType = assetType;
        mAssetTypeId = sAssetTypeCount++;
        mResourceIdentifiers = new int[NUM_RESOURCES];
    }

    // The type of asset we are dealing with.
    private Asset.AssetType mAssetType;
    public Asset.AssetType getAssetType() {
        return mAssetType;
    }
    
    // Value that will be used for hashcode() and equals();
    private int mAssetTypeId;

    // The actual set of resources associated with this asset.
    private int mResourceIdentifiers[];
    public void registerResource(int resourceType, int resource) {
        // Out-of-range slots, such as 4 or -1, throw AssertionError rather than writing outside
        // the array.
        if (resourceType < 0 || resourceType >= NUM_RESOURCES) {
            throw new AssertionError();
        }
        mResourceIdentifiers[resourceType] = resource;
    }
    public int getResource(int resourceType) {
        if (resourceType < 0 || resourceType >= NUM_RESOURCES) {
            throw new AssertionError();
        }
        // A slot that was never registered returns 0.
        return mResourceIdentifiers[resourceType];
    }
    
    public String getString(int resourceType, Context context) {
        return context.getResources().getString(getResource(resourceType));
    }
    
    @Override
    public boolean equals(Object obj) {
        // Only four instances ever exist, so comparing ids is the same as comparing identity.
        return (obj instanceof AssetTypeData) && ((AssetTypeData) obj).mAssetTypeId == mAssetTypeId;
    }
    
    @Override
    public int hashCode() {
        return mAssetTypeId;
    }
    
    @Override
    public String toString() {
        return getAssetType().name();
    }
    
    /**
     * Convenience method that returns a corresponding asset for this assetType.
     */
    public static AssetTypeData get(Asset.AssetType assetType) {
        // A null assetType throws NullPointerException here. Any type without its own entry maps
        // to APPLICATION.
        if (assetType.equals(Asset.AssetType.WALLPAPER)) {
            return WALLPAPER;
        }
        if (assetType.equals(Asset.AssetType.RINGTONE)) {
            return RINGTONE;
        }
        if (assetType.equals(Asset.AssetType.GAME)) {
            return GAME;
        }
        
        // All other search types default to app.
        return APPLICATION;
    }
    
    /**
     * Convenience method that returns the corresponding assetTypeData for a given mimetype.
     * 
     */
    public static AssetTypeData getAssetForMimeType(String assetMimeType) {
        // Comparing from the constant side makes a null type fall through to APPLICATION instead
        // of throwing.
        if ("vnd.android.cursor.dir/vending_applications".equals(assetMimeType)) {
            return AssetTypeData.APPLICATION;
        }
        if ("vnd.android.cursor.dir/vending_ringtones".equals(assetMimeType)) {
            return AssetTypeData.RINGTONE;
        }
        if ("vnd.android.cursor.dir/vending_games".equals(assetMimeType)) {
            return AssetTypeData.GAME;
        }
        if ("vnd.android.cursor.dir/vending_wallpapers".equals(assetMimeType)) {
            return AssetTypeData.WALLPAPER;
        }
        // Fallback to application
        return AssetTypeData.APPLICATION;
    }
}
