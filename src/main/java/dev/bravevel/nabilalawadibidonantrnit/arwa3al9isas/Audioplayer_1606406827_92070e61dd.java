package dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas;

/**
 * The same player under another name, with its own helpers and its own info fields.
 */
public class Audioplayer_1606406827_92070e61dd extends Audioplayer_1606406829_320473ab74 {
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackGenre;
	String trackComment;
	String trackLocation;
	String lastFailedUrl;
	boolean trackInfoShown;

	@Override
	void loadTrack(AudioItem item) {
		load(item, new Audioplayer_1606406827_92070e61dd$16(this, item));
	}

	@Override
	void showTrackInfo(AudioItem item) {
		readTrackInfo(item, new Audioplayer_1606406827_92070e61dd$17(this, item),
				new Audioplayer_1606406827_92070e61dd$18(this, item), new Audioplayer_1606406827_92070e61dd$19(this));
	}

	/** Builds the text of dialog 2 from this player's track fields. */
	static void buildInfoText(Audioplayer_1606406827_92070e61dd player) {
		player.infoText = player.getString(R.string.track_details, player.trackTitle, player.trackArtist,
				player.trackAlbum, player.trackGenre, player.trackComment, player.trackLocation);
	}
}
