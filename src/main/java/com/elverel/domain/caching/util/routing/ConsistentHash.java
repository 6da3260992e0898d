package com.elverel.domain.caching.util.routing;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;

/**
 * Each object is placed at 1000 points on a ring of unsigned 32-bit hashes. A key maps to the
 * objects whose points come first at or after its hash, wrapping to the start.
 */
public class ConsistentHash<ObjectType> extends AbstractRoutingStrategy<ObjectType>
{
    /**
     * Changing the point count or the seed moves keys to other objects.
     */
    private final int m_numberReplicas = 1000;
    private final int m_seed = 0xdeadbeef;
    private final SortedMap<Long, NamedObject<ObjectType>> m_circle = Maps.newTreeMap();

    public ConsistentHash(List<NamedObject<ObjectType>> objects)
    {
        super(objects);
        for (NamedObject<ObjectType> object : m_objects)
        {
            add(object);
        }
    }
    
    long getHash(byte[] bytes)
    {
        // Unsigned 32-bit MurmurHash2 of the bytes.
        return 0x00000000FFFFFFFFL & MurmurHash2.hash32(bytes, bytes.length, m_seed);
    }

    long getHash(String key)
    {
        return getHash(key.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Will find the endpoints that the given key should live on. If there wasn't enough endpoints to fill
     * the given output in <code>numObjects</code>. The returned list might not have the desired number of
     * entries. Replicas will be returned in order listing the first the main one followed by the replicas.
     * 
     * @param key
     *            The key to find endpoints for.
     * @param numObjects
     *            The maximum number of endpoints to return
     * @return A list of endpoints.
     */
    @Override
    public List<ObjectType> getUniqueOrderedObjects(byte[] key, int numObjects)
    {
        return getObjectsImpl(key, numObjects, true);
    }

    /**
     * Will find the endpoints that the given key should live on. If there wasn't enough endpoints to fill
     * the given output in <code>numObjects</code>. The returned list might not have the desired number of
     * entries. Replicas will be returned in order listing the first the main one followed by the replicas.
     * 
     * This method might return you duplicates. For example if you have two instances running on a given physical server.
     * The same physical server might be returned multiple times.
     * 
     * @param key
     *            The key to find endpoints for.
     * @param numObjects
     *            The maximum number of endpoints to return
     * @return A list of endpoints.
     */
    @Override
    public List<ObjectType> getOrderedObjects(byte[] key, int numObjects)
    {
        return getObjectsImpl(key, numObjects, false);
    }

    @Override
	public void add(NamedObject<ObjectType> object)
    {
		for (int i = 0; i < m_numberReplicas; i++)
        {
            // Points are named "name_0" to "name_999". On a hash collision the later put replaces
            // the earlier object's point.
            String name = object.name + "_" + i;
            Long hash = getHash(name);
            m_circle.put(hash, object);
        }
        // Objects are listed once per name. Re-adding a name still points its ring entries at the
        // new instance.
        if (m_objects.stream().noneMatch(o -> o.name.equals(object.name)))
        {
            m_objects.add(object);
        }
    }

    @Override
	public void remove(NamedObject<ObjectType> object)
    {
        for (int i = 0; i < m_numberReplicas; i++)
        {
            String name = object.name + "_" + i;
            Long hash = getHash(name);
            m_circle.remove(hash);
        }
        // Removal goes by name, not by instance.
        m_objects.removeIf(o -> o.name.equals(object.name));
    }

    private List<ObjectType> getObjectsImpl(byte[] key, int numObjects, boolean unique)
    {
        Long hash = getHash(key);
        
        // Capped at the number of distinct objects, so unique mode can always fill the list. A cap
        // of zero returns an empty list.
        int max = Math.min(numObjects, m_objects.size());
        if (max == 0) { 
        	return new ArrayList<ObjectType>();
        }
        
        Set<String> seen = null;
        if (unique) {
            seen = Sets.newHashSet();
        }
        
        // First do the latter part of the list
        Collection<NamedObject<ObjectType>> lastHalf = m_circle.tailMap(hash).values();
        List<ObjectType> ret = new ArrayList<ObjectType>();
        boolean found = iterateAndFindObjectsImpl(lastHalf, seen, ret, max);
        
        // Now do the first part and finish if we are done
        if (!found)
        {
            Collection<NamedObject<ObjectType>> firstHalf = m_circle.headMap(hash).values();
            iterateAndFindObjectsImpl(firstHalf, seen, ret, max);
        }
                
        return ret;
    }
    
    private boolean iterateAndFindObjectsImpl(Collection<NamedObject<ObjectType>> objects, Set<String> seen, List<ObjectType> ret, int max)
    {
        for (NamedObject<ObjectType> object: objects)
        {
            // Without seen, one object can repeat, because neighbouring points often belong to the
            // same object.
            if (seen != null && seen.contains(object.name))
            {
                continue;
            }
            ret.add(object.instance);
            if (seen != null)
            {
                seen.add(object.name);
            }
            
            if (ret.size() == max)
            {
                return true;
            }
        }
        return false;
    }
}
