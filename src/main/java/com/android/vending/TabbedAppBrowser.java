/*
 * Hosts up to three tabs, each running FilteredAppListActivity on one list of the same category:
 * top paid, top free and newest. onCreate reads the category extras and MIME type from the
 * launching intent and fills the title bar. It then calls initTab for each tab, which builds an
 * indicator view and a child intent carrying sort, filter and ranking extras. The static
 * sCurrentTab carries the last open tab across instances: onStop saves the current tag and
 * onCreate reopens it. onTabChanged restyles the indicators through the two lists that initTab
 * fills in step.
 */
package com.android.vending;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.vending.model.AssetRequest;
import com.android.vending.util.Util;

import java.util.ArrayList;

/**
 * Tabbed container for separate app browsers for Top Paid, Top Free, and What's New lists.
 */
public class TabbedAppBrowser extends TabActivity
    implements View.OnClickListener, TabHost.OnTabChangeListener {

    /**
     * Tab tags; these are the values sCurrentTab holds and setCurrentTabByTag looks up.
     */
    public static final String TOP_PAID_TAG = "0";
    public static final String TOP_FREE_TAG = "1";
    public static final String NEWEST_TAG = "2";

    /** Keeps track of which tab was open the last time the user viewed the 
     * app list.  The default value is TOP_PAID_TAG.
     */
    private static String sCurrentTab = TOP_PAID_TAG;

    private View mMarketIcon;
    private View mSearchButton;

    /**
     * Both lists are filled together by initTab, so index i in each refers to the same tab.
     */
    private ArrayList<TabHost.TabSpec> mTabSpecs = new ArrayList<TabHost.TabSpec>();
    private ArrayList<View> mTabSpecViews = new ArrayList<View>();

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tabbed_app_browser);

        mMarketIcon = findViewById(R.id.market_icon);
        mMarketIcon.setOnClickListener(this);
        mSearchButton = findViewById(R.id.search_button);
        mSearchButton.setOnClickListener(this);

        // Optional ranking types read from server settings. A null value leaves the ranking_type
        // extra out of the tab intents.
        String popularRankingType = Util.getGServiceString(this, 
                "vending_tab_1_ranking_type", null);
        String newestRankingType = Util.getGServiceString(this,
                "vending_tab_2_ranking_type", null);

        Intent intent = getIntent();
        String category = intent.getStringExtra("asset_category");
        String categoryId = intent.getStringExtra("asset_category_id");
        String intentCategory = intent.getType();
        AssetTypeData assetType = AssetTypeData.getAssetForMimeType(intentCategory);
        initTitle(category, categoryId, assetType);

        TabHost tabHost = getTabHost();
        tabHost.getTabWidget().setDividerDrawable(R.drawable.btn_strip_divider);
        tabHost.setOnTabChangedListener(this);

        // The paid tab is added only when the stored metadata allows paid apps, so there are
        // either two or three tabs.
        if (VendingApplication.getVendingApplication().getMetadata(getBaseContext()
                ).getPaidAppsEnabled()) {
            initTab(tabHost, TOP_PAID_TAG, R.string.top_paid, category, categoryId,
                AssetRequest.ViewFilterType.PAID.getValue(), "popular", popularRankingType,
                intentCategory);
        }
        initTab(tabHost, TOP_FREE_TAG, R.string.top_free, category, categoryId,
                AssetRequest.ViewFilterType.FREE.getValue(), "popular", popularRankingType,
                intentCategory);
        initTab(tabHost, NEWEST_TAG, R.string.whats_new, category, categoryId,
                AssetRequest.ViewFilterType.ALL.getValue(), "newest", newestRankingType,
                intentCategory);
        // Runs after the tabs are added so the saved tag can be found among them.
        tabHost.setCurrentTabByTag(sCurrentTab);
    }

    private void initTitle(String category, String categoryId, AssetTypeData assetType) {
        View view = findViewById(R.id.title_subcategory);
        view.setVisibility(View.VISIBLE);
        findViewById(R.id.title_carrier).setVisibility(View.GONE);

        // The title text comes from the asset type resolved from the intent's MIME type. It is
        // drawn in the bundled font and sized to fit the title width.
        String title = assetType.getString(1, this);
        TextView titleTextView = (TextView) findViewById(R.id.title_text);
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Storopia.ttf");
        titleTextView.setTypeface(tf);
        titleTextView.setText(title);
        float textSize = BaseActivity.determineTextSize(titleTextView,
                R.dimen.max_title_with_subcategory_text_size, R.dimen.title_width);
        titleTextView.setTextSize(textSize);

        String categoryLabel = getCategoryLabel(category, categoryId);
        TextView categoryTextView = (TextView) view.findViewById(R.id.category_text);
        // INVISIBLE rather than GONE keeps the subcategory line's space in the title bar when
        // there is no category label.
        if (categoryLabel == null) {
            categoryTextView.setVisibility(View.INVISIBLE);
        } else {
            categoryTextView.setText(categoryLabel);
            categoryTextView.setVisibility(View.VISIBLE);
            float textSize2 = BaseActivity.determineTextSize(categoryTextView,
                    R.dimen.max_subcategory_text_size, R.dimen.subcategory_width);
            categoryTextView.setTextSize(textSize2);
        }
    }

    private void initTab(TabHost tabHost, String tabTag, int labelResId,
            String category, String categoryId, int viewFilter, String sort,
            String rankingType, String intentCategory) {
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(tabTag);
        View view = Util.inflateView(R.layout.tab_indicator, this);
        mTabSpecs.add(tabSpec);
        mTabSpecViews.add(view);

        TextView tv = (TextView) view.findViewById(R.id.tab_label);
        tv.setText(labelResId);
        tabSpec.setIndicator(view);

        Intent intent = new Intent();
        intent.setClass(this, FilteredAppListActivity.class);
        // The child intent carries the parent's MIME type with an empty data URI, so each tab
        // receives the same type the browser was started with.
        intent.setDataAndType(Uri.EMPTY, intentCategory);
        intent.putExtra("sort", sort);
        intent.putExtra("asset_category", category);
        intent.putExtra("asset_category_id", categoryId);
        intent.putExtra("view_filter", viewFilter);
        if (rankingType != null) {
            intent.putExtra("ranking_type", rankingType);
        }
        // The tab's content is the child activity described by this intent.
        tabSpec.setContent(intent);
        tabHost.addTab(tabSpec);
    }

    /**
     * The market icon opens the options menu, and the search button starts the system search UI
     * with no initial query.
     */
    public void onClick(View v) {
        if (v == mMarketIcon) {
            openOptionsMenu();
        } else if (v == mSearchButton) {
            startSearch(null, false, null, false);
        }
    }

    private String getCategoryLabel(String categoryLabel, String categoryId) {
        return categoryLabel;
    }

    @Override
    protected void onStop() {
        // A non-zero mask means the stop is part of a configuration change such as a rotation.
        // That is the only case in which cancelMarketLeaving is called.
        if (getChangingConfigurations() > 0) {
            BaseActivity.cancelMarketLeaving();
        }
        super.onStop();
        // Saving the tag in a static lets the next instance, even a newly created one, reopen the
        // same tab.
        sCurrentTab = getTabHost().getCurrentTabTag();
    }

    @Override
    protected void onResume() {
        super.onResume();
        BaseActivity.addTouchDelegate(mSearchButton, R.dimen.search_button_touch_padding);
    }
 
    /**
     * Fix the UI on tab changes
     */
    public void onTabChanged(String tabId) {
        // Only the indicator whose tag equals tabId gets the on mark and a bold label; every other
        // indicator gets the off mark and normal weight.
        for (int i = 0; i < mTabSpecs.size(); i++) {
            View view = mTabSpecViews.get(i);
            View markOn = view.findViewById(R.id.mark_on);
            View markOff = view.findViewById(R.id.mark_off);
            TextView label = (TextView)view.findViewById(R.id.tab_label);
            if (mTabSpecs.get(i).getTag().equals(tabId) ) {
                markOn.setVisibility(View.VISIBLE);
                markOff.setVisibility(View.GONE);
                label.setTypeface(null, Typeface.BOLD);
            } else {
                markOn.setVisibility(View.GONE);
                markOff.setVisibility(View.VISIBLE);
                label.setTypeface(null, Typeface.NORMAL);
            }
        }
    }
}
