package com.android.vending;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.api.AssetService;
import com.android.vending.api.GetCategoriesService;
import com.android.vending.api.GetImageService;
import com.android.vending.model.Asset;
import com.android.vending.model.AssetRequest;
import com.android.vending.model.GetCategoriesResponse;
import com.android.vending.model.LocalAssetInfo;

import java.util.List;

/**
 * Activity displaying list of categories and sub-categories for applications. Also displays a list
 * of promoted applications for an asset type.
 */
public class CategoriesWithAppsListActivity extends BaseActivity implements
        AdapterView.OnItemClickListener, View.OnClickListener,
        PromotedAssetSwitcherAdapter.InitialLoadListener {

    private ListView mListView;
    private FrameLayout mNoSubCategoriesView;
    private PromotedAssetSwitcherAdapter mAdapter;

    /**
     * Read and written only inside synchronized (this), so a late notifyInitialLoadComplete cannot
     * start cycling after onPause has set it.
     */
    private boolean mActivityPaused = false;
    private PromotedAppViewSwitcher mPromotedAppViewSwitcher;

    private AssetTypeData mAssetTypeData;

    /**
     * Action for retrieving sub-categories from the server. When the results have been retrieved,
     * passes a sub-action to retrieve the first promoted app if there is one.
     */
    private class GetSubCategoriesAction extends CacheCheckingBaseAction {

        private final GetCategoriesService mCategoryService = new GetCategoriesService(
                    mRequestManager);
        /**
         * The id of the promoted asset to pre-load if any. This gets set when the call to
         * initCategoryList is made to fill the list of sub-categories.
         */
        private String mPromoAssetToPreload;

        public GetSubCategoriesAction(BaseActivity activity) {
            super(activity);
        }

        @Override
        public void prepare() {
            mCategoryService.queueRequest();
        }

        @Override
        public boolean isLoadedFromCache() {
            return mCategoryService.hasResponse();
        }

        @Override
        protected void displayResults() {
            GetCategoriesResponse response = mCategoryService.getResponse();
            if (response != null) {
                List<GetCategoriesResponse.Category> categories = response.getTopLevelCategories();
                for (GetCategoriesResponse.Category cat : categories) {
                    // Only the first top-level category whose asset type matches this screen is
                    // used; later matches are ignored. Without a response or a match, nothing is
                    // installed, mPromoAssetToPreload keeps its earlier value and the list is
                    // shown without the promo header.
                    if (cat.getAssetType() == CategoriesWithAppsListActivity.this.mAssetType
                            .getValue()) {
                        // getSubAction reads this field, and this is the only place it is set.
                        mPromoAssetToPreload = initCategoryList(cat);
                        return;
                    }
                }
            }
            mListView.removeHeaderView(mPromotedAppViewSwitcher);
            showListView();
        }

        /**
         * Builds an adapter for the category list and installs it in the category list view.
         *
         * @param category Parent category containing sub-categories to display.
         * @return Id of the promoted asset to pre-load.
         */
        private String initCategoryList(GetCategoriesResponse.Category category) {
            List<GetCategoriesResponse.Category> subCategories = category.getSubCategories();

            CategoriesWithAppsAdapter adapter = new CategoriesWithAppsAdapter(
                    mBaseActivity, subCategories);
            mListView.setAdapter(adapter);

            List<String> promotedList = category.getPromotedAssetsNew();
            // With no promoted assets, no PromotedAssetSwitcherAdapter exists to call
            // notifyInitialLoadComplete, so the header is dropped and the list is shown here
            // instead.
            if (promotedList.isEmpty()) {
                mListView.removeHeaderView(mPromotedAppViewSwitcher);
                showListView();
                return null;
            }

            mAdapter = new PromotedAssetSwitcherAdapter(promotedList,
                    CategoriesWithAppsListActivity.this, mHandler);
            mPromotedAppViewSwitcher.setAdapter(mAdapter);
            // If the first promoted asset comes from the cache, null is returned, so getSubAction
            // builds no FirstPromoAssetLoadAction and no network request is made.
            if (mAdapter.attemptToPreloadFromCache(0, mRequestManager)) {
                return null;
            }

            // Index 0 matches the cache attempt above: the first promoted asset is the one fetched
            // over the network.
            return promotedList.get(0);
        }

        @Override
        public BaseAction getSubAction() {
            return mPromoAssetToPreload != null ? new FirstPromoAssetLoadAction(
                    mPromoAssetToPreload) : null;
        }

    }

    /**
     * Action which retrieves data for the first promoted asset. Requests asset info in addition to
     * the badge. Updates the promoted asset view switcher.
     */
    private class FirstPromoAssetLoadAction extends BaseAction {
        private String mAssetId;

        public FirstPromoAssetLoadAction(String promoAssetToPreload) {
            super(CategoriesWithAppsListActivity.this);

            this.mAssetId = promoAssetToPreload;
        }

        @Override
        public void prepare() {
            AssetService promoAssetService = new AssetService(mRequestManager,
                    ServiceLocator.getCacheManager());
            // Both the badge image and the asset data are delivered to mAdapter, which is why
            // displayResults below does nothing.
            GetImageService imageService = new GetImageService(mRequestManager, mAdapter);
            // get badge
            imageService.getImage(mAssetId, Asset.AppImageUsage.PROMO_BADGE, -1 /* imageId */);

            // get asset data
            AssetRequest assetRequest = new AssetRequest();
            assetRequest.addAssetId(mAssetId);
            assetRequest.setRetrieveExtendedInfo(true);
            promoAssetService.queueGetAssets(assetRequest, mAdapter);
        }

        @Override
        protected void displayResults() {
            // The results are delivered to the promoted asset adapter.
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.categories_with_apps);

        // The intent's MIME type selects which asset type this screen lists.
        mAssetTypeData = AssetTypeData.getAssetForMimeType(
                getIntent().getType());
        setAssetType(mAssetTypeData.getAssetType());

        CharSequence title = mAssetTypeData.getString(1, CategoriesWithAppsListActivity.this);
        setupTitleBar(title, true);

        mListView = (ListView) findViewById(R.id.list_view);
        mListView.setOnItemClickListener(this);
        mNoSubCategoriesView = (FrameLayout) findViewById(R.id.list_empty);
        ((TextView) mNoSubCategoriesView.findViewById(R.id.list_empty_text))
                .setText(R.string.no_sub_categories);
        mListView.setEmptyView(mNoSubCategoriesView);

        mPromotedAppViewSwitcher = new PromotedAppViewSwitcher(this, mHandler);
        mPromotedAppViewSwitcher.setOnClickListener(this);
        // The switcher does not take clicks or focus itself. As a selectable header it gets clicks
        // through onItemClick instead.
        mPromotedAppViewSwitcher.setClickable(false);
        mPromotedAppViewSwitcher.setFocusable(false);
        mListView.addHeaderView(mPromotedAppViewSwitcher, null, true);

        GetSubCategoriesAction action = new GetSubCategoriesAction(this);
        // Cached sub-categories are shown at once, before the action is registered to run.
        // isLoadedFromCache reports whether a response is already held.
        action.tryLoadFromCacheAndDisplay();
        setAutoStartAction(action);
        startSetupActionChain(icicle == null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        synchronized (this) {
            mActivityPaused = false;
            mPromotedAppViewSwitcher.startCycling();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        synchronized (this) {
            mActivityPaused = true;
        }
        // Cycling is stopped outside the lock; mActivityPaused was already set inside it, so a
        // pending initial-load notification will not restart it.
        mPromotedAppViewSwitcher.stopCycling();
    }

    @Override
    public void onClick(View v) {
        if (v == mPromotedAppViewSwitcher) {
            handlePromotedAppClick();
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void updateStateDependentUi(String assetId, LocalAssetInfo.AssetState newState) {
        // Ignore
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The header row arrives as an ordinary item click and is handled before the category
        // lookup.
        if (view == mPromotedAppViewSwitcher) {
            handlePromotedAppClick();
            return;
        }

        // Perform click action for the category.
        GetCategoriesResponse.Category category =
            (GetCategoriesResponse.Category) parent.getItemAtPosition(position);
        // The header was added with null data, so a null item is skipped here.
        if (category != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClass(this, TabbedAppBrowser.class);
            intent.setType(mAssetType.getMimeType());
            intent.putExtra("asset_category", category.getCategoryDisplay());

            String categoryId = category.getCategoryId();
            // The category id extra is optional and is added only when the category has one.
            if (categoryId != null) {
                intent.putExtra("asset_category_id", categoryId);
            }
            startActivity(intent);
        }
    }

    /**
     * Performs the click action for the currently shown promoted asset. Starts the asset info
     * activity with the asset id associated with the currently shown promoted asset.
     */
    private void handlePromotedAppClick() {
        String promotedAssetId = mPromotedAppViewSwitcher.getCurrentAssetId();
        // Null when the switcher shows no asset yet, and then the click does nothing.
        if (promotedAssetId != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClass(this, AssetInfoActivity.class);
            intent.putExtra("assetid", promotedAssetId);
            startActivity(intent);
        }
    }

    @Override
    public void notifyInitialLoadComplete(
            PromotedAssetSwitcherAdapter.PromotedAssetData promotedAssetData) {
        synchronized (this) {
            // If paused, onResume will start cycling later.
            if (!mActivityPaused) {
                mPromotedAppViewSwitcher.startCycling();
            }
        }

        showListView();
    }

    public void showListView() {
        findViewById(R.id.asset_list).setVisibility(View.VISIBLE);
        findViewById(R.id.fullscreen_loading_indicator).setVisibility(View.GONE);

    }
}
