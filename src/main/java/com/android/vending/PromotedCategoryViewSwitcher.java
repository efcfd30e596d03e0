package com.android.vending;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.android.vending.api.ApiException;
import com.android.vending.api.AssetService;
import com.android.vending.api.GetImageService;
import com.android.vending.api.LegacyCatalogSource;
import com.android.vending.api.RequestManager;
import com.android.vending.model.Asset;
import com.android.vending.model.AssetRequest;
import com.android.vending.model.GetCategoriesResponse;
import com.android.vending.model.GetImageRequest;
import com.android.vending.model.GetImageResponse;
import com.android.vending.util.RequestIntervalUtil;
import com.android.vending.util.Util;
import com.google.android.collect.Lists;

import java.io.IOException;
import java.util.List;

/**
 * Displays a promoted category using a PromotedCategoryView.
 */
public class PromotedCategoryViewSwitcher extends ViewSwitcher
        implements ViewSwitcher.ViewFactory {
    /** Number of bitmaps in each promoted category view. */
    static final int BITMAPS_PER_VIEW = 3;

    private static final int BITMAP_WIDTH = 90;
    private static final int BITMAP_HEIGHT = 60;
    private static final int FRAME_WIDTH = 5;
    private static final int FRAME_HEIGHT = 5;

    /** Period used to quickly change categories if there was a failure. */
    private static final long QUICK_REFRESH_PERIOD_MS = 1000;

    /**
     * Colors for the gradient background used on API level 10 or earlier.
     */
    private static final int[] LEGACY_PROMO_BACKGROUND_COLORS = new int[] {
            0xff89d84b, 0xff6fbe35, 0xff4f8f22, 0xff2b4713
    };

    private final Context mContext;

    private AsynchRequestRunner mAsynchRequestRunner;
    private Handler mHandler;
    private List<GetCategoriesResponse.Category> mCategories;
    private Drawable mFramePressed;
    private Drawable mFrameSelected;

    /**
     * Index in mCategories of the category shown by the next changeCategory call. It wraps to 0
     * after the last category.
     */
    private int mCategoryIndex;
    private String mBrowseString;
    private boolean mNextSetLoaded;
    /**
     * Set at the first pressed or selected draw. Frame bounds are never recomputed after that.
     */
    private boolean mFrameBoundsComputed;

    /** Used to load the promoted bitmaps for the next category. */
    private PromoBitmapLoader mPromoBitmapLoader;

    /** Bitmaps currently being displayed. */
    private List<Bitmap> mCurrentBitmaps;

    /** Index of the bitmap currently being displayed. */
    private int mImageIndex;
    private Typeface mFace;

    /** Keep track of the displayed category. */
    private static GetCategoriesResponse.Category sLastDisplayedCategory;

    /**
     * Period between category changes, in milliseconds.
     */
    private static long sPromoRefreshInterval = 0;

    /**
     * Responsible for cycling between categories.
     */
    private CycleCategories mCycleCategories;

    /**
     * Maintains the state of and runs network requests to load a set of bitmaps
     * for a category.
     */
    private class PromoBitmapLoader
            implements AsynchRequestRunner.ManagedAsynchRequest,
                    GetImageService.GetImageReceiver,
                    AssetService.GetAssetsReceiver {

        /** Number of retries for fetching promoted bitmaps. */
        private static final int MAX_RETRIES = 3;

        private GetCategoriesResponse.Category mCurrentCategory;
        /**
         * Category read by doRequest. It must be set through fetchNext before the request runs.
         */
        private GetCategoriesResponse.Category mNextCategory;
        /**
         * Count of consecutive failed attempts. It is reset to 0 only after a whole run succeeds.
         */
        private int mNumRetries;

        /**
         * Sets the category whose promoted assets and badges are loaded by the
         * next request.
         */
        public void fetchNext(GetCategoriesResponse.Category nextCategory) {
            mNextCategory = nextCategory;
        }

        @Override
        public void doRequest(RequestManager requestManager)
                throws ApiException, IOException {
            // Fetch the first new, free and paid promoted assets.
            AssetRequest assetRequest = new AssetRequest();

            // Only the first id of each list is requested, so at most three assets are fetched:
            // one new, one free and one paid.
            List<String> promotedAssetsNew = mNextCategory.getPromotedAssetsNew();
            if (promotedAssetsNew != null && !promotedAssetsNew.isEmpty()) {
                assetRequest.addAssetId(promotedAssetsNew.get(0));
            }

            List<String> promotedAssetsFree = mNextCategory.getPromotedAssetsFree();
            if (promotedAssetsFree != null && !promotedAssetsFree.isEmpty()) {
                assetRequest.addAssetId(promotedAssetsFree.get(0));
            }

            List<String> promotedAssetsPaid = mNextCategory.getPromotedAssetsPaid();
            if (promotedAssetsPaid != null && !promotedAssetsPaid.isEmpty()) {
                assetRequest.addAssetId(promotedAssetsPaid.get(0));
            }

            // The asset service is queued only when at least one id was added, so an empty request
            // is never sent.
            if (!assetRequest.getAssetIdRequests().isEmpty()) {
                assetRequest.setRetrieveExtendedInfo(true);
                AssetService assetService = new AssetService(requestManager,
                        ServiceLocator.getCacheManager());
                assetService.queueGetAssets(assetRequest, this);
            }

            // Fetch the promoted bitmaps for the next category.
            mCurrentBitmaps = Lists.newArrayList();
            mImageIndex = 0;
            // With the legacy source, images load synchronously here. A null result is skipped, so
            // the list may hold fewer bitmaps than there are promoted ids.
            if (LegacyCatalogSource.isEnabled()) {
                for (String assetId : mNextCategory.getPromotedAssetsHome()) {
                    GetImageRequest getImageRequest = new GetImageRequest();
                    getImageRequest.setAssetId(assetId);
                    getImageRequest.setUsage(Asset.AppImageUsage.PROMO_BADGE);
                    getImageRequest.setImageId(0);
                    Bitmap bitmap = LegacyCatalogSource.loadImage(getImageRequest);
                    if (bitmap != null) {
                        mCurrentBitmaps.add(bitmap);
                    }
                }
            } else {
                // On this path bitmaps arrive through onGetImageResponse once doRequests runs.
                // They are appended in the order the responses are delivered.
                GetImageService getImageService = new GetImageService(requestManager, this);
                for (String assetId : mNextCategory.getPromotedAssetsHome()) {
                    getImageService.getImage(assetId, Asset.AppImageUsage.PROMO_BADGE, 0);
                }
            }

            // Runs the queued asset and image requests. If this throws, the two lines below are
            // skipped and onException decides whether to try again.
            requestManager.doRequests();
            mNextSetLoaded = true;
            mNumRetries = 0;
        }

        @Override
        public void onException(Throwable exception) {
            // At most three attempts in a row. The first two failures raise the count to 1 and 2
            // and rerun the request; the third failure reaches 3 and stops.
            mNumRetries++;
            if (mNumRetries < MAX_RETRIES) {
                mAsynchRequestRunner.runRequest(this);
            }
        }

        @Override
        public void onGetImageResponse(GetImageRequest request, GetImageResponse response) {
            Bitmap bitmap = response.getImage();
            mCurrentBitmaps.add(bitmap);
        }

        @Override
        public void onGetAssetsResponse(List<Asset> assets) {
        }
    }

    /**
     * Periodically calls the changeCategory method.
     */
    private class CycleCategories implements Runnable {
        @Override
        public void run() {
            // The normal period applies after a successful change. A failed change is retried
            // after QUICK_REFRESH_PERIOD_MS, which is 1 s.
            long refreshPeriod =
                    PromotedCategoryViewSwitcher.sPromoRefreshInterval;
            if (!PromotedCategoryViewSwitcher.this.changeCategory()) {
                refreshPeriod = QUICK_REFRESH_PERIOD_MS;
            }
            // The runnable reposts itself, so cycling continues until stopCycling removes it from
            // the handler.
            mHandler.postDelayed(this, refreshPeriod);
        }
    }

    /**
     * Initializes a PromotedCategoryViewSwitcher.
     * @param context The current context.
     */
    public PromotedCategoryViewSwitcher(Context context, Handler handler,
            AsynchRequestRunner asynchRequestRunner) {
        super(context);

        mContext = context;
        mHandler = handler;
        mAsynchRequestRunner = asynchRequestRunner;

        // Cache the refresh interval.
        PromotedCategoryViewSwitcher.getPromoRefreshPeriodMs(context);

        // init reads mContext, so it must run after the fields above are set.
        init();
    }

    /**
     * Initializes the view.
     */
    private void init() {
        mBrowseString = mContext.getString(R.string.browse);

        // setFactory makes ViewSwitcher create its two child views through makeView, so both come
        // from the promoted_category layout.
        this.setFactory(this);
        Animation in = AnimationUtils.loadAnimation(mContext, R.anim.fade_in);
        Animation out = AnimationUtils.loadAnimation(mContext, R.anim.fade_out);
        setInAnimation(in);
        setOutAnimation(out);

        Drawable background = createPromotionBackground(R.drawable.bg_promotion_main);
        setBackgroundDrawable(background);
        setFocusable(true);
        setClickable(true);

        Resources resources = mContext.getResources();
        mFramePressed = resources.getDrawable(R.drawable.promo_frame_pressed);
        mFrameSelected = resources.getDrawable(R.drawable.promo_frame_selected);
        // The font is loaded once per instance and reused on every category change.
        mFace = Typeface.createFromAsset(mContext.getAssets(), "fonts/Storopia.ttf");

        // Starts empty, so getDisplayedBitmaps returns an empty list until setCategories or a load
        // supplies bitmaps.
        mCurrentBitmaps = Lists.newArrayList();
        mPromoBitmapLoader = new PromoBitmapLoader();
    }

    /**
     * Creates the background for the promoted category view.
     *
     * @return Drawable set as the background for the promoted category view.
     */
    private Drawable createPromotionBackground(int drawableResourceId) {
        // On API level 10 or earlier a gradient is used instead of the drawable resource.
        if (Build.VERSION.SDK_INT <= 10) {
            // On this path drawableResourceId is ignored, and the four colors run from top to
            // bottom.
            GradientDrawable gradientDrawable = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    LEGACY_PROMO_BACKGROUND_COLORS);
            gradientDrawable.setDither(true);
            return gradientDrawable;
        }

        Resources resources = mContext.getResources();
        Drawable drawable = resources.getDrawable(drawableResourceId);
        drawable.setDither(true);
        return drawable;
    }

    @Override
    public View makeView() {
        View promotedCategory = Util.inflateView(R.layout.promoted_category, mContext);
        return promotedCategory;
    }

    /**
     * Sets the categories to display after the current category is fully
     * displayed.
     *
     * @param categories Categories to display.
     * @param initialBitmaps Bitmaps to display initially.
     * @param initialCategoryIndex Index of the first category to display.
     */
    public void setCategories(List<GetCategoriesResponse.Category> categories,
            List<Bitmap> initialBitmaps, int initialCategoryIndex) {
        mCategories = categories;

        // The existing list is refilled rather than replaced. initialBitmaps must not be null.
        mCurrentBitmaps.clear();
        for (Bitmap bitmap : initialBitmaps) {
            mCurrentBitmaps.add(bitmap);
        }

        mCategoryIndex = initialCategoryIndex;
        // Restarts the rotation at the first bitmap and lets the next changeCategory call proceed.
        mImageIndex = 0;
        mNextSetLoaded = true;
    }

    /**
     * Returns the category that is currently being displayed.
     *
     * @return The category that is currently being displayed.
     */
    public GetCategoriesResponse.Category getCategory() {
        // The field is static, so this returns the category last shown by any instance, not
        // necessarily by this one.
        return sLastDisplayedCategory;
    }

    /**
     * Starts cycling between categories. The first category to be shown is the
     * one at the index passed to setCategories. Afterwards, the next
     * category will be shown at sPromoRefreshInterval. If a category could not
     * be changed, the next attempt is made after 1 second.
     */
    public void startCycling() {
        if (mCategories == null || mHandler == null) {
            return;
        }

        // Removes any earlier runnable so that only one cycle is ever posted on the handler.
        stopCycling();

        // Quickly cycle through the categories if any connection problem occurs.
        mCycleCategories = new CycleCategories();
        // Running it directly shows the first category at once. Later changes are posted with a
        // delay.
        mCycleCategories.run();
    }

    /**
     * Stops cycling between categories.
     */
    public void stopCycling() {
        if (mHandler == null || mCycleCategories == null) {
            return;
        }

        mHandler.removeCallbacks(mCycleCategories);
        mCycleCategories = null;
    }

    /**
     * Returns the promoted category that was last displayed.
     *
     * @return The promoted category that was last displayed.
     */
    public static GetCategoriesResponse.Category getLastDisplayedCategory() {
        return sLastDisplayedCategory;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children draw first so the frame lands on top of them.
        super.dispatchDraw(canvas);

        Drawable frame;
        if (isPressed()) {
            frame = mFramePressed;
        } else if (isSelected()) {
            frame = mFrameSelected;
        } else {
            // No frame is drawn in the normal state.
            return;
        }

        // Bounds are taken from the view shown at the first framed draw and then kept. Later
        // layout changes do not move them.
        if (!mFrameBoundsComputed) {
            computeFrameBounds();
            mFrameBoundsComputed = true;
        }
        frame.draw(canvas);
    }

    /**
     * Changes to the next category in the list.
     *
     * @return True if the category was successfully changed.
     */
    public boolean changeCategory() {
        // Returns false without touching the views, which makes CycleCategories try again after
        // the quick period.
        if (mCategories == null || !mNextSetLoaded) {
            return false;
        }

        // mCategories must be non-empty and mCategoryIndex must be in range. setCategories
        // supplies the starting index.
        GetCategoriesResponse.Category category = mCategories.get(mCategoryIndex);
        // Fills the hidden child before showNext, so the fade-in reveals the new content.
        View view = getNextView();

        PromotedCategoryView promoCategory =
                (PromotedCategoryView) view.findViewById(R.id.promoted_category);
        promoCategory.setBitmaps(getDisplayedBitmaps());

        TextView subcategory = (TextView) view.findViewById(R.id.subcategory_name);
        // mBrowseString is a format string that takes the category display name. The result is
        // parsed as HTML.
        String browseString = String.format(mBrowseString, category.getCategoryDisplay());
        CharSequence cs = Html.fromHtml(browseString);
        subcategory.setText(cs);

        TextView categoryName = (TextView) view.findViewById(R.id.category_name);
        categoryName.setTypeface(mFace);
        String str = AssetBrowserActivity.getAssetTypeName(
                mContext, category.getAssetType());
        categoryName.setText(str);

        // Recorded before the switch is shown, in a static field shared by all instances.
        sLastDisplayedCategory = category;

        showNext();
        mNextSetLoaded = false;

        // Wraps around. With four categories, index 3 advances to 4 and is reset to 0.
        mCategoryIndex++;
        if (mCategoryIndex >= mCategories.size()) {
            mCategoryIndex = 0;
        }

        mPromoBitmapLoader.fetchNext(mCategories.get(mCategoryIndex));
        mAsynchRequestRunner.runRequest(mPromoBitmapLoader);

        return true;
    }

    /**
     * Return the next set of bitmaps that should be displayed.
     *
     * @return The next set of bitmaps that should be displayed.
     */
    private List<Bitmap> getDisplayedBitmaps() {
        // Handle the case in which bitmaps could not be downloaded.
        if (mCurrentBitmaps == null || mCurrentBitmaps.isEmpty()) {
            return Lists.newArrayList();
        }

        // Returns one bitmap per call, in rotation. With three bitmaps, successive calls return
        // indexes 0, 1, 2, 0.
        Bitmap bitmap = mCurrentBitmaps.get(mImageIndex);
        mImageIndex++;
        if (mImageIndex >= mCurrentBitmaps.size()) {
            mImageIndex = 0;
        }

        List<Bitmap> displayedBitmaps = Lists.newArrayList();
        displayedBitmaps.add(bitmap);

        return displayedBitmaps;
    }

    /**
     * Returns the time between promoted category refreshes.
     *
     * @param context Current activity context.
     * @return Time between promoted category refreshes in milliseconds.
     */
    private static long getPromoRefreshPeriodMs(Context context) {
        // The value is cached for the process once it is positive. A zero or negative result is
        // queried again on the next call.
        if (sPromoRefreshInterval > 0) {
            return sPromoRefreshInterval;
        }

        sPromoRefreshInterval = RequestIntervalUtil.getRequestIntervalMs(context,
                RequestIntervalUtil.IntervalType.PROMO_REFRESH);
        return sPromoRefreshInterval;
    }

    /**
     * Computes rectangular areas for displaying promoted category frames.
     */
    private void computeFrameBounds() {
        // getFrameLocation fills this with the frame area of the promoted category view.
        Rect rect = new Rect();
        PromotedCategoryView promoCategory =
                (PromotedCategoryView) getCurrentView().findViewById(R.id.promoted_category);
        promoCategory.getFrameLocation(rect);

        // Get the location of the promoted category in window coordinates.
        int[] location = new int[2];
        promoCategory.getLocationInWindow(location);

        // Grows the rectangle by 5 px on each side, so (10, 10, 100, 70) becomes (5, 5, 105, 75).
        rect.left -= FRAME_WIDTH;
        rect.right += FRAME_WIDTH;
        rect.top -= FRAME_HEIGHT;
        rect.bottom += FRAME_HEIGHT;

        // Both frames share the same bounds, so either one can be drawn without recomputing.
        mFramePressed.setBounds(rect);
        mFrameSelected.setBounds(rect);
    }
}
