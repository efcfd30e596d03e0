/*
 * Runs the market home screen: a rotating header of promoted categories above a list of featured
 * assets, plus navigation buttons for apps, games and either the carrier channel or downloads. On
 * creation it installs LocalDataLoadAction, which queues the category, carrier-info and
 * featured-asset requests, answers them from the cache, and starts NetworkDataLoadAction if
 * anything is still missing. Both actions end in tryInitialize and tryDisplayUI, which share the
 * response fields and the promo bitmap list and use flags so that switcher setup and the UI reveal
 * each happen once. After the first reveal, a release-notes dialog, rendered from a bundled
 * markdown asset, may be shown once per app version.
 */
package com.android.vending;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.api.AssetService;
import com.android.vending.api.GetCarrierInfoService;
import com.android.vending.api.GetCategoriesService;
import com.android.vending.api.GetImageService;
import com.android.vending.model.Asset;
import com.android.vending.model.AssetRequest;
import com.android.vending.model.GetCarrierInfoResponse;
import com.android.vending.model.GetCategoriesResponse;
import com.android.vending.model.GetCategoriesResponse.Category;
import com.android.vending.model.GetImageRequest;
import com.android.vending.model.GetImageResponse;
import com.android.vending.model.LocalAssetInfo;
import com.android.vending.util.Log;
import com.google.android.collect.Lists;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AssetBrowserActivity extends BaseActivity implements
        AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Bundled promo images decoded by loadBundledPromoBitmaps; the three entries match the
     * threshold of 3 in isInitialBitmapsLoaded, so if all three decode, the bundled set alone
     * counts as loaded.
     */
    private static final int[] HOME_PROMO_DRAWABLES = {
            R.drawable.ad,
            R.drawable.ad2,
            R.drawable.ad3,
    };
    /**
     * Non-greedy, so "**a** and **b**" yields two separate bold spans instead of one running from
     * the first to the last marker.
     */
    private static final Pattern MARKDOWN_BOLD_PATTERN = Pattern.compile("\\*\\*(.+?)\\*\\*");
    /**
     * Matches single asterisks that have no asterisk beside them and no whitespace just inside
     * them: "*x*" becomes italic, but "a * b * c" does not match.
     */
    private static final Pattern MARKDOWN_ITALIC_PATTERN =
            Pattern.compile("(?<!\\*)\\*(?!\\s)(.+?)(?<!\\s)\\*(?!\\*)");
    /**
     * Backtick span with at least one non-backtick character inside; "``" is left as it is.
     */
    private static final Pattern MARKDOWN_CODE_PATTERN = Pattern.compile("`([^`]+)`");
    /**
     * Group 1 is the link text and group 2 the target; the target ends at the first ')', so it
     * cannot contain one.
     */
    private static final Pattern MARKDOWN_LINK_PATTERN = Pattern.compile("\\[([^\\]]+)\\]\\(([^)]+)\\)");

    /**
     * Polled through getResponse in tryInitialize; a null response means no answer has arrived
     * yet.
     */
    private GetCategoriesService mCategoriesService;
    private GetCarrierInfoService mCarrierInfoService;

    private AssetService mAssetService;

    private PromotedCategoryViewSwitcher mPromotedCategoryViewSwitcher;
    private AssetItemAdapter mFeaturedAppAdapter;

    private Button mAppsButton;
    private Button mGamesButton;
    private Button mCarrierButton;
    private Button mDownloadsButton;
    private ListView mListView;

    /**
     * Category the switcher should show first; seeded from the switcher's last displayed category
     * and possibly replaced in tryInitialize.
     */
    private Category mInitialCategory;
    private GetCategoriesResponse mCategories;
    private GetCarrierInfoResponse mCarrierInfo;
    /**
     * -1 means the start index has not been computed for the current load; resetState sets it back
     * to -1.
     */
    private int mStartIndexCategories;
    /**
     * Promo images handed to the switcher; at least three are needed before it is initialized.
     */
    private List<Bitmap> mBitmaps = Lists.newArrayList();
    /**
     * Never reset, so tryDisplayUI reveals the UI at most once per activity instance.
     */
    private boolean mDoneDisplay;
    private boolean mViewSwitcherInitialized;

    /**
     * Guarded by synchronized(this) in onResume, onPause and tryDisplayUI so that cycling is only
     * started while the activity is not paused.
     */
    private boolean mActivityPaused = false;

    /**
     * Written in onGetAssetsResponse and read in LocalDataLoadAction.displayResults to decide
     * whether a network load is needed.
     */
    private volatile boolean mFeaturedAppsInitialized;
    private boolean mReleaseNotesDialogHandled = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.home);
        // Decoding the bundled images this early can make isInitialBitmapsLoaded true before any
        // response arrives, so tryInitialize needs no placeholders.
        loadBundledPromoBitmaps();

        setupTitleBar(getText(R.string.market_title_lowercase), true);
        findViewById(R.id.android_logo).setVisibility(View.VISIBLE);

        mListView = (ListView) findViewById(R.id.list_view);
        FrameLayout asset_list_empty = (FrameLayout) findViewById(R.id.list_empty);

        mListView.setEmptyView(asset_list_empty);

        mFeaturedAppAdapter = new AssetItemAdapter(this, mHandler);

        mPromotedCategoryViewSwitcher = new PromotedCategoryViewSwitcher(this, mHandler,
                ServiceLocator.createAsynchRequestRunner());
        mPromotedCategoryViewSwitcher.setOnClickListener(this);
        mPromotedCategoryViewSwitcher.setClickable(false);
        mPromotedCategoryViewSwitcher.setFocusable(false);
        // Enabled header, so taps on the switcher also reach onItemClick as well as onClick.
        mListView.addHeaderView(mPromotedCategoryViewSwitcher, null, true /* enabled */);

        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        View browse = inflater.inflate(R.layout.featured_list_header, null);
        // Disabled header: the list does not treat the featured-list title as a clickable row.
        mListView.addHeaderView(browse, null, false /* enabled */ );
        mListView.setAdapter(mFeaturedAppAdapter);
        mListView.setOnItemClickListener(this);

        mAppsButton = (Button) findViewById(R.id.nav_button1);
        mAppsButton.setOnClickListener(this);
        mGamesButton = (Button) findViewById(R.id.nav_button2);
        mGamesButton.setOnClickListener(this);
        mCarrierButton = (Button) findViewById(R.id.nav_button3);
        mCarrierButton.setOnClickListener(this);
        mDownloadsButton = (Button) findViewById(R.id.nav_button3_alt);
        mDownloadsButton.setOnClickListener(this);

        // Handles the launching intent the same way as later intents, so any message it carries is
        // displayed.
        onNewIntent(getIntent());

        mAssetService = new AssetService(mRequestManager, ServiceLocator.getCacheManager());
        mCarrierInfoService = new GetCarrierInfoService(mRequestManager);
        mCategoriesService = new GetCategoriesService(mRequestManager);

        // Passes true only on a fresh creation; a recreated activity with saved state passes
        // false.
        setAutoStartAction(new LocalDataLoadAction(this)); // set auto start action
        startSetupActionChain(savedInstanceState == null /* startSetupChain */);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Stores the new intent so that later getIntent calls return it rather than the launching
        // one.
        setIntent(intent);
        maybeDisplayMessage(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts cycling only if promoted categories have already loaded; otherwise tryDisplayUI
        // starts it once they arrive.
        synchronized(this) {
            mActivityPaused = false;
            if (mCategories != null && !mCategories.getPromotedHomeCategories().isEmpty()) {
                mPromotedCategoryViewSwitcher.startCycling();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        synchronized(this) {
            mActivityPaused = true;
        }
        // Cycling is stopped on every pause, and handlePromotedCategoryClick also stops it before
        // leaving; onResume restarts it.
        mPromotedCategoryViewSwitcher.stopCycling();
    }

    /**
     * Reload the LocalAssetInfo associated with the assets on this page.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // reload all local asset info
        mFeaturedAppAdapter.reloadLocalAssetInfo(null);
    }

    /**
     * Dispatches by view identity; a view that matches none of the known views is passed to the
     * base activity.
     */
    public void onClick(View v) {
        if (v == mPromotedCategoryViewSwitcher) {
            handlePromotedCategoryClick();
        } else if (v == mAppsButton) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClass(this, AndroidEssentialsActivity.class);
            // The MIME-like type tells the target activity which asset list to show.
            intent.setType("vnd.android.cursor.dir/vending_applications");
            startActivity(intent);
        } else if (v == mGamesButton) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClass(this, CategoriesWithAppsListActivity.class);
            intent.setType("vnd.android.cursor.dir/vending_games");
            startActivity(intent);
        } else if (v == mCarrierButton) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClass(this, CarrierChannelActivity.class);
            startActivity(intent);
        } else if (v == mDownloadsButton) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClass(this, MyDownloadsActivity.class);
            startActivity(intent);
        } else {
            super.onClick(v);
        }
    }

    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // mPromotedCategoryViewSwitcher is added to mListView as a view header, so clicks on it
        // also arrive here and have to be told apart from the normal asset items in mListView.
        if (v == mPromotedCategoryViewSwitcher) {
            handlePromotedCategoryClick();
        } else {
            handleAssetListClick(parent, v, position, id);
        }
    }

    /**
     * Reloads the local asset info shown in the featured list when an asset's
     * state changes.
     *
     * @param assetId the id of the asset that was updated. If null, then any
     * asset could have been updated.
     * @param state new state of the asset.
     */
    @Override
    public void updateStateDependentUi(String assetId, LocalAssetInfo.AssetState state) {
        mFeaturedAppAdapter.reloadLocalAssetInfo(assetId);
    }

    private void handleAssetListClick(AdapterView<?> parent, View v, int position, long id) {
        // Both header rows were added with null data, so getItemAtPosition returns null for them
        // and the check below ignores them.
        Asset asset = (Asset) parent.getItemAtPosition(position);
        if (asset != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClass(this, AssetInfoActivity.class);
            intent.putExtra("assetid", asset.getId());
            startActivity(intent);
        }
    }

    private void handlePromotedCategoryClick() {
        // Null until the switcher has categories, so a click before loading does nothing.
        Category category = mPromotedCategoryViewSwitcher.getCategory();
        if (category != null) {
            mPromotedCategoryViewSwitcher.stopCycling();

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClass(this, TabbedAppBrowser.class);
            intent.setType(Asset.AssetType.valueOf(category.getAssetType()).getMimeType());
            intent.putExtra("asset_category", category.getCategoryDisplay());
            intent.putExtra("asset_category_id", category.getCategoryId());
            startActivity(intent);
        }
    }

    /**
     * First load stage: it queues every request, answers what it can from the cache, then posts
     * displayResults, which starts the network stage for anything still missing.
     */
    private class LocalDataLoadAction extends BaseAction implements
            GetImageService.GetImageReceiver, AssetService.GetAssetsReceiver {
        public LocalDataLoadAction(AssetBrowserActivity activity) {
            super(activity);
        }

        @Override
        public void prepare() {
        }

        @Override
        public void run() {
            // Clears the results of any previous run so that stale responses and start indexes are
            // not reused.
            resetState();

            mInitialCategory = mPromotedCategoryViewSwitcher.getLastDisplayedCategory();

            // Queue the requests so they can be answered from the local cache first.
            mCategoriesService.queueRequest();
            mCarrierInfoService.queueRequest();

            AssetRequest assetRequest = new AssetRequest();
            assetRequest.setSortOrder(AssetRequest.SortOrderType.FEATURED);
            assetRequest.setStartIndex(0L);
            // Asks for the first 30 featured assets with extended info; the answer comes back
            // through onGetAssetsResponse.
            assetRequest.setNumEntries(30L);
            assetRequest.setRetrieveExtendedInfo(true);

            mAssetService.queueGetAssets(assetRequest, this);

            // After all the requests are queued, pump the cached items through.

            mRequestManager.doRequestsFromCache();
            tryInitialize();

            mHandler.post(new Runnable() {
                public void run() {
                    mBaseActivity.mExecutingAction = null;
                    displayResults();
                }
            });
        }

        @Override
        public void onGetImageResponse(GetImageRequest request, GetImageResponse response) {
        }

        @Override
        public void onGetAssetsResponse(List<Asset> assets) {
            // Set before the adapter receives the list so the check in displayResults sees the
            // assets as loaded.
            mFeaturedAppsInitialized = true;
            mFeaturedAppAdapter.onGetAssetsResponse(assets);
        }

        @Override
        protected void displayResults() {
            tryDisplayUI();
            // Fall back to a network load if anything is still missing after the cached pass.
            if ((!isInitialBitmapsLoaded())
                    || mCategories == null
                    || !mFeaturedAppsInitialized
                    || mCarrierInfo == null) {
                new NetworkDataLoadAction(mBaseActivity, this).start();
            }
        }

        private void resetState() {
            mInitialCategory = null;
            mCategories = null;
            mCarrierInfo = null;
            mStartIndexCategories = -1;
        }
    }

    /**
     * Second load stage, shown with a progress indicator; its displayResults repeats the same two
     * steps, which are safe to run again because of the flags they check.
     */
    private class NetworkDataLoadAction extends BaseAction {
        LocalDataLoadAction mLocalDataAction;

        public NetworkDataLoadAction(BaseActivity activity, LocalDataLoadAction localDataAction) {
            super(activity, true /* show progress */);
            mLocalDataAction = localDataAction;
        }

        @Override
        public void prepare() {
            Log.event("AssetBrowserActivity starting network load");
        }

        @Override
        public void displayResults() {
            tryInitialize();
            tryDisplayUI();
        }
    }

    /** Return true if all the bitmaps for promotion have been loaded. */
    public boolean isInitialBitmapsLoaded() {
        // Counts bitmaps from any source, whether bundled, from the response, or placeholders; for
        // example, two decoded drawables give false.
        return mBitmaps.size() >= 3;
    }

    /**
     * Picks up the category and carrier responses and initializes the promoted
     * category view switcher once enough promo bitmaps are available.
     */
    public void tryInitialize() {
        // Both fields are re-read on each call, so a network pass replaces the nulls left by an
        // empty cache pass.
        mCategories = mCategoriesService.getResponse();
        mCarrierInfo = mCarrierInfoService.getResponse();

        if (mCategories != null) {
            // The response's images are used only when fewer than three bitmaps are loaded; the
            // promo category from the same response becomes the initial category.
            if (mCategories.getPromoImages() != null && !isInitialBitmapsLoaded()) {
                // use the promo images from the response.
                mBitmaps = mCategories.getPromoImages();
                mInitialCategory = mCategories.getPromoCategory();
            }

            // Falls back to the first promoted category when neither the switcher nor the response
            // supplied one.
            if (mInitialCategory == null && !mCategories.getPromotedHomeCategories().isEmpty()) {
                mInitialCategory = mCategories.getPromotedHomeCategories().get(0);
            }

            // Placeholders are added only when there is a category to show; with no initial
            // category the switcher stays uninitialized.
            if (!isInitialBitmapsLoaded() && mInitialCategory != null) {
                ensurePlaceholderPromoBitmaps();
            }

            // Computed once per load, after the initial category has been settled.
            if (mStartIndexCategories == -1) {
                mStartIndexCategories = getStartIndexCategories(
                    mCategories.getPromotedHomeCategories(), mInitialCategory);
            }
        }

        // Needs both categories and at least three bitmaps; if either is missing, setup is retried
        // on the next pass.
        if (!mViewSwitcherInitialized && mCategories != null && isInitialBitmapsLoaded()) {
            mPromotedCategoryViewSwitcher.setCategories(mCategories.getPromotedHomeCategories(),
                    mBitmaps, mStartIndexCategories);
            mViewSwitcherInitialized = true;
        }
    }

    /**
     * Tries the bundled images again; if fewer than three decode, it discards the partial list and
     * fills in three copies of one placeholder image.
     */
    private void ensurePlaceholderPromoBitmaps() {
        loadBundledPromoBitmaps();
        if (isInitialBitmapsLoaded()) {
            return;
        }

        Bitmap placeholder = BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_vm_thumbnail_promo);
        mBitmaps.clear();
        for (int i = 0; i < 3; i++) {
            mBitmaps.add(placeholder);
        }
    }

    /**
     * Loads the promo images bundled as drawables, unless enough promo bitmaps
     * are already loaded.
     */
    private void loadBundledPromoBitmaps() {
        // The early return keeps a complete list, for example one taken from the response, from
        // being overwritten by the bundled images.
        if (isInitialBitmapsLoaded()) {
            return;
        }

        mBitmaps.clear();
        for (int resId : HOME_PROMO_DRAWABLES) {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
            // Images that fail to decode are skipped, so the list may end up with fewer than three
            // entries.
            if (bitmap != null) {
                mBitmaps.add(bitmap);
            }
        }
    }

    /**
     * Once we have enough initialization information (which is requested in
     * the LocalDataLoadAction), we can enable the display.
     */
    public void tryDisplayUI() {
        // Waits for both categories and carrier info; the flag makes later calls do nothing.
        if (!mDoneDisplay && (mCategories != null) && (mCarrierInfo != null)) {
            final String carrierName = mCarrierInfo.getCarrierTitle();
            // The carrier and downloads buttons share one navigation slot: carrier is shown only
            // when the channel is enabled and has a title, otherwise downloads is shown.
            if (mCarrierInfo.isCarrierChannelEnabled() && (carrierName != null)) {
                mCarrierButton.setText(carrierName);
                mCarrierButton.setVisibility(View.VISIBLE);
                mDownloadsButton.setVisibility(View.GONE);
            } else {
                mCarrierButton.setVisibility(View.GONE);
                mDownloadsButton.setVisibility(View.VISIBLE);
            }

            List<Category> categories = mCategories.getPromotedHomeCategories();
            if (categories.isEmpty()) {
                // With no promoted categories the switcher header is removed entirely instead of
                // being left empty.
                mListView.removeHeaderView(mPromotedCategoryViewSwitcher);
            } else {
                synchronized(this) {
                    if (!mActivityPaused) {
                        mPromotedCategoryViewSwitcher.startCycling();
                    }
                }
            }

            findViewById(R.id.nav_area).setVisibility(View.VISIBLE);
            View assetList = findViewById(R.id.asset_list);
            assetList.setVisibility(View.VISIBLE);
            assetList.requestFocus();
            findViewById(R.id.fullscreen_loading_indicator).setVisibility(View.GONE);

            mDoneDisplay = true;
            // Called after the reveal so the dialog appears over the loaded home screen.
            maybeShowReleaseNotesDialog();

            Log.event("AssetBrowserActivity doneDisplay");
        }
    }

    private void maybeShowReleaseNotesDialog() {
        if (mReleaseNotesDialogHandled) {
            return;
        }
        // Marked as handled before any check, so even the early returns below count as the one
        // attempt for this instance.
        mReleaseNotesDialogHandled = true;

        PackageInfo packageInfo = getCurrentPackageInfo();
        String versionToken = buildReleaseNotesVersionToken(packageInfo);
        // With no package info there is no token, so nothing is shown or stored.
        if (TextUtils.isEmpty(versionToken)) {
            return;
        }

        SharedPreferences prefs = getSharedPreferences("vending_preferences", MODE_PRIVATE);
        String lastSeenVersionToken = prefs.getString("release_notes_shown_version",
                null);
        // The stored token stops the dialog from appearing again across launches of the same
        // version.
        if (versionToken.equals(lastSeenVersionToken)) {
            return;
        }

        String releaseNotes = readReleaseNotesText();
        if (TextUtils.isEmpty(releaseNotes)) {
            // Empty or unreadable notes still record the token, so this version is not checked
            // again.
            prefs.edit()
                    .putString("release_notes_shown_version", versionToken)
                    .commit();
            return;
        }

        String versionLabel = getCurrentVersionLabel(packageInfo);
        View dialogContent = getLayoutInflater().inflate(R.layout.release_notes_dialog, null);
        TextView titleView = (TextView) dialogContent.findViewById(R.id.release_notes_title);
        TextView bodyView = (TextView) dialogContent.findViewById(R.id.release_notes_body);
        // The label cannot be empty here because a non-empty token requires a non-empty label.
        titleView.setText("What's New in Version " + versionLabel);
        bodyView.setText(renderReleaseNotesMarkdown(releaseNotes));
        bodyView.setMovementMethod(LinkMovementMethod.getInstance());

        // Not cancelable, so only the OK button closes it.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogContent)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        }

        prefs.edit()
                .putString("release_notes_shown_version", versionToken)
                .commit();
    }

    /**
     * Returns null when the lookup fails, which makes the version token null as well.
     */
    private PackageInfo getCurrentPackageInfo() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("Unable to read current package info.", e);
            return null;
        }
    }

    /**
     * Prefers versionName; if it is empty, falls back to versionCode, so code 42 gives "42".
     */
    private String getCurrentVersionLabel(PackageInfo packageInfo) {
        if (packageInfo == null) {
            return null;
        }
        if (!TextUtils.isEmpty(packageInfo.versionName)) {
            return packageInfo.versionName;
        }
        return Integer.toString(packageInfo.versionCode);
    }

    private String buildReleaseNotesVersionToken(PackageInfo packageInfo) {
        if (packageInfo == null) {
            return null;
        }
        String versionLabel = getCurrentVersionLabel(packageInfo);
        if (TextUtils.isEmpty(versionLabel)) {
            return null;
        }
        // For example, versionCode 42 and name "1.2" give "42:1.2", so a change to either value
        // shows the notes again.
        return packageInfo.versionCode + ":" + versionLabel;
    }

    private String readReleaseNotesText() {
        InputStream input = null;
        BufferedReader reader = null;
        try {
            // A missing asset throws IOException, which is caught below and turns into a null
            // result.
            input = getAssets().open("release.md");
            reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
            StringBuilder builder = new StringBuilder();
            String line;
            // Lines are joined with '\n', which normalizes line endings; the result is trimmed, so
            // a whitespace-only file gives "".
            while ((line = reader.readLine()) != null) {
                if (builder.length() > 0) {
                    builder.append('\n');
                }
                builder.append(line);
            }
            return builder.toString().trim();
        } catch (IOException e) {
            Log.w("Unable to read release notes asset.", e);
            return null;
        } finally {
            // Closing the reader also closes the wrapped stream, so the stream is closed directly
            // only if the reader was never created.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.w("Unable to close release notes reader.", e);
                }
            } else if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    Log.w("Unable to close release notes stream.", e);
                }
            }
        }
    }

    private CharSequence renderReleaseNotesMarkdown(String markdown) {
        // Empty input gives an empty result without calling Html.fromHtml.
        if (TextUtils.isEmpty(markdown)) {
            return "";
        }
        return Html.fromHtml(convertMarkdownToHtml(markdown));
    }

    /**
     * Converts markdown one line at a time: lines are trimmed, "# " and "## " become headings, "-
     * " and "* " become bullets, and everything else gets only inline formatting. Rendered lines
     * are separated by "<br/>", so "a\nb" gives "a<br/>b", while each blank line after some output
     * adds "<br/><br/>", so "a\n\nb" gives "a<br/><br/>b".
     */
    private String convertMarkdownToHtml(String markdown) {
        StringBuilder html = new StringBuilder(markdown.length() + 128);
        String[] lines = markdown.split("\\r?\\n");
        boolean hasRenderedLine = false;
        for (String rawLine : lines) {
            String line = rawLine == null ? "" : rawLine.trim();
            if (line.length() == 0) {
                if (html.length() > 0) {
                    html.append("<br/><br/>");
                    // Resetting the flag stops the next line from adding a third break after the
                    // paragraph break.
                    hasRenderedLine = false;
                }
                continue;
            }

            if (hasRenderedLine) {
                html.append("<br/>");
            }

            // "## x" does not start with "# " because its second character is '#', so the order of
            // these checks is correct; for example, "## Fixes" becomes "<b>Fixes</b>".
            if (line.startsWith("# ")) {
                html.append("<big><b>")
                        .append(applyInlineMarkdown(line.substring(2).trim()))
                        .append("</b></big>");
            } else if (line.startsWith("## ")) {
                html.append("<b>")
                        .append(applyInlineMarkdown(line.substring(3).trim()))
                        .append("</b>");
            } else if (line.startsWith("- ") || line.startsWith("* ")) {
                html.append("&#8226; ")
                        .append(applyInlineMarkdown(line.substring(2).trim()));
            } else {
                html.append(applyInlineMarkdown(line));
            }

            hasRenderedLine = true;
        }
        return html.toString();
    }

    private String applyInlineMarkdown(String text) {
        // Escaping first makes literal <, > and & show as text while leaving the tags added by the
        // replacements untouched.
        String html = escapeHtml(text);
        html = replaceMarkdownPattern(html, MARKDOWN_LINK_PATTERN, "<a href=\"$2\">$1</a>");
        html = replaceMarkdownPattern(html, MARKDOWN_BOLD_PATTERN, "<b>$1</b>");
        // Runs after bold so that "**" pairs are already consumed and cannot be read as two italic
        // markers.
        html = replaceMarkdownPattern(html, MARKDOWN_ITALIC_PATTERN, "<i>$1</i>");
        html = replaceMarkdownPattern(html, MARKDOWN_CODE_PATTERN, "<tt>$1</tt>");
        return html;
    }

    private String replaceMarkdownPattern(String text, Pattern pattern, String replacement) {
        Matcher matcher = pattern.matcher(text);
        // In replaceAll, "$1" and "$2" in the replacement refer to capture groups.
        return matcher.replaceAll(replacement);
    }

    private String escapeHtml(String text) {
        // '&' is replaced first so that the entities added for '<' and '>' are not escaped a
        // second time; "a<b" becomes "a&lt;b".
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }

    /**
     * Linear search by category id; for ids [x, y, z] and initial category y it returns 1. It
     * returns 0 when there is no initial category, its id is null, or nothing matches.
     */
    private int getStartIndexCategories(List<Category> categories, Category initialCategory) {
        // Figure out which category to start at, compare by string ids.
        if (initialCategory != null && initialCategory.getCategoryId() != null) {
            String initialId = initialCategory.getCategoryId();
            final int len = categories.size();
            for (int j = 0; j < len; j++) {
                String id = categories.get(j).getCategoryId();
                if (id != null && id.equals(initialId)) {
                    return j;
                }
            }
        }
        return 0;
    }

    /**
     * Maps a numeric asset type to its lowercase label; any value other than application or game
     * gives "".
     */
    public static String getAssetTypeName(Context context, int type) {
        if (type == Asset.AssetType.APPLICATION.getValue()) {
            return context.getString(R.string.apps_lowercase);
        } else if (type == Asset.AssetType.GAME.getValue()) {
            return context.getString(R.string.games_lowercase);
        }
        return "";
    }
}
