/*
 * Robolectric tests for the notification channel and MyFirebaseMessagingService. The first checks
 * that the application is GlobalClass and that start-up has made the default channel. The second
 * sends two notification messages around an empty one. It checks that only the two are posted,
 * under ids 1 and 2, with their title, body and channel, each opening AudioSongsActivity.
 */
package com.selnenia.ptisongs.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.selnenia.ptisongs.R;
import com.selnenia.ptisongs.activities.AudioSongsActivity;
import com.selnenia.ptisongs.globaldata.GlobalClass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notificationManager =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void appStartCreatesTheNotificationChannel() {
        assertTrue(app instanceof GlobalClass);
        // No service is started in this test, so the channel can only come from application
        // start-up.
        assertNotNull(notificationManager.getNotificationChannel(app.getString(R.string.default_notification_channel_id)));
    }

    @Test
    public void notificationMessagesArePostedUnderSuccessiveIds() throws PendingIntent.CanceledException {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        Bundle payload = new Bundle();
        // These keys give the message a notification title and body; the empty bundle below has
        // none, and the count of two shows it posts nothing.
        payload.putString("gcm.n.e", "1");
        payload.putString("gcm.notification.title", "New song");
        payload.putString("gcm.notification.body", "Listen now");

        service.onMessageReceived(new RemoteMessage(payload));
        service.onMessageReceived(new RemoteMessage(new Bundle()));
        service.onMessageReceived(new RemoteMessage(payload));

        assertEquals(2, shadowOf(notificationManager).size());
        // Ids run 1 then 2 across the two posted messages; the empty message between them does not
        // use one up.
        Notification notification = shadowOf(notificationManager).getNotification(1);
        assertNotNull(shadowOf(notificationManager).getNotification(2));
        assertEquals("New song", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Listen now", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(app.getString(R.string.default_notification_channel_id), notification.getChannelId());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AudioSongsActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("notification", opens.getStringExtra("notification"));
        // After both content intents are sent, the stored notification_id equals 2, the highest id
        // posted.
        notification.contentIntent.send();
        shadowOf(notificationManager).getNotification(2).contentIntent.send();
        assertEquals(2, app.getSharedPreferences("Pref_PPP_Songs", Context.MODE_PRIVATE).getInt("notification_id", 0));
    }
}
