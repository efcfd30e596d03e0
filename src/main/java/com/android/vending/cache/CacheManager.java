package com.android.vending.cache;

import com.google.common.io.protocol.ProtoBuf;

import java.io.Serializable;

/**
 * Cache keyed by Cacheable, holding a protobuf and/or a serializable with an etag and two expiry
 * limits.
 */
public interface CacheManager {

    /**
     * Filled in by get. isExpired and canPostponeRefresh are computed against the clock at lookup
     * time, not when the entry was stored.
     */
    class CacheResult {
        public ProtoBuf protoBuf;
        public Serializable serializable;
        public boolean isExpired;
        public String etag;
        public boolean canPostponeRefresh;
    }

    /**
     * @return the ProtoBuf/Serializable, or null.
     */
    CacheResult get(Cacheable cacheable);

    /**
     * Caches some data, given its key and a maximum age to retain it for. Any
     * existing cache entries with the same name are overwritten.
     *
     * @param cacheable the key for the item being cached.
     * @param protoBuf the item being cached. May be null.
     * @param serializable the other object being cached. May be null.
     * @param etag the etag associated with this. May be null.
     * @param maxAgeSecs the maximum age to retain the cache value. If this is
     *            0 or less, the cache does not change. Otherwise, the value
     *            must have a positive max age.
     * @param maxAgeConsumableSecs maximum age after which the result should not be postponed.
     */
    void put(Cacheable cacheable, ProtoBuf protoBuf, Serializable serializable,
             String etag, int maxAgeSecs, int maxAgeConsumableSecs);

    /**
     * Invalidates a single cache item.
     *
     * @param cacheable the key of the item to invalidate.
     * @return Whether the item was found in cache and invalidated.
     */
    boolean invalidate(Cacheable cacheable);

    /**
     * Removes the entry outright. invalidate instead keeps the data but marks it expired.
     */
    void delete(Cacheable cacheable);

}
