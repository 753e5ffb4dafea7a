/*
 * Runs as a background service that queues song downloads with the system download manager,
 * records each one in the local downloads table, and handles their completion. A request arrives
 * either as the start intent or as a broadcast on the download action. extractValues checks the
 * names, builds the URL and calls downloadSurah, which enqueues the file and inserts a row. When
 * the manager reports a finished download, the receiver finds its row, renames the file on
 * success, broadcasts the result, deletes the row, and stops the service once no rows remain.
 * onDestroy cancels the repeating alarm, removes downloads still listed and notifies the user.
 */
package com.selnenia.ptisongs.services;

import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.selnenia.ptisongs.R;
import com.selnenia.ptisongs.activities.AudioSongsActivity;
import com.selnenia.ptisongs.database.DatabaseHelper;
import com.selnenia.ptisongs.globaldata.Constants;
import com.selnenia.ptisongs.globaldata.GlobalClass;
import com.selnenia.ptisongs.recievers.ServiceAlarmReceiver;
import com.selnenia.ptisongs.utils.FileUtils;

import java.io.File;
import java.util.Calendar;

public class DownloadService extends Service {

    private static final String TAG = "DOWNLOAD_SERVICE";
    /**
     * Static so other classes can reach the manager; it is refreshed in onCreate, onStartCommand
     * and downloadSurah.
     */
    public static DownloadManager downloadManager;
    /**
     * Fixed request code that lets cancelChkServiceRunning rebuild the same PendingIntent that was
     * scheduled.
     */
    private int alarmId = 1234;
    private long downloadReference;

    private BroadcastReceiver downloadReceiver = new MyDownloadReceiver();
    private BroadcastReceiver newSurahDownload = new NewSurahReceiver();

    @Override
    public void onCreate() {
        super.onCreate();
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Service onStartCommand");
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        // Receivers are registered here rather than in onCreate, and are unregistered in
        // onDestroy.
        registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        registerReceiver(newSurahDownload, new IntentFilter(Constants.BroadcastActionDownload));
        try {
            // Start the alarm that checks in the background whether the service is running
            chkServiceRunning();
            // A START_STICKY restart can deliver a null intent; in that case only the receivers
            // and the alarm are set up.
            if (intent != null) {
                // Extract values from intent
                extractValues(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return START_STICKY;
    }

    /**
     * Start an alarm every 10 seconds to check whether the service is running
     */

    public void chkServiceRunning() {

        // The first check fires five seconds from now, and later checks follow every 10,000 ms.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, 5);

        AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The same request code and FLAG_UPDATE_CURRENT mean a repeat call replaces the existing
        // alarm instead of adding a second one.
        manager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 10000,
                PendingIntent.getBroadcast(getApplicationContext(), alarmId,
                        new Intent(getApplicationContext(), ServiceAlarmReceiver.class),
                        PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Cancel the Alarm of Check Service Status
     */
    public void cancelChkServiceRunning() {
        // Rebuilt with the same request code, target and flags so it matches the scheduled alarm;
        // cancelling both the alarm and the PendingIntent stops further checks.
        PendingIntent intent = PendingIntent.getBroadcast(getApplicationContext(), alarmId,
                new Intent(getApplicationContext(), ServiceAlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(intent);
        intent.cancel();
    }

    /**
     * Extract values from download intent and start Surah downloading
     *
     * @param intent To get Audio Name, Url, File Name
     */
    public void extractValues(Intent intent) {

        String songName = intent.getStringExtra("NAME");
        // Set to -1 when no position was sent.
        int songNo = intent.getIntExtra("POSITION", -1);
        String aName = intent.getStringExtra("ANAME");
        // Concatenation turns a null name into text ending in "null" without throwing, so the null
        // check below still runs.
        String tempAudioName = "temp_" + aName;
        String aNameWT = aName + Constants.extMp3;
        // Rejects names that contain a path part. "a/b" fails because File.getName gives "b", and
        // any backslash fails too, so the file stays inside the download folder.
        if (aName == null || !isPlainFileName(aNameWT) || !isPlainFileName(tempAudioName)) {
            Log.e(TAG, "Invalid audio name: " + aName);
            return;
        }
        String url = ApiUtils.SONG_URL + aNameWT;
        if (!url.equals("")) {
            Log.i(TAG, "Audio Name: " + aNameWT);
            Log.i(TAG, "Temp Audio Name: " + tempAudioName);
            Log.i(TAG, "Audio Url: " + url);
            downloadSurah(songNo, songName, aNameWT, tempAudioName, url);
        }
    }

    private static boolean isPlainFileName(String name) {
        return name.equals(new File(name).getName()) && name.indexOf('\\') < 0;
    }

    /**
     * Start Downloading Surah from DownloadManager
     *
     * @param songNo        Download Song No
     * @param songName      Download Song Name
     * @param aNameWT       Audio Name with extension e.g. me.mp3
     * @param tempAudioName Temp Audio Name
     * @param url           Download Url
     */
    public void downloadSurah(int songNo, String songName, String aNameWT, String tempAudioName, String url) {
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        // Each call opens its own helper and closes it at the end.
        DatabaseHelper db = new DatabaseHelper(getApplicationContext());
        db.getWritableDatabase();
        // Download Request
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // Downloads over Wi-Fi or mobile data, but not while roaming.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setAllowedOverRoaming(false);
        request.setTitle("Downloading . . . ");
        request.setDescription(aNameWT);
        // The final name, such as "me.mp3", goes into the folder under Music that
        // Constants.rootPath names.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_MUSIC, Constants.rootFolderName + aNameWT);
        try {
            downloadReference = downloadManager.enqueue(request);
            Log.i(TAG, "New Download: " + downloadReference);
            // The row is written only after enqueue returns, so the completion receiver can find
            // it by this reference.
            db.insertDownloadSong((int) downloadReference, songNo, aNameWT, tempAudioName);

        } catch (Exception e) {
            // On failure the activity receives a false status, and the service ends if no other
            // download is pending.
            e.printStackTrace();
            sendDataToActivity(false, aNameWT, songName, songNo);
            Cursor cursor = db.getAllDownloads();
            if (!cursor.moveToFirst()) {
                Log.e(TAG, "On Service stopSelf");
                stopSelf();
            }
            cursor.close();
        }
        db.close();
    }

    /**
     * Lets a service that is already running accept more requests by broadcast, using the same
     * extras as the start intent.
     */
    class NewSurahReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                extractValues(intent);
            }
        }
    }

    /**
     * Receive Complete Surah From DownloadManager
     */

    class MyDownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Set to -1 when the broadcast carries no id.
            long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            int songNo = -1;
            String aName = "", tempAudioName = "";
            int id = -1;

            DatabaseHelper db = new DatabaseHelper(getApplicationContext());
            db.getWritableDatabase();
            Cursor cursor = db.getAllDownloads();
            if (cursor.moveToFirst()) {

                // Walks the rows until DOWNLOAD_ID equals the reference. If none matches,
                // moveToNext fails past the last row and leaves the cursor after the last row.
                while (cursor.getInt(cursor.getColumnIndex(DatabaseHelper.DOWNLOAD_ID)) != (int) referenceId) {
                    if (!cursor.moveToNext()) {
                        break;
                    }
                }
                // Only read the row when a matching download was found
                if (!cursor.isAfterLast()) {
                    id = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.COLUMN_ID));
                    songNo = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.COLUMN_SONG_NO));
                    aName = cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_SONG_NAME));
                    tempAudioName = cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_TEMP_NAME));
                }
            }

            cursor.close();

            // id stays -1 when no row matched, and the ".mp3" check relies on the stored final
            // name.
            if ((id != -1) && aName.contains(Constants.extMp3)) {
                cursor = downloadManager.query(new DownloadManager.Query().setFilterById(referenceId));
                // The completion broadcast also comes for downloads that did not succeed, so the
                // status must be read; a missing entry counts as failed.
                boolean successful = cursor.moveToFirst() && cursor.getInt(
                        cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
                cursor.close();
                if (successful) {
                    FileUtils.renameAudioFile(tempAudioName, aName);
                    Log.e("On Service", "Downloading Complete");
                }
                // Broadcasts with FROM set to "surah" and NAME set to the stored file name.
                sendDataToActivity(successful, "surah", aName, songNo);
            }
            // The row is removed whether or not the download succeeded; with id -1 nothing is
            // removed.
            db.deleteDownloadedSong(DatabaseHelper.COLUMN_ID, id);

            // An empty table means every queued download has ended, so the service stops.
            cursor = db.getAllDownloads();
            if (!cursor.moveToFirst()) {
                Log.e("On Service", "stopSelf");
                stopSelf();
            }
            cursor.close();
            db.close();
        }
    }

    @Override
    public void onDestroy() {
        // Stops the repeating check before teardown.
        cancelChkServiceRunning();
        DatabaseHelper db = new DatabaseHelper(getApplicationContext());
        db.getWritableDatabase();
        Cursor cursor = db.getAllDownloads();
        int id, songNo;
        String tempName = null, sName = null;
        if (cursor.moveToFirst()) {
            do {
                // Any rows left here are downloads that never reported completion; each is removed
                // from the download manager by its stored id, and its temporary file is checked.
                id = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.DOWNLOAD_ID));
                songNo = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.COLUMN_SONG_NO));
                tempName = cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_TEMP_NAME));
                sName = cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_SONG_NAME));
                // Remove from downloading list
                downloadManager.remove(id);
                // Check and delete temp file if exists
                FileUtils.checkOneAudioFile(getApplicationContext(), tempName, songNo);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        try {
            // Wrapped in try because unregistering a receiver that was never registered throws,
            // for example when onStartCommand never ran.
            unregisterReceiver(newSurahDownload);
            unregisterReceiver(downloadReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Clear and reload the songs list of the songs activity
        AudioSongsActivity.songsList.clear();
        if (AudioSongsActivity.audioSongsActivity != null) {
            AudioSongsActivity.audioSongsActivity.getSongsData();
        }
        // sName holds the last remaining row's name, or null when the table was empty, which is
        // the usual case after stopSelf.
        showDownloadNotification("Downloading Complete", sName);
        // show completed downloading message to user
        Toast.makeText(getApplicationContext(), "DownLoading Completed!", Toast.LENGTH_LONG).show();
        FileUtils.deleteTempFiles();
        super.onDestroy();
        Log.d(TAG, "Service onDestroy");
    }

    /**
     * Shows a notification that opens the songs activity
     *
     * @param cTitle Notification title
     * @param title  Notification text
     */

    public void showDownloadNotification(String cTitle, String title) {

        Intent intent = new Intent(this, AudioSongsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Request code 0 with the same target activity as the messaging service's intent means the
        // two share one PendingIntent, because extras are ignored when matching.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.app_icon)
                        .setContentTitle(cTitle)
                        .setContentText(title)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        SharedPreferences preferences = getSharedPreferences("Pref_PPP_Songs", Context.MODE_PRIVATE);
        // This counter is shared with the messaging service under the same key. The first
        // notification gets id 1 and each later one gets a new id, so none replaces another.
        int id = preferences.getInt("notification_id", 0);

        if (notificationManager != null) {
            notificationManager.notify(++id, notificationBuilder.build());
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("notification_id", id);
        editor.apply();
    }

    /**
     * On Unzipping Status
     *
     * @param result Whether unzipping succeeded
     */
    public void unzipStatus(boolean result) {
        ((GlobalClass) getApplication()).isDownloading = false;
        // Reports the unzip result with FROM set to "zip", then stops the service if no download
        // is pending.
        sendDataToActivity(result, "zip", "", -1);
        DatabaseHelper db = new DatabaseHelper(getApplicationContext());
        db.getWritableDatabase();
        Cursor cursor = db.getAllDownloads();
        if (!cursor.moveToFirst()) {
            Log.e(TAG, "On unzipStatus stopSelf");
            stopSelf();
        }
        cursor.close();
        db.close();
    }

    public void sendDataToActivity(boolean status, String fileName, String surahName, int surahPos) {
        // Receivers of the complete action read the STATUS, FROM, NAME and POSITION extras.
        Intent intent = new Intent(Constants.BroadcastActionComplete);
        intent.putExtra("STATUS", status);
        intent.putExtra("FROM", fileName);
        intent.putExtra("NAME", surahName);
        intent.putExtra("POSITION", surahPos);
        sendBroadcast(intent);
    }

}
