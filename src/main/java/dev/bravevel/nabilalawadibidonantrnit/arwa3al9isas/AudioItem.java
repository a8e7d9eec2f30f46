package dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas;

/**
 * One track of a playlist; its URL is also its key in the audio cache.
 */
final class AudioItem {
    /**
     * Also the key the audio cache and the downloader use for this track.
     */
    final String url;
    final String title;
    final String description;
    final String trackType;

    AudioItem(String url, String title, String description, String trackType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
