package com.elverel.domain.caching.util.routing;

/**
 * An object with the name that a routing strategy places it by.
 */
public final class NamedObject<T>
{
    /**
     * ConsistentHash hashes and compares objects by this name, so two objects with the same name
     * share ring points.
     */
    public final String name;
    public final T instance;

    private NamedObject(String name, T instance)
    {
        this.name = name;
        this.instance = instance;
    }

    public static <T> NamedObject<T> get(String name, T instance)
    {
        return new NamedObject<>(name, instance);
    }
}
