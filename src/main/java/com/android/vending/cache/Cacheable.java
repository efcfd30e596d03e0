package com.android.vending.cache;

/**
 * CacheManagerImpl prefixes and sanitizes this key before using it as a map key or file name.
 */
public interface Cacheable {
    /**
     * Cache entries are mapped from a unique key. Note that the object
     * returned by this may be used as a key in a {@link java.util.Map} and
     * should properly support Object's {@link Object#equals equals} and
     * {@link Object#hashCode hashCode} methods.
     *
     * @return the key value for this object.
     */
    String getCacheKey();
}
