package com.android.vending;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.android.vending.util.RequestIntervalUtil;
import com.android.vending.util.Util;

/**
 * Shows promoted applications one at a time, switching between them periodically.
 */
public class PromotedAppViewSwitcher extends ViewSwitcher implements ViewSwitcher.ViewFactory,
        PromotedAssetSwitcherAdapter.FullLoadListener {

    private static final int BITMAP_HEIGHT = 60;
    private static final int BITMAP_WIDTH = 90;
    private static final long QUICK_REFRESH_PERIOD_MS = 1000; // retry delay when no asset could be shown
    private static final int FRAME_HEIGHT = 5;
    private static final int FRAME_WIDTH = 5;

    /**
     * This is shared by all instances. A value of 0 means it has not been looked up yet, so a
     * nonpositive result is fetched again on each call.
     */
    private static long sPromoRefreshInterval = 0;
    private PromotedAssetSwitcherAdapter mAdapter;
    private Drawable mFrameSelected;
    private Drawable mFramePressed;

    // Cycle through promoted assets
    private CycleAssets mCycleAssets;
    private final Context mContext;
    private Handler mHandler;

    private int mAssetIndex;

    // The frame bounds are computed on the first draw that needs a frame.
    private boolean mFrameBoundsComputed;

    private PromotedAssetSwitcherAdapter.PromotedAssetData mDisplayedPromotedAsset;

    // Background gradient colors used on API level 10 and below.
    private static final int[] LEGACY_PROMO_BACKGROUND_COLORS = new int[] {
        0xff89d84b, 0xff6fbe35, 0xff4f8f22, 0xff2b4713,
    };

    /**
     * The loading image is loaded once and shared by every instance.
     */
    private static Bitmap LOADING_IMAGE_BITMAP = null;

    public PromotedAppViewSwitcher(Context context, Handler ptrHandler) {
        super(context);
        this.mContext = context;
        this.mHandler = ptrHandler;

        // Cache the promo refresh period
        getPromoRefreshPeriodMs(context);

        init();
    }

    private void init() {
        setFactory(this);

        // Prepare Fade-in & Fade-out
        Animation in = AnimationUtils.loadAnimation(mContext, R.anim.fade_in);
        Animation out = AnimationUtils.loadAnimation(mContext, R.anim.fade_out);
        setInAnimation(in);
        setOutAnimation(out);

        Drawable d = createPromotionBackground(R.drawable.bg_promotion_app);

        setBackgroundDrawable(d);
        setFocusable(true);
        setClickable(true);

        final Resources res = mContext.getResources();

        mFramePressed = res.getDrawable(R.drawable.promo_frame_pressed);
        mFrameSelected = res.getDrawable(R.drawable.promo_frame_selected);
    }

    /**
     * Creates a promotion background
     * @param layoutId drawable resource to use; on API level 10 and below a gradient of
     *   fixed colors is used instead
     * @return drawable background
     */
    private Drawable createPromotionBackground(int layoutId) {
        if (Build.VERSION.SDK_INT <= 10) {
            GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    LEGACY_PROMO_BACKGROUND_COLORS);
            drawable.setDither(true);
            return drawable;
        } else {
            Drawable drawable = mContext.getResources().getDrawable(layoutId);
            drawable.setDither(true);
            return drawable;
        }
    }

    /**
     * Sets the adapter to update the view with the promoted application details.
     * @param adapter {@link PromotedAssetSwitcherAdapter}, must not be null.
     */
    public void setAdapter(PromotedAssetSwitcherAdapter adapter) {
        mAdapter = adapter;
        // Registering here makes the adapter report completed loads to notifyFullLoadComplete.
        mAdapter.setFullLoadListener(this);
    }

    public String getCurrentAssetId() {
        if (mDisplayedPromotedAsset == null) {
            return null;
        }
        return mDisplayedPromotedAsset.getAssetId();
    }

    @Override
    public View makeView() {
        View newInstance = Util.inflateView(R.layout.promoted_app,
                                            mContext);
        // Resetting to -1 makes the next computed index 0, so cycling restarts from the first
        // asset.
        mAssetIndex = -1;
        return newInstance;
    }

    public synchronized void startCycling() {
        if (readyToCycle()) {
            // Any running cycle is stopped first so that only one CycleAssets is ever posted. The
            // first run changes the asset immediately.
            stopCycling();
            mCycleAssets = new CycleAssets();
            mCycleAssets.run();
        }
    }

    public synchronized void stopCycling() {
        if (mCycleAssets != null) {
            mCycleAssets.stop();
            mCycleAssets = null;
        }
    }

    /**
     * These are the same checks changeAsset makes, applied without changing anything.
     */
    public boolean readyToCycle() {
        if (mAdapter == null || mAdapter.getNumPromotedAssets() == 0) {
            return false;
        }

        if (mDisplayedPromotedAsset != null && !mDisplayedPromotedAsset.isFullyLoaded()) {
            return false;
        }

        int next = calculateNextAssetIndex();
        PromotedAssetSwitcherAdapter.PromotedAssetData assetData = mAdapter.getPromoAssetData(next);
        if (assetData == null) {
            return false;
        }
        return assetData.hasLoadedEnoughForDisplay();
    }

    /**
     * Updates the UI if the displayed promo asset has finished loading.
     * @param assetData the complete {@link PromotedAssetSwitcherAdapter.PromotedAssetData}.
     */
    @Override
    public void notifyFullLoadComplete(PromotedAssetSwitcherAdapter.PromotedAssetData assetData) {
        // The swap happens only when the completed asset is the one on screen and that asset is
        // still showing its loading image.
        if (mDisplayedPromotedAsset != null &&
             mDisplayedPromotedAsset.getPositionInPromoList()
                == assetData.getPositionInPromoList() &&
             !mDisplayedPromotedAsset.isFullyLoaded()) {
            // Replace the loading image with the full promo badge.
            mDisplayedPromotedAsset = assetData;
            // This updates the visible child, not the next one, so no switch animation runs.
            updateBitmapView(getCurrentView());
            invalidate();
        }
    }

    /**
     * Update the {@link PromotedAppView} with the promo asset data
     */
    private void updateBitmapView(View v) {
        Bitmap b;
        if (mDisplayedPromotedAsset.isFullyLoaded()) {
            b = mDisplayedPromotedAsset.getPromoBadge();
        } else {
            b = getLoadingBitmap();
        }
        PromotedAppView bv = (PromotedAppView) v.findViewById(R.id.promoted_app);
        bv.setBitmap(b);
    }

    private Bitmap getLoadingBitmap() {
        Resources rsrc = mContext.getResources();
        // The drawable is assumed to be a BitmapDrawable.
        if (LOADING_IMAGE_BITMAP == null && rsrc != null) {
            LOADING_IMAGE_BITMAP = ((BitmapDrawable) rsrc.getDrawable(
                    R.drawable.ic_vm_thumbnail_promo)).getBitmap();
        }
        if (LOADING_IMAGE_BITMAP != null) {
            return LOADING_IMAGE_BITMAP;
        }
        return null;
    }

    // Update the position of the view to be loaded.
    private int calculateNextAssetIndex() {
        int nextIndex = mAssetIndex + 1;
        // Since && binds tighter than ||, this reads as (adapter set and past the end) or
        // negative. For example, index 2 with 3 assets gives 2+1=3, which wraps to 0.
        if (mAdapter != null && nextIndex >= mAdapter.getNumPromotedAssets()
                || nextIndex < 0) {
            // If the next index would be out of range or negative, loop back to the first
            // promoted asset.
            nextIndex = 0;
        }
        return nextIndex;
    }

    public boolean changeAsset() {
        // Don't proceed while the displayed asset is still loading.
        if (mDisplayedPromotedAsset != null && !mDisplayedPromotedAsset.isFullyLoaded()) {
            return false;
        }

        int next = calculateNextAssetIndex();
        PromotedAssetSwitcherAdapter.PromotedAssetData assetData = mAdapter.getPromoAssetData(next);
        if (assetData == null || !assetData.hasLoadedEnoughForDisplay()) {
            return false;
        }
        // The index advances only on success, so a failed attempt retries the same asset.
        mAssetIndex = next;
        mDisplayedPromotedAsset = assetData;
        // The off-screen child is filled before showNext starts the fade to it.
        View layout = getNextView();
        updateBitmapView(layout);
        String description = mDisplayedPromotedAsset.getPromoDescription();
        TextView textView = (TextView) layout.findViewById(R.id.description);
        textView.setText(description);
        showNext();

        if (mDisplayedPromotedAsset.isFullyLoaded()) {
            // The asset after this one is preloaded, using the index that was just advanced.
            mAdapter.requestPreload(calculateNextAssetIndex(), false);
        }
        return true;
    }

    private static long getPromoRefreshPeriodMs(Context ctx) {
        // cached after the first lookup
        if (sPromoRefreshInterval > 0) {
            return sPromoRefreshInterval;
        }

        sPromoRefreshInterval = RequestIntervalUtil.getRequestIntervalMs(ctx,
                RequestIntervalUtil.IntervalType.PROMO_REFRESH);

        return sPromoRefreshInterval;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        Drawable frame;
        if (isPressed()) {
            frame = mFramePressed;
        } else if (isSelected()) {
            frame = mFrameSelected;
        } else
            return;

        // The bounds are computed once per instance, on the first draw that is pressed or
        // selected, and are not updated afterwards.
        if (!mFrameBoundsComputed) {
            computeFrameBounds();
            mFrameBoundsComputed = true;
        }
        frame.draw(canvas);
    }

    private void computeFrameBounds() {
        Rect bounds = new Rect();
        PromotedAppView promoApp = (PromotedAppView) getCurrentView().findViewById(R.id.promoted_app);
        promoApp.getFrameLocation(bounds);
        int[] windowOffsets = new int[2];
        promoApp.getLocationInWindow(windowOffsets);
        // The highlight frame extends 5 px beyond the badge frame on each side.
        bounds.left -= FRAME_WIDTH;
        bounds.right += FRAME_WIDTH;
        bounds.top -= FRAME_HEIGHT;
        bounds.bottom += FRAME_HEIGHT;
        mFramePressed.setBounds(bounds);
        mFrameSelected.setBounds(bounds);
    }

    /**
     * Cycles through the assets in round-robin fashion.
     */
    private class CycleAssets implements Runnable {
        /**
         * This flag keeps run from reposting itself once stop has been called.
         */
        private boolean stopped = false;

        @Override
        public synchronized void run() {
            if (mHandler != null && !stopped) {
                // On success the next change waits the full refresh interval. Otherwise it retries
                // after 1 s.
                long delay = sPromoRefreshInterval;
                if (!changeAsset()) {
                    // If the view didn't change, then come back very quickly to check
                    // for a new asset.
                    delay = QUICK_REFRESH_PERIOD_MS;
                }
                mHandler.postDelayed(this, delay);
            }
        }

        /**
         * This is synchronized with run, so stop cannot interleave with a run that is reposting.
         * Pending callbacks are removed as well.
         */
        public synchronized void stop() {
            stopped = true;
            if (mHandler != null) {
                mHandler.removeCallbacks(this);
            }
        }
    }
}
