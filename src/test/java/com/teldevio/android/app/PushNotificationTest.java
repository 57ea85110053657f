/*
 * Robolectric tests of push messages, on two paths. The first checks that a push broadcast
 * resolves to a single receiver in the package and ends as a notification. The second feeds
 * messages straight to the messaging service, then follows them through the notification, the
 * login that carries the token, and the inbox screen, where one message is swiped away and the
 * rest are cleared. message builds the data bundle both paths use, and swipeAway drives the list's
 * touch handling with synthetic events. The order in the second test matters, since the token and
 * messages must exist before the login and the inbox are opened.
 */
package com.teldevio.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.teldevio.android.app.gcm.GCMActivity;
import com.teldevio.android.app.gcm.MyFirebaseMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import pl.esterownik.android.ecoal.R;
import standins.CloudServer;

public class PushNotificationTest extends AppTestBase {

    /**
     * Builds a message from a bundle with the keys topic, message, id and time; time is in whole
     * seconds, e.g. 1700000000123 ms gives "1700000000".
     */
    private static RemoteMessage message(String topic, String text, String device) {
        Bundle data = new Bundle();
        data.putString("topic", topic);
        data.putString("message", text);
        data.putString("id", device);
        data.putString("time", Long.toString(System.currentTimeMillis() / 1000));
        return new RemoteMessage(data);
    }

    /** Drags the item sideways across the list with the finger, as a user swipes it away. */
    private static void swipeAway(RecyclerView list, View item) {
        // All events share t as their down time and get event times 100 ms apart, so the gesture
        // reads as a drag lasting 400 ms.
        long t = SystemClock.uptimeMillis();
        float y = item.getTop() + item.getHeight() / 2f;
        // Positions run from x 10 to 90 % of the list's width, e.g. 10, 40, 540 and 972 for a
        // width of 1080, all at the item's vertical centre.
        float[] xs = {10, 40, list.getWidth() * 0.5f, list.getWidth() * 0.9f};
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xs[0], y, 0));
        for (int i = 1; i < xs.length; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_MOVE, xs[i], y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * xs.length, MotionEvent.ACTION_UP, xs[xs.length - 1], y, 0));
        // Runs main-looper work posted up to 2 s ahead, so the list has settled before the caller
        // reads it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void aPushBroadcastFromPlayServicesReachesTheServiceThroughFirebasesReceiver() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
        // Exactly one receiver in the package must answer the push action, and it must be the
        // Firebase one.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(push, 0);
        assertEquals(1, receivers.size());
        assertEquals("com.google.firebase.iid.FirebaseInstanceIdReceiver", receivers.get(0).activityInfo.name);

        // the system binds the receiver's MESSAGING_EVENT to the app's service
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // Registers the service's binder for its component, so the receiver's bind for the
        // messaging event reaches this instance.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, MyFirebaseMessagingService.class), service.onBind(new Intent("com.google.firebase.MESSAGING_EVENT")));
        // The extras mirror the keys message() puts in its bundle, next to the sender and message
        // id fields of a push.
        app.sendBroadcast(push.putExtra("from", "12345").putExtra("google.message_id", "0:1")
                .putExtra("topic", "Boiler alarm").putExtra("message", "Temperature too high").putExtra("id", "7").putExtra("time", "1700000000"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Delivery goes through the receiver and a bound service, so the test polls until a
        // notification appears instead of reading it at once.
        AppHarness.waitUntil(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        assertEquals("Boiler alarm", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle().toString());
    }

    @Test
    public void pushMessagesAreNotifiedListedAndDeletedAndTheTokenGoesWithTheLogin() throws Exception {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onNewToken("token-42");
        service.onMessageReceived(message("Boiler alarm", "Temperature too high", "7"));
        service.onMessageReceived(message("Fuel low", "Refill the hopper", "8"));
        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Index 0 is expected to hold the later message, "Fuel low", and its content intent
        // carries id "8" as the integer extra deviceid.
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("CHANNEL_MAIN", shown.getChannelId());
        assertEquals("Fuel low", shadowOf(shown).getContentTitle().toString());
        assertEquals(8, shadowOf(shown.contentIntent).getSavedIntent().getIntExtra("deviceid", 0));

        CloudServer.Account account = AppHarness.newAccount();
        // The token was handed over before this login and the account's gcmToken holds it
        // afterwards, so onNewToken must come before loggedInList.
        Activity list = AppHarness.loggedInList(account.email, "secret");
        assertEquals("token-42", account.gcmToken);

        shadowOf(list).clickMenuItem(R.id.action_show_notification_list);
        // follow returns the activity that the menu click started.
        Activity inbox = AppHarness.follow(list);
        assertEquals(GCMActivity.class, inbox.getClass());
        String text = AppHarness.screenText(inbox);
        assertTrue(text.contains("Boiler alarm\nTemperature too high") && text.contains("Fuel low\nRefill the hopper"));

        RecyclerView messages = inbox.findViewById(R.id.rc_listview);
        // The first row is the later message, so swiping it removes "Fuel low" while "Boiler
        // alarm" stays.
        swipeAway(messages, messages.getChildAt(0));
        assertFalse(AppHarness.screenText(inbox).contains("Fuel low"));
        assertTrue(AppHarness.screenText(inbox).contains("Boiler alarm"));

        // Clearing all closes the inbox; opening it again from the list shows that the remaining
        // message is gone too.
        inbox.findViewById(R.id.btn_ClearAllNotification).performClick();
        assertTrue(inbox.isFinishing());
        shadowOf(list).clickMenuItem(R.id.action_show_notification_list);
        assertFalse(AppHarness.screenText(AppHarness.follow(list)).contains("Boiler alarm"));
    }
}
