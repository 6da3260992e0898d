/*
 * Base for routing strategies: holds the caller's list of named objects by reference, which
 * subclasses change, and answers count and instance queries from it.
 */
package com.elverel.domain.caching.util.routing;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractRoutingStrategy<ObjectType> implements IRoutingStrategy<ObjectType>
{
	protected final List<NamedObject<ObjectType>> m_objects;

	public AbstractRoutingStrategy(List<NamedObject<ObjectType>> objects)
	{
		m_objects = objects;
	}

	@Override
	public int getNumberOfObjects()
	{
		return m_objects.size();
	}

    @Override
	public List<ObjectType> getAllUnordered()
	{
		// Fresh list each call.
		List<ObjectType> list = new ArrayList<>();
		for (NamedObject<ObjectType> obj : m_objects)
		{
			list.add(obj.instance);
		}
		return list;
	}
}
