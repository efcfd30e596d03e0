/*
 * Shows a carrier banner above a list of carrier-channel apps. onCreate wires up the views and the
 * list adapter, then registers a GetCarrierBannerAction as the auto-start action before starting
 * the setup chain. That action queues the carrier info request and shows the banner. It also hands
 * back a GetCarrierAppsAction, which queues an asset request filled into the shared adapter and
 * then reveals the list. Tapping the banner opens the asset browser, and tapping a list row opens
 * that asset's detail screen.
 */
package com.android.vending;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.api.AssetService;
import com.android.vending.api.GetCarrierInfoService;
import com.android.vending.model.Asset;
import com.android.vending.model.AssetRequest;
import com.android.vending.model.GetCarrierInfoResponse;
import com.android.vending.model.LocalAssetInfo;

/**
 * An activity that displays the featured carrier apps.
 */
public class CarrierChannelActivity extends BaseActivity 
    implements AdapterView.OnItemClickListener, View.OnClickListener {

    /** The carrier banner. */
    private ImageView mCarrierBanner;

    /** The list view displaying featured apps. */
    private ListView mListView;

    /** The adapter for the featured app list view. */
    private AssetItemAdapter mFeaturedAppAdapter;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Window features must be requested before setContentView adds content, so this call has
        // to stay above the layout inflation.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.carrier_channel);
        setupTitleBar(null, true);

        mCarrierBanner = (ImageView) findViewById(R.id.carrier_banner);
        mCarrierBanner.setOnClickListener(this);

        mListView = (ListView) findViewById(R.id.list_view);
        mListView.setOnItemClickListener(this);

        FrameLayout emptyView = (FrameLayout) findViewById(R.id.list_empty);
        TextView textEmptyView = (TextView) emptyView.findViewById(R.id.list_empty_text);
        textEmptyView.setText(R.string.no_featured_apps);
        // The list swaps to this frame, with its "no featured apps" text, whenever the adapter
        // reports no items.
        mListView.setEmptyView(emptyView);

        mFeaturedAppAdapter = new AssetItemAdapter(this, mHandler);
        mListView.setAdapter(mFeaturedAppAdapter);

        // setup carrier banner action
        GetCarrierBannerAction carrierBannerAction = new GetCarrierBannerAction(this);
        // Checks the cache before the action is registered, so a banner already held by the
        // carrier info service can be displayed without waiting for the chain.
        carrierBannerAction.tryLoadFromCacheAndDisplay();
        setAutoStartAction(carrierBannerAction);

        // Refreshes run only on a fresh launch; when the activity is recreated from saved state,
        // icicle is non-null and false is passed instead.
        boolean performRefreshes = icicle == null;
        startSetupActionChain(performRefreshes);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // reload the local asset info to update the list adapter about asset state changes.
        mFeaturedAppAdapter.reloadLocalAssetInfo(null);
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void updateStateDependentUi(String assetId, LocalAssetInfo.AssetState assetState) {
        // no-op
    }

    /**
     * @see android.view.View.OnClickListener
     */
    @Override
    public void onClick(View v) {
        // The banner is matched by reference, and every other clicked view falls through to
        // BaseActivity's handler.
        if(v == mCarrierBanner) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClass(this, AssetBrowserActivity.class);
            // With CLEAR_TOP, an AssetBrowserActivity already in the task is brought forward and
            // the activities above it are finished, instead of stacking a second copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        else {
            super.onClick(v);
        }
    }

    /**
     * {@inheritDoc}
     * <p>
     * This is called when a featured carrier app has been selected from the list.
     */
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        Asset asset = (Asset) parent.getItemAtPosition(position);
        // Rows that map to no asset are ignored rather than opening an empty detail screen.
        if(asset != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClass(this, AssetInfoActivity.class);
            // AssetInfoActivity receives the asset only through the "assetid" extra key.
            intent.putExtra("assetid", asset.getId());
            startActivity(intent);
        }
    }

    /**
     * Shows the list view for the featured app list.
     */
    public void showListView() {
        // Called from GetCarrierAppsAction once results arrive; it replaces the full-screen
        // loading indicator with the list and moves focus there.
        View assetListLayout = findViewById(R.id.asset_list);
        assetListLayout.setVisibility(View.VISIBLE);
        assetListLayout.requestFocus();

        findViewById(R.id.fullscreen_loading_indicator).setVisibility(View.GONE);
    }

    /**
     * An {@link com.android.vending.BaseActivity.BaseAction} that retrieves the carrier banner from
     * the Market Backend and displays it.
     */
    private class GetCarrierBannerAction extends CacheCheckingBaseAction {

        /**
         * Built when the action object is created, using the enclosing activity's request manager.
         */
        private GetCarrierInfoService mCarrierInfoService = new GetCarrierInfoService(
                mRequestManager);

        public GetCarrierBannerAction(BaseActivity context) {
            super(context);
        }

        @Override
        public void prepare() {
            mCarrierInfoService.queueRequest();
        }

        @Override
        public boolean isLoadedFromCache() {
            // The action counts as cached as soon as the service already holds a response.
            return mCarrierInfoService.hasResponse();
        }

        @Override
        protected BaseAction getSubAction() {
            // Chains the carrier app download behind the banner action.
            return new GetCarrierAppsAction(CarrierChannelActivity.this);
        }

        @Override
        protected void displayResults() {
            GetCarrierInfoResponse carrierInfoResponse = mCarrierInfoService.getResponse();

            Bitmap carrierBanner = carrierInfoResponse.getCarrierBanner();

            View titleArea = findViewById(R.id.title_area);

            // The title area stays hidden until the banner bitmap is set, so it never appears
            // empty.
            mCarrierBanner.setImageBitmap(carrierBanner);
            titleArea.setVisibility(View.VISIBLE);
        }
    }

    /**
     * An {@link BaseAction} downloading carrier apps.
     */
    private class GetCarrierAppsAction extends BaseAction {

        public GetCarrierAppsAction(BaseActivity context) {
            super(context);
        }

        @Override
        public void prepare() {
            AssetService service = new AssetService(mRequestManager, ServiceLocator
                    .getCacheManager());

            AssetRequest assetRequest = new AssetRequest();
            assetRequest.setRetrieveCarrierChannel(true);
            // The adapter itself receives the asset results, so displayResults only has to notify
            // it and reveal the list.
            service.queueGetAssets(assetRequest, mFeaturedAppAdapter);
        }

        @Override
        protected void displayResults() {
            // TODO: inform user if no featured apps found
            mFeaturedAppAdapter.notifyDataSetChanged();
            showListView();
        }
    }
}
