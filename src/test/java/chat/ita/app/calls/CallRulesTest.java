/*
 * Robolectric tests of the rules below ringing and declining. They cover which pushes
 * CallPush.from accepts, a lossless trip through a Bundle, how initials are built, which fields a
 * decline needs, how staleness follows the expiry, and how long CallRegistry keeps refusing a
 * finished call.
 */
package chat.ita.app.calls;

import static chat.ita.app.calls.AppTest.push;
import static chat.ita.app.calls.AppTest.signed;
import static org.junit.Assert.*;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that ringing and declining rest on. */
@RunWith(RobolectricTestRunner.class)
public class CallRulesTest {
    @Test
    public void onlyCallPushesWithACallIdAreTaken() {
        // Each of these is rejected: a kind that is neither ring nor end, an empty call_id, and a
        // missing call_id.
        assertNull(CallPush.from(Map.of("kind", "message", "call_id", "c")));
        assertNull(CallPush.from(Map.of("kind", CallPush.KIND_END, "call_id", "")));
        assertNull(CallPush.from(Map.of("kind", CallPush.KIND_RING)));
    }

    @Test
    public void everyFieldSurvivesAnIntentRoundTrip() {
        CallPush push = push("trip", "caller_id", "7", "caller_avatar", "a.png", "reason", "busy",
                "channel_id", "ch1", "user_id", "u1", "device_id", "d1", "decline_exp", "99", "decline_sig", "s");
        // Bundle has no value equality, so the round trip is checked by comparing string forms.
        assertEquals(push.toBundle().toString(), CallPush.fromBundle(push.toBundle()).toBundle().toString());
    }

    @Test
    public void initialsTakeTheFirstTwoWords() {
        // For "anna maria lee" the first letters of the first two words give "AM". A name of only
        // spaces gives "?".
        assertEquals("AM", push("i", "caller_name", "anna maria lee").callerInitials());
        assertEquals("?", push("i", "caller_name", "   ").callerInitials());
    }

    @Test
    public void declineNeedsEverySignedFieldAndStalenessFollowsExp() {
        long now = System.currentTimeMillis() / 1000L;
        assertTrue(signed("d").canDeclineWithoutApp());
        // This push has every signed field except decline_sig, which is enough to refuse.
        assertFalse(push("d", "channel_id", "ch1", "user_id", "u1", "device_id", "d1",
                "decline_exp", "99").canDeclineWithoutApp());
        // decline_exp is Unix seconds: 60 seconds ahead is still fresh, 60 seconds behind is
        // stale.
        assertFalse(push("s", "decline_exp", String.valueOf(now + 60)).isStale());
        assertTrue(push("s", "decline_exp", String.valueOf(now - 60)).isStale());
    }

    @Test
    public void aFinishedCallIsRefusedWhileItIsAmongTheLast32() {
        CallRegistry.finish("first");
        assertFalse(CallRegistry.startRinging(push("first")));
        // After 32 newer finished calls, "first" is no longer remembered and may ring again.
        for (int i = 0; i < 32; i++) CallRegistry.finish("later" + i);
        assertTrue(CallRegistry.startRinging(push("first")));
    }
}
