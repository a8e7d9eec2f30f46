package dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of a track's local file.
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String description;
    final String album;
    final String genre;

    private TrackInfo(MediaMetadataRetriever retriever) {
        title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        // the retriever has no comment tag; the author's note comes closest
        description = tag(retriever, MediaMetadataRetriever.METADATA_KEY_AUTHOR);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    /** Reads the file's tags; off the main thread, since it reads the file. */
    static TrackInfo read(String path) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            throw new IOException("no track info in " + path, e);
        } finally {
            retriever.release();
        }
    }
}
