package com.elverel.domain.collections.retriever;

import com.google.common.collect.AbstractIterator;

import java.util.List;

public final class PageIterator<T> extends AbstractIterator<List<T>>
{
	final IPageSupplier<T> m_pageSupplier; 
	
	final int m_pageSizeToGet;
	
	/**
	 * -1 is passed as the offset when fetching the first page.
	 */
	int m_startId = -1;
	int m_actualPageSize;
	
	public PageIterator(int pageSize, IPageSupplier<T> pageSupplier)
	{
		this.m_pageSupplier = pageSupplier;
		this.m_pageSizeToGet = pageSize;
		
		// Starting equal to the requested size lets the first call fetch a page.
		m_actualPageSize = pageSize;
	}

	@Override
	protected List<T> computeNext()
	{
		// A page shorter than requested means the supplier has no more items.
		if (m_actualPageSize < m_pageSizeToGet)
		{
			return endOfData();
		}
		
		List<T> nextPage = retrievePageInternal();
		if (nextPage == null)
		{
			return endOfData();
		}
		
		return nextPage;
	}

	private List<T> retrievePageInternal()
	{
		List<T> page = m_pageSupplier.getPage(m_startId, m_pageSizeToGet);
		
		if (!page.isEmpty())
		{
			// The id of the last item is the offset for the next page.
			T lastObject = page.get(page.size() - 1);
			
			m_startId = m_pageSupplier.getId(lastObject);
			
			// A full final page costs one more call to the supplier, which comes back empty.
			m_actualPageSize = page.size();
			return page;
		}
		// An empty page ends iteration and leaves the offset unchanged.
		return null;
	}
}
