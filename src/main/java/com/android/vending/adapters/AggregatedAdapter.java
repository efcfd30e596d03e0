/*
 * Joins an array of ListAdapters into one list. A global position is mapped to a child adapter and
 * a local position by walking the children's counts in order. View types are offset per child so
 * that recycled views never cross between children. One shared observer forwards each child's
 * change or invalidation as a change of the whole list.
 */
package com.android.vending.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Shows several adapters one after another as a single list.
 */
public class AggregatedAdapter extends BaseAdapter {
    /**
     * Kept by reference; the array order fixes the order in which the children appear.
     */
    private final ListAdapter[] mAdapters;

    public AggregatedAdapter(ListAdapter[] adapters) {
        mAdapters = adapters;
        DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        };
        for (ListAdapter adapter : adapters) {
            adapter.registerDataSetObserver(observer);
        }
    }

    /**
     * Returns the index of the adapter holding the given position; the position within that
     * adapter is left in localPosition[0].
     */
    private int findAdapter(int position, int[] localPosition) {
        // Linear walk: with counts 3 and 5, position 4 passes the first adapter (4 >= 3), becomes
        // 1, and maps to adapter 1 at local position 1; a position past the total throws.
        int local = position;
        for (int i = 0; i < mAdapters.length; i++) {
            int count = mAdapters[i].getCount();
            if (local < count) {
                localPosition[0] = local;
                return i;
            }
            local -= count;
        }
        throw new IndexOutOfBoundsException("No item at position " + position);
    }

    public int getCount() {
        int count = 0;
        for (ListAdapter adapter : mAdapters) {
            count += adapter.getCount();
        }
        return count;
    }

    public Object getItem(int position) {
        int[] local = new int[1];
        return mAdapters[findAdapter(position, local)].getItem(local[0]);
    }

    public long getItemId(int position) {
        // Ids are the global positions, so they shift when an earlier child changes size.
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the ListView ask isEnabled for each row, so the children decide
        // which rows are enabled.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        int[] local = new int[1];
        return mAdapters[findAdapter(position, local)].isEnabled(local[0]);
    }

    @Override
    public int getViewTypeCount() {
        // This sum must cover the offsets that getItemViewType adds; with type counts 2 and 1 the
        // total is 3, for types 0 to 2.
        int count = 0;
        for (ListAdapter adapter : mAdapters) {
            count += adapter.getViewTypeCount();
        }
        return count;
    }

    /**
     * Each adapter's view types follow those of the adapters before it, so no two adapters share
     * a type.
     */
    @Override
    public int getItemViewType(int position) {
        int[] local = new int[1];
        int index = findAdapter(position, local);
        int type = mAdapters[index].getItemViewType(local[0]);
        // Negative types such as IGNORE_ITEM_VIEW_TYPE are passed through unshifted, so those
        // views are still never recycled.
        if (type < 0) {
            return type;
        }
        // Example: adapter 0 has 2 view types and adapter 1 reports type 0, so the combined type
        // is 2.
        for (int i = 0; i < index; i++) {
            type += mAdapters[i].getViewTypeCount();
        }
        return type;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        int[] local = new int[1];
        // A recycled convertView comes from the same combined type, so the same child adapter
        // built it.
        return mAdapters[findAdapter(position, local)].getView(local[0], convertView, parent);
    }
}
