/*
 * The header comes from the asset_info_section_header layout, or from a view passed in. activate
 * and deactivate switch the section between its header plus mCount rows and no rows at all,
 * notifying observers such as a containing AggregatedAdapter.
 */
package com.android.vending.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.R;
import com.android.vending.util.Util;

/**
 * One section of a sectioned list: position 0 is the section header and mCount rows follow it.
 * An inactive section shows nothing. Rows are fixed views, so none of them is recycled.
 */
public abstract class SectionAdapter extends BaseAdapter {
    /**
     * The number of rows below the header; a change shows only after a data-set notification.
     */
    protected int mCount;
    protected View mSectionHeaderView;
    private boolean mActive = true;

    public SectionAdapter(int titleStringResId, Context ctx, ListView parent) {
        this(Util.inflateView(R.layout.asset_info_section_header, ctx, parent));
        ((TextView) mSectionHeaderView).setText(titleStringResId);
    }

    public SectionAdapter(View headerView) {
        mSectionHeaderView = headerView;
    }

    public void activate() {
        mActive = true;
        notifyDataSetChanged();
    }

    public void deactivate() {
        mActive = false;
        notifyDataSetChanged();
    }

    public int getCount() {
        // Example: mCount 2 gives 3 items while active, with the header at 0; an inactive section
        // gives 0 and hides its header too.
        return mActive ? mCount + 1 : 0;
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position opts out of recycling, so these fixed views are never handed to another
        // row.
        return IGNORE_ITEM_VIEW_TYPE;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // As written, every position returns the header view.
        return mSectionHeaderView;
    }
}
