package com.elverel.domain.search;

/**
 * The search service, as seen by the server.
 */
public interface ISearchService {
    /** @return true when the search server answers a ping */
    boolean ping();
}
