/*
 * Robolectric tests for the songs screen, each starting from an empty songs folder. They check
 * that the launcher intent opens AudioSongsActivity and that only mp3 files without the temp_
 * prefix are listed, minus the extension. They also check that a completion broadcast rescans the
 * folder.
 */
package com.selnenia.ptisongs.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;

import com.selnenia.ptisongs.SongsFolder;
import com.selnenia.ptisongs.globaldata.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class AudioSongsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Empties the shared songs folder so files from another test do not appear as rows.
        SongsFolder.reset();
    }

    @Test
    public void launcherOpensTheSongsScreenListingTheSongs() throws IOException {
        SongsFolder.add("first.mp3");
        SongsFolder.add("second.mp3");
        // A temp_ file and a non-mp3 file that the activity must skip, so exactly two rows are
        // expected.
        SongsFolder.add("temp_third");
        SongsFolder.add("notes.txt");

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(AudioSongsActivity.class.getName(), launch.getComponent().getClassName());
        AudioSongsActivity activity = Robolectric.buildActivity(AudioSongsActivity.class, launch).setup().get();

        ListAdapter rows = activity.getListView().getAdapter();
        assertEquals(2, rows.getCount());
        // Compared as sets because listFiles returns files in no set order.
        assertEquals(new HashSet<>(Arrays.asList("first", "second")),
                new HashSet<>(Arrays.asList(rows.getItem(0).toString(), rows.getItem(1).toString())));
    }

    @Test
    public void completeBroadcastReloadsTheList() throws IOException {
        AudioSongsActivity activity = Robolectric.buildActivity(AudioSongsActivity.class).setup().get();
        assertEquals(0, activity.getListView().getAdapter().getCount());

        SongsFolder.add("new.mp3");
        app.sendBroadcast(new Intent(Constants.BroadcastActionComplete));
        // The receiver runs on the main looper, so it must be idled before the list is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, activity.getListView().getAdapter().getCount());
        assertEquals("new", activity.getListView().getAdapter().getItem(0).toString());
    }
}
