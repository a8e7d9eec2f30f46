package dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas;

/**
 * What a track load reports. Error codes: -1 the cache did not start it, -2 cancelled, -3 the
 * download failed.
 */
interface LoadCallbacks {
    interface Listener {
        void onLoaded(LoadResult result);

        void onError(String url, int errorCode);
    }
}
