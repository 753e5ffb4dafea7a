/*
 * Application object that holds app-wide song lists and download flags, creates the notification
 * channel at startup, and can report whether the download service is running. Its fields are
 * public and are shared by any screen or service that reaches it through getApplication.
 */
package com.selnenia.ptisongs.globaldata;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Environment;
import android.support.multidex.MultiDexApplication;

import com.selnenia.ptisongs.R;
import com.selnenia.ptisongs.models.SongData;
import com.selnenia.ptisongs.services.DownloadService;

import java.io.File;
import java.util.ArrayList;

@SuppressLint("Registered")
public class GlobalClass extends MultiDexApplication {

    public ArrayList<Integer> downloadedIndices;
    public ArrayList<Boolean> isDownloadedList;
    public ArrayList<SongData> songList;
    public ArrayList<SongData> downloadedSongList;
    public static int offlineSongLength;
    public static int maxSongLength = 70;

    public int currentPosition = 0;
    public boolean isDownloading = false;
    public String rootPath = "PPP Songs/";
    /**
     * Resolved once, under the root of external storage rather than under the Music folder that
     * Constants uses.
     */
    public File root = new File(Environment.getExternalStorageDirectory(), rootPath);
    public String zipFileName = "";
    public static boolean testValue = false;

    public GlobalClass() {
        downloadedIndices = new ArrayList<>();
        isDownloadedList = new ArrayList<>();
        songList = new ArrayList<>();
        downloadedSongList = new ArrayList<>();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Channels exist only from Android 8.0 on; both notification builders use the id created
        // here, so this must run before they post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    getString(R.string.default_notification_channel_id), getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    public boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Scans every running service and matches by full class name; returns true while the
        // download service is alive in any state.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DownloadService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }

        return false;
    }

}
