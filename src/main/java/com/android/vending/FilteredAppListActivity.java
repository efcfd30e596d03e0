/*
 * Shows a paged list of assets filtered by the launching intent's MIME type, sort order, view
 * filter, category and ranking, with a list header that cycles promoted assets. Startup runs an
 * action chain: InitialLoadAction fetches the category tree, picks the promoted asset ids for the
 * matching top-level category and subcategory, and returns the lookup action from
 * getLookupAssetsActionToRestart as its sub-action. Two flags, one for the promo load and one for
 * the asset lookup, are both checked by showListView, which keeps a fullscreen loading indicator
 * up until both are set. More pages of ten are requested as the user scrolls near the end, but
 * only while the last page came back full.
 */
package com.android.vending;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.android.vending.api.AssetService;
import com.android.vending.api.GetCategoriesService;
import com.android.vending.api.GetImageService;
import com.android.vending.model.Asset;
import com.android.vending.model.AssetRequest;
import com.android.vending.model.GetCategoriesResponse;
import com.android.vending.util.Util;

import java.util.LinkedList;
import java.util.List;

/**
 * This Activity displays applications that are grouped together, such as those
 * that users download through Browse by Category. It contains a
 * PromotedAppViewSwitcher to display promoted applications dynamically in
 * sequence.
 */
public class FilteredAppListActivity extends AssetListActivity
        implements View.OnClickListener,
        PromotedAssetSwitcherAdapter.InitialLoadListener {
    /**
     * Read from the "asset_category_id" extra; when null the request carries no category, and
     * promos come from the subcategory whose id is also null.
     */
    private String mCategoryId;
    /**
     * From the "ranking_type" extra; only put on the request when non-null.
     */
    private String mRankingType;
    /**
     * Set by getSortOrder from the "sort" extra; POPULAR unless the extra is "newest".
     */
    protected AssetRequest.SortOrderType mSortOrder;
    /**
     * From the VIEW_FILTER_KEY int extra (default ALL); it also chooses which promoted list
     * getFilteredPromotedAssets returns.
     */
    private AssetRequest.ViewFilterType mViewFilter;

    public static final String VIEW_FILTER_KEY = "view_filter";

    public static final String SORT_PARAM = "sort";
    public static final String POPULAR_ORDER = "popular";
    public static final String NEWEST_ORDER = "newest";

    /**
     * True while the last lookup returned a full page of ten; it starts true so the first scroll
     * near the end can load more.
     */
    private boolean mHasMoreAssets;
    /**
     * Adapter count captured in getAssetRequest, so onLookupAssetsComplete can tell how many rows
     * the response added.
     */
    private int mNumAssetsBeforeRequest;

    private PromotedAppViewSwitcher mPromotedAppViewSwitcher;

    private PromotedAssetSwitcherAdapter mPromotedAssetSwitcherAdapter;

    // Has this activity been paused by the application?
    private boolean mActivityPaused = false;

    /**
     * Id of the first promoted asset when the cache preload failed; prepareRequest queues its
     * network fetch and then clears it.
     */
    private String mPromotedAssetIdToLoad = null;

    /**
     * Both completion flags must be true before showListView reveals the list.
     */
    private boolean mAssetsLookupComplete = false;
    private boolean mPromoInitialLoadComplete = false;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        Intent intent = getIntent();
        mAssetType = (AssetTypeData.getAssetForMimeType(intent.getType()))
                .getAssetType();
        mSortOrder = getSortOrder(intent);
        int val = intent.getIntExtra(FilteredAppListActivity.VIEW_FILTER_KEY,
                AssetRequest.ViewFilterType.ALL.getValue());
        mViewFilter = AssetRequest.ViewFilterType.valueOf(val);

        mCategoryId = intent.getStringExtra("asset_category_id");
        mRankingType = intent.getStringExtra("ranking_type");

        mHasMoreAssets = true;

        mPromotedAppViewSwitcher = new PromotedAppViewSwitcher(this, mHandler);
        mPromotedAppViewSwitcher.setOnClickListener(this);
        // The header is not clickable or focusable on its own; it is added as a selectable header,
        // so taps reach onItemClick as list item clicks.
        mPromotedAppViewSwitcher.setClickable(false);
        mPromotedAppViewSwitcher.setFocusable(false);
        mListView.addHeaderView(mPromotedAppViewSwitcher, null, true);

        super.finishSetup();

        // Tries to show cached category data before the action chain starts.
        InitialLoadAction startAction = new InitialLoadAction(this);
        startAction.tryLoadFromCacheAndDisplay();
        setAutoStartAction(startAction);

        // Passes whether this is a first creation, with no saved state.
        startSetupActionChain(icicle == null);
    }

    /** {@inheritDoc} */
    @Override
    protected void onResume() {
        super.onResume();
        // Shares the lock with notifyInitialLoadComplete, so cycling is never started there while
        // the activity is paused.
        synchronized (this) {
            mActivityPaused = false;
            mPromotedAppViewSwitcher.startCycling();
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onPause() {
        super.onPause();
        synchronized (this) {
            mActivityPaused = true;
        }
        // Cycling is stopped outside the lock; the paused flag set above is what keeps a later
        // initial load from restarting it.
        mPromotedAppViewSwitcher.stopCycling();
    }

    /**{@inheritDoc}*/
    @Override
    public void onClick(View v) {
        if (v == mPromotedAppViewSwitcher) {
            handlePromotedAppClick();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onItemClick(AdapterView parent, View v, int position, long id) {
        // The header arrives here as a list item click, because it was added with the selectable
        // flag.
        if (v == mPromotedAppViewSwitcher) {
            handlePromotedAppClick();
        } else {
            super.onItemClick(parent, v, position, id);
        }
    }

    /** When a promoted app is clicked, launch the app info page for that app */
    private void handlePromotedAppClick() {
        String promotedAssetId = mPromotedAppViewSwitcher.getCurrentAssetId();
        // Nothing is launched when the switcher reports no current asset id.
        if (promotedAssetId != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClass(this, AssetInfoActivity.class);
            intent.putExtra("assetid", promotedAssetId);
            startActivity(intent);
        }
    }

    /**
     * Example: "newest" gives NEWEST; "popular", a missing extra or any other value gives POPULAR.
     */
    private static AssetRequest.SortOrderType getSortOrder(Intent intent) {
        String sortOrderParam = intent.getStringExtra(SORT_PARAM);
        if (POPULAR_ORDER.equals(sortOrderParam)) {
            return AssetRequest.SortOrderType.POPULAR;
        } else if (NEWEST_ORDER.equals(sortOrderParam)) {
            return AssetRequest.SortOrderType.NEWEST;
        } else {
            return AssetRequest.SortOrderType.POPULAR;
        }
    }

    /** Creates an AssetRequest for the category for this activity */
    @Override
    public AssetRequest getAssetRequest() {
        // Recorded before each request so the completion handler can measure the page that comes
        // back.
        mNumAssetsBeforeRequest = mAssetAdapter.getCount();
        AssetRequest assetRequest = new AssetRequest();
        assetRequest.setAssetType(mAssetType);
        assetRequest.setSortOrder(mSortOrder);
        assetRequest.setViewFilter(mViewFilter);
        assetRequest.setStartIndex(mStartIndex);
        // The page size of 10 must match the comparison in onLookupAssetsComplete.
        assetRequest.setNumEntries(10L);
        if (mCategoryId != null) {
            assetRequest.setCategoryId(mCategoryId);
        }
        if (mRankingType != null) {
            assetRequest.setRankingType(mRankingType);
        }
        return assetRequest;
    }

    /**
     * Invoked when the asset look-up completes. set whether there are more
     * assets that can be loaded.
     */
    @Override
    public void onLookupAssetsComplete() {
        // Example: 20 rows before the request and 30 after gives true; 27 after gives false, which
        // stops further loadMore calls.
        mHasMoreAssets = mAssetAdapter.getCount() - mNumAssetsBeforeRequest
                == 10;

        mAssetsLookupComplete = true;
        showListView();
    }

    @Override
    protected boolean isAlwaysShowListHeaders() {
        return true;
    }

    public void showListView() {
        // Either completion order works, because each path sets its flag and then calls this
        // method.
        if (mPromoInitialLoadComplete && mAssetsLookupComplete) {
            findViewById(R.id.asset_list).setVisibility(View.VISIBLE);
            findViewById(R.id.fullscreen_loading_indicator).setVisibility(View.GONE);
        } else {
            findViewById(R.id.asset_list).setVisibility(View.GONE);
            findViewById(R.id.fullscreen_loading_indicator).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads more assets when the user is getting near the end of the current
     * list.
     */
    @Override
    protected void checkToLoadMore(int position) {
        // Position 0 is the promoted header, so scrolling onto it never starts a load.
        if (position == 0) { // do not load more in case of header view is
            // visible
            return;
        }
        int count = mAssetAdapter.getCount();
        // Util.needLoadMore decides from the position and count whether the end is near; the
        // request is sent only if the previous page was full.
        if (Util.needLoadMore(position, count,
                Integer.MAX_VALUE)) {
            if (mHasMoreAssets) {
                mLookupAssetsAction.loadMore();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** {@inheritDoc} */
    @Override
    protected void prepareRequest() {
        super.prepareRequest();

        // The promo fetch rides on the same request batch as the asset lookup, and only when the
        // cache preload failed.
        if (mPromotedAssetIdToLoad != null) {
            AssetService promoAssetService =
                    new AssetService(mRequestManager,
                            ServiceLocator.getCacheManager());

            GetImageService imageService =
                    new GetImageService(mRequestManager,
                            mPromotedAssetSwitcherAdapter);

            // Queue service calls that load the promo badge and promo info
            AssetRequest assetRequest = new AssetRequest();
            assetRequest.addAssetId(mPromotedAssetIdToLoad);
            // The badge image is delivered to the switcher adapter, which was passed to
            // GetImageService as its receiver.
            imageService.getImage(mPromotedAssetIdToLoad, Asset.AppImageUsage.PROMO_BADGE,
                    -1);
            assetRequest.setRetrieveExtendedInfo(true);
            promoAssetService.queueGetAssets(assetRequest,
                    mPromotedAssetSwitcherAdapter);

            // Cleared so later prepare calls do not queue the same promo fetch again.
            mPromotedAssetIdToLoad = null;
        }
    }


    /** Code that is run after initial images for the promoted view switcher are loaded. 
     *  Starts cycling of promoted apps */
    @Override
    public void notifyInitialLoadComplete(PromotedAssetSwitcherAdapter.PromotedAssetData promotedAssetData) {
        // Checked under the same lock that onResume and onPause use.
        synchronized (this) {
            if (!mActivityPaused) {
                mPromotedAppViewSwitcher.startCycling();
            }
        }
        // Set even when paused, so the list can still be shown once the asset lookup is done.
        mPromoInitialLoadComplete = true;
        showListView();
    }

    /**
     * The initial bootstrapping action for this activity, lookup category
     * information.
     */
    private class InitialLoadAction extends
            BaseActivity.CacheCheckingBaseAction {

        private GetCategoriesService mCategoryService =
                new GetCategoriesService(mRequestManager);

        public InitialLoadAction(BaseActivity activity) {
            super(activity);
        }


        /** {@inheritDoc} */
        @Override
        public void prepare() {
            mCategoryService.queueRequest();
        }


        /** {@inheritDoc} */
        @Override
        public boolean isLoadedFromCache() {
            // A category response already in the service counts as loaded from cache.
            return mCategoryService.hasResponse();
        }

        /** {@inheritDoc} */
        @Override
        public BaseActivity.BaseAction getSubAction() {
            return getLookupAssetsActionToRestart();
        }

        @Override
        protected void displayResults() {
            GetCategoriesResponse response = mCategoryService.getResponse();
            if (response != null) {
                List<GetCategoriesResponse.Category> categories = response.getTopLevelCategories();

                // The first top-level category whose asset type matches wins; the early return
                // leaves the header and flag to loadPromosForSubCategory.
                for (GetCategoriesResponse.Category cat : categories) {
                    if (cat.getAssetType() == mAssetType.getValue()) {
                        loadPromosForSubCategory(cat, mCategoryId);
                        return;
                    }
                }
                // No top-level category matches this asset type, so the promo header is dropped.
                mListView.removeHeaderView(mPromotedAppViewSwitcher);
            }
            // Also reached when there is no response; then the header stays, but the promo load
            // counts as complete.
            mPromoInitialLoadComplete = true;
            showListView();
        }

        private void loadPromosForSubCategory(GetCategoriesResponse.Category topLevel, String subCategoryName) {

            List<GetCategoriesResponse.Category> subCategories = topLevel.getSubCategories();
            List<String> promotedList = new LinkedList<String>();
            // With a null subCategoryName, the subcategory whose id is also null is chosen; the
            // first match wins; no match leaves the list empty.
            for (GetCategoriesResponse.Category subCat : subCategories) {
                if (subCategoryName == null) {
                    if (subCat.getCategoryId() == null) {
                        promotedList = getFilteredPromotedAssets(subCat);
                        break;
                    }
                } else if (subCategoryName.equals(subCat.getCategoryId())) {
                    promotedList = getFilteredPromotedAssets(subCat);
                    break;
                }
            }

            // Without promoted ids the header is removed, and the list must not keep waiting on a
            // promo load.
            if (promotedList.isEmpty()) {
                mListView.removeHeaderView(mPromotedAppViewSwitcher);
                mPromoInitialLoadComplete = true;
                showListView();
            } else {
                mPromotedAssetSwitcherAdapter = new PromotedAssetSwitcherAdapter(
                        promotedList, FilteredAppListActivity.this, mHandler);
                mPromotedAppViewSwitcher
                        .setAdapter(mPromotedAssetSwitcherAdapter);

                // Tries to preload the first promoted asset. If preload fails,
                // try again from the network (in prepareRequest).
                if (!mPromotedAssetSwitcherAdapter.attemptToPreloadFromCache(0,
                        mRequestManager)) {
                    mPromotedAssetIdToLoad = promotedList.get(0);
                }
            }
        }

        private List<String> getFilteredPromotedAssets(GetCategoriesResponse.Category subCat) {
            // FREE and PAID pick their own lists; every other filter, ALL included, uses the "new"
            // promoted list.
            switch (mViewFilter) {
                case FREE:
                    return subCat.getPromotedAssetsFree();
                case PAID:
                    return subCat.getPromotedAssetsPaid();
                default:
                    return subCat.getPromotedAssetsNew();
            }
        }


    }

}
