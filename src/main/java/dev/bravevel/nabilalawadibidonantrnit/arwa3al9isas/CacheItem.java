package dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas;

/**
 * One entry of the audio cache: where the track's file is and how far its download has come.
 */
final class CacheItem {
    enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * An empty path means no file. New entries start READY, unpinned, at progress 0.
     */
    String path = "";
    Status status = Status.READY;
    boolean pinned;
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
