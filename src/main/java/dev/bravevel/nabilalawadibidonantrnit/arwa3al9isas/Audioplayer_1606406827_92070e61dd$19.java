package dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Audioplayer_1606406827_92070e61dd$19 implements
		Runnable
{
	final Audioplayer_1606406827_92070e61dd this$0;

    Audioplayer_1606406827_92070e61dd$19(Audioplayer_1606406827_92070e61dd audioplayer_1606406827_92070e61dd)
    {
          this.this$0 = audioplayer_1606406827_92070e61dd;
      }

    @Override
    public final void run()
    {
    	this.this$0.removeDialog(3);
    	Toast.makeText(this.this$0,
    			R.string.unable_to_get_track_info,
    			Toast.LENGTH_LONG).show();	
    	}
}
