package com.selnenia.ptisongs.recievers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selnenia.ptisongs.database.DatabaseHelper;
import com.selnenia.ptisongs.globaldata.GlobalClass;
import com.selnenia.ptisongs.services.DownloadService;

/**
 * Fired by the alarm of DownloadService: starts the service again when it is not running
 * while downloads are still recorded
 */
public class ServiceAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        GlobalClass globalClass = (GlobalClass) context.getApplicationContext();
        if (!globalClass.isServiceRunning() && new DatabaseHelper(context).getDownloadCount() > 0) {
            context.startService(new Intent(context, DownloadService.class));
        }
    }
}
