/*
 * Base screen for a scrolling, paged list of assets with a loading or error footer, whose
 * subclasses supply the request and react to each completed lookup. onCreate builds the ListView,
 * footer, adapter and a LookupAssetsAction that BaseActivity starts automatically, and finishSetup
 * must then be called to attach the adapter. The action queues the subclass's AssetRequest on
 * mAssetService with the adapter as the target for results, then records the total count and calls
 * onLookupAssetsComplete. mStartIndex and mDisplayingFooterView are shared by the action, the
 * footer helpers and getLookupAssetsActionToRestart.
 */
package com.android.vending;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.api.AssetService;
import com.android.vending.model.Asset;
import com.android.vending.model.AssetRequest;
import com.android.vending.model.LocalAssetInfo;
import com.android.vending.util.Util;

public abstract class AssetListActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    protected static final int NUM_ENTRIES_PER_REQUEST = 10;

    protected AssetItemAdapter mAssetAdapter;
    protected LookupAssetsAction mLookupAssetsAction;
    protected AssetService mAssetService;
    protected View mFooterView;
    protected View mLoadingFooter;
    protected View mErrorFooter;
    /**
     * Tracks whether mFooterView is attached after finishSetup, so the show and hide helpers add
     * or remove it at most once.
     */
    protected boolean mDisplayingFooterView;
    /**
     * Total number of matching assets as reported by the service after each finished lookup, which
     * can be larger than the number loaded.
     */
    protected long mNumMatchingAssets;
    /**
     * Offset of the first asset for the next lookup: 0 on create and restart, and the adapter
     * count in loadMore, so with 20 assets loaded the next page starts at 20.
     */
    protected int mStartIndex;
    protected ListView mListView;
    protected FrameLayout mNoAssetsView;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Setup the service objects
        mAssetService = new AssetService(mRequestManager, ServiceLocator.getCacheManager());

        // Set the content view
        setupContentView();
        
        // Setup title
        TextView currentAction = (TextView) findViewById(R.id.current_action);
        currentAction.setText(getLoadingString());

        // Find the ListView
        mListView = (ListView) findViewById(R.id.list_view);
        mListView.setOnItemClickListener(this);

        // This is required to support the buy button, cancel download button and other buttons in the list
        mListView.setItemsCanFocus(true);

        // Obtain the "empty" view
        mNoAssetsView = (FrameLayout) findViewById(R.id.list_empty);
        mListView.setEmptyView(mNoAssetsView);

        // Inflate the ListView footer view
        mFooterView = Util.inflateView(R.layout.asset_list_footer, this, null);
        // The footer is added before finishSetup calls setAdapter, because older ListView versions
        // only accept footers before an adapter is set. Passing null data with isSelectable false
        // keeps clicks on it away from onItemClick.
        mListView.addFooterView(mFooterView, null, false);
        mLoadingFooter = mFooterView.findViewById(R.id.loading_more);
        mErrorFooter = mFooterView.findViewById(R.id.error_footer);

        // Now create the adapter that translates record data into Views as needed.
        mAssetAdapter = getAssetListAdapter();

        // Show the ListView
        mListView.setVisibility(View.VISIBLE);

        // Wire up various buttons.
        Button retryButton = (Button) mErrorFooter.findViewById(R.id.retry_button);
        retryButton.setOnClickListener(mErrorFooterClickListener);

        // Setup the on scroll listener
        mListView.setOnScrollListener(mOnListViewScrollListener);

        // Create the data loading action.
        mStartIndex = 0;
        // Created here but not started; setAutoStartAction below leaves the start to BaseActivity.
        mLookupAssetsAction = new LookupAssetsAction();

        // The intent's MIME type picks the asset type, and any unrecognized or null type falls
        // back to APPLICATION.
        setAssetType(AssetTypeData.getAssetForMimeType(getIntent().getType()).getAssetType());

        // If there isn't another screen for the user to select right now, begin loading the data.
        setAutoStartAction(mLookupAssetsAction);
    }

    /**
     * Subclasses may use another layout, but it must contain every view id that onCreate looks up.
     */
    protected void setupContentView() {
        setContentView(R.layout.asset_list);
    }

    /**
     * Initialize the screen and ListView bindings after the subclass has been initialized.
     */
    public void finishSetup() {
        mListView.setAdapter(mAssetAdapter);
        // Detaches the footer that onCreate added, so the list starts without it, matching
        // mDisplayingFooterView being false.
        mListView.removeFooterView(mFooterView);

        // The ListView's own empty view would hide header rows on an empty list, so it is detached
        // and mNoAssetsView is shown or hidden by hand after each data change.
        if (isAlwaysShowListHeaders()) {
            mListView.setEmptyView(null);
            mNoAssetsView.setVisibility(View.GONE);
            mAssetAdapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    if (mAssetAdapter.isEmpty()) {
                        mNoAssetsView.setVisibility(View.VISIBLE);
                    } else {
                        mNoAssetsView.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    protected int getLoadingString() {
        return R.string.loading;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When resuming this search, reload the local info.
        mAssetAdapter.reloadLocalAssetInfo(null);
    }

    /**
     * Gets the list view.
     */
    public ListView getListView() {
        return mListView;
    }

    /**
     * Handles a click on the item at the given position in the ListView. This
     * opens the {@link AssetInfoActivity}.
     * {@inheritDoc}
     */
    public void onItemClick(AdapterView parent, View v, int position, long id) {
        // We have to get the item from the Adapter since the view may be null
        // if it is a header or footer
        Asset asset = (Asset) parent.getItemAtPosition(position);
        // The footer was added with null data, so a click on it gives a null item and is ignored
        // here.
        if (asset != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClass(this, AssetInfoActivity.class);
            intent.putExtra("assetid", asset.getId());
            startActivity(intent);
        }
    }

    /**
     * @see android.widget.ListView#setEmptyView(android.view.View)
     */
    public void setEmptyView(View view) {
        // Does not replace the ListView's empty view: it hides the default text and adds the view
        // inside mNoAssetsView, so each call adds one more child.
        mNoAssetsView.findViewById(R.id.list_empty_text).setVisibility(View.GONE);
        mNoAssetsView.addView(view);
    }
    
    public void setAssetService(AssetService assetService) {
        mAssetService = assetService;
    }
    
    protected AssetItemAdapter getAssetListAdapter() {
        // Called once from onCreate; subclasses override it to supply a differently configured
        // adapter.
        return new AssetItemAdapter(this, mHandler);
    }

    protected int mFirstCell;
    private AbsListView.OnScrollListener mOnListViewScrollListener = new AbsListView.OnScrollListener() {
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
            // mFirstCell starts at 0, so with firstVisibleItem 3 and 5 rows visible this calls
            // checkToLoadMore(8), the position just past the last visible row.
            if (firstVisibleItem != mFirstCell) {
                checkToLoadMore(firstVisibleItem + visibleItemCount);
            } else {
                mFirstCell = firstVisibleItem;
            }
        }
        
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    };

    private View.OnClickListener mErrorFooterClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            retryExecutingAction();
        }
    };
    
    public abstract void onLookupAssetsComplete();

    public abstract AssetRequest getAssetRequest();

    protected abstract boolean isAlwaysShowListHeaders();

    protected void showLoadingFooter() {
        // With an empty list and no forced headers the footer stays hidden, because the first page
        // uses the fullscreen indicator instead.
        if (mAssetAdapter.getCount() != 0 || isAlwaysShowListHeaders()) {
            mLoadingFooter.setVisibility(View.VISIBLE);
            mErrorFooter.setVisibility(View.GONE);

            if (!mDisplayingFooterView) {
                mListView.addFooterView(mFooterView, null, false);
                mDisplayingFooterView = true;
            }
        }
    }
    
    protected void hideLoadingFooter() {
        mLoadingFooter.setVisibility(View.GONE);
        mErrorFooter.setVisibility(View.GONE);

        if (mDisplayingFooterView) {
            mListView.removeFooterView(mFooterView);
            mDisplayingFooterView = false;
        }
    }

    /**
     * Unlike showLoadingFooter this does not check the adapter count; displayErrorUi only calls it
     * when the list already has items.
     */
    protected void showErrorFooter() {
        mLoadingFooter.setVisibility(View.GONE);
        mErrorFooter.setVisibility(View.VISIBLE);

        if (!mDisplayingFooterView) {
            mListView.addFooterView(mFooterView, null, false);
            mDisplayingFooterView = true;
        }
    }
    
    protected void hideErrorFooter() {
        mLoadingFooter.setVisibility(View.GONE);
        mErrorFooter.setVisibility(View.GONE);

        if (mDisplayingFooterView) {
            mListView.removeFooterView(mFooterView);
            mDisplayingFooterView = false;
        }
    }

    /**
     * Does nothing in this class; it is the only call made from the scroll listener.
     */
    protected void checkToLoadMore(int currentBottomVisibleItem) {
    }

    public void updateStateDependentUi(String assetId, LocalAssetInfo.AssetState newState) {
        // newState is ignored; only the local info of the given asset is reloaded in the adapter.
        mAssetAdapter.reloadLocalAssetInfo(assetId);
    }

    /**
     * Maps BaseAction's waiting and error UI onto the list footer once assets are shown, so
     * already loaded rows stay visible.
     */
    protected class LookupAssetsAction extends BaseAction {
        public LookupAssetsAction() {
            super(AssetListActivity.this);
        }

        public void loadMore() {
            // A lookup that is already running is left alone, so repeated scroll events cannot
            // queue overlapping requests.
            if (!isActive()) {
                mStartIndex = mAssetAdapter.getCount();
                start();
            }
        }

        @Override
        public void prepare() {
            // Only queues the request, with the adapter as the receiver of the results.
            prepareRequest();
        }

        @Override
        public void displayResults() {
            // Read after the request has completed, so it reflects the latest response.
            mNumMatchingAssets = mAssetService.getNumTotalAssets();
            mAssetAdapter.notifyDataSetChanged();
            findViewById(R.id.asset_list);
            onLookupAssetsComplete();
        }

        @Override
        protected void displayWaitingUi() {
            super.displayWaitingUi();
            showLoadingFooter();
        }

        @Override
        protected void hideWaitingUi() {
            super.hideWaitingUi();
            hideLoadingFooter();
        }

        @Override
        protected void displayErrorUi(Throwable error) {
            // With nothing loaded the base error UI is used; otherwise the error footer and its
            // retry button appear below the existing items.
            if (mAssetAdapter.getCount() == 0) {
                super.displayErrorUi(error);
            } else {
                showErrorFooter();
            }
        }
        
        @Override
        protected void hideErrorUi() {
            super.hideErrorUi();
            hideErrorFooter();
        }
    }

    protected BaseAction getLookupAssetsActionToRestart() {
        // A running lookup is cancelled and a new instance takes its place, so the busy one is
        // never handed back to be restarted.
        if (mLookupAssetsAction.isActive()) {
            mLookupAssetsAction.cancel();
            mLookupAssetsAction = new LookupAssetsAction();
        }

        showInitialAssetsLoadIndicator();
        // Clearing the adapter and resetting mStartIndex make the restarted lookup fetch the first
        // page into an empty list.
        mAssetAdapter.clearAllAssets();
        mAssetAdapter.notifyDataSetInvalidated();
        mStartIndex = 0;

        return mLookupAssetsAction;
    }

    /**
     * Shows the loading indicator for the first page of assets.
     */
    protected void showInitialAssetsLoadIndicator() {
        // When headers must stay visible the footer spinner is used; otherwise the whole list is
        // hidden behind the fullscreen loading indicator.
        if (isAlwaysShowListHeaders()) {
            showLoadingFooter();
        } else {
            findViewById(R.id.asset_list).setVisibility(View.GONE);
            findViewById(R.id.fullscreen_loading_indicator).setVisibility(View.VISIBLE);
        }
    }

    protected void prepareRequest() {
        // The subclass builds the request, and the adapter is passed as the place the returned
        // assets go.
        AssetRequest assetRequest = getAssetRequest();
        mAssetService.queueGetAssets(assetRequest, mAssetAdapter);
    }
}
