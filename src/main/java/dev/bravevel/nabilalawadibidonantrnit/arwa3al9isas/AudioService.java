package dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas;

/**
 * Told by the playlist managers of each playlist they load or expand; it keeps the last one.
 */
final class AudioService {
    /**
     * Volatile, so the last playlist set from any thread is seen by the others.
     */
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist pl) {
        playlist = pl;
    }

    static void onPlaylistExpanded(Playlist pl) {
        playlist = pl;
    }
}
