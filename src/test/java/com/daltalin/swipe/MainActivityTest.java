/*
 * Robolectric tests of the main screen. Each test starts MainActivity through AppHost, then drives
 * tabs, the pager, button sounds or a crashing thread. It calls AppHost.idle before asserting, so
 * any work the clicks post has run. The two helpers read back what a tab shows: the drawable
 * resource its icon was built from, and its title's current text color. Tab state is therefore
 * checked against resource ids and colors, not pixels.
 */
package com.daltalin.swipe;

import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltalin.swipe.model.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static com.daltalin.swipe.AppHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Goes through the drawable's Robolectric shadow to get the resource id it was created from; a
     * view that is not an ImageView fails with ClassCastException.
     */
    static int icon(MainActivity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static int color(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getCurrentTextColor();
    }

    @Test
    public void opensOnShoesAndTabsOrSwipesChangePage() {
        MainActivity activity = AppHost.startMain();
        ViewPager pager = activity.findViewById(R.id.pager);
        // The pager opens on item 3 of its 5 pages, the one the test name calls shoes.
        assertEquals(3, pager.getCurrentItem());
        assertEquals(5, pager.getAdapter().getCount());

        activity.findViewById(R.id.tab1).performClick();
        idle();
        assertEquals(0, pager.getCurrentItem());
        // The chosen tab's icon switches to the second drawable of its pair (tab12), while another
        // tab shows its first one (tab41). Titles follow the same rule: white for the chosen tab,
        // white_uncheck for the rest.
        assertEquals(R.drawable.tab12, icon(activity, R.id.icon1));
        assertEquals(R.drawable.tab41, icon(activity, R.id.icon4));
        assertEquals(activity.getResources().getColor(R.color.white), color(activity, R.id.title1));
        assertEquals(activity.getResources().getColor(R.color.white_uncheck), color(activity, R.id.title4));

        // A smooth pager scroll plays the part of a swipe, so the tab highlight must follow the
        // pager and not only tab clicks.
        pager.setCurrentItem(1, true);
        idle();
        assertEquals(R.drawable.tab22, icon(activity, R.id.icon2));
        assertEquals(R.drawable.tab11, icon(activity, R.id.icon1));
    }

    @Test
    public void buttonSoundsPlayTheClick() {
        MainActivity activity = AppHost.startMain();
        activity.findViewById(R.id.tab1).performClick();
        idle();
        // With button sounds off, a click plays nothing on the activity's sp pool. After
        // Tools.setButtonSounds(true) exactly one playback is recorded, so the setting is read on
        // every click.
        assertTrue(shadowOf(activity.sp).getResourcePlaybacks(R.raw.anniu_katong).isEmpty());
        Tools.setButtonSounds(true);
        activity.findViewById(R.id.tab2).performClick();
        idle();
        assertEquals(1, shadowOf(activity.sp).getResourcePlaybacks(R.raw.anniu_katong).size());

        // The application keeps its own sp pool, whose playbacks are counted apart from the
        // activity's.
        BaseApplication.getSelf().buttonSounds();
        assertEquals(1, shadowOf(BaseApplication.getSelf().sp).getResourcePlaybacks(R.raw.anniu_katong).size());
    }

    @Test
    public void crashLeavesItsStackTraceInAFile() throws Exception {
        AppHost.startMain();
        // An exception on a new thread goes to the default uncaught handler in place once the app
        // has started; join waits until that handler has returned.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("shoe test crash");
            }
        });
        thread.start();
        thread.join();
        // Exactly one file is expected, so files/crash must start empty in each run; listFiles
        // returns null if the directory was never made, and the test then fails on files.length.
        File[] files = new File(RuntimeEnvironment.getApplication().getFilesDir(), "crash").listFiles();
        assertEquals(1, files.length);
        String text = new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
        assertTrue(text.contains("IllegalStateException: shoe test crash"));
        // The trace must name this class, because the throwing Runnable is an anonymous class
        // declared inside it.
        assertTrue(text.contains("MainActivityTest"));
    }
}
