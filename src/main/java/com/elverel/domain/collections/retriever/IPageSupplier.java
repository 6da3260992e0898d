/*
 * Yields pages of items from an id offset and reports each item's id.
 */
package com.elverel.domain.collections.retriever;

import java.util.List;

public interface IPageSupplier<T> {
    public List<T> getPage(int offsetId, int limit);

    public int getId(T object);
}
