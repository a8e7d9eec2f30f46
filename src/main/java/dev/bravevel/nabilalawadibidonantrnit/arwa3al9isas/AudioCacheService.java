/*
 * Runs an Android service that keeps an in-memory audio cache map and hands each slow job to
 * another service: FileDownloader downloads, AudioCacheLoader loads maps from disk,
 * AudioCacheSaver saves them and AudioCacheUpdater records downloads made for another cache file.
 * Work arrives either as intents through onStartCommand or as direct calls from clients bound
 * through onBind. Results come back as local broadcasts to four inner receivers, which onCreate
 * registers and onDestroy unregisters; these update currentMap and send this service's own
 * broadcasts. Every status change on the map stamps lastChangeTime, so saveIfChanged can tell
 * whether a save is due. A static registry maps cache file names to maps, and foregroundCount
 * keeps the service in the foreground until every download it started has ended.
 */
package dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Each receiver below is created and registered in onCreate only while its field is null, and
     * onDestroy nulls the field after unregistering it, so one service instance registers each
     * receiver at most once.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Name of the cache file being saved, or empty when no save is running; startSaver will not
     * start a second save under the same name while it is set, and the saver receiver clears it
     * when that name ends in SAVED, CANCELLED or ERROR.
     */
    private String savingFileName;
    /**
     * Name of the cache file being loaded, or empty; loadCache skips a repeated load of this name,
     * and the loader receiver clears it once a matching LOADED, CANCELLED, FILE_NOT_FOUND or ERROR
     * arrives.
     */
    private String loadingFileName;
    /**
     * Name the current map belongs to; it stays empty until switchMap sets it. Save and load
     * commands fall back to it when they carry no file name, and each download intent is tagged
     * with it so the downloader receiver can tell whether a broadcast belongs to the current map.
     */
    private String currentFileName = "";
    /**
     * File name to load once the running save ends; each saver receiver branch loads it and then
     * clears it, and loadCache or a matching load result also clears it.
     */
    private String queuedFileName = "";
    /**
     * lastChangeTime is stamped by statusCallback and after a load or merge. lastSaveTime takes
     * savingStartTime when a save succeeds. hasUnsavedChanges compares the two.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long savingStartTime;
    /**
     * URLs whose downloads this service is tracking. Every removal sets the field back to null
     * once the set empties, and isPendingDownload treats null as an empty set.
     */
    private Set<String> pendingDownloads;
    private static final String PREFS_FILE = "AudioCacheService";
    /**
     * Capacity passed to every AudioCacheMap this class creates.
     */
    private static int DEFAULT_CAPACITY = 1024;
    /**
     * Static, so registered maps outlive a single service instance; registerMap creates it lazily
     * on first use, so it stays null until then.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Set in onCreate and used for every broadcast sent or received here, so all these broadcasts
     * stay inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * When non-null, it receives every status change after the STATUS_CHANGE broadcast has gone
     * out.
     */
    private AudioCacheApi.StatusListener statusListener;
    /**
     * Given to every map this service creates or adopts. It turns the map's file-delete results
     * into a DELETED broadcast on success, or an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.MapDeleteCallback fileDeleteCallback = new AudioCacheMap.MapDeleteCallback() {
        @Override
        public void onDelete(String key, String path, boolean success) {
            if(success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file,path));
            }
        }
    };
    /**
     * Set when the field is initialised, so a map exists before onCreate runs; onCreate still
     * replaces it if it is null or the shared emptyMap.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(DEFAULT_CAPACITY, fileDeleteCallback);
    /**
     * Stamps lastChangeTime first, so hasUnsavedChanges sees the change even if broadcasting or
     * the listener throws, then broadcasts STATUS_CHANGE and forwards the change to
     * statusListener.
     */
    private AudioCacheApi.StatusListener statusCallback = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChange(key, status);
            if(statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };
    /**
     * Number of started downloads that still hold the foreground state. Each terminal broadcast
     * for a tracked download lowers it and clamps it at zero, and stopForeground is called only
     * when it reaches zero.
     */
    private int foregroundCount;
    private NotificationManager notificationManager;
    /**
     * Built lazily and reused, so progress updates edit the same notification that startForeground
     * showed.
     */
    private NotificationCompat.Builder notificationBuilder;
    
    /**
     * Every call uses the same notification id, so repeated downloads replace one notification
     * while the count keeps rising.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    static int getDefaultCapacity() {
        return DEFAULT_CAPACITY;
    }

    /**
     * A null or empty key is ignored, and a null map removes the entry for that key. For example,
     * registerMap("a", m) stores m and registerMap("a", null) drops it again.
     */
    public static void registerMap(String key, AudioCacheMap map) {
        if(key != null && key.length() > 0) {
            if(cacheMaps == null ) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            // Always true after the lazy creation above.
            if(cacheMaps != null ) {
                if(map != null) {
                    cacheMaps.put(key,map);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, before anything has been registered, or when no map is
     * stored under the key.
     */
    public static AudioCacheMap getMap(String key) {
        if(key != null && key.length() > 0 && cacheMaps != null ) {
            return cacheMaps.get(key);
        }
        return null;
    }

    /**
     * Persists "notfound_" plus the key as true in this class's private preferences. mergeCache
     * reads that flag and will not try to load the file again, even after the app restarts.
     */
    private static void markNotFound(Context context, String key) {
        if(key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putBoolean("notfound_" + key, true);
                    // apply writes asynchronously, and a read through the same preferences object
                    // right after this already sees the new value.
                    prefsEditor.apply();
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // NotificationChannel exists only from API 26. The channel id "audio_cache" must match the
        // one getNotificationBuilder uses, or foreground and progress notifications cannot be
        // posted on those versions.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        if(currentMap == null || currentMap == AudioCacheMap.emptyMap) {
            currentMap = new AudioCacheMap(DEFAULT_CAPACITY, fileDeleteCallback);
        }
        // Attaches the status callback, so status changes from here on stamp lastChangeTime and
        // are broadcast.
        currentMap.statusCallback = statusCallback;

        // Listens for the five FileDownloader result actions that FileDownloaderReceiver handles.
        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.FileDownloader.broadcast.PROGRESS");
            filter.addAction("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.FileDownloader.broadcast.CANCELLED");
            filter.addAction("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Listens for the saver's terminal actions; savingFileName starts empty, so no save looks
        // like it is in progress.
        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName  = "";
            }
        }
        
        // Listens for the loader's four result actions, including FILE_NOT_FOUND, which mergeCache
        // relies on to mark missing files.
        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if(loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        // Listens for the results of AudioCacheUpdater, which FileDownloaderReceiver starts for
        // downloads that belong to a cache file other than the current one.
        if(updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if(downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if(loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if(updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before currentMap is nulled, because startSaver does nothing when the map is
        // null, and unsaved changes would then be lost.
        saveIfChanged();
        // The map may still be in the static registry, so its callbacks are detached to stop it
        // calling back into this destroyed service.
        if(currentMap != null) {
            currentMap.statusCallback = null;
            currentMap.deleteCallback = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when a client binds
        // again.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if(action.equals("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.AudioCache.action.START")) {
        } else if(action.equals("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.FILENAME");
            // With no FILENAME extra, the current file name is used; if both are empty, startSaver
            // ignores the request.
            if((filename == null || filename.length()==0) && currentFileName != null && currentFileName.length()>0) {
                filename = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save is skipped when no status change happened after
            // the last successful save started.
            boolean changesOnly = intent.getBooleanExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.ONLY_IF_CHANGED", false);
            if(!changesOnly || hasUnsavedChanges())
                saveCache(filename);
        } else if(action.equals("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.AudioCache.action.LOAD_CACHE")) {
            loadCache(intent);
        } else if(action.equals("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.AudioCache.action.SET_ITEM")) {
        } else if(action.equals("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.AudioCache.action.DOWNLOAD")) {
            download(intent);
        } else if(action.equals("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.AudioCache.action.DELETE")) {
            delete(intent);
        }
        return START_NOT_STICKY;
    }

    private void saveCache(String filename) {
        // Always saves currentMap, even when filename differs from currentFileName.
        startSaver(filename, currentMap);
    }

    private void loadCache(Intent intent) {
        // Same fallback to currentFileName as the save command.
        String fileName = intent.getStringExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.FILENAME");
        if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
            fileName = currentFileName;
        }
        loadCache(fileName);
    }

    final void loadCache(String fileName) {
        // Starts AudioCacheLoader for the file and records it in loadingFileName. Null or empty
        // names, and a name that is already loading, are ignored. The result comes back to
        // AudioCacheLoaderReceiver, which switches maps only if the name still equals
        // currentFileName.
        if(fileName != null && fileName.length()>0) {
            if(!fileName.equals(loadingFileName)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(loaderIntent);

                // Loading the queued name now means the saver receivers must not start it a second
                // time.
                if(fileName.equals(queuedFileName)) {
                    queuedFileName = "";
                }
            }
        }
    }

    private void download(Intent intent) {
        // Copies the intent's extras onto startDownload; missing boolean extras count as false and
        // a missing URL makes startDownload return false.
        String url = intent.getStringExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.FROM_URI");
        boolean overwrite = intent.getBooleanExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.OVERWRITE", false);
        boolean autoplay = intent.getBooleanExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.AUTOPLAY", false);
        PendingIntent playPendingIntent = intent.getParcelableExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.AUTOPLAY_INTENT");
        startDownload(url, overwrite, autoplay, playPendingIntent);
    }

    private void delete(Intent intent) {
        String url = intent.getStringExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.FROM_URI");
        deleteCache(url);
    }

    public void setProgress(String key, int progress) {
        // Like the setters below, it does nothing once onDestroy has nulled currentMap; any status
        // change it causes goes through statusCallback.
        if(currentMap != null) {
            currentMap.setProgress(key, progress);
        }
    }

    public void setProgressWithStatus(String key, int progress, CacheItem.Status status) {
        if(currentMap != null) {
            currentMap.setProgress(key, progress, status);
        }
    }

    public void setPinned(String key, boolean pinned) {
        if (currentMap != null) {
            currentMap.setPinned(key, pinned);
        }
    }

    public void setStatus(String key, CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setStatus(key, status);
        }
    }

    /**
     * Queues a plain download with no overwrite and no autoplay, returning the same result as
     * startDownload.
     */
    public boolean enqueueDownload(String url) {
        return startDownload(url, false, false, null);
    }

    private void addPendingDownload(String url) {
        if(pendingDownloads == null) {
            // ArraySet keeps one entry per URL, so adding a URL that is already pending changes
            // nothing.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    public final boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent playPendingIntent) {
        // Returns true when the URL is already pending, when it is cached and its file exists, or
        // when a download was started. It returns false with no map, with a null or empty URL, or
        // when offline and not cached. For example, a URL the map marks downloaded whose file was
        // removed from disk falls through and is downloaded again.
        if(isPendingDownload(url)) {
            return true;
        }
        if(currentMap != null && url != null && url.length()>0) {
            // overwrite only decides whether this cached-file shortcut is skipped.
            if (!overwrite && currentMap.isDownloaded(url)) {
                String path = currentMap.getPath(url);
                // Checks the real file, since the map can still mark an entry downloaded after its
                // file is gone.
                if (new File(path).exists()) {
                    currentMap.setStatus(url, CacheItem.Status.READY);
                    broadcastAlreadyInCache(url, path);
                    return true;
                }
            }
            // QUEUED goes through statusCallback, which stamps lastChangeTime and broadcasts the
            // change.
            if (NetworkUtils.isOnline()) {
                currentMap.setStatus(url, CacheItem.Status.QUEUED);
                new File(currentMap.getDirectory()).mkdirs();
                // The entry's path is set to the temp path before the intent is built, and TO_PATH
                // reads it back, so the downloader writes to the path the map records.
                String downloadPath = currentMap.getTempPath(url);
                currentMap.setPath(url, downloadPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.FROM_URI", url);
                intent.putExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.TO_PATH", currentMap.getPath(url));
                intent.putExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.AUTOPLAY", autoplay);
                // The current file name travels with the download, and each result broadcast
                // echoes it; FileDownloaderReceiver compares it with currentFileName to compute
                // isCurrent.
                intent.putExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.TIMESTAMP", System.currentTimeMillis());
                if(playPendingIntent != null) {
                    intent.putExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.AUTOPLAY_INTENT", playPendingIntent);
                }
                // The downloader is always sent OVERWRITE false, whatever the overwrite argument
                // was.
                intent.putExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.OVERWRITE",false);
                // Tells the downloader to reject responses whose type is text/html.
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                // The service goes foreground only for a download it starts, and each one adds
                // one to foregroundCount, which its terminal broadcast releases.
                NotificationCompat.Builder builder = getNotificationBuilder();
                startForegroundNotification(builder.setContentText("").build());
                startService(intent);

                // Recording the URL makes later calls for it return true at once, until a terminal
                // broadcast removes it.
                addPendingDownload(url);

                return true;
            }
        }
        return false;
    }

    public void cancelDownload(String key) {
        // Acts only on entries that are QUEUED or DOWNLOADING and sends a CANCEL action to
        // FileDownloader. The status changes later, when the CANCELLED broadcast arrives.
        if(currentMap != null && key != null && key.length() > 0) {
            CacheItem.Status status = currentMap.getStatus(key);
            if(status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent downloadIntent = new Intent("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                downloadIntent.putExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.FROM_URI", key);
                downloadIntent.putExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.TIMESTAMP", System.currentTimeMillis());
                downloadIntent.putExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(downloadIntent);
            }
        }
    }

    // Loads another cache file to merge it into the current one, unless it was marked as missing.
    public void mergeCache(String filename) {
        // A null filename throws here. The current file is never merged into itself, and a file
        // marked not found is never loaded again. The MERGE_AND_DELETE extra sends the loader's
        // result to the merge branch of AudioCacheLoaderReceiver.
        if(filename.length() > 0) {
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            if(prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
            if(!notFound && !filename.equals(currentFileName)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.FILENAME", filename);
                loaderIntent.putExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    public boolean deleteCache(final String key) {
        // Returns false when there is no map, the key is empty, the device is offline or the entry
        // is not downloaded. Otherwise it returns true even though a file deletion finishes later,
        // on FileDeleteTask's callback.
        if( currentMap != null && key != null && key.length() > 0 && NetworkUtils.isOnline() && currentMap.isDownloaded(key)) {
            final String path = currentMap.getPath(key);
            // The map is kept here, as onDestroy may null currentMap before the deletion ends.
            final AudioCacheMap map = currentMap;
            if(path != null && path.length()>0) {
                if(new File(path).exists()) {
                    // After a successful delete, the entry is unpinned and set back to READY;
                    // after a failure, only an ERROR broadcast goes out and the entry stays as it
                    // was.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean success) {
                            if (success) {
                                map.setPinned(key, false);
                                map.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    currentMap.setPinned(key,false);
                    currentMap.setStatus(key, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    public void switchFile(String filename) {
        // A null filename throws. Switching to the current name does nothing. If the current map
        // already has a name, it is registered and saved under that old name before switching
        // without merging. If it has no name yet, its entries are kept by merging them into the
        // target. For example, entries gathered before any switch land in file "a" after
        // switchFile("a").
        if(filename.length()>0) {
            if(currentMap != null) {
                if(filename.equals(currentFileName)) {
                    return;
                }

                if(currentFileName != null && currentFileName.length()>0) {
                    registerMap(currentFileName, currentMap);
                    saveCache(currentFileName);
                } else {
                    switchMap(filename, true);
                    return;
                }
            }
            // Also reached when currentMap is null.
            switchMap(filename, false);
        }
    }

    /**
     * A map already registered under this name is reused and gets this service's callbacks.
     * Otherwise a fresh map, or with mergeWithPrev the current one, is registered and loaded from
     * disk asynchronously; the loaded map then takes in its entries. currentFileName is
     * updated either way.
     */
    private void switchMap(String filename, boolean mergeWithPrev) {
        AudioCacheMap map = AudioCacheService.getMap(filename);
        if(map == null) {
            // When merging, the current map itself becomes the map for the new name.
            if(!mergeWithPrev || currentMap == null) {
                currentMap = new AudioCacheMap(DEFAULT_CAPACITY, fileDeleteCallback);
            }
            currentMap.statusCallback = statusCallback;
            registerMap(filename, currentMap);
            // The loader's LOADED result for this name will call switchMap again with merging on.
            loadCache(filename);
        } else {
            // A map found in the registry may have been created without this service's callbacks,
            // so both are attached before it becomes current.
            map.deleteCallback = fileDeleteCallback;
            map.statusCallback = statusCallback;
            if(mergeWithPrev) {
                if(currentMap != null && map != currentMap) {
                    map.mergeFrom(currentMap);
                }
            }
            currentMap = map;
        }
        // Set last, so a LOADED result for this name matches currentFileName in the loader
        // receiver.
        currentFileName = filename;
    }

    private void saveIfChanged() {
        // Does nothing when currentFileName is empty or currentMap is null, because startSaver
        // ignores those cases.
        if(hasUnsavedChanges()){
            startSaver(currentFileName, currentMap);
        }
    }

    private void startSaver(String key, AudioCacheMap map ) {
        // Registers the map under the key before starting AudioCacheSaver, which receives only the
        // file name. Starting a save under another name replaces savingFileName, so the earlier
        // save's terminal broadcasts no longer match it.
        if (key != null && key.length() > 0 && map != null) {
            if(!key.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerMap(key, map);
                intent.putExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.FILENAME", key);
                savingFileName = key;
                savingStartTime = System.currentTimeMillis();
                // From API 26, a service started this way must call startForeground soon after it
                // starts.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Any status change after the start of the last completed save counts as unsaved. Both values
     * are wall-clock millis set in this class.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    public boolean isDownloaded(String key) {
        // Each query below returns a neutral default (false, an empty item or an empty string)
        // once currentMap is null.
        if(currentMap != null) {
            return currentMap.isDownloaded(key);
        }
        return false;
    }

    public boolean containsEntry(String key) {
        if (currentMap != null) {
            return currentMap.containsEntry(key);
        }
        return false;
    }

    public CacheItem getCacheItem(String key) {
        if(currentMap != null) {
            return currentMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public String getCachePath(String fromPath) {
        if (currentMap != null) {
            return currentMap.getPath(fromPath);
        }
        return "";
    }

    public String getCacheFileName(String fromPath) {
        if (currentMap != null) {
            return currentMap.getFileName(fromPath);
        }
        return "";
    }

    public String getCacheDirectory() {
        if (currentMap != null) {
            return currentMap.getDirectory();
        }
        return "";
    }

    final boolean isPendingDownload(String uri) {
        // A null set or a null URI counts as not pending.
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    private void broadcastAlreadyInCache(String url, String path) {
        // Like every broadcast this class sends, it carries CATEGORY_DEFAULT and goes through the
        // local broadcast manager only.
        Intent intent = new Intent();
        intent.setAction("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.FROM_URI", url);
        intent.putExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatusChange(String key, CacheItem.Status status) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Listeners receive the enum constant's name; a null status would throw here.
        String statusVal = status.name();
        statusIntent.putExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.STATUS",statusVal);
        statusIntent.putExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.FILE", key);
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    final void broadcastDownloaded(String url, String path) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.FROM_URI", url);
        downloadedIntent.putExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(downloadedIntent);
    }

    final void broadcastLoaded(String key) {
        Intent cacheLoadedIntent = new Intent();
        cacheLoadedIntent.setAction("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.AudioCache.broadcast.LOADED");
        cacheLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cacheLoadedIntent.putExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.FILENAME", key);
        localBroadcastManager.sendBroadcast(cacheLoadedIntent);
    }

    final void broadcastDeleted(String url, String path) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.FROM_URI", url);
        deletedIntent.putExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(deletedIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(cancelledIntent);
    }

    final void broadcastError() {
        // The FILE extra is empty and no ERROR_MESSAGE is set, so receivers cannot tell which file
        // failed.
        Intent errorIntent = new Intent();
        errorIntent.setAction("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.FILE", "");
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    final void broadcastErrorMessage(String key, String message) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.ERROR_MESSAGE", message);
        errorIntent.putExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.FILE", key);
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once with the "audio_cache" channel id from onCreate; ongoing and alerting only
        // once, so progress updates stay silent.
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Handles results from AudioCacheLoader: merges or adopts loaded maps, and reports
         * cancelled or failed loads only when they match loadingFileName or, for missing files, a
         * merge.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String key = intent.getStringExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.FILENAME");
                if(key != null && key.length()>0) {
                    // Merge results come from mergeCache. They never touch loadingFileName and
                    // report LOADED only if a merge actually happened.
                    if(intent.getBooleanExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        if (key != null && key.length() > 0) {
                            if (!key.equals(currentFileName)) {
                                // The loaded map is looked up by its file name in the registry; if
                                // none is found, nothing is merged and no broadcast goes out.
                                AudioCacheMap newMap = AudioCacheService.getMap(key);
                                if (newMap != null) {

                                    if (newMap != null) {
                                        newMap.deleteCallback = fileDeleteCallback;
                                        newMap.statusCallback = statusCallback;

                                        // The current map's entries are merged into the loaded
                                        // map, which then becomes current and is registered under
                                        // currentFileName. The other file's entries are thus
                                        // adopted under the current name.
                                        if (newMap != currentMap) {
                                            if (currentMap != null) {
                                                newMap.mergeFrom(currentMap);
                                            }
                                        }
                                        currentMap = newMap;
                                        AudioCacheService.registerMap(currentFileName, currentMap);
                                    }

                                    // The merged cache file lives in the app's private files
                                    // directory and is deleted asynchronously; the result is
                                    // ignored.
                                    File audioCacheFile = getFileStreamPath(key);
                                    final String audioCachePath = audioCacheFile.getAbsolutePath();
                                    if (audioCacheFile.exists()) {
                                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public void onDeleteResult(boolean success) {
                                            }
                                        }).execute(audioCachePath);
                                    }
                                    // Marking it not found and dropping it from the registry stops
                                    // mergeCache from loading the same file again.
                                    AudioCacheService.markNotFound(AudioCacheService.this, key);
                                    if (key != null && key.length() > 0 && cacheMaps != null) {
                                        cacheMaps.remove(key);
                                    }
                                    merged = true;
                                }
                            }
                        }
                        if(merged) {
                            // Stamping the change time makes the merged map count as unsaved, so
                            // the next saveIfChanged writes it under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(key);
                        }
                    } else {
                        // A plain load result is applied only if the file is still current, so a
                        // result for a name the service has switched away from is ignored.
                        if(key.equals(currentFileName)) {
                            // Merging with the previous map keeps entries that were added while
                            // the load ran.
                            switchMap(key, true);
                            if(key.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(key);
                            loadingFileName = "";
                        }
                    }
                }
            } else if("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.FILENAME");
                if(filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.FILENAME");
                // A missing file during a merge is remembered so it is not tried again; a missing
                // file during a normal load is reported as ERROR.
                if(intent.getBooleanExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.MERGE_AND_DELETE", false)){
                    markNotFound(AudioCacheService.this, filename);
                } else if(filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.FILENAME");
                // Errors from merge loads are dropped silently.
                if(!intent.getBooleanExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.MERGE_AND_DELETE", false)&&filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Only broadcasts whose file name equals savingFileName count. Each terminal action clears
         * it and then starts the queued load, if any, so a queued load begins only after the save
         * ends.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.FILENAME");
                if(filename != null && filename.equals(savingFileName)) {
                    // Recording the time the save started makes hasUnsavedChanges false until the
                    // next status change; changes made while it ran still count as unsaved.
                    lastSaveTime = savingStartTime;
                    // Sent before savingFileName is cleared, so receivers get the name of the file
                    // that was saved.
                    broadcastSaved(filename);
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.FILENAME");
                if(filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0 ) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.FILENAME");
                if(filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }

        private void broadcastSaved(String filename) {
            // Announces the save to the rest of the app with the same file name the saver
            // reported.
            Intent savedIntent = new Intent();
            savedIntent.setAction("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.AudioCache.broadcast.SAVED");
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.FILENAME", filename);
            localBroadcastManager.sendBroadcast(savedIntent);
        }
    }
    
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.KEY");
                if(key != null && key.length()>0) {
                    String path = intent.getStringExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.PATH");
                    // Autoplay works only when the caller passed AUTOPLAY and a PendingIntent.
                    if(intent.getBooleanExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent only means nothing plays, so the
                                // exception is swallowed.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // The set entry and the foreground slot are released only for a download this
                    // service is tracking; untracked keys just get the broadcast.
                    if(isPendingDownload(key)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // When the last tracked download ends, pending changes are saved and the
                        // foreground notification is removed.
                        foregroundCount--;
                        if(foregroundCount<=0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.KEY");
                // Cancelled and failed updates send no broadcast of their own; they only release a
                // tracked download.
                if(key != null && key.length()>0 && isPendingDownload(key)) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount--;
                    if(foregroundCount<=0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.KEY");
                if(key != null && key.length()>0 && isPendingDownload(key)) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount--;
                    if(foregroundCount<=0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
    
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            String filename = intent.getStringExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.AUDIO_CACHE_FILENAME");
            // True when the download was started while this same file name was current.
            boolean isCurrent = filename != null && filename.equals(currentFileName);

            if("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.FROM_URI");
                // A DOWNLOADING event also marks the key pending, so its later terminal event
                // releases a foreground slot, without raising foregroundCount here.
                if(key != null && key.length()>0 && (isCurrent || currentMap.containsEntry(key))) {
                    String path = intent.getStringExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.TO_PATH");
                    currentMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(key);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.FROM_URI", key);
                    downloadingIntent.putExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.FROM_URI");
                if(key != null && key.length()>0) {

                    // A finished download is pinned before its status becomes DOWNLOADED, so the
                    // status change reaches listeners with the entry already pinned.
                    if(isCurrent || currentMap.containsEntry(key)) {
                        String path = intent.getStringExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.TO_PATH");
                        currentMap.setPinned(key, true);
                        currentMap.setStatus(key, CacheItem.Status.DOWNLOADED);

                        if (intent.getBooleanExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Computed before the removal below, because removing the key would make
                        // isPendingDownload false.
                        boolean decrement = isCurrent || isPendingDownload(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (decrement) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Downloads tagged with another cache file are also passed to
                    // AudioCacheUpdater, even when the current map holds the same key, so that
                    // file's own record is updated too.
                    if(!isCurrent) {
                        String filePath = intent.getStringExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.TO_PATH");

                        if(filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && filePath != null && !filePath.isEmpty()) {
                            Intent updaterIntent = new Intent("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All of the downloader's extras, including the autoplay ones, are
                                // copied first; the three extras set below then override the
                                // matching keys.
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            updaterIntent.putExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.KEY", key);
                            updaterIntent.putExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.PATH", filePath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // The notification text is the part of the path after its last '/', or after its
                // last '\' if there is none; for example "/a/b/song.mp3" gives "song.mp3". Byte
                // counts are cast to int for the progress bar, and this uses the foreground
                // notification's id, so the same notification is updated.
                String key = intent.getStringExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.FROM_URI");
                if(key != null && key.length()>0 && ( isCurrent || currentMap.containsEntry(key))) {
                    long progressBytes = intent.getLongExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.TO_PATH");
                    String filePart = "";
                    if(path != null) {
                        int idx = path.lastIndexOf('/');
                        if(idx<0) {
                            idx = path.lastIndexOf('\\');
                        }
                        if(idx<0) {
                            filePart = path;
                        } else {
                            filePart = path.substring(idx+1);
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(filePart)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A cancel sets the CANCELLED status, then releases the pending entry and a
                // foreground slot when the download was current or tracked.
                String key = intent.getStringExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.FROM_URI");
                if(key != null && key.length()>0&& ( isCurrent || currentMap.containsEntry(key))) {
                    currentMap.setStatus(key, CacheItem.Status.CANCELLED);
                    if(isCurrent || isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.FROM_URI");
                if(key != null && key.length()>0&& ( isCurrent || currentMap.containsEntry(key))) {
                    currentMap.setStatus(key, CacheItem.Status.ERROR);
                    // The downloader's ERROR_MESSAGE is sent on as the FILE extra of this
                    // service's ERROR broadcast; without one, a generic error broadcast goes out.
                    String errorFile = intent.getStringExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.ERROR_MESSAGE");
                    if(errorFile != null && errorFile.length()>0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.extra.FILE", errorFile);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                    // Releases the download the same way as a cancel: the pending entry is
                    // removed, and pending changes are saved before the foreground ends.
                    if(isCurrent || isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
