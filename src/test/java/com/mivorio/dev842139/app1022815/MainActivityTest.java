/*
 * Checks the home page as the launcher starts it: the package's launch intent must resolve to
 * MainActivity, its list shows six page titles in order, and a tap on a row starts that row's
 * page.
 */
package com.mivorio.dev842139.app1022815;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.mivorio.dev842139.app1022815");
        // Fails early if the launcher entry points elsewhere, before the activity is built from
        // that intent.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    @Test
    public void launcherShowsTheSixPageTitles() {
        ListView list = launch().findViewById(android.R.id.list);
        String[] titles = {"Facebook", "Audio 1", "Audio 2", "Audio 3", "Audio 4", "Audio 5"};
        assertEquals(titles.length, list.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], list.getAdapter().getItem(i));
        }
    }

    @Test
    public void tapOnARowStartsThatPage() {
        MainActivity activity = launch();
        ListView list = activity.findViewById(android.R.id.list);
        // Row 3 is "Audio 3", whose page class is Audio584356.
        shadowOf(list).performItemClick(3);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.mivorio.dev842139.app1022815.Audio584356", started.getComponent().getClassName());
    }
}
