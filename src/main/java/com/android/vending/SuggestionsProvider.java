package com.android.vending;

import android.content.SearchRecentSuggestionsProvider;

/**
 * SuggestionProvider for Market. Stores the most recent search queries.
 */
public class SuggestionsProvider extends SearchRecentSuggestionsProvider {

    /**
     * setupSuggestions uses this authority to store recent queries and to read them back.
     */
    final static String AUTHORITY = "com.rdr.market2.SuggestionsProvider";
    final static int MODE = DATABASE_MODE_QUERIES;

    public SuggestionsProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
