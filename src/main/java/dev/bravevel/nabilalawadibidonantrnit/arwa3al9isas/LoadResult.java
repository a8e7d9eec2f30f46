package dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas;

/**
 * A track that is in the audio cache: its URL and the local file.
 */
final class LoadResult {
    final String url;
    final String path;

    LoadResult(String url, String path) {
        this.url = url;
        this.path = path;
    }
}
