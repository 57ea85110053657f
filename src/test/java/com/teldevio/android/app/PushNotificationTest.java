package com.teldevio.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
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

import java.time.Duration;

import pl.esterownik.android.ecoal.R;
import standins.CloudServer;

public class PushNotificationTest extends AppTestBase {

    private static RemoteMessage message(String topic, String text) {
        Bundle data = new Bundle();
        data.putString("topic", topic);
        data.putString("message", text);
        data.putString("id", "7");
        data.putString("time", Long.toString(System.currentTimeMillis() / 1000));
        return new RemoteMessage(data);
    }

    /** Drags the item sideways across the list with the finger, as a user swipes it away. */
    private static void swipeAway(RecyclerView list, View item) {
        long t = SystemClock.uptimeMillis();
        float y = item.getTop() + item.getHeight() / 2f;
        float[] xs = {10, 40, list.getWidth() * 0.5f, list.getWidth() * 0.9f};
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xs[0], y, 0));
        for (int i = 1; i < xs.length; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_MOVE, xs[i], y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * xs.length, MotionEvent.ACTION_UP, xs[xs.length - 1], y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void pushMessagesAreNotifiedListedAndDeletedAndTheTokenGoesWithTheLogin() throws Exception {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onNewToken("token-42");
        service.onMessageReceived(message("Boiler alarm", "Temperature too high"));
        service.onMessageReceived(message("Fuel low", "Refill the hopper"));
        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("CHANNEL_MAIN", shown.getChannelId());
        assertEquals("Fuel low", shadowOf(shown).getContentTitle().toString());

        CloudServer.Account account = AppHarness.newAccount();
        Activity list = AppHarness.loggedInList(account.email, "secret");
        assertEquals("token-42", account.gcmToken);

        shadowOf(list).clickMenuItem(R.id.action_show_notification_list);
        Activity inbox = AppHarness.follow(list);
        assertEquals(GCMActivity.class, inbox.getClass());
        String text = AppHarness.screenText(inbox);
        assertTrue(text.contains("Boiler alarm\nTemperature too high") && text.contains("Fuel low\nRefill the hopper"));

        RecyclerView messages = inbox.findViewById(R.id.rc_listview);
        swipeAway(messages, messages.getChildAt(0));
        assertFalse(AppHarness.screenText(inbox).contains("Fuel low"));
        assertTrue(AppHarness.screenText(inbox).contains("Boiler alarm"));

        inbox.findViewById(R.id.btn_ClearAllNotification).performClick();
        assertTrue(inbox.isFinishing());
        shadowOf(list).clickMenuItem(R.id.action_show_notification_list);
        assertFalse(AppHarness.screenText(AppHarness.follow(list)).contains("Boiler alarm"));
    }
}
