/*
 * Renders each category of a GetCategoriesResponse as one text row, and hands the Category itself
 * back as the item. The list passed in is kept by reference and read directly for the count and
 * every row.
 */
package com.android.vending;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.vending.model.GetCategoriesResponse;
import com.android.vending.util.Util;

import java.util.List;

/**
 * Lists sub-categories by name; each item is its GetCategoriesResponse.Category.
 */
public class CategoriesWithAppsAdapter extends BaseAdapter {
    private final BaseActivity mActivity;
    private final List<GetCategoriesResponse.Category> mCategories;

    public CategoriesWithAppsAdapter(BaseActivity activity,
            List<GetCategoriesResponse.Category> categories) {
        mActivity = activity;
        mCategories = categories;
    }

    public int getCount() {
        return mCategories.size();
    }

    public Object getItem(int position) {
        return mCategories.get(position);
    }

    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list changes.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused as it is and only its label is reset.
        View view = convertView != null ? convertView
                : Util.inflateView(R.layout.categories_with_apps_list_item, mActivity, parent);
        ((TextView) view.findViewById(R.id.category_label))
                .setText(mCategories.get(position).getCategoryDisplay());
        return view;
    }
}
