/*
 * Holds two server-provided flags, for paid apps and for comment posting. They can be built from a
 * market metadata response, saved to the shared "vending_preferences" file through persist, and
 * read back by the Context constructor.
 */
package com.android.vending;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.vending.model.GetMarketMetadataResponse;

/**
 * Stores metadata about Vending/Market
 */
public class VendingApplicationMetadata {
    private static final String PREFS_META_DATA_PAID_APPS_ENABLED =
            "metadata_paid_apps_enabled";
    private static final String PREFS_META_DATA_COMMENT_POST_ENABLED =
            "metadata_comment_post_enabled";

    private boolean mPaidAppsEnabled;
    private boolean mCommentPostEnabled;

    public VendingApplicationMetadata(Context context) {
        // Retrieve saved preferences.
        final SharedPreferences sharedPrefs = context.getSharedPreferences(
                "vending_preferences", Context.MODE_PRIVATE);

        // When nothing has been saved, paid apps default to off and comment posting to on.
        mPaidAppsEnabled = sharedPrefs.getBoolean(PREFS_META_DATA_PAID_APPS_ENABLED, false);
        mCommentPostEnabled = sharedPrefs.getBoolean(PREFS_META_DATA_COMMENT_POST_ENABLED, true);
    }

    /**
     * Values taken from a response exist only in memory until persist is called.
     */
    public VendingApplicationMetadata(GetMarketMetadataResponse marketMetadataResponse) {
        mPaidAppsEnabled = marketMetadataResponse.getPaidAppsEnabled();
        mCommentPostEnabled = marketMetadataResponse.getCommentPostEnabled();
    }

    public void persist(Context context) {
        final SharedPreferences sharedPrefs = context.getSharedPreferences(
                "vending_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean(PREFS_META_DATA_PAID_APPS_ENABLED, getPaidAppsEnabled());
        editor.putBoolean(PREFS_META_DATA_COMMENT_POST_ENABLED, getCommentPostEnabled());
        // commit writes synchronously, so a VendingApplicationMetadata built from a context
        // afterwards reads these values.
        editor.commit();
    }

    /**
     * Returns true if user can buy and sell apps on Android Market.
     */
    public boolean getPaidAppsEnabled() {
        return mPaidAppsEnabled;
    }

    /**
     * Returns true if user can post comments on Android Market.
     */
    public boolean getCommentPostEnabled() {
        return mCommentPostEnabled;
    }
}
