/*
 * Shows a paged list of search results for a query read from the launching intent, and re-runs the
 * search when a new intent arrives. onCreate and onNewIntent both call processSearchIntent, which
 * stores the trimmed query in mQuery, shows an alert for an empty query, and records a referrer
 * for pname: queries. getAssetRequest turns mQuery and mStartIndex into requests of 10 entries,
 * and checkToLoadMore asks for the next page as the user nears the list end.
 * onLookupAssetsComplete then fills in either the header or the empty view and saves the query as
 * a recent suggestion.
 */
package com.android.vending;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.android.vending.model.AssetRequest;
import com.android.vending.util.Util;

public class SearchAssetListActivity extends AssetListActivity {

    /**
     * Holds the trimmed query of the current intent; it is null or empty once processSearchIntent
     * has found no usable query.
     */
    private String mQuery = "";
    private TextView mSearchResultsTitle;

    private View mEmptyView;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setupTitleBar(getString(R.string.search).toLowerCase(), true);

        // Header showing the search results title.
        mSearchResultsTitle = (TextView)Util.inflateView(
                R.layout.asset_info_section_header, this);
        mSearchResultsTitle.setFocusable(false);
        mSearchResultsTitle.setClickable(false);
        // Added before finishSetup; passing false keeps the header row from being selected.
        mListView.addHeaderView(mSearchResultsTitle, null, false);
        super.finishSetup();

        // The query must be parsed before the action chain starts, since getAssetRequest reads
        // mQuery; the argument tells the chain whether the activity is starting with no saved
        // state.
        processSearchIntent();
        mEmptyView = Util.inflateView(R.layout.search_no_results, this);
        setEmptyView(mEmptyView);
        startSetupActionChain(icicle == null);
    }

    @Override
    protected void setupContentView() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.search_results);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come first: processSearchIntent reads getIntent(), so without it the
        // previous query would be searched again when the lookup restarts.
        setIntent(intent);
        processSearchIntent();
        getLookupAssetsActionToRestart().start();
    }

    @Override
    protected int getLoadingString() {
        return R.string.search_in_progress;
    }

    private void processSearchIntent() {
        setTitle(R.string.search_in_progress);

        Intent intent = getIntent();
        mQuery = null;
        String query = null;
        String referrer = null;
        // A query taken from the data URI wins; the SearchManager.QUERY extra is used only when
        // there is no URI or the URI yields no query.
        Uri uri = intent.getData();
        if (uri != null) {
            query = Util.getQueryFromSearchUri(uri);
            referrer = Util.getReferrerFromUri(uri);
        }
        if (query == null) {
            query = intent.getStringExtra(SearchManager.QUERY);
        }
        mQuery = query;

        if (mQuery != null) {
            mQuery = mQuery.trim();
        }

        // Null, empty and whitespace-only queries (trimmed to "") stop here, and no lookup is
        // auto-started. If a URI was given, the alert says the query was missing; otherwise it
        // shows a generic error.
        if (TextUtils.isEmpty(mQuery)) {
            setAutoStartAction(null);
            String title;
            String errorMessage;
            if (uri != null) {
                title = this.getString(R.string.search_error_noquery_title);
                errorMessage = this.getString(R.string.search_error_noquery);
            } else {
                title = this.getString(R.string.general_error_title);
                errorMessage = this.getString(R.string.general_error_noretry);
            }
            displayAlertMessage(title, errorMessage, true);
            return;
        }

        if (referrer != null) {
            final String PNAME_TOKEN = "pname:";
            // Example: for the query "pname:com.example.app", pnameIndex is 0 and packageName
            // becomes "com.example.app". The token may appear anywhere, and everything after it is
            // taken, so "x pname:a b" yields "a b".
            int pnameIndex = mQuery.indexOf(PNAME_TOKEN);
            if (pnameIndex != -1) {
                // Record the referrer for the package named in a pname: query.
                String packageName = mQuery.substring(pnameIndex + PNAME_TOKEN.length());
                VendingApplication app = getVendingApplication();
                app.addPackageReferrer(packageName, referrer);
            }
        }
    }

    @Override
    public AssetRequest getAssetRequest() {
        AssetRequest assetRequest = new AssetRequest();
        assetRequest.setQuery(mQuery);
        // Each request asks for at most 10 results, starting at mStartIndex.
        assetRequest.setStartIndex(mStartIndex);
        assetRequest.setNumEntries(10L);
        return assetRequest;
    }

    @Override
    protected void checkToLoadMore(int position) {
        int count = mAssetAdapter.getCount();
        // The next page is loaded only when Util.needLoadMore decides it is needed, given the
        // position, the rows already in the adapter and the total match count.
        if (Util.needLoadMore(position, count, mNumMatchingAssets)) {
            mLookupAssetsAction.loadMore();
        }
    }

    @Override
    public void onLookupAssetsComplete() {
        findViewById(R.id.asset_list).setVisibility(View.VISIBLE);
        findViewById(R.id.fullscreen_loading_indicator).setVisibility(View.GONE);

        final String s;
        if (mNumMatchingAssets > 0) {
            // The plural form is chosen by the match count cast to int. The format then receives
            // the count followed by the query, for example 12 matches for "chess".
            String numOfString = getResources().getQuantityText(R.plurals.search_complete_title,
                    (int) mNumMatchingAssets).toString();
            s = String.format(numOfString, mNumMatchingAssets, mQuery);
        } else {
            final TextView emptyTitle = (TextView)mEmptyView.findViewById(R.id.no_results_title);
            String noAssetsQuery = getString(R.string.search_no_assets);
            // The no-results text is HTML whose template placeholder is filled with the query.
            emptyTitle.setText(TextUtils.expandTemplate(Html.fromHtml(
                    noAssetsQuery), mQuery));
            s = getString(R.string.search_no_assets_title);
        }

        // Runs after every completed lookup, including lookups with no results.
        getVendingApplication().getRecentSuggestions().
                saveRecentQuery(mQuery, null);

        // The header text and focus are set in a posted Runnable, so they run through mHandler
        // after this callback returns; s is final so that the Runnable can capture it.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mSearchResultsTitle.setText(s);
                findViewById(R.id.asset_list).requestFocus();
            }
        });
    }

    @Override
    protected boolean isAlwaysShowListHeaders() {
        return false;
    }
}
