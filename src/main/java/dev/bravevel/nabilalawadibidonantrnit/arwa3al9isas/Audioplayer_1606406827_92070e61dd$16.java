package dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas;

/**
 * Load callback for one track. On success it passes the result to the player; on failure it only
 * records the URL.
 */
final class Audioplayer_1606406827_92070e61dd$16 implements
		TrackLoader.LoadListener
{
	final Audioplayer_1606406827_92070e61dd this$0;

    final AudioItem val$item;

    Audioplayer_1606406827_92070e61dd$16(Audioplayer_1606406827_92070e61dd audioplayer_1606406827_92070e61dd, AudioItem audioitem)
    {
          this.this$0 = audioplayer_1606406827_92070e61dd;
 
          this.val$item = audioitem;
      }

      @Override
      public final void onLoaded(LoadResult loadresult)
      {
          Audioplayer_1606406827_92070e61dd.playLoadedTrack(this.this$0, this.val$item, loadresult);
      }

      @Override
      public final void onError(String url, int msgId)
      {
          // Only error codes -3 and -1 keep the failing URL.
          if (msgId == -3 || msgId == -1)
          {
             this.this$0.lastFailedUrl = url;
          }
      }

  }
