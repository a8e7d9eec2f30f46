package dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Loads a track through the bound audio cache: downloaded when it is not there yet, then handed
 * to the listener with its local path.
 */
final class TrackLoader {
    interface LoadListener extends LoadCallbacks.Listener {
    }

    private static final String PREFIX = "dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.";

    private final LocalBroadcastManager broadcastManager;
    private final AudioCacheService cache;
    private BroadcastReceiver receiver;

    TrackLoader(Context context, AudioCacheService cache) {
        this.broadcastManager = LocalBroadcastManager.getInstance(context);
        this.cache = cache;
    }

    /** Replaces any load still waiting for the cache. */
    void load(final String url, final LoadCallbacks.Listener listener) {
        cancel();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.endsWith(".STATUS_CHANGE")) {
                    if (!url.equals(intent.getStringExtra(PREFIX + "extra.FILE"))) {
                        return;
                    }
                    String status = intent.getStringExtra(PREFIX + "extra.STATUS");
                    if (CacheItem.Status.ERROR.name().equals(status)) {
                        cancel();
                        listener.onError(url, -3);
                    } else if (CacheItem.Status.CANCELLED.name().equals(status)) {
                        cancel();
                        listener.onError(url, -2);
                    }
                } else if (url.equals(intent.getStringExtra(PREFIX + "extra.FROM_URI"))) {
                    cancel();
                    listener.onLoaded(new LoadResult(url, intent.getStringExtra(PREFIX + "extra.TO_PATH")));
                }
            }
        };
        IntentFilter filter = new IntentFilter(PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction(PREFIX + "AudioCache.broadcast.DOWNLOADED");
        filter.addAction(PREFIX + "AudioCache.broadcast.STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // registered first: a track already in the cache is reported during startDownload
        broadcastManager.registerReceiver(receiver, filter);
        if (cache == null || !cache.startDownload(url, false, false, null)) {
            cancel();
            listener.onError(url, -1);
        }
    }

    void cancel() {
        if (receiver != null) {
            broadcastManager.unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
