package dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks, saved as a JSON file in the app's private files.
 */
final class Playlist {
    final String id;
    final String title;
    String description = "";
    String author = "";
    String imageUrl = "";
    long dateCreated;
    String category = "";
    String language = "";
    String info = "";
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Opens, reads and saves a playlist file; the managers poll its state and cancel it.
     */
    static final class PlaylistLoader {
        enum LoadCancelReason { SERVICE_STOPPED }

        volatile LoadCancelReason cancelReason;
        long lastModified;
        private final Playlist playlist;
        private File file;
        private volatile boolean opening, reading, writing, failed;

        PlaylistLoader() {
            this(null);
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        void open(Context context, String name) throws FileNotFoundException {
            opening = true;
            try {
                file = context.getFileStreamPath(name);
                if (!file.isFile()) {
                    throw new FileNotFoundException(file.getPath());
                }
                lastModified = file.lastModified();
            } finally {
                opening = false;
            }
        }

        Playlist read(Context context) throws IOException {
            reading = true;
            try (InputStream in = new FileInputStream(file)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist pl = new Playlist(json.getString("id"), json.getString("title"));
                pl.description = json.optString("description");
                pl.author = json.optString("author");
                pl.imageUrl = json.optString("imageUrl");
                pl.dateCreated = json.optLong("dateCreated");
                pl.category = json.optString("category");
                pl.language = json.optString("language");
                pl.info = json.optString("info");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    pl.tracks.add(new AudioItem(track.getString("url"), track.optString("title"),
                            track.optString("description"), track.optString("trackType")));
                }
                return pl;
            } catch (JSONException | IOException e) {
                failed = true;
                throw new IOException("unreadable playlist " + file, e);
            } finally {
                reading = false;
            }
        }

        void save(Context context, String name) throws IOException {
            writing = true;
            try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                JSONObject json = new JSONObject()
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("description", playlist.description)
                        .put("author", playlist.author)
                        .put("imageUrl", playlist.imageUrl)
                        .put("dateCreated", playlist.dateCreated)
                        .put("category", playlist.category)
                        .put("language", playlist.language)
                        .put("info", playlist.info);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject()
                            .put("url", item.url)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("trackType", item.trackType));
                }
                json.put("tracks", tracks);
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException | IOException e) {
                failed = true;
                throw new IOException("playlist not saved as " + name, e);
            } finally {
                writing = false;
            }
        }

        boolean isOpening() {
            return opening;
        }

        boolean isReading() {
            return reading;
        }

        boolean isWriting() {
            return writing;
        }

        boolean isCancelled() {
            return cancelReason != null;
        }

        boolean hasFailed() {
            return failed;
        }
    }

    /**
     * Builds a playlist's tracks from parallel arrays of files, titles, descriptions and track
     * types; an array shorter than the files gives "" for the tracks it lacks.
     */
    static final class PlaylistExpander {
        final String id;
        final String title;
        String description = "";
        String author = "";
        String imageUrl = "";
        long dateCreated;
        String category = "";
        String language = "";
        String info = "";
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile boolean pending = true, running, cancelled;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            pending = false;
            running = true;
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                        entry(trackTypes, i)));
            }
            running = false;
            return this;
        }

        private static String entry(String[] array, int index) {
            return index < array.length ? array[index] : "";
        }

        Playlist build() {
            Playlist pl = new Playlist(id, title);
            pl.description = description;
            pl.author = author;
            pl.imageUrl = imageUrl;
            pl.dateCreated = dateCreated;
            pl.category = category;
            pl.language = language;
            pl.info = info;
            pl.tracks.addAll(tracks);
            return pl;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isPending() {
            return pending;
        }

        boolean isRunning() {
            return running;
        }
    }
}
