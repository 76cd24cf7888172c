/*
 * End-to-end decline tests over HTTPS against a local server, with the app paused so that pushes
 * ring a notification. A decline from the call screen and one from the notification action must
 * each reach the server, tell the web layer declined true and remove the notification. Without an
 * https base nothing is sent, and new notifications leave Decline out.
 */
package chat.ita.app.calls;

import static chat.ita.app.calls.AppTest.signed;
import static chat.ita.app.calls.RingTest.deliver;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import chat.ita.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import stubs.DeclineServer;

/** Decline against the API stand-in, with the app in the background as a call rings. */
@RunWith(RobolectricTestRunner.class)
public class DeclineTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    private DeclineServer server;
    private WebLayer web;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system choose a free port, which port() then reads back.
        server = new DeclineServer(0, "target/stub.p12", "changeit");
        web = new WebLayer(null);
        web.setApiBase("https://localhost:" + server.port() + "/");
        // Paused, the app counts as hidden, so a delivered push rings instead of being skipped.
        web.app.pause();
        // One listener, registered up front, receives the callDeclined events of every test.
        web.listen("callDeclined");
    }

    @After
    public void stop() {
        // Stopping frees the port and thread of this test's server before the next test starts
        // another.
        server.stop();
    }

    private Notification ring(String callId) {
        deliver(signed(callId));
        return notifications.getNotification(CallPush.notificationId(callId));
    }

    private void assertDeclined(String callId) throws InterruptedException {
        // A decline counts only when the web layer was told, the server recorded the id, and the
        // notification is gone.
        web.await("\"callId\":\"" + callId + "\"", "\"declined\":true");
        assertTrue(server.declined(callId));
        assertNull(notifications.getNotification(CallPush.notificationId(callId)));
    }

    @Test
    public void declineOnTheCallScreen() throws Exception {
        RingTest.openScreen(ring("screen-decline")).findViewById(R.id.call_decline).performClick();
        assertDeclined("screen-decline");
        // The server refuses a second decline of the same call (409).
        assertFalse(CallDecliner.decline(context, signed("screen-decline")));
    }

    @Test
    public void declineFromTheNotification() throws Exception {
        // Index 1 is Decline, because Accept is always added first.
        ring("action-decline").actions[1].actionIntent.send();
        assertDeclined("action-decline");
    }

    @Test
    public void nothingIsSentWithoutAnHttpsBase() throws Exception {
        Notification notification = ring("no-https");
        // The base changes after ringing, so the notification still has Decline, but sending it
        // must fail and report declined false.
        web.setApiBase("http://localhost:" + server.port());
        notification.actions[1].actionIntent.send();
        web.await("\"callId\":\"no-https\"", "\"declined\":false");
        assertFalse(server.declined("no-https"));
        // With an http base already set at ring time, canDecline fails and only Accept is added.
        assertEquals(1, ring("no-https-action").actions.length);
    }
}
