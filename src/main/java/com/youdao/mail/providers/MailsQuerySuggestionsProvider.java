/*
 * Serves recent search queries as suggestions. The constructor registers AUTHORITY in query-only
 * database mode, and code that saves queries must use the same authority and mode.
 */
package com.youdao.mail.providers;

import android.content.SearchRecentSuggestionsProvider;

public class MailsQuerySuggestionsProvider extends SearchRecentSuggestionsProvider {
    
    public final static String AUTHORITY = "com.youdao.mail.providers.MailsQuerySuggestionsProvider";
    
    public final static int MODE = DATABASE_MODE_QUERIES;
    
    public MailsQuerySuggestionsProvider() {
        super();
        setupSuggestions(AUTHORITY, MODE);
    }

}
