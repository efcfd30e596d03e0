package com.android.vending;

import android.graphics.drawable.BitmapDrawable;

import com.android.vending.model.Asset;
import com.android.vending.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implementation of FullImageGalleryAdapter that serves as an image adapter for loading
 * screenshots for an app.
 */
public class AssetScreenshotGalleryAdapter implements 
        FullImageGalleryAdapter, AssetItemAdapter.OnImagesLoadedListener,
        AssetItemAdapter.OnImagesLoadErrorListener {
    private final AssetItemAdapter mAssetAdapter;
    private final Asset mAsset;
    private final Set<Listener> mListeners;
    private boolean mPreloaded;

    /**
     * @param assetAdapter the adapter in use that has already called loadBitmapsForAsset() for a 
     * Asset instance
     */
    public AssetScreenshotGalleryAdapter(AssetItemAdapter assetAdapter) {
        mAssetAdapter = assetAdapter;
        mAssetAdapter.addImagesLoadedListener(this);
        // Always uses position 0; the adapter is expected to hold the single asset whose
        // screenshots are shown.
        mAsset = mAssetAdapter.getAsset(0);
        // A set, so adding the same listener twice still gets it notified only once.
        mListeners = new HashSet<Listener>();
        mPreloaded = false;
    }
    
    /**
     * Returns a screenshot if one is available, but will return null if one needs to
     * be loaded. The method will trigger a load for the desired full-screen screenshot 
     * if it is not already available.
     */
    public BitmapDrawable getImageAt(int imageIndex) {
        // Get the bitmap
        BitmapDrawable bitmapDrawable = null;
        if (!mAsset.areBitmapsLoaded(Asset.AppImageUsage.SCREENSHOT, imageIndex)) {
            // Called only for its side effect of starting the load. The result is ignored and null
            // is returned until onImageLoaded fires.
            mAssetAdapter.getBitmapsAt(0, Asset.AppImageUsage.SCREENSHOT, imageIndex);
        } else {
            List<BitmapDrawable> bitmapDrawables = 
                mAssetAdapter.getBitmapsAt(0, Asset.AppImageUsage.SCREENSHOT, imageIndex);
            if (bitmapDrawables != null && ! bitmapDrawables.isEmpty()) {
                bitmapDrawable = bitmapDrawables.get(0);
            }
        }
        Log.event("AssetScreenshotGalleryAdapter getImageAt() - requested image %d", imageIndex);

        // Request a load of all screenshots the first time an image is asked for.
        if (!mPreloaded) {
            // The flag is set before the request, so every screenshot is requested once per
            // adapter, on the first getImageAt call.
            mPreloaded = true;
            List<Asset.AppImageUsage> usages = new ArrayList<Asset.AppImageUsage>();
            usages.add(Asset.AppImageUsage.SCREENSHOT);
            mAssetAdapter.loadBitmapsForAsset(0, usages);
            Log.event("AssetScreenshotGalleryAdapter getImageAt() - preload requested");
        }
        return bitmapDrawable;
    }
    
    /**
     * Resets the error state of the screenshot at the given index so that it can be
     * loaded again.
     */
    public void clearImageLoadErrors(int imageIndex) {
        Asset.BitmapState state = mAsset.getBitmapState(Asset.AppImageUsage.SCREENSHOT, imageIndex);
        // Only ERROR is reset to NONE. Loaded or loading states are left as they are, so no
        // finished image is discarded.
        if (Asset.BitmapState.ERROR == state) {
            mAsset.setBitmapState(Asset.AppImageUsage.SCREENSHOT, imageIndex, Asset.BitmapState.NONE);
        }
    }
    
    public int getNumImages() {
        return mAsset.getNumScreenshots();
    }

    /**
     * Adds a listener that will be informed of any load events. A Listener will hold
     * one or more non-null views whose state reflects the loading state of the images
     * in this adapter.  
     */
    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    /**
     * {@inheritDoc}
     * Will notify all listeners of the bitmap load event
     */
    public void onImageLoaded(int assetPosition, Asset.AppImageUsage usage, int imagePosition) {
        // Icon events and negative positions are dropped; listeners only ever see valid screenshot
        // indexes.
        if (usage == Asset.AppImageUsage.SCREENSHOT && imagePosition >= 0) {
            for (Listener listener : mListeners) {
                listener.onImageLoaded(imagePosition);
            }
        }
    }

    /**
     * {@inheritDoc}
     * Will notify all listeners of the error
     */
    public void onImageLoadError(int assetPosition, Asset.AppImageUsage usage, int imagePosition) {
        if (usage == Asset.AppImageUsage.SCREENSHOT && imagePosition >= 0) {
            for (Listener listener : mListeners) {
                listener.onImageLoadError(imagePosition);
            }
        }
    }
}
