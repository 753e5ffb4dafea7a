/*
 * Robolectric tests for DownloadService and its alarm receiver, driven through start intents and
 * broadcasts. Helpers build a download intent, start the service, and deliver a broadcast with the
 * main looper run. Others read download ids from the database and fake a DownloadManager
 * completion by setting a request's status and sending ACTION_DOWNLOAD_COMPLETE. Tests cover
 * enqueueing, queueing more songs, renaming and reporting on completion, cleanup on destroy, the
 * unzip report and the alarm watchdog. Each test first empties the songs folder.
 */
package com.selnenia.ptisongs.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.selnenia.ptisongs.SongsFolder;
import com.selnenia.ptisongs.activities.AudioSongsActivity;
import com.selnenia.ptisongs.database.DatabaseHelper;
import com.selnenia.ptisongs.globaldata.Constants;
import com.selnenia.ptisongs.globaldata.GlobalClass;
import com.selnenia.ptisongs.recievers.ServiceAlarmReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowDownloadManager downloads =
            shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    private final ShadowAlarmManager alarms =
            shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    @Before
    public void setUp() {
        SongsFolder.reset();
    }

    /**
     * ANAME is the base name that becomes name.mp3 in both the download URL and the destination
     * file, as the first test checks.
     */
    private static Intent song(String aName, int position) {
        return new Intent(Constants.BroadcastActionDownload)
                .putExtra("NAME", "Song " + position).putExtra("POSITION", position).putExtra("ANAME", aName);
    }

    private ServiceController<DownloadService> start(String aName) {
        // create then startCommand mirrors a real start, so the service sees the first song at
        // position 1.
        return Robolectric.buildService(DownloadService.class, song(aName, 1)).create().startCommand(0, 1);
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // Registered receivers run on the main looper, so idling it delivers the broadcast before
        // the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the DownloadManager id stored in the given row of the downloads table; rows shift as
     * finished downloads are removed.
     */
    private long downloadId(int row) {
        Cursor cursor = new DatabaseHelper(app).getAllDownloads();
        cursor.moveToPosition(row);
        long id = cursor.getLong(cursor.getColumnIndex(DatabaseHelper.DOWNLOAD_ID));
        cursor.close();
        return id;
    }

    /**
     * The status is set before the broadcast so the service handles the completion as a success or
     * a failure.
     */
    private void complete(long downloadId, int status) {
        shadowOf(downloads.getRequest(downloadId)).setStatus(status);
        send(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId));
    }

    /**
     * Most recent broadcast sent by the app, which after a completion is the service's report.
     */
    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void startEnqueuesTheSongIntoTheSongsFolderAndRefusesAPath() {
        ServiceController<DownloadService> service = start("song1");

        assertEquals(1, downloads.getRequestCount());
        // The stored download id is the id DownloadManager returned, so it keys the shadow
        // request.
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(downloadId(0)));
        assertEquals(Uri.parse(ApiUtils.SONG_URL + "song1.mp3"), request.getUri());
        assertEquals(new File(Constants.rootPath, "song1.mp3").getPath(), request.getDestination().getPath());
        assertEquals(1, new DatabaseHelper(app).getDownloadCount());
        // Starting also schedules the watchdog alarm.
        assertNotNull(alarms.peekNextScheduledAlarm());

        // A base name with a path part is refused: the request count stays at one and nothing is
        // queued outside the songs folder.
        service.withIntent(song("../x", 2)).startCommand(0, 2);
        assertEquals(1, downloads.getRequestCount());
    }

    @Test
    public void downloadBroadcastQueuesAnotherSong() {
        start("song1");
        // A download broadcast to the running service adds a second request and a second row.
        send(song("song2", 2));

        assertEquals(2, downloads.getRequestCount());
        assertEquals(2, new DatabaseHelper(app).getDownloadCount());
    }

    @Test
    public void completionRenamesTheSongReportsItAndStopsAfterTheLast() throws IOException {
        DownloadService service = start("song1").get();
        send(song("song2", 2));
        // Creates the temp files that completion either renames or leaves in place.
        File temp = SongsFolder.add("temp_song1");
        File failedTemp = SongsFolder.add("temp_song2");

        // Success renames temp_song1 to song1.mp3, broadcasts STATUS true with the file name and
        // position, and removes the row. One download remains, so the service keeps running.
        complete(downloadId(0), DownloadManager.STATUS_SUCCESSFUL);
        assertFalse(temp.exists());
        assertTrue(new File(Constants.rootPath, "song1.mp3").exists());
        Intent done = lastBroadcast();
        assertEquals(Constants.BroadcastActionComplete, done.getAction());
        assertTrue(done.getBooleanExtra("STATUS", false));
        assertEquals("surah", done.getStringExtra("FROM"));
        assertEquals("song1.mp3", done.getStringExtra("NAME"));
        assertEquals(1, done.getIntExtra("POSITION", -1));
        assertEquals(1, new DatabaseHelper(app).getDownloadCount());
        assertFalse(shadowOf(service).isStoppedBySelf());

        // With the first row removed, row 0 now holds song2. The failure keeps its temp file,
        // makes no mp3 and reports STATUS false, and with no downloads left the service stops
        // itself.
        complete(downloadId(0), DownloadManager.STATUS_FAILED);
        assertTrue(failedTemp.exists());
        assertFalse(new File(Constants.rootPath, "song2.mp3").exists());
        assertFalse(lastBroadcast().getBooleanExtra("STATUS", true));
        assertEquals(0, new DatabaseHelper(app).getDownloadCount());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void destroyCleansUpReloadsTheSongsAndNotifies() throws IOException {
        // A created songs screen gives destroy a live activity whose static list it can refresh.
        Robolectric.buildActivity(AudioSongsActivity.class).setup();
        ServiceController<DownloadService> service = start("song1");
        SongsFolder.add("temp_song1");
        SongsFolder.add("temp_old");
        SongsFolder.add("old.mp3");

        // Destroy cancels the alarm and the queued request and deletes every temp_ file. It
        // rescans the list so only old.mp3 shows, posts a notification that opens
        // AudioSongsActivity, and shows a toast.
        service.destroy();
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(0, downloads.getRequestCount());
        assertEquals(1, AudioSongsActivity.songsList.size());
        assertEquals("old", AudioSongsActivity.songsList.get(0).toString());
        for (String name : Constants.rootPath.list()) {
            assertFalse(name, name.startsWith("temp_"));
        }
        Notification notification = shadowOf((NotificationManager) app.getSystemService(
                Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Downloading Complete", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(new ComponentName(app, AudioSongsActivity.class),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent());
        assertEquals("DownLoading Completed!", ShadowToast.getTextOfLatestToast());

        // With the screen reference cleared, a second destroy still shows its toast, making two in
        // all.
        AudioSongsActivity.audioSongsActivity = null;
        start("song2").destroy();
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void unzipStatusReportsAndStopsWhenNoDownloadIsLeft() {
        // Created but never started, so unzipStatus is called with no song queued.
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        GlobalClass globalClass = (GlobalClass) app;
        globalClass.isDownloading = true;
        DatabaseHelper db = new DatabaseHelper(app);
        // One recorded download keeps the count above zero, so the first report must not stop the
        // service.
        db.insertDownloadSong(5, 1, "a.mp3", "temp_a");

        // Reports a finished unzip: clears isDownloading and broadcasts STATUS true with a FROM
        // value unlike the one the song path sends.
        service.unzipStatus(true);
        assertFalse(globalClass.isDownloading);
        assertEquals("zip", lastBroadcast().getStringExtra("FROM"));
        assertTrue(lastBroadcast().getBooleanExtra("STATUS", false));
        assertFalse(shadowOf(service).isStoppedBySelf());

        db.deleteDownloadedSong(DatabaseHelper.DOWNLOAD_ID, 5);
        // With the table empty, the same call stops the service.
        service.unzipStatus(true);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void watchdogRestartsTheServiceOnlyWhenStoppedWithDownloadsLeft() {
        start("song1");
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, DownloadService.class);
        ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);

        // The alarm fires while the service is not listed as running and one download is recorded,
        // so the receiver starts DownloadService again.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, DownloadService.class), restart.getComponent());

        // Once the service is listed as running, the receiver skips the restart even though a
        // download is recorded.
        shadowOf(activityManager).setServices(Collections.singletonList(running));
        new ServiceAlarmReceiver().onReceive(app, new Intent());
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(activityManager).setServices(Collections.emptyList());
        // Not running but with no downloads left, the receiver again starts nothing.
        new DatabaseHelper(app).deleteDownloadedSong(DatabaseHelper.DOWNLOAD_ID, downloadId(0));
        new ServiceAlarmReceiver().onReceive(app, new Intent());
        assertNull(shadowOf(app).getNextStartedService());

        // The watchdog's intent carries no song extras, so restarting with it queues nothing and
        // the count stays at the first start's single request.
        Robolectric.buildService(DownloadService.class, restart).create().startCommand(0, 2);
        assertEquals(1, downloads.getRequestCount());
    }
}
