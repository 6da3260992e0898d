/*
 * Hands 32-bit MurmurHash2 of the first length bytes of data, with the given seed, to
 * commons-codec.
 */
package com.elverel.domain.caching.util.routing;

/**
 * 32-bit MurmurHash2, as commons-codec computes it.
 */
final class MurmurHash2
{
    private MurmurHash2()
    {
    }

    static int hash32(byte[] data, int length, int seed)
    {
        return org.apache.commons.codec.digest.MurmurHash2.hash32(data, length, seed);
    }
}
