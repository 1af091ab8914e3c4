/*
 * Declares the calls a bound client can make on the audio cache, by item key or by cache file
 * name, and the StatusListener through which status changes are reported.
 */
package com.MC.Br.un.in.ho;

/**
 * What AudioCacheService offers to clients bound through its LocalBinder. Keys are the addresses
 * items are downloaded from.
 */
public interface AudioCacheApi {

    /**
     * AudioCacheMap.setStatus calls this only when an item's status differs from its current one,
     * passing the item's key and its new status.
     */
    interface StatusListener {
        void onStatusChanged(String cacheKey, CacheItem.Status status);
    }

    String getCachePath();

    void selectCache(String filename);

    void mergeAndDeleteCache(String filename);

    void setItemValue(String cacheKey, int value);

    void setItemValueAndStatus(String cacheKey, int value, CacheItem.Status status);

    void setItemStatus(String cacheKey, CacheItem.Status status);

    void setItemFlag(String cacheKey, boolean value);

    CacheItem getCacheItem(String cacheKey);

    boolean download(String fromUri);

    boolean hasItem(String cacheKey);

    boolean isCached(String cacheKey);

    String getFilePath(String cacheKey);

    String getItemPath(String cacheKey);

    void cancelDownload(String cacheKey);

    boolean deleteCache(String cacheKey);
}
