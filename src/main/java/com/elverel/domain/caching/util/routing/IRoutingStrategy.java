package com.elverel.domain.caching.util.routing;

import java.util.List;

/**
 * Determines where to route a request with the given key.  You can implement your own strategy.
 */
public interface IRoutingStrategy<ObjectType>
{
    /**
     * Will get the number of objects.
     * 
     * @return The total number of objects currently managed by this strategy.
     */
    int getNumberOfObjects();
    
    /**
     * Ordered like getOrderedObjects for the same key, but no object appears twice even when
     * several replicas fall on one node. The result may hold fewer than numObjects entries.
     */
    List<ObjectType> getUniqueOrderedObjects(byte[] key, int numObjects);

    /**
     * Like the unique variant, but duplicate entries are allowed, that is when a replica is on the same node.
     * 
     * @param key The key to be get
     * @param numObjects The number of objects to get in the list.
     * 
     * @return A list of the objects that best cointain the key.
     */
    List<ObjectType> getOrderedObjects(byte[] key, int numObjects);

    /**
     * @return All the objects the router currently knows about in no particular order.
     */
    List<ObjectType> getAllUnordered();

    /**
     * Adding or removing objects can change which objects later lookups return for the same key.
     */
    void add(NamedObject<ObjectType> object);
    
    void remove(NamedObject<ObjectType> object);
}
