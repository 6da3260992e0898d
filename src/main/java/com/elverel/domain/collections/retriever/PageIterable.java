/*
 * Presents a page supplier as an Iterable whose steps are lists of items.
 */
package com.elverel.domain.collections.retriever;

import java.util.Iterator;
import java.util.List;

public final class PageIterable<T> implements Iterable<List<T>>
{
	private final IPageSupplier<T> m_supplier;
	private final int m_pageSize;
	
	public PageIterable(int pageSize, IPageSupplier<T> supplier)
	{
		m_pageSize = pageSize;
		m_supplier = supplier;
	}
	
	@Override
	public Iterator<List<T>> iterator()
	{
		// Each call builds a new iterator, so every loop restarts at offset -1.
		return new PageIterator<>(m_pageSize, m_supplier);
	}
}
