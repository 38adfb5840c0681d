/*
 * Keeps recent search queries under a fixed authority in query-only mode, and the topic search
 * fragment saves queries with these same constants.
 */
package tw.com.lanvotix.android.forum;

import android.content.SearchRecentSuggestionsProvider;

public class SuggestionsProvider extends SearchRecentSuggestionsProvider {
    public final static String AUTHORITY = "tw.com.lanvotix.android.forum.SuggestionsProvider";
    public final static int MODE = DATABASE_MODE_QUERIES;

    public SuggestionsProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
