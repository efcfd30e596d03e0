/*
 * Binds a list of Asset objects to views for a ListView or spinner, in one of four modes: list
 * rows, download-aware list rows, a single detailed snippet, or thumbnail only. Assets arrive
 * through onGetAssetsResponse, which posts to the UI Handler, appends them, refreshes the list,
 * and starts a background ReloadLocalAssetInformationTask that attaches install state and
 * refreshes again. Images load lazily: getView asks getBitmapAt, which starts loadBitmaps for a
 * batch of nearby assets. Those assets hold a shared placeholder until an ImagesRequest, run by
 * the AsynchRequestRunner, fills them in. Completion or failure is posted back through the Handler
 * to registered listeners, followed by a relayout and notifyDataSetChanged. Without a Handler,
 * none of the posted work runs: runOnUiThread logs an error and the image notifications are
 * silently dropped.
 */
package com.android.vending;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.android.vending.AsynchRequestRunner.ManagedAsynchRequest;
import com.android.vending.api.ApiException;
import com.android.vending.api.AssetService;
import com.android.vending.api.GetImageService;
import com.android.vending.api.LegacyCatalogSource;
import com.android.vending.api.RequestManager;
import com.android.vending.model.Asset;
import com.android.vending.model.Asset.AppImageUsage;
import com.android.vending.model.Asset.BitmapState;
import com.android.vending.model.GetImageRequest;
import com.android.vending.model.LocalAssetInfo;
import com.android.vending.model.LocalAssetInfo.AssetState;
import com.android.vending.util.Log;
import com.android.vending.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementing GetAssetsReceiver lets an AssetService deliver results straight into the adapter;
 * the SpinnerAdapter interface needs no extra members beyond what BaseAdapter provides.
 */
public class AssetItemAdapter extends BaseAdapter implements SpinnerAdapter,
        AssetService.GetAssetsReceiver {
    /**
     * Budget of images per loadBitmaps batch. For ICON each asset counts 1, so up to 10 assets are
     * requested. For whole-set screenshots each asset counts 2, and the loop stops once the count
     * exceeds 8, so it adds at 0, 2, 4, 6 and 8 and stops at 10, giving 5 assets.
     */
    private static final int MAX_IMAGE_REQUESTS = 10;

    /**
     * Executes ImagesRequest work away from the UI thread; created once per adapter in the
     * constructor.
     */
    protected AsynchRequestRunner mAsynchRunner;
    /**
     * The last view bound in SNIPPET_VIEW mode, kept so refreshSnippetView and the reload task can
     * rebind it when the asset's state changes.
     */
    private View mSnippetView;

    /**
     * Positions handed to getView and getItem are direct indices into this list. addAssets appends
     * in arrival order and does not remove duplicates.
     */
    private final List<Asset> mAssets = new ArrayList<Asset>();
    // mAdapterPopulated means assets have been added to the adapter. It does not mean there are
    // assets currently in the model. For that, use getCount() == 0.
    private boolean mAdapterPopulated = false;
    /**
     * Chooses both the layout inflated for new rows and the binder used in getView's switch.
     */
    private ViewType mViewType = ViewType.SNIPPET_LIST_VIEW;
    /**
     * Used for inflation, strings and colors, and also checked with instanceof against
     * MyDownloadsActivity, AndroidEssentialsActivity and CompatibilityStateProvider, which change
     * how rows are bound.
     */
    protected Context mContext;
    /**
     * UI-thread handler for asset responses and image notifications; when it is null, that posted
     * work never runs.
     */
    protected Handler mHandler;
    /**
     * Optional; when set, image load results trigger requestLayout on it before the data-set
     * change.
     */
    private ListView mListView;
    /**
     * Called on the Handler's thread for every image batch that finishes; the error variant only
     * reaches entries that also implement OnImagesLoadErrorListener.
     */
    private final List<OnImagesLoadedListener> mOnImagesLoadedListeners =
        new ArrayList<OnImagesLoadedListener>();

    // Configures how many views the ListView component pretends to have. If this is set,
    // getCount will never return fewer than this many views, even if the actual number
    // of assets in the ListView is smaller.
    private int mEmulateEmptyItems;
    /**
     * Static placeholder loaded once from the first caller's resources. The same drawable instance
     * is then shared by every adapter and every loading asset.
     */
    private static BitmapDrawable LOADING_IMAGE_BITMAP = null;

    /**
     * Pairs each binding mode with its layout. Both list modes inflate asset_list_snippet and
     * differ only in getView's switch.
     */
    public static enum ViewType {
        // View to show in the list view for each individual entry.
        SNIPPET_LIST_VIEW(R.layout.asset_list_snippet),
        // View type for downloading state.
        DOWNLOAD_SNIPPET_LIST_VIEW(R.layout.asset_list_snippet),
        // View showing a single asset's snippet.
        SNIPPET_VIEW(R.layout.asset_snippet),

        // Only the preview image.
        THUMBNAIL_VIEW(R.layout.asset_thumbnail);

        private final int mResourceLayoutId;

        private ViewType(int resourceLayoutId) {
            mResourceLayoutId = resourceLayoutId;
        }

        public int getResourceLayoutId() {
            return mResourceLayoutId;
        }
    }

    public AssetItemAdapter(Context context, Handler handler) {
        mHandler = handler;
        mContext = context;
        // The runner comes from ServiceLocator, so tests or other setups can supply a different
        // one.
        mAsynchRunner = ServiceLocator.createAsynchRequestRunner();
    }

    public void setListView(ListView listView) {
        mListView = listView;
    }

    /**
     * @param number At least this many views will be reported by getCount, even if the
     *   adapter actually has fewer elements (zero if there are no elements).
     */
    public void setEmulateEmptyItems(int number) {
        mEmulateEmptyItems = number;
    }

    @Override
    public int getCount() {
        // For example, with 3 assets and setEmulateEmptyItems(5), this returns 5; positions 3 and
        // 4 then get a null asset and show only the placeholder icon.
        return Math.max(getNumAssets(), mEmulateEmptyItems);
    }

    @Override
    public boolean isEmpty() {
        // Before the first addAssets this returns false even with no items, so a ListView does not
        // show its empty view while loading. clearAllAssets leaves mAdapterPopulated true, so a
        // cleared adapter reports empty when no items are emulated.
        return mAdapterPopulated && getCount() == 0;
    }

    @Override
    public Object getItem(int i) {
        // Returns null for emulated positions past the last asset.
        return getAssetAtPosition(i);
    }

    public Asset getAsset(int i) {
        return getAssetAtPosition(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so it does not follow an asset if the list is cleared and
        // refilled.
        return i;
    }

    public List<Asset> getAssets() {
        // Returns the backing list itself, so callers' changes affect the adapter without a
        // notifyDataSetChanged.
        return mAssets;
    }

    public void setViewType(ViewType viewType) {
        mViewType = viewType;
    }

    @Override
    public void onGetAssetsResponse(final List<Asset> assets) {
        // The response may arrive on a worker thread, so every change to mAssets is posted. The
        // order is: append, redraw with what is known, then start the background reload of local
        // info for all assets (null id), which redraws again when it finishes.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                addAssets(assets);
                notifyDataSetChanged();
                reloadLocalAssetInfo(null);
            }
        });
    }

    /**
     * Refreshes the given Asset's data in the snippet view. This is useful if
     * its state has been changed after an operation completes.
     *
     * @param asset the Asset to show in the snippet view.
     */
    public void refreshSnippetView(Asset asset) {
        // Does nothing unless the adapter is in single-snippet mode and getView has already bound
        // a view.
        if (mViewType == ViewType.SNIPPET_VIEW && mSnippetView != null && asset != null) {
            initializeSnippetView(mSnippetView, asset);
        }
    }

    public void addAssets(List<Asset> assets) {
        // Marks the adapter populated even when the incoming list is empty, which makes isEmpty
        // report true afterwards.
        mAssets.addAll(assets);
        mAdapterPopulated = true;
    }

    /**
     * Update the local asset information for the assets in our list.
     *
     * @param assetId of the asset to reload info for or null to reload all
     *        assets' info.
     */
    public void reloadLocalAssetInfo(String assetId) {
        // The array is a snapshot, so the background task iterates a fixed set while mAssets can
        // change on the UI thread; the Asset objects themselves are shared and get updated in
        // doInBackground.
        Asset[] assetArray = mAssets.toArray(new Asset[mAssets.size()]);
        new ReloadLocalAssetInformationTask(assetId).execute(assetArray);
    }

    /**
     * Removes all assets.
     */
    public void clearAllAssets() {
        // Only notifies when something was actually removed; mAdapterPopulated is not reset.
        if (mAssets.size() != 0) {
            mAssets.clear();
            notifyDataSetChanged();
        }
    }

    private void runOnUiThread(Runnable runnable) {
        // Requires a Handler from the constructor; without one the action is dropped after
        // logging.
        if (mHandler != null) {
            mHandler.post(runnable);
        } else {
            Log.e("Unable to run action because there is no UI thread handler.");
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent, null);
    }

    /**
     * The public getView always passes a null initialDrawable, so the icon comes from getBitmapAt,
     * which may start an image batch as a side effect of drawing.
     */
    private View getView(int position, View convertView, ViewGroup parent,
            Drawable initialDrawable) {
        Asset asset = getAssetAtPosition(position);

        View view;
        if (convertView != null) {
            view = convertView;
        } else {
            // Recycled views are reused as-is, so every binder below must reset each visibility it
            // might have changed on an earlier row.
            view = Util.inflateView(mViewType.getResourceLayoutId(), mContext, parent);
        }

        // Set the icon.
        ImageView iconView = (ImageView)view.findViewById(R.id.thumbnail);
        // Layouts without a thumbnail view skip icon binding.
        if (iconView != null) {
            // getBitmapAt returns null unless exactly one drawable is available, and
            // setImageDrawable(null) then clears any icon left on a recycled row.
            Drawable bitmap = (initialDrawable != null) ?
                    initialDrawable : getBitmapAt(position, AppImageUsage.ICON);
            iconView.setImageDrawable(bitmap);
        }

        switch (mViewType) {
            case DOWNLOAD_SNIPPET_LIST_VIEW:
                if (asset != null) {
                    // Rows whose asset is not downloading or installing fall back to the normal
                    // list binding.
                    if (!initializeDownloadingView(view, asset, parent)) {
                        initializeSnippetListView(view, asset, parent);
                    }
                }
                break;
            case SNIPPET_VIEW:
                // We need to keep track of this single snippet view, as it may need to be
                // refreshed without an explicit call from the application (see refreshSnippetView).
                mSnippetView = view;
                if (asset != null) {
                    initializeSnippetView(view, asset);
                }
                break;
            // else we will just show the thumbnail image loaded above.
            case THUMBNAIL_VIEW:
                break;
            // Reached only for SNIPPET_LIST_VIEW.
            default:
                if (asset != null) {
                    initializeSnippetListView(view, asset, parent);
                }
                break;
        }
        return view;
    }

    /**
     * If asset in downloading mode, this method fills in view with just enough
     * information.
     *
     * @return true if asset is downloading false if asset is not downloading.
     */
    private boolean initializeDownloadingView(View view, Asset asset, ViewGroup parent) {
        // Not downloading: nothing is touched, and the caller does the normal binding, which
        // resets download mode.
        if (!asset.isDownloadingOrInstalling()) {
            return false;
        }
        // Set the view to be download mode; must be done before filling in other info.
        setDownloadRowMode(view, true);

        // Title (Name of asset).
        TextView titleView = (TextView) view.findViewById(R.id.title);
        titleView.setText(asset.getTitle());

        // Download Progress.
        ViewStub downloadProgressViewStub = (ViewStub) view.findViewById(R.id.
                download_progress_stub);
        // A ViewStub is found only until its first inflate, since inflating replaces it in the
        // hierarchy. On recycled rows the else branch instead expects an inflated view with id
        // download_progress_bar_view and makes it visible again after setDownloadRowMode hid it.
        if (downloadProgressViewStub != null) {
            // Only inflate if not already inflated.
            downloadProgressViewStub.inflate();
        } else {
            View downloadProgressBarView = view.findViewById(R.id.download_progress_bar_view);
            downloadProgressBarView.setVisibility(View.VISIBLE);
        }

        return true;
    }

    /**
     * Calls setDownloadRowMode(false) before binding because a recycled row may come from a
     * downloading row with its author, meta and progress views hidden.
     */
    private void initializeSnippetListView(View view, Asset asset, ViewGroup parent) {

        // Set the view to be not downloading mode by default.
        setDownloadRowMode(view, false);

        // Title (Name of asset).
        TextView titleView = (TextView) view.findViewById(R.id.title);
        titleView.setText(asset.getTitle());

        // Author (if exists)
        TextView authorView = (TextView) view.findViewById(R.id.author);
        authorView.setText(asset.getOwnerName());

        bindMinimumAndroidVersion(view, asset, false);

        // rating and price
        TextView priceView = (TextView) view.findViewById(R.id.price_or_state);

        // A missing LocalAssetInfo gives a null state, which setPriceOrState treats as not
        // installed, so the owned or price branches apply.
        LocalAssetInfo info = asset.getLocalAssetInfo();
        AssetState assetState = (info != null) ? info.getState() : null;
        setPriceOrState(asset, assetState, priceView, false);

        RatingBar ratingBar = (RatingBar) view.findViewById(R.id.rating);

        // setPriceOrState has already run, so for incompatible assets this overwrites both its
        // text and its color and returns before the rating logic.
        if (isMarkedAsIncompatible(asset)) {
            priceView.setText(mContext.getString(R.string.android_essentials_not_compatible));
            priceView.setTextColor(
                    mContext.getResources().getColorStateList(R.color.incompatible_text));
            ratingBar.setVisibility(View.GONE);
            return;
        }

        // On the downloads screen, installed rows never show a rating.
        boolean hideRating = (mContext instanceof MyDownloadsActivity) &&
                (assetState == AssetState.INSTALLED);

        // Hidden rows use GONE here, so they give up their space in the list row.
        if (hideRating || !shouldShowRating(asset)) {
            ratingBar.setVisibility(View.GONE);
        } else {
            Float rating = (float) asset.getRating();
            ratingBar.setRating(rating);
            ratingBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Downloading mode hides author, min-version and meta views; normal mode shows them. Each view
     * is optional in the layout.
     */
    private void setDownloadRowMode(View view, boolean isDownloading) {
        final int visibility = (isDownloading) ? View.GONE : View.VISIBLE;

        // Author view, if present.
        View v = view.findViewById(R.id.author);
        if (v != null) {
            v.setVisibility(visibility);
        }

        // "Min Android" view, if present.
        v = view.findViewById(R.id.min_android);
        if (v != null) {
            v.setVisibility(visibility);
        }

        // Meta column view, if present.
        v = view.findViewById(R.id.meta_column);
        if (v != null) {
            v.setVisibility(visibility);
        }

        // Inflated download progress bar, if present; initializeDownloadingView shows it again.
        v = view.findViewById(R.id.download_progress_bar_view);
        // This only ever hides the progress bar; showing it is left to initializeDownloadingView.
        if (v != null && !isDownloading) {
            v.setVisibility(View.GONE);
        }
    }

    /**
     * Binds the detailed single-asset view. Unlike the list binder, it does not reset download
     * mode and puts the price in R.id.price using the title-bar colors.
     */
    private void initializeSnippetView(View view, Asset asset) {
        // Title (Name of asset).
        TextView titleView = (TextView) view.findViewById(R.id.title);
        titleView.setText(asset.getTitle());

        // Author.
        TextView authorView = (TextView) view.findViewById(R.id.author);
        authorView.setText(asset.getOwnerName());

        bindMinimumAndroidVersion(view, asset, true);

        // Setting the container's selected state also propagates it to its child views.
        view.findViewById(R.id.title_and_author).setSelected(true);

        RatingBar ratingBar = (RatingBar) view.findViewById(R.id.rating);
        TextView priceView = (TextView) view.findViewById(R.id.price);

        // For incompatible assets setPriceOrState is never called, so the price view shows only
        // the incompatibility message.
        if (isMarkedAsIncompatible(asset)) {
            priceView.setText(mContext.getString(R.string.android_essentials_not_compatible));
            priceView.setTextColor(
                    mContext.getResources().getColorStateList(R.color.incompatible_text));
            ratingBar.setVisibility(View.GONE);
            return;
        }

        // Set the rating bar visibility, setting Invisible instead of Gone so the
        // rating bar keeps its space in the layout.
        if (shouldShowRating(asset)) {
            Float rating = (float) asset.getRating();
            ratingBar.setRating(rating);
            ratingBar.setVisibility(View.VISIBLE);
        } else {
            ratingBar.setVisibility(View.INVISIBLE);
        }

        // Price or state is set last, after rating visibility, so the incompatible early return
        // skips it.
        LocalAssetInfo info = asset.getLocalAssetInfo();
        AssetState assetState = (info != null) ? info.getState() : null;
        setPriceOrState(asset, assetState, priceView, true);
    }

    /**
     * Without a CompatibilityStateProvider context, every asset counts as compatible.
     */
    private boolean isMarkedAsIncompatible(Asset asset) {
        if (mContext instanceof CompatibilityStateProvider && asset != null
                && !((CompatibilityStateProvider) mContext)
                        .isAssetCompatibleForCurrentSelection(asset)) {
            return true;
        }
        return false;
    }

    /**
     * Picks text and color from this order: installed (upgradable in the informational color, or
     * installed), owned (purchased, or authorizing), then free or the price string. For example,
     * an owned asset whose own state is DOWNLOAD_PENDING and which was never installed shows the
     * authorizing string in the informational color.
     */
    private void setPriceOrState(Asset asset, AssetState assetState, TextView priceTextView,
            boolean showingInTitleBar) {
        int titleBarColorResId;
        int infoColorResId;

        if (showingInTitleBar) {
            titleBarColorResId = R.color.title_bar_text;
            infoColorResId = R.color.title_bar_informational_text;
        } else {
            TypedValue v = new TypedValue();
            // With resolveRefs true, resourceId is the theme's secondary text color resource,
            // which the next lines load as a ColorStateList.
            mContext.getTheme().resolveAttribute(android.R.attr.textColorSecondary, v, true);
            titleBarColorResId = v.resourceId;
            infoColorResId = R.color.informational_text;
        }

        ColorStateList titleBarColor = mContext.getResources().getColorStateList(titleBarColorResId);
        ColorStateList infoColor = mContext.getResources().getColorStateList(infoColorResId);

        // Default color; only the upgradable and owned cases override it with the informational
        // color.
        priceTextView.setTextColor(titleBarColor);

        if (assetState == AssetState.INSTALLED) {
            if (asset.isUpdate()) {
                priceTextView.setText(mContext.getString(R.string.upgradable));
                priceTextView.setTextColor(infoColor);
            } else {
                priceTextView.setText(mContext.getString(R.string.installed));
            }
        } else if (asset.isOwnedByUser()) {
            int purchasedStateStringId = R.string.purchased;
            // This checks the asset's own state rather than the assetState argument, so the two
            // can disagree.
            if (asset.getState() == AssetState.DOWNLOAD_PENDING && !asset.isEverInstalledByUser()) {
                purchasedStateStringId = R.string.authorizing_state;
            }
            priceTextView.setText(mContext.getString(purchasedStateStringId));
            priceTextView.setTextColor(infoColor);
        } else {
            if (asset.isFree()) {
                priceTextView.setText(mContext.getString(R.string.asset_free_label));
            } else {
                priceTextView.setText(asset.getPrice());
            }
        }
    }

    /**
     * For example, an asset with 0 raters and a 0 rating is hidden, except in
     * AndroidEssentialsActivity, which always shows it.
     */
    private boolean shouldShowRating(Asset asset) {
        if (asset == null) return false;
        // For Android Essentials, show ratings even if there are zero.
        if (mContext instanceof AndroidEssentialsActivity) return true;
        return asset.getNumRaters() > 0 || asset.getRating() > 0;
    }

    /**
     * forDetails selects the title-bar color for the snippet view; otherwise the theme's secondary
     * text color is used.
     */
    private void bindMinimumAndroidVersion(View view, Asset asset, boolean forDetails) {
        TextView textView = (TextView)view.findViewById(R.id.min_android);
        if (textView == null) {
            return;
        }

        String minAndroidVersion = null;

        if (asset != null) {
            minAndroidVersion = asset.getMinimumAndroidVersion();
        }

        // A null or whitespace-only version hides the view; otherwise the trimmed text, such as
        // "1.5" from " 1.5 ", is formatted into the short label.
        if (minAndroidVersion == null || minAndroidVersion.trim().length() == 0) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(mContext.getString(R.string.asset_min_android_short,
                    minAndroidVersion.trim()));

            // For incompatible assets the incompatibility color wins and the normal color choice
            // is skipped.
            if (isMarkedAsIncompatible(asset)) {
                textView.setTextColor(
                        mContext.getResources().getColorStateList(R.color.incompatible_text));
                return;
            }

            int resId;
            if (forDetails) {
                resId = R.color.title_bar_text;
            } else {
                TypedValue v = new TypedValue();
                mContext.getTheme().resolveAttribute(android.R.attr.textColorSecondary, v, true);
                resId = v.resourceId;
            }
            textView.setTextColor(mContext.getResources().getColorStateList(resId));
        }
    }

    /**
     * Index -1 asks for the whole set. For ICON this yields the single loaded image or the
     * placeholder. A list of any other size, such as two screenshots or the empty list that
     * screenshots get while loading, returns null.
     */
    public BitmapDrawable getBitmapAt(int position, AppImageUsage imageUsage) {
        List<BitmapDrawable> bitmaps = getBitmapsAt(position, imageUsage, -1);

        if (bitmaps == null
                || bitmaps.size() != 1) {
            return null;
        }

        return bitmaps.get(0);
    }

    /**
     * A null asset (emulated position) only gets placeholders. Otherwise, when this image is
     * neither loaded nor loading, a batch starting at this position is requested. Because
     * addImageRequest installs placeholders on the asset, the lookup that follows already returns
     * those until the real drawables arrive.
     */
    public List<BitmapDrawable> getBitmapsAt(int position, AppImageUsage imageUsage, int index) {
        Asset asset = getAssetAtPosition(position);

        if (asset == null) {
            return getLoadingImages(mContext, imageUsage, index);
        }

        if (!asset.areBitmapsLoadedOrLoading(imageUsage, index)) {
            loadBitmaps(position, imageUsage, index);
        }

        List<BitmapDrawable> bitmaps = asset.getBitmapDrawables(imageUsage, index);
        return (bitmaps != null && !bitmaps.isEmpty())
                ? bitmaps : getLoadingImages(mContext, imageUsage, index);
    }

    /**
     * ICON and PROMO_BADGE get one placeholder each. Screenshot usages are skipped in the loop and
     * always get an empty list. Any other usage throws. If no resources are available, the list is
     * empty.
     */
    private static List<BitmapDrawable> getLoadingImages(Context context, AppImageUsage imageUsage,
            int index) {
        List<BitmapDrawable> bitmaps = new ArrayList<BitmapDrawable>();

        int numImages = 1;
        switch (imageUsage) {
            case PROMO_BADGE:
            case ICON:
                numImages = 1;
                break;

            case SCREENSHOT:
            case SCREENSHOT_THUMBNAIL:
                numImages = (index == -1) ? 2 : 1;
                break;

            default:
                throw new IllegalArgumentException("Unexpected usage: " + imageUsage);
        }

        Resources res = context.getResources();

        // Loaded only once; later calls reuse it even from a different Context.
        if (LOADING_IMAGE_BITMAP == null && res != null) {
          LOADING_IMAGE_BITMAP = (BitmapDrawable) res.getDrawable(R.drawable.ic_vm_thumbnail_big);
        }

        if (LOADING_IMAGE_BITMAP != null) {
          for (int i = 0; i < numImages; i++) {
            // Screenshots get no loading placeholder.
            if (AppImageUsage.SCREENSHOT_THUMBNAIL == imageUsage
                    || AppImageUsage.SCREENSHOT == imageUsage) {
              continue;
            }

            bitmaps.add(LOADING_IMAGE_BITMAP);
          }
        }

        return bitmaps;
    }

    public void addImagesLoadedListener(OnImagesLoadedListener listener) {
        mOnImagesLoadedListeners.add(listener);
    }

    public void removeImagesLoadedListener(OnImagesLoadedListener listener) {
        mOnImagesLoadedListeners.remove(listener);
    }

    /**
     * Called from ImagesRequest off the UI thread. Every listener receives every entry, and an
     * image id of -1 means the whole set for that usage. The final notifyDataSetChanged makes
     * getView rebind with the newly loaded drawables.
     */
    public void notifyImagesLoaded(final List<ImageRequestParameters> imageRequestParameters) {
        if (mHandler != null) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    for (OnImagesLoadedListener onImagesLoadedListener
                            : mOnImagesLoadedListeners) {
                        for (ImageRequestParameters imageRequestParams : imageRequestParameters) {
                            onImagesLoadedListener.onImageLoaded(
                                    imageRequestParams.getPosition(),
                                    imageRequestParams.getImageUsage(),
                                    imageRequestParams.getImageId());
                        }
                    }

                    if (mListView != null) {
                        mListView.requestLayout();
                    }

                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Listeners that only implement OnImagesLoadedListener hear nothing here and see only the
     * data-set change.
     */
    public void notifyImagesLoadError(final List<ImageRequestParameters> imageRequestParameters) {
        if (mHandler != null) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    for (OnImagesLoadedListener onImagesLoadedListener
                            : mOnImagesLoadedListeners) {
                        if (onImagesLoadedListener instanceof OnImagesLoadErrorListener) {
                            for (ImageRequestParameters imageRequestParams : imageRequestParameters) {
                                ((OnImagesLoadErrorListener) onImagesLoadedListener)
                                        .onImageLoadError(
                                                imageRequestParams.getPosition(),
                                                imageRequestParams.getImageUsage(),
                                                imageRequestParams.getImageId());
                            }
                        }
                    }

                    if (mListView != null) {
                        mListView.requestLayout();
                    }

                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Requests images for the asset at start, then forward to the end, then backward toward 0,
     * until the MAX_IMAGE_REQUESTS budget is spent. For example, with 20 assets, none loaded, ICON
     * and start 17: it takes 17 to 19 (3 images) and then 16 down to 10 (7 images), for 10 in
     * total.
     */
    private void loadBitmaps(int start, AppImageUsage imageUsage, int index) {
        List<Asset> requestedAssets = new ArrayList<Asset>(MAX_IMAGE_REQUESTS);
        final List<ImageRequestParameters> requestedParameters
                = new ArrayList<ImageRequestParameters>(MAX_IMAGE_REQUESTS);

        int numImagesPerAsset = 1;
        switch (imageUsage) {
            case PROMO_BADGE:
            case ICON:
                numImagesPerAsset = 1;
                break;

            case SCREENSHOT:
            case SCREENSHOT_THUMBNAIL:
                numImagesPerAsset = (index == -1) ? 2 : 1;
                break;

            default:
                throw new IllegalArgumentException("Unexpected usage: " + imageUsage);
        }

        int numRequestedImages = 0;
        int numAssets = getNumAssets();

        for (int i = start; i < numAssets; i++) {
            // Stops before a request would push the count past the budget, given
            // numImagesPerAsset.
            if (numRequestedImages > MAX_IMAGE_REQUESTS - numImagesPerAsset) {
                break;
            }

            // Assets that are already loaded or loading are skipped and use none of the budget.
            if (addImageRequest(i, imageUsage, index, requestedAssets, requestedParameters)) {
                numRequestedImages += numImagesPerAsset;
            }
        }

        for (int i = start - 1; i >= 0; i--) {
            if (numRequestedImages > MAX_IMAGE_REQUESTS - numImagesPerAsset) {
                break;
            }

            if (addImageRequest(i, imageUsage, index, requestedAssets, requestedParameters)) {
                numRequestedImages += numImagesPerAsset;
            }
        }

        // When every nearby image is already loaded or loading, no request is made.
        if (numRequestedImages > 0) {
            mAsynchRunner.runRequest(new ImagesRequest(requestedAssets, requestedParameters));
        }
    }

    /**
     * Unlike loadBitmaps, this has no cap and requests each screenshot by its own index from 0 to
     * getNumScreenshots() - 1, while other usages use index -1. Everything goes into a single
     * ImagesRequest.
     */
    public void loadBitmapsForAsset(int position, List<AppImageUsage> imageUsages) {
        Asset asset = getAssetAtPosition(position);

        if (asset == null) {
            return;
        }

        int numRequestedImages = 0;
        List<Asset> requestedAssets = new ArrayList<Asset>();
        final List<ImageRequestParameters> requestedParameters
                = new ArrayList<ImageRequestParameters>();

        for (AppImageUsage imageUsage : imageUsages) {
            if (isScreenshotUsage(imageUsage)) {
                for (int i = 0; i < asset.getNumScreenshots(); i++) {
                    if (!asset.areBitmapsLoadedOrLoading(imageUsage, i)) {
                        // The state check above matches the one in addImageRequest, so the counter
                        // moves in step with what was actually added.
                        addImageRequest(position, imageUsage, i, requestedAssets, requestedParameters);
                        numRequestedImages++;
                    }
                }
            } else {
                if (!asset.areBitmapsLoadedOrLoading(imageUsage, -1)) {
                    addImageRequest(position, imageUsage, -1, requestedAssets, requestedParameters);
                    numRequestedImages++;
                }
            }
        }

        if (numRequestedImages > 0) {
            mAsynchRunner.runRequest(new ImagesRequest(requestedAssets, requestedParameters));
        }
    }

    public int getNumAssets() {
        synchronized (mAssets) {
            return mAssets.size();
        }
    }

    /**
     * Marks the image as loading and installs placeholders before any network work, so later
     * getView calls do not request it again. The two lists grow in parallel, and ImagesRequest
     * pairs them by index.
     */
    private boolean addImageRequest(int position, AppImageUsage imageUsage, int index,
          List<Asset> requestedAssets, List<ImageRequestParameters> requestedParameters) {
        Asset asset = getAssetAtPosition(position);
        if (asset != null && !asset.areBitmapsLoadedOrLoading(imageUsage, index)) {
            requestedAssets.add(asset);
            requestedParameters.add(new ImageRequestParameters(position, imageUsage, index));

            asset.setLoadingBitmapsState(imageUsage, index);
            asset.setLoadingBitmaps(imageUsage, index,
                    getLoadingImages(mContext, imageUsage, index));
            return true;
        }
        return false;
    }

    /**
     * A negative position reaches mAssets.get, which throws IndexOutOfBoundsException.
     */
    private Asset getAssetAtPosition(int i) {
        // Positions past the last asset (emulated empty items) have no asset.
        if (i >= mAssets.size()) {
            return null;
        }
        Asset asset = mAssets.get(i);
        return asset;
    }

    // TODO: move this into AppImageUsage.
    public boolean isScreenshotUsage(AppImageUsage usage) {
        // Screenshot usages are the only ones that can mean several images per asset when the
        // index is -1.
        return usage == AppImageUsage.SCREENSHOT || usage == AppImageUsage.SCREENSHOT_THUMBNAIL;
    }

    /**
     * index is the image index, or -1 for all images of that usage.
     */
    public interface OnImagesLoadedListener {
        public void onImageLoaded(int position, AppImageUsage imageUsage, int index);
    }

    public interface OnImagesLoadErrorListener {
        public void onImageLoadError(int position, AppImageUsage imageUsage, int index);
    }

    /**
     * doInBackground reads the local database and the install resolver off the UI thread;
     * onPostExecute then assigns the results on the UI thread. Results are keyed by local id, so
     * assets sharing a local id receive the same info.
     */
    private class ReloadLocalAssetInformationTask extends AsyncTask<Asset, Void,
            Map<String, LocalAssetInfo>> {
        private final String assetId;

        /**
         * @param assetId The ID of a specific asset to reload or null to reload all assets.
         */
        ReloadLocalAssetInformationTask(String assetId) {
            this.assetId = assetId;
        }

        @Override
        public Map<String, LocalAssetInfo> doInBackground(Asset... assets) {
            Map<String, LocalAssetInfo> resultMap = new HashMap<String, LocalAssetInfo>();
            for (Asset asset : assets) {
                // An id the server did not answer is a null entry (see AssetService).
                if (asset == null) {
                    continue;
                }
                String localAssetId = asset.getLocalId();
                // With a specific id, only the first matching asset is resolved and the loop
                // returns right away.
                if (assetId == null || assetId.equals(localAssetId)) {
                    // The stored row replaces the cached info, which the resolver would reuse.
                    LocalAssetInfo stored =
                            ServiceLocator.getLocalAssetDatabase().getLocalAsset(localAssetId);
                    if (stored != null) {
                        asset.setLocalAssetInfo(stored);
                    }
                    LocalAssetInfo localAssetInfo =
                            InstalledAssetStateResolver.resolve(mContext, asset);
                    resultMap.put(localAssetId, localAssetInfo);
                    // Return early if we are just updating one asset.
                    if (assetId != null) {
                        return resultMap;
                    }
                }
            }
            return resultMap;
        }

        @Override
        public void onPostExecute(Map<String, LocalAssetInfo> resultMap) {
            boolean notifyDataSetChanged = false;
            // This iterates the current mAssets, not the snapshot. When reloading all assets, any
            // asset added after the snapshot finds no map entry and gets null info.
            for (Asset asset : mAssets) {
                if (asset == null) {
                    continue;
                }
                String localAssetId = asset.getLocalId();
                if (assetId == null || assetId.equals(localAssetId)) {
                    LocalAssetInfo localAssetInfo = resultMap.get(localAssetId);
                    asset.setLocalAssetInfo(localAssetInfo);
                    notifyDataSetChanged = true;

                    // Return early if we are just updating one asset.
                    if (assetId != null) {
                        break;
                    }
                }
            }

            if (notifyDataSetChanged) {
                // The single snippet view is rebound directly because it may not be redrawn by the
                // data-set change alone.
                if (mViewType == ViewType.SNIPPET_VIEW && mAssets.size() == 1) {
                    refreshSnippetView(mAssets.get(0));
                }

                AssetItemAdapter.this.notifyDataSetChanged();
            }
        }
    }

    /**
     * Fetches one batch of images. mRequestedAssets and mRequestedParameters are parallel lists
     * built by addImageRequest.
     */
    private class ImagesRequest implements ManagedAsynchRequest {
        private List<Asset> mRequestedAssets;
        private List<ImageRequestParameters> mRequestedParameters;

        public ImagesRequest(List<Asset> requestedAssets,
                List<ImageRequestParameters> requestedParameters) {
            mRequestedAssets = requestedAssets;
            mRequestedParameters = requestedParameters;
        }

        @Override
        public void doRequest(RequestManager requestManager) throws ApiException, IOException {
            // The legacy source loads each image synchronously and records LOADED or ERROR itself,
            // so listeners are told about success even when some images failed.
            if (LegacyCatalogSource.isEnabled()) {
                loadLegacyCatalogImagesDirectly();
                notifyImagesLoaded(mRequestedParameters);
                return;
            }
            GetImageService assetService = new GetImageService(requestManager);

            // A whole-set screenshot entry expands to every screenshot. For example, an asset with
            // 3 screenshots queues indices 0, 1 and 2, although loadBitmaps counted it as 2
            // against its budget.
            for (int i = 0, numAssets = mRequestedAssets.size(); i < numAssets; i++) {
                Asset asset = mRequestedAssets.get(i);
                ImageRequestParameters requestParams = mRequestedParameters.get(i);
                AppImageUsage imageUsage = requestParams.getImageUsage();
                int index = requestParams.getImageId();

                int numImagesPerAsset = 1;
                if (isScreenshotUsage(imageUsage) && index == -1) {
                    numImagesPerAsset = asset.getNumScreenshots();
                }

                for (int j = 0; j < numImagesPerAsset; j++) {
                    assetService.getImage(asset, imageUsage, index == -1 ? j : index);
                }
            }

            // Queued getImage calls run here. If doRequests throws, the success notification below
            // is skipped.
            requestManager.doRequests();
            notifyImagesLoaded(mRequestedParameters);
        }

        // Loads the images directly from the legacy catalog source.
        private void loadLegacyCatalogImagesDirectly() throws IOException {
            // A null bitmap marks only that one image as ERROR; the other images in the batch
            // still load.
            for (int i = 0, numAssets = mRequestedAssets.size(); i < numAssets; i++) {
                Asset asset = mRequestedAssets.get(i);
                ImageRequestParameters requestParams = mRequestedParameters.get(i);
                AppImageUsage imageUsage = requestParams.getImageUsage();
                int index = requestParams.getImageId();

                int numImagesPerAsset = 1;
                if (isScreenshotUsage(imageUsage) && index == -1) {
                    numImagesPerAsset = asset.getNumScreenshots();
                }

                for (int j = 0; j < numImagesPerAsset; j++) {
                    int imageIndex = index == -1 ? j : index;
                    GetImageRequest request = new GetImageRequest();
                    request.setAssetId(asset.getId());
                    request.setUsage(imageUsage);
                    request.setImageId(imageIndex);
                    Bitmap bitmap = LegacyCatalogSource.loadImage(request);

                    if (bitmap != null) {
                        asset.setBitmap(imageUsage, imageIndex, new BitmapDrawable(bitmap));
                        asset.setBitmapState(imageUsage, imageIndex, BitmapState.LOADED);
                    } else {
                        asset.setBitmapState(imageUsage, imageIndex, BitmapState.ERROR);
                    }
                }
            }
        }

        @Override
        public void onException(Throwable e) {
            Log.d(e, "Failed to fetch thumbnails");

            for (int i = 0; i < mRequestedAssets.size(); i++) {
                Asset asset = mRequestedAssets.get(i);
                ImageRequestParameters requestParams = mRequestedParameters.get(i);
                asset.setBitmapState(requestParams.getImageUsage(), requestParams.getImageId(),
                        BitmapState.ERROR);
            }

            notifyImagesLoadError(mRequestedParameters);
        }
    }

    /**
     * Immutable description of one request. IMAGE_ID_GET_ALL equals the -1 used throughout this
     * adapter for "every image of this usage".
     */
    public static class ImageRequestParameters {
        public static final int IMAGE_ID_GET_ALL = -1;
        private final int mPosition;
        private final AppImageUsage mUsage;
        private final int mImageId;

        public ImageRequestParameters(int position, AppImageUsage usage, int imageId) {
            mPosition = position;
            mUsage = usage;
            mImageId = imageId;
        }

        public int getPosition() {
            return mPosition;
        }

        public AppImageUsage getImageUsage() {
            return mUsage;
        }

        public int getImageId() {
            return mImageId;
        }
    }

    /**
     * Indicates whether an asset is compatible based on the current selection of the components
     * calling the requisite method.
     */
    public interface CompatibilityStateProvider {
        /**
         * @param asset asset in question.
         * @return true if the asset is compatible with the current selection
         */
        public boolean isAssetCompatibleForCurrentSelection(Asset asset);
    }
}
