package dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas;

/**
 * The audio cache as AudioCacheService offers it.
 */
interface AudioCacheApi {
    /**
     * Called with the entry's key whenever an entry's status changes.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
