/*
 * Lets the user pick an Android version on a seek bar and lists the catalog applications whose
 * minimum Android version is at or below it. The whole application catalog is fetched in one
 * request, and the response is posted to the handler so onCatalogLoaded runs there. That call
 * stores the catalog and starts the first filter run. Each filter run, started on load or by
 * Apply, runs on an AsyncTask. The task checks every asset against the chosen version, using a
 * shared cache of parsed minimum versions, and sorts the matches. A token counter ensures only the
 * newest run replaces the adapter's list and the summary text.
 */
package com.android.vending;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.vending.api.AssetService;
import com.android.vending.model.Asset;
import com.android.vending.model.AssetRequest;
import com.android.vending.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AndroidEssentialsActivity extends AssetListActivity
        implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, AssetItemAdapter.CompatibilityStateProvider {

    /**
     * One request asks for up to this many entries from index 0. checkToLoadMore is empty, so no
     * further pages are fetched.
     */
    private static final long MAX_ANDROID_ESSENTIALS_ENTRIES = 10_000L;

    /**
     * Captures the first run of digit groups joined by dots. For example, "4.0 Ice Cream Sandwich"
     * yields "4.0" and "12.1" yields "12.1".
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("(\\d+(?:\\.\\d+)*)");

    /**
     * Sorts by title ignoring case, then by id to break ties. A null asset or null field counts as
     * "", so it sorts first.
     */
    private static final Comparator<Asset> TITLE_COMPARATOR = new Comparator<Asset>() {
        @Override
        public int compare(Asset lhs, Asset rhs) {
            final String leftTitle = lhs == null || lhs.getTitle() == null ? "" : lhs.getTitle();
            final String rightTitle = rhs == null || rhs.getTitle() == null ? "" : rhs.getTitle();
            int result = leftTitle.compareToIgnoreCase(rightTitle);
            if (result != 0) {
                return result;
            }

            final String leftId = lhs == null || lhs.getId() == null ? "" : lhs.getId();
            final String rightId = rhs == null || rhs.getId() == null ? "" : rhs.getId();
            return leftId.compareToIgnoreCase(rightId);
        }
    };

    /**
     * The seek bar progress is an index into this array. getDefaultVersionIndex relies on it
     * staying in ascending version order.
     */
    private static final AndroidVersionOption[] VERSION_OPTIONS = new AndroidVersionOption[] {
            new AndroidVersionOption("1.0"),
            new AndroidVersionOption("1.1 Petit Four"),
            new AndroidVersionOption("1.5 Cupcake"),
            new AndroidVersionOption("1.6 Donut"),
            new AndroidVersionOption("2.0 Eclair"),
            new AndroidVersionOption("2.1 Eclair"),
            new AndroidVersionOption("2.2 Froyo"),
            new AndroidVersionOption("2.3 Gingerbread"),
            new AndroidVersionOption("3.0 Honeycomb"),
            new AndroidVersionOption("3.1 Honeycomb"),
            new AndroidVersionOption("3.2 Honeycomb"),
            new AndroidVersionOption("4.0 Ice Cream Sandwich"),
            new AndroidVersionOption("4.1 Jelly Bean"),
            new AndroidVersionOption("4.2 Jelly Bean"),
            new AndroidVersionOption("4.3 Jelly Bean"),
            new AndroidVersionOption("4.4 KitKat"),
            new AndroidVersionOption("5.0 Lollipop"),
            new AndroidVersionOption("5.1 Lollipop"),
            new AndroidVersionOption("6.0 Marshmallow"),
            new AndroidVersionOption("7.0 Nougat"),
            new AndroidVersionOption("7.1 Nougat"),
            new AndroidVersionOption("8.0 Oreo"),
            new AndroidVersionOption("8.1 Oreo"),
            new AndroidVersionOption("9.0 Pie"),
            new AndroidVersionOption("10"),
            new AndroidVersionOption("11"),
            new AndroidVersionOption("12"),
            new AndroidVersionOption("12.1"),
            new AndroidVersionOption("13"),
            new AndroidVersionOption("14"),
            new AndroidVersionOption("15")
    };

    /**
     * Holds the full catalog from the last load. The filter task reads it, and the adapter only
     * ever receives the filtered subset.
     */
    private final List<Asset> mAllAssets = new ArrayList<Asset>();
    /**
     * Memoizes parsed minimum versions by asset id. It is synchronized because the filter task
     * reads and writes it off the main thread. It is cleared on every catalog load.
     */
    private final Map<String, int[]> mMinimumVersionCache =
            Collections.synchronizedMap(new HashMap<String, int[]>());

    private TextView mSelectedVersionView;
    private TextView mResultsSummaryView;
    private SeekBar mVersionSeekBar;
    private Button mApplyButton;

    private boolean mCatalogLoaded;
    /**
     * Incremented for each filter run, and each task keeps its own copy. onPostExecute drops any
     * result whose copy no longer matches, so only the newest run touches the UI.
     */
    private int mFilterToken;
    private FilterAssetsTask mFilterTask;
    /**
     * Stays -1 until the first filter result is shown. After that it is the index of the version
     * that the visible list reflects.
     */
    private int mAppliedVersionIndex = -1;

    @Override
    protected void setupContentView() {
        setContentView(R.layout.android_essentials_activity);
    }

    /**
     * Initialize the components in the activity.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setAssetType(Asset.AssetType.APPLICATION);

        setupTitleBar(getString(R.string.android_essentials_title), true);

        mSelectedVersionView = (TextView) findViewById(R.id.android_essentials_selected_version);
        mResultsSummaryView = (TextView) findViewById(R.id.android_essentials_results_summary);
        mVersionSeekBar = (SeekBar) findViewById(R.id.android_essentials_seekbar);
        mApplyButton = (Button) findViewById(R.id.android_essentials_apply_button);

        // Progress 0 through length - 1 maps directly onto VERSION_OPTIONS indexes.
        mVersionSeekBar.setMax(VERSION_OPTIONS.length - 1);
        mVersionSeekBar.setProgress(getDefaultVersionIndex());
        mVersionSeekBar.setOnSeekBarChangeListener(this);
        mApplyButton.setOnClickListener(this);
        // Apply stays disabled until onCatalogLoaded enables it.
        mApplyButton.setEnabled(false);

        TextView textView = (TextView) mNoAssetsView.findViewById(R.id.list_empty_text);
        textView.setText(R.string.android_essentials_empty);

        super.finishSetup();

        updateSelectedVersionText(mVersionSeekBar.getProgress());
        updateSummaryForPendingSelection();

        startSetupActionChain(icicle == null);
    }

    @Override
    protected int getLoadingString() {
        return R.string.android_essentials_loading;
    }

    @Override
    public AssetRequest getAssetRequest() {
        AssetRequest assetRequest = new AssetRequest();
        assetRequest.setAssetType(Asset.AssetType.APPLICATION);
        assetRequest.setRetrieveExtendedInfo(true);
        assetRequest.setStartIndex(0L);
        assetRequest.setNumEntries(MAX_ANDROID_ESSENTIALS_ENTRIES);
        return assetRequest;
    }

    @Override
    protected boolean isAlwaysShowListHeaders() {
        return false;
    }

    /**
     * mCatalogLoaded is set only in onCatalogLoaded, so Apply is never enabled here before the
     * catalog has arrived.
     */
    @Override
    public void onLookupAssetsComplete() {
        if (mCatalogLoaded) {
            mApplyButton.setEnabled(true);
        }
    }

    @Override
    protected void checkToLoadMore(int position) {
        // The whole catalog is fetched in a single request.
    }

    @Override
    protected void prepareRequest() {
        AssetRequest assetRequest = getAssetRequest();
        // The response is posted through mHandler, so list and view updates run on the handler's
        // thread rather than the callback's.
        mAssetService.queueGetAssets(assetRequest, new AssetService.GetAssetsReceiver() {

            @Override
            public void onGetAssetsResponse(final List<Asset> assets) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onCatalogLoaded(assets);
                    }
                });
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == mApplyButton) {
            applySelectedVersionFilter();
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        updateSelectedVersionText(progress);
        // Moving away from the applied version swaps the summary to the apply hint. Moving back to
        // the applied index leaves whatever text is showing.
        if (mCatalogLoaded && progress != mAppliedVersionIndex) {
            updateSummaryForPendingSelection();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Replaces the catalog and empties the version cache. A null list is treated as empty. The
     * filter then runs at once with the current position, so results appear without pressing
     * Apply.
     */
    private void onCatalogLoaded(List<Asset> assets) {
        mCatalogLoaded = true;
        mAllAssets.clear();
        mMinimumVersionCache.clear();
        if (assets != null) {
            mAllAssets.addAll(assets);
        }

        mApplyButton.setEnabled(true);
        applySelectedVersionFilter();
    }

    /**
     * Does nothing before the catalog loads. Otherwise it cancels any running task without
     * interrupting it (the task polls isCancelled per asset), bumps the token and filters at the
     * bar's current position.
     */
    private void applySelectedVersionFilter() {
        if (!mCatalogLoaded) {
            return;
        }

        final int selectedIndex = mVersionSeekBar.getProgress();
        if (mFilterTask != null) {
            mFilterTask.cancel(false);
        }
        mFilterToken++;
        mFilterTask = new FilterAssetsTask(mFilterToken);
        mFilterTask.execute(selectedIndex);
    }

    /**
     * An asset is compatible when its minimum version is at or below the selection. For example,
     * minimum "2.1" against "2.2 Froyo" compares [2,1] with [2,2], giving -1, so it is kept. A
     * null asset is never compatible.
     */
    private boolean isCompatibleWithSelectedVersion(Asset asset, AndroidVersionOption selectedVersion) {
        if (asset == null) {
            return false;
        }

        int[] minimumVersion = getMinimumVersionComponents(asset);
        return compareVersionComponents(minimumVersion, selectedVersion.versionComponents) <= 0;
    }

    /**
     * Assets without an id are parsed on every call and never cached, since the id is the cache
     * key.
     */
    private int[] getMinimumVersionComponents(Asset asset) {
        String assetId = asset.getId();
        if (TextUtils.isEmpty(assetId)) {
            return parseVersionComponents(asset.getMinimumAndroidVersion());
        }

        int[] cached = mMinimumVersionCache.get(assetId);
        if (cached != null) {
            return cached;
        }

        int[] parsed = parseVersionComponents(asset.getMinimumAndroidVersion());
        mMinimumVersionCache.put(assetId, parsed);
        return parsed;
    }

    private void updateSelectedVersionText(int selectedIndex) {
        mSelectedVersionView.setText(
                getString(R.string.android_essentials_selected_version_value, VERSION_OPTIONS[selectedIndex].label));
    }

    private void updateSummaryForPendingSelection() {
        mResultsSummaryView.setText(
                getString(R.string.android_essentials_apply_hint, VERSION_OPTIONS[mVersionSeekBar.getProgress()].label));
    }

    private void updateResultsSummary(int compatibleCount, int totalCount, String selectedLabel) {
        mResultsSummaryView.setText(
                getString(
                        R.string.android_essentials_results_summary,
                        compatibleCount,
                        totalCount,
                        selectedLabel));
    }

    private void showResultsList() {
        findViewById(R.id.asset_list).setVisibility(View.VISIBLE);
        findViewById(R.id.fullscreen_loading_indicator).setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        // Cancelling means AsyncTask calls onCancelled instead of onPostExecute, so a run still in
        // flight cannot update views after destruction.
        if (mFilterTask != null) {
            mFilterTask.cancel(false);
            mFilterTask = null;
        }
        super.onDestroy();
    }

    /**
     * Returns the newest option not above the device release. The loop stops at the first option
     * greater than the device version and takes the one before it. For example, "8.1.0" gives
     * [8,1,0]: "8.1 Oreo" compares equal, "9.0 Pie" at index 23 is greater, so the result is 22.
     * If no option is greater, it returns the last index.
     */
    private int getDefaultVersionIndex() {
        int[] deviceVersion = parseVersionComponents(Build.VERSION.RELEASE);
        int defaultIndex = VERSION_OPTIONS.length - 1;

        for (int i = 0; i < VERSION_OPTIONS.length; i++) {
            if (compareVersionComponents(VERSION_OPTIONS[i].versionComponents, deviceVersion) > 0) {
                defaultIndex = Math.max(0, i - 1);
                break;
            }
        }
        return defaultIndex;
    }

    /**
     * Empty or digit-free input falls back to the first option's components ([1,0]). Every
     * VERSION_OPTIONS label contains digits, so this fallback is not reached while that array is
     * being built. The fallback returns the shared array, so callers must not modify it.
     */
    private static int[] parseVersionComponents(String version) {
        if (TextUtils.isEmpty(version)) {
            return VERSION_OPTIONS[0].versionComponents;
        }

        Matcher matcher = VERSION_PATTERN.matcher(version);
        if (!matcher.find()) {
            return VERSION_OPTIONS[0].versionComponents;
        }

        String normalized = matcher.group(1);
        String[] tokens = normalized.split("\\.");
        int[] components = new int[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            try {
                // This throws only when a digit run exceeds the int range, such as "99999999999".
                // That component becomes 0.
                components[i] = Integer.parseInt(tokens[i]);
            } catch (NumberFormatException e) {
                components[i] = 0;
            }
        }
        return components;
    }

    /**
     * Missing components count as 0, so [4] equals [4,0,0]. The result is the difference of the
     * first unequal pair, so only its sign matters. For example, [2,3] against [2,2,9] returns 1.
     */
    private static int compareVersionComponents(int[] left, int[] right) {
        int maxLength = Math.max(left.length, right.length);
        for (int i = 0; i < maxLength; i++) {
            int leftValue = i < left.length ? left[i] : 0;
            int rightValue = i < right.length ? right[i] : 0;
            if (leftValue != rightValue) {
                return leftValue - rightValue;
            }
        }
        return 0;
    }

    @Override
    public boolean isAssetCompatibleForCurrentSelection(Asset asset) {
        // Before any filter has been applied, this uses the bar position. Afterwards it uses the
        // applied index, so compatibility matches the displayed list even while the bar has moved.
        int selectedIndex = mAppliedVersionIndex >= 0 ? mAppliedVersionIndex : mVersionSeekBar.getProgress();
        return isCompatibleWithSelectedVersion(asset, VERSION_OPTIONS[selectedIndex]);
    }

    private static final class AndroidVersionOption {
        private final String label;
        private final int[] versionComponents;

        private AndroidVersionOption(String label) {
            this.label = label;
            this.versionComponents = parseVersionComponents(label);
        }
    }

    /**
     * Carries one run's output back to the main thread together with the token that produced it.
     */
    private static final class FilterResult {
        private final int requestToken;
        private final int selectedIndex;
        private final List<Asset> compatibleAssets;
        private final int compatibleCount;
        private final long totalAssetCount;

        private FilterResult(int requestToken, int selectedIndex, List<Asset> compatibleAssets,
                long totalAssetCount) {
            this.requestToken = requestToken;
            this.selectedIndex = selectedIndex;
            this.compatibleAssets = compatibleAssets;
            this.compatibleCount = compatibleAssets.size();
            this.totalAssetCount = totalAssetCount;
        }
    }

    private final class FilterAssetsTask extends AsyncTask<Integer, Void, FilterResult> {

        private final int mRequestToken;

        private FilterAssetsTask(int requestToken) {
            mRequestToken = requestToken;
        }

        @Override
        public FilterResult doInBackground(Integer... params) {
            // Returning null with no index makes onPostExecute ignore the run.
            if (params == null || params.length == 0) {
                return null;
            }

            int selectedIndex = params[0];
            AndroidVersionOption selectedVersion = VERSION_OPTIONS[selectedIndex];
            long startTime = SystemClock.elapsedRealtime();

            ArrayList<Asset> compatibleAssets = new ArrayList<Asset>();
            for (Asset asset : mAllAssets) {
                // Checked per asset, so a newer Apply or onDestroy stops the scan early. The null
                // result is then discarded.
                if (isCancelled()) {
                    return null;
                }
                if (isCompatibleWithSelectedVersion(asset, selectedVersion)) {
                    compatibleAssets.add(asset);
                }
            }

            // Sorting here keeps the full catalog sort off the main thread.
            Collections.sort(compatibleAssets, TITLE_COMPARATOR);
            Log.event("AndroidEssentials filter %s -> %d/%d in %dms",
                    selectedVersion.label,
                    compatibleAssets.size(),
                    mAllAssets.size(),
                    SystemClock.elapsedRealtime() - startTime);
            return new FilterResult(mRequestToken, selectedIndex, compatibleAssets, mAllAssets.size());
        }

        @Override
        public void onPostExecute(FilterResult result) {
            // Skips null results and results from superseded runs whose token is behind
            // mFilterToken.
            if (result == null || result.requestToken != mFilterToken) {
                return;
            }

            // Cleared only once this run is known to be the current one.
            mFilterTask = null;

            // Refills the adapter's own list in place, then notifies it, so the adapter keeps the
            // same list object.
            List<Asset> visibleAssets = mAssetAdapter.getAssets();
            visibleAssets.clear();
            visibleAssets.addAll(result.compatibleAssets);
            mAssetAdapter.notifyDataSetChanged();
            mAssetAdapter.reloadLocalAssetInfo(null);
            mAppliedVersionIndex = result.selectedIndex;

            AndroidVersionOption selectedVersion = VERSION_OPTIONS[result.selectedIndex];
            // The total is narrowed to int for the summary format arguments.
            updateResultsSummary(result.compatibleCount, (int) result.totalAssetCount, selectedVersion.label);
            showResultsList();
            mApplyButton.setEnabled(true);
        }

        @Override
        public void onCancelled() {
            // Only clears the field when it still points to this task, so a late cancellation of
            // an older task cannot drop the reference to a newer one.
            if (mFilterTask == this) {
                mFilterTask = null;
            }
        }
    }
}
