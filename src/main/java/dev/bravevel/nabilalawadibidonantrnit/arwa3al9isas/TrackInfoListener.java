package dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas;

interface TrackInfoListener {
    /** Called on the main thread with the track's tags. */
    void onTrackInfo(TrackInfo trackInfo);
}
