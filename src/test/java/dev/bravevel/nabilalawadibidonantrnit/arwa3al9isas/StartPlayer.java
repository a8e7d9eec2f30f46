/*
 * Runs the same start-up sequence PlayerTest uses (bind the cache through Host, build and set up
 * the activity, run the started services), then prints the window title and each list adapter
 * item, indented two spaces, with no assertions.
 */
package dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas;

import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the player as Android would and prints what it shows: mvn test -Dtest=StartPlayer
 */
@RunWith(RobolectricTestRunner.class)
public class StartPlayer {
    @Test
    public void start() throws Exception {
        AudioCacheService cache = Host.bindCache();
        Audioplayer_1606406829_320473ab74 player =
                Robolectric.buildActivity(Audioplayer_1606406829_320473ab74.class).setup().get();
        Host.runStartedServices(cache);
        System.out.println(player.getTitle());
        ListAdapter tracks = player.getListAdapter();
        for (int i = 0; i < tracks.getCount(); i++) {
            System.out.println("  " + tracks.getItem(i));
        }
    }
}
