/*
 * Checks under Robolectric that ColumnGridLayoutManager, built with a portrait count of 3, keeps 3
 * columns by default and gives 5 under a 1920x1080dp landscape configuration, and that
 * CustomCheckboxPreference lets its title wrap. showGrid puts a RecyclerView with that manager
 * into a bare activity and idles through Host before returning. It can lay the view out at
 * 1920x1080 before attaching, so the landscape count is tested both when a width is known up front
 * and when it only arrives with layout after attaching.
 */
package dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {
    private static ColumnGridLayoutManager showGrid(boolean laidOut) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView grid = new RecyclerView(activity);
        if (laidOut) {
            grid.layout(0, 0, 1920, 1080);
        }
        ColumnGridLayoutManager columns = new ColumnGridLayoutManager(activity, 3);
        grid.setLayoutManager(columns);
        activity.setContentView(grid);
        Host.idle();
        return columns;
    }

    @Test
    public void portraitKeepsItsColumns() {
        assertEquals(3, showGrid(true).getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
    public void landscapeColumnsComeClosestToPortraitWidth() {
        ColumnGridLayoutManager columns = showGrid(true);
        // 5 is the count whose width, 1920/5 = 384dp, lies nearest the 360dp of one of three
        // columns across 1080dp; 4 would give 480 and 6 would give 320.
        assertEquals(5, columns.getSpanCount());
        // attached again, the count is worked out from the portrait count once more
        RecyclerView grid = columns.recyclerRef.get();
        ViewGroup parent = (ViewGroup) grid.getParent();
        parent.removeView(grid);
        parent.addView(grid);
        assertEquals(5, columns.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
    public void gridNotLaidOutGetsItsColumnsAfterLayout() {
        assertEquals(5, showGrid(false).getSpanCount());
    }

    /**
     * PreferenceActivity is abstract, so Robolectric needs a concrete subclass to build.
     */
    public static class Settings extends PreferenceActivity {
    }

    @Test
    public void checkboxTitleWraps() {
        PreferenceActivity activity = Robolectric.buildActivity(Settings.class).setup().get();
        PreferenceScreen screen = activity.getPreferenceManager().createPreferenceScreen(activity);
        CustomCheckboxPreference wrap = new CustomCheckboxPreference(activity);
        // A title long enough to need more than one line.
        wrap.setTitle("Download tracks only while connected to Wi-Fi, never over mobile data");
        screen.addPreference(wrap);
        activity.setPreferenceScreen(screen);
        Host.idle();
        ListView list = activity.getListView();
        TextView title = list.getChildAt(0).findViewById(android.R.id.title);
        assertFalse(title.isSingleLine());
    }
}
