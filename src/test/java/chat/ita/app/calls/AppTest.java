/*
 * Robolectric tests of app start-up and the answer path. They check that MainActivity registers
 * the three plugins, that pausing clears AppForeground, and that an answer intent reaches the web
 * layer both on a running app and on a cold start. They also check that the call screen closes
 * itself at once for a finished or stale call. The push and signed helpers are shared with the
 * other call tests.
 */
package chat.ita.app.calls;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;

import chat.ita.app.update.AppUpdatePlugin;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.getcapacitor.Bridge;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a ring push from pairs in more, given as key then value. Later puts overwrite, so
     * push("x", "kind", CallPush.KIND_END) turns it into an end push. An odd count of extras
     * throws ArrayIndexOutOfBoundsException.
     */
    static CallPush push(String callId, String... more) {
        Map<String, String> data = new HashMap<>();
        data.put("kind", CallPush.KIND_RING);
        data.put("call_id", callId);
        data.put("caller_name", "Anna Lee");
        for (int i = 0; i < more.length; i += 2) data.put(more[i], more[i + 1]);
        return CallPush.from(data);
    }

    /**
     * Supplies every field that canDeclineWithoutApp checks, with an expiry 600 seconds ahead, so
     * the push is declinable and not stale.
     */
    static CallPush signed(String callId) {
        return push(callId, "channel_id", "ch1", "user_id", "u1", "device_id", "d1",
                "decline_exp", String.valueOf(System.currentTimeMillis() / 1000L + 600), "decline_sig", "sig");
    }

    @Test
    public void startsWithPluginsAndTracksForeground() {
        // A null intent is an ordinary launch. setup leaves the activity resumed, which is why
        // AppForeground reads visible.
        WebLayer web = new WebLayer(null);
        Bridge bridge = web.app.get().getBridge();
        assertTrue(bridge.getPlugin("NativeCalls").getInstance() instanceof NativeCallsPlugin);
        assertTrue(bridge.getPlugin("AppUpdate").getInstance() instanceof AppUpdatePlugin);
        assertTrue(bridge.getPlugin("PushNotifications").getInstance() instanceof PushNotificationsPlugin);
        assertTrue(AppForeground.isVisible());
        web.app.pause();
        assertFalse(AppForeground.isVisible());
    }

    @Test
    public void answerIntentOnANewIntentReachesTheWebLayer() throws Exception {
        WebLayer web = new WebLayer(null);
        // The answer arrives through onNewIntent on an activity that is already running. Listening
        // afterwards still works because emitted events are retained.
        web.app.newIntent(IncomingCallNotifier.answerIntent(context, push("answered-new")));
        web.listen("callAnswered");
        web.await("\"callId\":\"answered-new\"", "\"callerName\":\"Anna Lee\"");
        // Answering also finishes the call, so a late ring for it would be refused.
        assertTrue(CallRegistry.isFinished("answered-new"));
    }

    @Test
    public void answerIntentOnAColdStartReachesTheWebLayer() throws Exception {
        // Here the answer intent is the launch intent itself.
        WebLayer web = new WebLayer(IncomingCallNotifier.answerIntent(context, push("answered-cold")));
        web.listen("callAnswered");
        web.await("\"callId\":\"answered-cold\"");
    }

    @Test
    public void callScreenClosesAtOnceForAStaleOrFinishedCall() {
        CallRegistry.finish("over");
        // A decline_exp of 1000 Unix seconds lies long past, so the second push is stale.
        for (CallPush push : new CallPush[] {push("over"), push("stale", "decline_exp", "1000")}) {
            IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class,
                    IncomingCallActivity.intent(context, push)).setup().get();
            assertTrue(screen.isFinishing());
        }
    }
}
