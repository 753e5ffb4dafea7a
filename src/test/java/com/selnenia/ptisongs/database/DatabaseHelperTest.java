/*
 * Round-trips download rows through DatabaseHelper: two inserts, an update of one row by its row
 * id, then a delete by download id, checking the count and stored columns at each step.
 */
package com.selnenia.ptisongs.database;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    @Test
    public void storesUpdatesAndDeletesDownloads() {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        long id = db.insertDownloadSong(7, 1, "a.mp3", "temp_a");
        db.insertDownloadSong(8, 2, "b.mp3", "temp_b");
        assertEquals(2, db.getDownloadCount());

        // updateDownloadedSong returns the number of changed rows, one here, and rewrites the
        // download id as well, from 7 to 9.
        assertEquals(1, db.updateDownloadedSong(id, 9, 3, "c.mp3", "temp_c"));
        Cursor row = db.getDownloadSong(id);
        row.moveToFirst();
        assertEquals(9, row.getInt(row.getColumnIndex(DatabaseHelper.DOWNLOAD_ID)));
        assertEquals(3, row.getInt(row.getColumnIndex(DatabaseHelper.COLUMN_SONG_NO)));
        assertEquals("c.mp3", row.getString(row.getColumnIndex(DatabaseHelper.COLUMN_SONG_NAME)));
        assertEquals("temp_c", row.getString(row.getColumnIndex(DatabaseHelper.COLUMN_TEMP_NAME)));
        row.close();

        // Deletes by the DOWNLOAD_ID column with the second row's 8, so only the updated row is
        // left.
        db.deleteDownloadedSong(DatabaseHelper.DOWNLOAD_ID, 8);
        Cursor all = db.getAllDownloads();
        assertEquals(1, all.getCount());
        all.moveToFirst();
        assertEquals(id, all.getLong(all.getColumnIndex(DatabaseHelper.COLUMN_ID)));
        all.close();
    }
}
