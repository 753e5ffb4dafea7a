/*
 * Turns incoming push messages into local notifications that open the songs screen. Only messages
 * with a notification payload produce one; data payloads are only logged. Notification ids come
 * from the same preference counter the download service uses, so push and download notifications
 * don't overwrite each other.
 */
package com.selnenia.ptisongs.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.selnenia.ptisongs.R;
import com.selnenia.ptisongs.activities.AudioSongsActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    private SharedPreferences mPreferences;

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        // Loaded here because sendNotification reads this field; calling that method before this
        // line would hit a null field.
        mPreferences = getSharedPreferences("Pref_PPP_Songs", MODE_PRIVATE);
        String title = "", body = "";
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        // Messages that carry only data stop here.
        if (remoteMessage.getNotification() == null) {
            return;
        }

        title = remoteMessage.getNotification().getTitle();
        body = remoteMessage.getNotification().getBody();

        Log.d(TAG, "title: " + title);
        Log.d(TAG, "body: " + body);

        sendNotification(title, body);
    }

    /**
     * Logs that a short lived task is done.
     */
    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    private void sendNotification(String title, String body) {

        Intent intent = new Intent(this, AudioSongsActivity.class);
        // This extra lets the activity tell a launch from a push notification.
        intent.putExtra("notification", "notification");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Request code 0 matches the download service's PendingIntent for the same activity, and
        // FLAG_UPDATE_CURRENT replaces its extras with this one's.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.app_icon_64x64)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The value is read, incremented and written back, so ids run 1, 2, 3 across both
        // services; if the manager is null the stored value stays the same.
        int id = mPreferences.getInt("notification_id", 0);


        if (notificationManager != null) {
            notificationManager.notify(++id, notificationBuilder.build());
        }

        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt("notification_id", id);
        editor.apply();
    }
}
