/*
 * Contract between a full-screen gallery and its image source: image count, lookup of a bitmap by
 * index, error reset, and per-index load and error callbacks to registered listeners.
 */
package com.android.vending;

import android.graphics.drawable.BitmapDrawable;

public interface FullImageGalleryAdapter {

    public interface Listener {
        public void onImageLoaded(int position);

        public void onImageLoadError(int position);
    }

    public int getNumImages();

    public BitmapDrawable getImageAt(int position);

    public void addListener(Listener listener);

    public void clearImageLoadErrors(int position);
}
