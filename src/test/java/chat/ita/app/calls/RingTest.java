/*
 * Robolectric tests of the ringing path, from a push handed to CallMessagingService through the
 * notification and the call screen. They check the notification's text and actions and the
 * screen's theme, name and initials. Accept opens MainActivity with ACTION_ANSWER and clears the
 * notification. Nothing rings while the app is on screen or for a call already finished. An end
 * push closes the screen and tells the web layer, and non-call pushes go on to
 * PushNotificationsPlugin.
 */
package chat.ita.app.calls;

import static chat.ita.app.calls.AppTest.push;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import chat.ita.app.MainActivity;
import chat.ita.app.R;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class RingTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

    @Before
    public void appInBackground() {
        // AppForeground is static state, so it is reset here to keep a visible app left by another
        // test from suppressing the ring.
        AppForeground.setVisible(false);
    }

    /** Plays Firebase's part. */
    static void deliver(CallPush push) {
        // The push's bundle becomes the RemoteMessage data, so the service parses exactly what a
        // real delivery would carry.
        Robolectric.setupService(CallMessagingService.class).onMessageReceived(new RemoteMessage(push.toBundle()));
    }

    static IncomingCallActivity openScreen(Notification notification) {
        // Takes the intent that the full-screen pending intent would start, so the screen opens
        // the way the system would open it.
        Intent intent = shadowOf(notification.fullScreenIntent).getSavedIntent();
        return Robolectric.buildActivity(IncomingCallActivity.class, intent).setup().get();
    }

    @Test
    public void ringShowsTheCallAndAcceptOpensTheApp() {
        deliver(push("ring"));
        Notification notification = notifications.getNotification(CallPush.notificationId("ring"));
        assertEquals("Anna Lee", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Incoming call", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Notification.CATEGORY_CALL, notification.category);
        // The plain push lacks the signed fields, so Decline is not offered.
        assertEquals(1, notification.actions.length);

        IncomingCallActivity screen = openScreen(notification);
        assertEquals((long) R.style.AppTheme_IncomingCall, (long) shadowOf(screen).callGetThemeResId());
        assertEquals("Anna Lee", ((TextView) screen.findViewById(R.id.call_caller_name)).getText().toString());
        // Two words in the caller name give two initials.
        assertEquals("AL", ((TextView) screen.findViewById(R.id.call_caller_initials)).getText().toString());
        screen.findViewById(R.id.call_accept).performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(IncomingCallNotifier.ACTION_ANSWER, started.getAction());
        assertEquals("ring", started.getStringExtra("call_id"));
        // Accepting cancels the notification as well as opening the app.
        assertNull(notifications.getNotification(CallPush.notificationId("ring")));
    }

    @Test
    public void nothingRingsWhileTheAppIsOnScreenOrForAnEndedCall() {
        // A new WebLayer leaves the app resumed, so the first delivery arrives while the app is
        // visible and is dropped.
        WebLayer web = new WebLayer(null);
        deliver(push("on-screen"));
        web.app.pause();
        // Finishing the call before its push arrives makes CallRegistry refuse to ring it.
        CallRegistry.finish("ended-first");
        deliver(push("ended-first"));
        assertNull(notifications.getNotification(CallPush.notificationId("on-screen")));
        assertNull(notifications.getNotification(CallPush.notificationId("ended-first")));
    }

    @Test
    public void endPushStopsTheRingingAndTellsTheWebLayer() throws Exception {
        WebLayer web = new WebLayer(null);
        web.app.pause();
        deliver(push("ends"));
        IncomingCallActivity screen = openScreen(notifications.getNotification(CallPush.notificationId("ends")));
        // Same call_id with kind overridden, so this end push stops the call rung just above.
        deliver(push("ends", "kind", CallPush.KIND_END, "reason", "cancelled"));
        // Lets the work queued on the main looper run before the screen is checked.
        shadowOf(screen.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertNull(notifications.getNotification(CallPush.notificationId("ends")));
        // Listening after the event is fine, because retained events are delivered to a new
        // listener.
        web.listen("callEnded");
        web.await("\"callId\":\"ends\"", "\"reason\":\"cancelled\"");
    }

    @Test
    public void otherPushesReachThePushNotificationsPlugin() {
        // Clears any bridge left by an earlier test, so the plugin keeps the message in
        // lastMessage where the test can read it.
        PushNotificationsPlugin.staticBridge = null;
        Bundle data = new Bundle();
        data.putString("kind", "message");
        RemoteMessage chat = new RemoteMessage(data);
        Robolectric.setupService(CallMessagingService.class).onMessageReceived(chat);
        // assertSame shows that the very same RemoteMessage object is passed on.
        assertSame(chat, PushNotificationsPlugin.lastMessage);
    }
}
