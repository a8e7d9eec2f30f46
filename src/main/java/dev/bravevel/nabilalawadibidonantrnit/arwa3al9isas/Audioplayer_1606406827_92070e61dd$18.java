package dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas;

/**
 * Fallback for when there is no track info. It shows the same dialog with only the item's title
 * and location filled in.
 */
final class Audioplayer_1606406827_92070e61dd$18 implements
		Runnable
{
	final Audioplayer_1606406827_92070e61dd this$0;

    final AudioItem val$item;

    Audioplayer_1606406827_92070e61dd$18(Audioplayer_1606406827_92070e61dd audioplayer_1606406827_92070e61dd, AudioItem audioitem)
    {
          this.this$0 = audioplayer_1606406827_92070e61dd;
 
          this.val$item = audioitem;
      }

    @Override
    public final void run()
    {
      this.this$0.removeDialog(3);
      Audioplayer_1606406827_92070e61dd.cancelTrackInfoTimeLimit(this.this$0);
      Audioplayer_1606406827_92070e61dd.removeInfoDialog(this.this$0);
      this.this$0.trackTitle = this.val$item.title;
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackGenre = "";
      this.this$0.trackComment = "";
      this.this$0.trackLocation = this.val$item.url;
      Audioplayer_1606406827_92070e61dd.buildInfoText(this.this$0);
      this.this$0.trackInfoShown = true;
      this.this$0.showDialog(2);
    }
}
