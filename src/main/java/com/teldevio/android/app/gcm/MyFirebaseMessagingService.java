package com.teldevio.android.app.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.helpers.RemoteLogger;

import pl.esterownik.android.ecoal.R;

/**
 * Receives Firebase data messages, stores each one through GcmRegistrar, then posts a notification
 * that opens GCMActivity. New registration tokens are handed to the app's API client. If a payload
 * fails parsing, for example a missing or non-numeric "id" or "time", the exception is caught and
 * printed, and the message is neither saved nor shown.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * A helper is opened and closed for each message because the service keeps no database state
     * between calls.
     */
    private void saveMessage(int deviceId, long date, String title, String body) {
        GcmRegistrar helper = new GcmRegistrar(this);
        helper.insert(date, deviceId, title, body);
        helper.close();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        RemoteLogger.logTrace("GCMService", "onMessageReceived: " + remoteMessage.toString());
        try {
            String title = remoteMessage.getData().get("topic");
            String body = remoteMessage.getData().get("message");
            // Integer.parseInt(null) throws NumberFormatException, which the catch below absorbs,
            // so the id field is required.
            int deviceId =  Integer.parseInt(remoteMessage.getData().get("id"));
            // Treated as seconds, since GcmRegistrar.insert multiplies it by 1000.
            long date = Long.parseLong(remoteMessage.getData().get("time"));

            // The row is saved before the notification so the list already contains it when the
            // notification is tapped.
            saveMessage(deviceId, date, title, body);
            showNotification(deviceId, title, body, NotificationCompat.PRIORITY_HIGH);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNewToken(String token) {
        RemoteLogger.logTrace("GCMService", "onNewToken: " + token);
        MyApp.getApiClient().setGcmToken(token);
    }

    public void showNotification(int deviceId, String title, String body, int priority) {
        // Preferences are read on every notification, so settings changes apply to the next
        // message.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        String s = prefs.getString("notifications_new_message_ringtone",
                                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
        Uri sound = Uri.parse(s);
        // Falls back to opaque red ARGB when no color has been chosen.
        int color = prefs.getInt("notifications_new_message_color", 0xffff0000);
        boolean vibrate = prefs.getBoolean("notifications_new_message_vibrate", true);

        Intent intent = new Intent(this, GCMActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("deviceid", deviceId);
        // Request code 0 with the same target gives a single PendingIntent: UPDATE_CURRENT
        // refreshes its deviceid extra and ONE_SHOT lets it fire once. Android 12 and later
        // require an explicit mutability flag such as IMMUTABLE.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(body);
        // On Android 8 and later, sound, lights and priority come from the CHANNEL_MAIN channel's
        // settings rather than from these builder calls.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "CHANNEL_MAIN")
                .setDefaults(vibrate ? Notification.DEFAULT_VIBRATE : 0)
                .setColor(getResources().getColor(R.color.colorPrimaryDark))
                .setSmallIcon(R.drawable.main_icon_white)
                .setContentTitle(title)
                .setContentText(body)
                .setNumber(0)
                .setTicker(title + " " + body)
                .setStyle(style)
                .setAutoCancel(true)
                .setSound(sound)
                .setLights(color, 1000, 1000)
                .setPriority(priority)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 0 means each new notification replaces the previous one instead of
        // stacking.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
