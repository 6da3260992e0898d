package com.elverel.core.service.checker;

import com.elverel.core.configuration.IApp;
import com.elverel.core.service.IServiceChecker;
import com.elverel.domain.search.ISearchService;

/**
 * Ensure the search service is ready to process queries before we allow the server to
 * start accepting requests. If the search server is disabled, then we assume search is ready.
 */
public class SearchServiceChecker implements IServiceChecker {

    private static final String SEARCH_SERVER_ENABLED = "searchserver.enabled";

    private ISearchService m_searchService;
    private boolean m_isServiceEnabled;

    public SearchServiceChecker(IApp app, ISearchService searchService) {
        m_searchService = searchService;
        // Read once at construction, so a later change to this setting is not seen by the checker.
        m_isServiceEnabled = app.getBool(SEARCH_SERVER_ENABLED);
    }

    @Override
    public boolean isReady() {
        // When search is disabled, the search service is never pinged.
        return m_isServiceEnabled ? m_searchService.ping() : true;
    }

}
