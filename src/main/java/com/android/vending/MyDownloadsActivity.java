/*
 * Shows the user's assets in one list with two sections: assets whose local state is download
 * pending, downloading or installing, and installed assets that are not bundled. A loader action
 * queues one my-downloads request whose results go to the resting adapter. divertAssets then
 * splits the merged assets by state into the downloading and resting adapters' lists and keeps one
 * DownloadProgress per downloading asset. MyDownloadsAdapter joins the two adapters into a single
 * list with section headers and maps each list position back to an index in the right adapter.
 * State changes arrive through updateStateDependentUi, which reloads local info and then either
 * re-splits the assets or schedules a full reload.
 */
package com.android.vending;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.api.AssetService;
import com.android.vending.api.LocalAssetDatabase;
import com.android.vending.api.RequestManager;
import com.android.vending.cache.CacheManager;
import com.android.vending.controller.DialogAccessor;
import com.android.vending.model.Asset;
import com.android.vending.model.LocalAssetInfo;
import com.android.vending.util.AssetUtil;
import com.android.vending.util.Log;
import com.android.vending.util.RequestIntervalUtil;
import com.android.vending.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This activity shows all of the downloads/installs that are in progress or
 * installed.
 */
public class MyDownloadsActivity extends BaseActivity implements
        AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener,
        View.OnCreateContextMenuListener {
    /**
     * Request code for the uninstall screen; onActivityResult matches it to reload local asset
     * info once an uninstall returns RESULT_OK.
     */
    private static final int UNINSTALL_REQUEST = 0;

    private ListView mListView;
    private MyDownloadsAdapter mMyDownloadsAdapter;
    /**
     * Receives the loaded my-downloads results; after divertAssets runs, its list holds only
     * installed, non-bundled assets.
     */
    private AssetItemAdapter mRestingAssetAdapter;
    /**
     * Filled by divertAssets from assets whose state is download pending, downloading or
     * installing.
     */
    private AssetItemAdapter mDownloadingAssetAdapter;

    private DialogAccessor mNotificationOptionsAccessor;

    /**
     * One DownloadProgress per asset id in the downloading section. divertAssets rebuilds it, and
     * onPause, onDestroy and forceReloadMyDownloads release its entries.
     */
    private Map<String, DownloadProgress> mDownloadProgresses
            = new HashMap<String, DownloadProgress>();

    /**
     * Both item adapters must exist before MyDownloadsAdapter is built, because its constructor
     * registers an observer on each of them. Each item adapter ends up with two observers: one
     * that re-splits assets and one that refreshes the combined list.
     */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.my_downloads_activity);

        final String title = getString(R.string.my_downloads_section)
                .toLowerCase();
        setupTitleBar(title, true);

        // Initialize notification options dialog
        mNotificationOptionsAccessor = new NotificationOptionsAccessor();
        registerDialog(mNotificationOptionsAccessor);

        // Create the resting asset adapter
        mRestingAssetAdapter = new AssetItemAdapter(this, mHandler);
        mRestingAssetAdapter.setViewType(AssetItemAdapter.ViewType.SNIPPET_LIST_VIEW);

        // Create the downloads adapter
        mDownloadingAssetAdapter = new AssetItemAdapter(this, mHandler);
        mDownloadingAssetAdapter.setViewType(AssetItemAdapter.ViewType.DOWNLOAD_SNIPPET_LIST_VIEW);

        // Create the adapter that shows all resting and downloading assets
        mMyDownloadsAdapter = new MyDownloadsAdapter();

        // Add listeners for updating the downloading/resting mapping
        DataSetObserver dsObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                // divertAssets notifies only the combined adapter, not the two item adapters, so
                // this observer does not re-enter itself.
                divertAssets();
            }
        };

        mRestingAssetAdapter.registerDataSetObserver(dsObserver);
        mDownloadingAssetAdapter.registerDataSetObserver(dsObserver);

        // Create the list view
        mListView = (ListView) findViewById(R.id.list_view);
        mListView.setAdapter(mMyDownloadsAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setEmptyView(findViewById(R.id.list_empty));
        registerForContextMenu(mListView);

        setAutoStartAction(new MyDownloadsLoader());
        // The argument is true only on a fresh start, not when the activity is rebuilt from saved
        // state.
        startSetupActionChain(icicle == null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        addTouchDelegate(mSearchButton, R.dimen.search_button_touch_padding);
        // Rebinds progress state that may have changed while paused, then redraws the list.
        refreshDownloadProgresses();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A null id reloads local info for every asset, since install states may have changed
        // while the activity was stopped.
        mRestingAssetAdapter.reloadLocalAssetInfo(null);
        mDownloadingAssetAdapter.reloadLocalAssetInfo(null);
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // Header rows give a null asset, so clicking a header does nothing.
        final Asset asset = mMyDownloadsAdapter.getAsset(position);
        if (asset != null) {
            showAsset(asset);
        }
    }

    private void showAsset(Asset asset) {
        Intent intent = new Intent(Intent.ACTION_VIEW).setClass(
                this, AssetInfoActivity.class);
        intent.putExtra("assetid", asset.getId());
        startActivity(intent);
    }

    /**
     * If the asset has no launch intent, an alert with the asset title is shown instead of
     * starting anything.
     */
    private void launchAsset(Asset asset) {
        final Intent launchIntent = getLaunchIntent(asset);
        if (launchIntent != null) {
            startActivity(launchIntent);
        } else {
            String msg = getString(R.string.notlaunched, asset.getTitle());
            String title = getString(R.string.notlaunched_title);
            displayAlertMessage(title, msg);
        }
    }

    /**
     * "assetidserver" always carries the asset's own id. "assetid" carries the server id from
     * local info when there is any, and falls back to the same asset id otherwise.
     */
    private void uninstallAsset(Asset asset) {
        final Intent intent = new Intent(Intent.ACTION_VIEW)
                .setClass(getContext(), UninstallActivity.class);
        String assetId = asset.getId();
        intent.putExtra("assetidserver", assetId);
        if (asset.hasLocalAssetInfo()) {
            assetId = asset.getLocalAssetInfo().getServerId();
        }
        intent.putExtra("assetid", assetId);
        startActivityForResult(intent, UNINSTALL_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == UNINSTALL_REQUEST
                && resultCode == RESULT_OK) {
            mRestingAssetAdapter.reloadLocalAssetInfo(null);
            mDownloadingAssetAdapter.reloadLocalAssetInfo(null);
        }
    }

    public void onItemSelected(AdapterView parent, View view, int position,
            long id) {
        // Nothing for now
    }

    public void onNothingSelected(AdapterView parent) {
        // Nothing for now
    }

    /**
     * Makes the my-downloads menu group visible on top of whatever the base class adds, and keeps
     * the base class's return value.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean parentReturn = super.onCreateOptionsMenu(menu);
        menu.setGroupVisible(R.id.mydownloads_grp, true);
        return parentReturn;
    }

    /**
     * The notifications item opens the notification options dialog; every other item goes to the
     * base class.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.notifications_item:
                displayDialog(mNotificationOptionsAccessor);
                return true;
            default:
                return super.onMenuItemSelected(featureId, item);
        }
    }

    /**
     * Menu item ids reuse the string resource ids, and onContextItemSelected switches on those
     * same values. Cancel appears only while downloading. Open and uninstall appear only for
     * installed assets, Open is disabled when no launch intent exists, and uninstall is added only
     * when AssetUtil allows it.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        final Asset asset = getAssetForMenuInfo(menuInfo);
        if (asset != null) {
            menu.setHeaderTitle(asset.getTitle());

            if (asset.isDownloading()) {
                menu.add(0, R.string.cancel_download, 0, R.string.cancel_download);
            }
            menu.add(0, R.string.details, 0, R.string.details);
            if (asset.isInstalled()) {
                final MenuItem openItem = menu.add(0, R.string.open_application, 0, R.string.open_application);
                if (!hasLaunchIntent(asset)) {
                    openItem.setEnabled(false);
                }
                if (AssetUtil.canUninstall(this, asset)) {
                    menu.add(0, R.string.uninstall, 0, AssetUtil.getUninstallActionLabel(this, asset, true));
                }
            }
        }
    }

    /**
     * Returns false when the menu's row has no asset, such as a header or menuInfo of an
     * unexpected type.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
        final Asset asset = getAssetForMenuInfo(menuInfo);
        if (asset == null) {
            return false;
        }

        switch (item.getItemId()) {
            case R.string.cancel_download:
                ServiceLocator.getAssetDownloader().cancelDownload(asset.getId(), this);
                return true;
            case R.string.details:
                showAsset(asset);
                return true;
            case R.string.open_application:
                launchAsset(asset);
                return true;
            case R.string.uninstall:
                uninstallAsset(asset);
                return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Returns null for header positions, since getAsset gives null there, and for menuInfo that is
     * not an AdapterContextMenuInfo.
     */
    private Asset getAssetForMenuInfo(ContextMenu.ContextMenuInfo menuInfo) {
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            int itemPosition = info.position;
            Asset asset = mMyDownloadsAdapter.getAsset(itemPosition);
            return asset;
        } catch (ClassCastException e) {
            Log.e("bad menuInfo", e);
        }
        return null;
    }

    /**
     * Reloads local info for the changed asset in both adapters and refreshes its progress row. If
     * an active-download state arrives for an asset that neither adapter holds yet, the local
     * lists cannot place it, so a full reload is scheduled. Otherwise the existing assets are
     * re-split by their new states.
     */
    @Override
    public void updateStateDependentUi(String assetId,
            LocalAssetInfo.AssetState newState) {
        mRestingAssetAdapter.reloadLocalAssetInfo(assetId);
        mDownloadingAssetAdapter.reloadLocalAssetInfo(assetId);
        if (mDownloadProgresses.containsKey(assetId)) {
            mDownloadProgresses.get(assetId).refresh();
        }
        if (!containsAsset(assetId)
                && (newState == LocalAssetInfo.AssetState.DOWNLOAD_PENDING
                        || newState == LocalAssetInfo.AssetState.DOWNLOADING
                        || newState == LocalAssetInfo.AssetState.INSTALLING)) {
            // Removing the pending callback first debounces bursts of state changes into a single
            // reload, 250 ms after the last one.
            mHandler.removeCallbacks(mPendingDownloadReloadRunnable);
            mHandler.postDelayed(mPendingDownloadReloadRunnable,
                    PENDING_DOWNLOAD_RELOAD_DELAY_MS);
        } else {
            divertAssets();
        }
    }

    /**
     * A null id matches nothing. Otherwise it checks the resting list and then the downloading
     * list.
     */
    private boolean containsAsset(String assetId) {
        if (assetId == null) {
            return false;
        }
        if (containsAsset(mRestingAssetAdapter.getAssets(), assetId)) {
            return true;
        }
        return containsAsset(mDownloadingAssetAdapter.getAssets(), assetId);
    }

    private boolean containsAsset(List<Asset> assets, String assetId) {
        for (final Asset asset : assets) {
            // Matches either the server id or the local id, since an asset may be known by either
            // one.
            if (assetId.equals(asset.getId()) || assetId.equals(asset.getLocalId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the full reload only when no action is executing. While one is running it reposts
     * itself every 250 ms until the action is done.
     */
    private final Runnable mPendingDownloadReloadRunnable = new Runnable() {
        @Override
        public void run() {
            if (mExecutingAction != null) {
                // Retry once the running action has finished.
                mHandler.postDelayed(this, PENDING_DOWNLOAD_RELOAD_DELAY_MS);
            } else {
                forceReloadMyDownloads();
            }
        }
    };

    private static final long PENDING_DOWNLOAD_RELOAD_DELAY_MS = 250L;

    /**
     * Invalidates the cached my-downloads data so the new loader fetches fresh results. Progress
     * trackers are destroyed and both adapters are cleared before the loader starts, so no stale
     * row or progress outlives the reload.
     */
    private void forceReloadMyDownloads() {
        AssetService assetService = new AssetService(null, ServiceLocator.getCacheManager());
        assetService.invalidateMyDownloads();
        for (DownloadProgress downloadProgress : mDownloadProgresses.values()) {
            downloadProgress.destroy();
        }
        mDownloadProgresses.clear();
        mRestingAssetAdapter.clearAllAssets();
        mDownloadingAssetAdapter.clearAllAssets();
        new MyDownloadsLoader().start();
    }

    /**
     * Only refreshes existing trackers; it does not create or drop any, which is left to
     * divertAssets.
     */
    private void refreshDownloadProgresses() {
        Collection<DownloadProgress> progresses = mDownloadProgresses.values();
        for (DownloadProgress progress : progresses) {
            progress.refresh();
        }
        mMyDownloadsAdapter.notifyDataSetChanged();
    }

    /**
     * Merges both adapters' assets, then routes each one by local state: active states go to the
     * downloading section, installed non-bundled assets go to the resting section, and the rest
     * are dropped. The adapters' own lists are rewritten in place, and only the combined adapter
     * is notified.
     */
    public void divertAssets() {
        final List<Asset> restingAssets = mRestingAssetAdapter.getAssets();
        final List<Asset> downloadingAssets = mDownloadingAssetAdapter.getAssets();
        final Map<String, Asset> mergedAssets = new LinkedHashMap<String, Asset>();
        // Downloading assets go in first. A duplicate key keeps the position of its first
        // insertion, but LinkedHashMap takes the later value, so the resting copy wins while order
        // follows the downloading list.
        collectAssets(mergedAssets, downloadingAssets);
        collectAssets(mergedAssets, restingAssets);
        final List<Asset> filteredDownloadingAssets = new ArrayList<Asset>();
        final List<Asset> filteredRestingAssets = new ArrayList<Asset>();
        final Map<String, DownloadProgress> retainedProgresses = new HashMap<String, DownloadProgress>();

        for (final Asset asset : mergedAssets.values()) {
            if (shouldAppearInDownloadingSection(asset)) {
                filteredDownloadingAssets.add(asset);
                final String assetId = asset.getId();
                // An existing tracker is reused so its bound view and state survive the re-split.
                // Only newly downloading assets get a new one.
                DownloadProgress downloadProgress = mDownloadProgresses.get(assetId);
                if (downloadProgress == null) {
                    downloadProgress = new DownloadProgress(this, asset, new Handler());
                }
                retainedProgresses.put(assetId, downloadProgress);
            } else if (shouldAppearInInstalledSection(asset)) {
                filteredRestingAssets.add(asset);
            }
        }
        // Trackers for assets that have left the downloading section are destroyed before the map
        // is replaced, so none is dropped without being released.
        for (final Map.Entry<String, DownloadProgress> entry : mDownloadProgresses.entrySet()) {
            if (!retainedProgresses.containsKey(entry.getKey())) {
                entry.getValue().destroy();
            }
        }
        mDownloadProgresses.clear();
        mDownloadProgresses.putAll(retainedProgresses);

        downloadingAssets.clear();
        downloadingAssets.addAll(filteredDownloadingAssets);
        restingAssets.clear();
        restingAssets.addAll(filteredRestingAssets);

        // Collections.sort is stable, so updates move to the top and all other assets keep their
        // merged order.
        Collections.sort(restingAssets, myDownloadsComparator);

        mMyDownloadsAdapter.notifyDataSetChanged();
    }

    private void collectAssets(final Map<String, Asset> mergedAssets, List<Asset> sourceAssets) {
        for (final Asset asset : sourceAssets) {
            if (asset != null) {
                mergedAssets.put(buildAssetKey(asset), asset);
            }
        }
    }

    /**
     * The server id is preferred; the local id is the fallback key for assets without one.
     */
    private String buildAssetKey(final Asset asset) {
        final String assetId = asset.getId();
        return assetId != null ? assetId : asset.getLocalId();
    }

    /**
     * Returns false when no local info can be resolved, so assets without local state never show
     * as downloading.
     */
    private boolean shouldAppearInDownloadingSection(final Asset asset) {
        final LocalAssetInfo localAssetInfo = resolveLocalAssetInfo(asset);
        if (asset == null || localAssetInfo == null) {
            return false;
        }
        final LocalAssetInfo.AssetState state = localAssetInfo.getState();
        return state == LocalAssetInfo.AssetState.DOWNLOAD_PENDING
                || state == LocalAssetInfo.AssetState.DOWNLOADING
                || state == LocalAssetInfo.AssetState.INSTALLING;
    }

    /**
     * Bundled assets are excluded even when installed.
     */
    private boolean shouldAppearInInstalledSection(final Asset asset) {
        final LocalAssetInfo localAssetInfo = resolveLocalAssetInfo(asset);
        if (asset == null || localAssetInfo == null) {
            return false;
        }
        if (asset.isBundledAsset()) {
            return false;
        }
        return localAssetInfo.getState() == LocalAssetInfo.AssetState.INSTALLED;
    }

    private LocalAssetInfo resolveLocalAssetInfo(final Asset asset) {
        return InstalledAssetStateResolver.resolve(this, asset);
    }

    /**
     * Sorts update assets before non-updates. For example, a1 as an update and a2 as not gives 0 -
     * 1 = -1, so a1 comes first; two assets of the same kind compare as 0.
     */
    private static final Comparator<Asset> myDownloadsComparator = new Comparator<Asset>() {
        @Override
        public int compare(Asset a1, Asset a2) {
            return (a2.isUpdate() ? 1 : 0) - (a1.isUpdate() ? 1 : 0);
        }
    };


    /**
     * Action that loads the my-downloads list into the resting adapter and then splits it by state
     * for display.
     */
    private class MyDownloadsLoader extends BaseAction {
        private static final String PREF_LAST_MY_DOWNLOADS_CHECK =
                "last_my_downloads_check";

        // Preference settings
        private long mLastMyDownloadsCheck = -1;
        private SharedPreferences mPrefs;

        private final AssetService mAssetService;

        private PackageManager mPackageManager;

        /**
         * Reads the stored last-check time from the "vending_preferences" file and builds a
         * service subclass whose response handler also records bundled assets.
         */
        public MyDownloadsLoader() {
            super(MyDownloadsActivity.this);
            mPrefs = MyDownloadsActivity.this.getSharedPreferences(
                    "vending_preferences", Context.MODE_PRIVATE);
            mLastMyDownloadsCheck = mPrefs.getLong(
                    PREF_LAST_MY_DOWNLOADS_CHECK, -1);
            mAssetService = new MyDownloadsAssetService(mActionRequestManager, ServiceLocator.getCacheManager());
            mPackageManager = MyDownloadsActivity.this.getContext()
                    .getPackageManager();
        }

        /**
         * At most once per PENDING_DOWNLOADS_KICK interval, it looks up locally pending downloads.
         * When there are any, it invalidates the cached list so the request reaches the server and
         * records the time. The ids are passed with the request, and they stay null when the
         * interval has not passed.
         */
        @Override
        public void prepare() {
            String[] pendingDownloadAssetIds = null;
            if (RequestIntervalUtil.intervalPassed(MyDownloadsActivity.this,
                    RequestIntervalUtil.IntervalType.PENDING_DOWNLOADS_KICK)) {
                final LocalAssetDatabase localAssetDb = ServiceLocator.getLocalAssetDatabase();
                pendingDownloadAssetIds = localAssetDb.getAssetsForAssetState(LocalAssetInfo.AssetState.DOWNLOAD_PENDING);
                if (pendingDownloadAssetIds != null && pendingDownloadAssetIds.length > 0) {
                    mAssetService.invalidateMyDownloads();
                    // The timestamp is stored only when pending ids were found, so with none
                    // pending the check runs again on the next load.
                    RequestIntervalUtil.setLastRequestTimestamp(MyDownloadsActivity.this,
                            RequestIntervalUtil.IntervalType.PENDING_DOWNLOADS_KICK.getPreferencesKey(),
                            System.currentTimeMillis());
                }
            }

            mAssetService.queueGetMyDownloads(mRestingAssetAdapter, pendingDownloadAssetIds);
        }

        /**
         * Splits the freshly loaded assets into sections before showing the list and hiding the
         * loading indicator.
         */
        @Override
        public void displayResults() {
            mRestingAssetAdapter.getAssets();

            divertAssets();
            mListView.setVisibility(View.VISIBLE);
            mListView.requestFocus();
            findViewById(R.id.fullscreen_loading_indicator).setVisibility(View.GONE);
        }

        /**
         * Hides the whole content area and shows the full-screen loading indicator while the
         * action waits.
         */
        @Override
        protected void displayWaitingUi() {
            super.displayWaitingUi();
            // Show the throbber
            findViewById(R.id.content).setVisibility(View.GONE);
            findViewById(R.id.fullscreen_loading_indicator)
                    .setVisibility(View.VISIBLE);
        }

        /**
         * Reverses displayWaitingUi and gives focus back to the content.
         */
        @Override
        protected void hideWaitingUi() {
            super.hideWaitingUi();
            final View view = findViewById(R.id.content);
            view.setVisibility(View.VISIBLE);
            view.requestFocus();
            findViewById(R.id.fullscreen_loading_indicator).setVisibility(View.GONE);
        }

        /**
         * Returns the installed version code, or null when the package is not installed.
         */
        private Integer getVersionCode(String applicationPackageName) {
            try {
                return mPackageManager
                        .getPackageInfo(applicationPackageName, 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }
    }

    /**
     * Position layout: when there are D downloading assets (D > 0), position 0 is the downloading
     * header and positions 1 to D are those assets. Next comes a resting header, shown only if the
     * downloading section exists, followed by the resting assets. For example, D=2 and R=3 gives 7
     * rows: header, 2 downloads, header, 3 resting. With D=0 the resting assets start at position
     * 0 with no header.
     */
    private class MyDownloadsAdapter extends BaseAdapter {
        private static final int VIEW_TYPE_HEADER = 0;
        private static final int VIEW_TYPE_DOWNLOADING_SNIPPET = 1;
        private static final int VIEW_TYPE_RESTING_SNIPPET = 2;

        private static final int ITEM_TYPE_DOWNLOADING_HEADER = 0;
        private static final int ITEM_TYPE_DOWNLOADING_ASSET = 1;
        private static final int ITEM_TYPE_RESTING_HEADER = 2;
        private static final int ITEM_TYPE_RESTING_ASSET = 3;

        /**
         * Forwards change and invalidation events from both item adapters to the list view.
         */
        public MyDownloadsAdapter() {
            mDownloadingAssetAdapter.registerDataSetObserver(mDataSetObserver);
            mRestingAssetAdapter.registerDataSetObserver(mDataSetObserver);
        }

        /**
         * Follows the layout above: D+1 rows for the downloading section when D > 0, plus R and
         * the optional resting header when R > 0. Both sections empty gives 0, which lets the list
         * show its empty view.
         */
        @Override
        public int getCount() {
            int downloadingSectionSize = 0;
            if (mDownloadingAssetAdapter.getCount() > 0) {
                downloadingSectionSize += mDownloadingAssetAdapter.getCount() + 1;
            }

            if (mRestingAssetAdapter.getCount() > 0) {
                return downloadingSectionSize + mRestingAssetAdapter.getCount() + getRestingHeader();
            }

            return downloadingSectionSize;
        }

        public Asset getAsset(int position) {
            final int itemType = getItemType(position);
            switch (itemType) {
                case ITEM_TYPE_DOWNLOADING_ASSET:
                    return mDownloadingAssetAdapter.getAsset(getInternalIndex(position));

                case ITEM_TYPE_RESTING_ASSET:
                    return mRestingAssetAdapter.getAsset(getInternalIndex(position));

                case ITEM_TYPE_DOWNLOADING_HEADER:
                case ITEM_TYPE_RESTING_HEADER:
                default:
                    return null;
            }
        }

        public Object getItem(int position) {
            final int itemType = getItemType(position);
            switch (itemType) {
                case ITEM_TYPE_DOWNLOADING_ASSET:
                    return mDownloadingAssetAdapter.getItem(getInternalIndex(position));

                case ITEM_TYPE_RESTING_ASSET:
                    return mRestingAssetAdapter.getItem(getInternalIndex(position));

                case ITEM_TYPE_DOWNLOADING_HEADER:
                case ITEM_TYPE_RESTING_HEADER:
                default:
                    return null;
            }
        }

        /**
         * Headers get fixed ids -1 and -2 so they never clash with each other.
         */
        public long getItemId(int position) {
            final int itemType = getItemType(position);
            switch (itemType) {
                case ITEM_TYPE_DOWNLOADING_HEADER:
                    return -1;

                case ITEM_TYPE_RESTING_HEADER:
                    return -2;

                case ITEM_TYPE_DOWNLOADING_ASSET:
                    return mDownloadingAssetAdapter.getItemId(getInternalIndex(position));

                case ITEM_TYPE_RESTING_ASSET:
                    return mRestingAssetAdapter.getItemId(getInternalIndex(position));



                default:
                    return 0;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int internalIndexDownloading;
            int internalIndexResting;

            final int itemType = getItemType(position);

            switch (itemType) {
                case ITEM_TYPE_DOWNLOADING_HEADER:
                    if (convertView == null) {
                        convertView = Util.inflateView(R.layout.asset_info_section_header,
                        MyDownloadsActivity.this, mListView);
                    }
                    ((TextView) convertView).setText(R.string.downloading_section);
                    break;

                // The tracker is rebound on every call because recycled row views change position.
                // This keeps progress updates going to the row currently showing that asset.
                case ITEM_TYPE_DOWNLOADING_ASSET:
                    internalIndexDownloading = getInternalIndex(position);
                    convertView = mDownloadingAssetAdapter.getView(
                            internalIndexDownloading, convertView, parent);
                    {
                        final Asset asset = getAsset(position);
                        if (asset != null) {
                            final String assetId = asset.getId();
                            if (mDownloadProgresses.containsKey(assetId)) {
                                final DownloadProgress downloadProgress = mDownloadProgresses.get(assetId);
                                downloadProgress.setProgressView(convertView);
                                downloadProgress.refresh();
                            }
                        }
                    }
                    break;

                // The header layout's root must be a TextView, since convertView is cast to one
                // here.
                case ITEM_TYPE_RESTING_HEADER:
                    if (convertView == null) {
                        convertView = Util.inflateView(R.layout.asset_info_section_header,
                        MyDownloadsActivity.this, mListView);
                    }
                    ((TextView) convertView).setText(R.string.my_downloads_section);
                    break;

                case ITEM_TYPE_RESTING_ASSET:
                    internalIndexResting = getInternalIndex(position);
                    convertView = mRestingAssetAdapter.getView(
                            internalIndexResting, convertView, parent);
                    break;

            }

            return convertView;
        }

        @Override
        public int getItemViewType(int position) {
            final int itemType = getItemType(position);
            switch (itemType) {
                case ITEM_TYPE_DOWNLOADING_HEADER:
                case ITEM_TYPE_RESTING_HEADER:
                    return VIEW_TYPE_HEADER;

                case ITEM_TYPE_DOWNLOADING_ASSET:
                    return VIEW_TYPE_DOWNLOADING_SNIPPET;

                case ITEM_TYPE_RESTING_ASSET:
                    return VIEW_TYPE_RESTING_SNIPPET;

                default:
                    return -1;
            }
        }

        /**
         * Must match the three VIEW_TYPE constants (0 to 2) so that recycled views are only reused
         * for rows of the same kind.
         */
        @Override
        public int getViewTypeCount() {
            return 3;
        }

        /**
         * Returning false makes the list consult isEnabled, which turns off header rows.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            final int itemType = getItemType(position);
            switch (itemType) {
                case ITEM_TYPE_DOWNLOADING_HEADER:
                case ITEM_TYPE_RESTING_HEADER:
                    return false;

                case ITEM_TYPE_DOWNLOADING_ASSET:
                case ITEM_TYPE_RESTING_ASSET:
                default:
                    return true;
            }
        }

        /**
         * With D=2 the offset is 3, so positions 0 to 2 fall in the downloading section and
         * position 3 is the resting header. With D=0 the offset is 0 and the resting header count
         * is 0, so every position is a resting asset.
         */
        private int getItemType(int position) {
            // Figure out which section the position falls in and the type of
            // item it is (asset vs. header).
            if (position < getDownloadingOffset()) {
                // In the downloading section
                if (position == 0) {
                    // The downloading header
                    return ITEM_TYPE_DOWNLOADING_HEADER;
                } else {
                    // A downloading asset
                    return ITEM_TYPE_DOWNLOADING_ASSET;
                }
            } else {
                // In the resting section
                if (position - getDownloadingOffset() == 0
                        && getRestingHeader() == 1) {
                    // The resting header
                    return ITEM_TYPE_RESTING_HEADER;
                } else {
                    // A resting asset
                    return ITEM_TYPE_RESTING_ASSET;
                }
            }
        }

        /**
         * Downloading rows subtract the header at 0. Resting rows subtract the whole downloading
         * section and the optional resting header. For example, with D=2, position 5 gives 5 - 3 -
         * 1 = 1.
         */
        private int getInternalIndex(int position) {
            if (position < getDownloadingOffset()) {
                // In the downloading section
                return position - 1;
            } else {
                // In the resting section
                return position - getDownloadingOffset() - getRestingHeader();
            }
        }

        /**
         * Number of rows the downloading section takes, with its header included; 0 when there are
         * no downloads.
         */
        private int getDownloadingOffset() {
            if (mDownloadingAssetAdapter.getCount() > 0) {
                return mDownloadingAssetAdapter.getCount() + 1;
            }

            return 0;
        }

        /**
         * Gives 1 when the downloading section exists and 0 otherwise. A lone resting section
         * therefore gets no header.
         */
        private int getRestingHeader() {
            final int offset = getDownloadingOffset() > 0 ? 1 : 0;
            return offset;
        }

        private DataSetObserver mDataSetObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        };
    }

    /**
     * After the base service handles a my-downloads response, it records any bundled APKs tied to
     * the resting adapter's assets in the local database.
     */
    private class MyDownloadsAssetService extends AssetService {
        public MyDownloadsAssetService(RequestManager requestMgr,
                CacheManager cacheManager) {
            super(requestMgr, cacheManager);
        }

        @Override
        public void onResponse(RequestManager.BatchRequest request, boolean isCached) {
            super.onResponse(request, isCached);

            // Add any bundled APK's associated with this user's assets
            InitializeMarketAction.populateDBWithBundledAssets(
                    MyDownloadsActivity.this, mRestingAssetAdapter.getAssets());
        }
    }

    /**
     * Single-choice dialog where index 0 means enable and 1 means disable update notifications,
     * stored as the boolean "notify_updates".
     */
    private class NotificationOptionsAccessor implements DialogAccessor {
        private final SharedPreferences mPrefs = getContext()
        .getSharedPreferences("vending_preferences",
                Context.MODE_PRIVATE);

        /**
         * Tracks the choice while the dialog is open; it is written to preferences only when OK is
         * pressed.
         */
        private int selectedItem;

        public NotificationOptionsAccessor() {
            // Do nothing
        }

        /**
         * Cancel discards the choice. The initial checked item given here is replaced by prepare
         * each time the dialog is shown.
         */
        public Dialog create() {
            return new AlertDialog.Builder(MyDownloadsActivity.this)
            .setIcon(R.drawable.ic_menu_notifications).setTitle(
                    R.string.notification_options_title)
                    .setSingleChoiceItems(
                            new CharSequence[] {
                                    getContext().getString(R.string.enable_notifications_option),
                                    getContext().getString(R.string.disable_notifications_option)
                            },
                            0,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    selectedItem = whichButton;
                                }
                            })
                            .setPositiveButton(R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            final SharedPreferences.Editor editor = mPrefs.edit();
                                            editor.putBoolean("notify_updates",
                                                    selectedItem == 0);
                                            editor.commit();
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                                    // Do nothing.
                                                }
                                            }).create();
        }

        /**
         * Syncs the radio buttons with the stored preference, where a missing value means enabled
         * (index 0). It unchecks the other option and then checks the current one.
         */
        public void prepare(Dialog dialog) {
            final AlertDialog alertDialog = (AlertDialog) dialog;
            final ListView choices = alertDialog.getListView();
            selectedItem = mPrefs.getBoolean("notify_updates",
            true) ? 0 : 1;
            choices.setItemChecked(1 - selectedItem, false);
            choices.setItemChecked(selectedItem, true);
            choices.setSelection(selectedItem);
        }

        /**
         * No state is saved or restored, since prepare reloads the choice from preferences.
         */
        public void restoreState(Bundle state, int id) {
        }

        public void saveState(Bundle state, int id) {
        }
    }

    /**
     * Cursors are only deactivated here; the trackers stay in the map so onResume can refresh
     * them.
     */
    @Override
    protected void onPause() {
        super.onPause();

        Collection<DownloadProgress> progresses = mDownloadProgresses.values();
        for (DownloadProgress progress : progresses) {
            progress.deactivateCursor();
        }
    }

    /**
     * Releases every remaining tracker when the activity goes away.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        Collection<DownloadProgress> progresses = mDownloadProgresses.values();
        for (DownloadProgress progress : progresses) {
            progress.destroy();
        }
    }
}
