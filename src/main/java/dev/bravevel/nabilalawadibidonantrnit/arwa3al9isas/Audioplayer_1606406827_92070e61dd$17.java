package dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas;

/**
 * Fills in the player's track fields from the fetched info and shows dialog 2 in place of dialog
 * 3.
 */
final class Audioplayer_1606406827_92070e61dd$17 implements
		TrackInfoListener
{
	final Audioplayer_1606406827_92070e61dd this$0;

    final AudioItem val$item;

    Audioplayer_1606406827_92070e61dd$17(Audioplayer_1606406827_92070e61dd audioplayer_1606406827_92070e61dd, AudioItem audioitem)
    {
          this.this$0 = audioplayer_1606406827_92070e61dd;
 
          this.val$item = audioitem;
      }

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
        this.this$0.removeDialog(3);
        Audioplayer_1606406827_92070e61dd.cancelTrackInfoTimeLimit(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        // When there is no info, the fields are set to empty strings rather than null, so stale
        // values from an earlier track are not shown.
        if (null != trackinfo)
        {
        	this.this$0.trackArtist = trackinfo.artist;
        	this.this$0.trackAlbum = trackinfo.album;
        	this.this$0.trackGenre = trackinfo.genre;
        }
        else
        {
        	this.this$0.trackArtist = "";
        	this.this$0.trackAlbum = "";
        	this.this$0.trackGenre = "";
        }
        this.this$0.trackComment = "";
        this.this$0.trackLocation = this.val$item.url;
        Audioplayer_1606406827_92070e61dd.buildInfoText(this.this$0);
        this.this$0.trackInfoShown = true;
        Audioplayer_1606406827_92070e61dd.removeInfoDialog(this.this$0);
        this.this$0.showDialog(2);
	}
}
