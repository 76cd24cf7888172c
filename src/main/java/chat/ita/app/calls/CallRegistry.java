package chat.ita.app.calls;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Process-wide record of ringing calls and of calls that already finished, so
 * a ring arriving for a finished call is not shown.
 */
final class CallRegistry {
    /** Bounded: cancel can outrun ring delivery, so finished calls must be remembered. */
    private static final int MAX_FINISHED = 32;

    /**
     * Not bounded; entries leave only through finish.
     */
    private static final Map<String, CallPush> ringing = new LinkedHashMap<>();
    private static final Map<String, Boolean> finished = new LinkedHashMap<String, Boolean>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
            // Insertion order evicts the oldest finished id when a 33rd arrives, so 32 are kept.
            return size() > MAX_FINISHED;
        }
    };

    private CallRegistry() {}

    /** False when the call was already finished and must not be shown. */
    static synchronized boolean startRinging(CallPush push) {
        // Refuses a ring whose end or cancel arrived first.
        if (finished.containsKey(push.callId)) return false;
        ringing.put(push.callId, push);
        return true;
    }

    static synchronized CallPush finish(String callId) {
        // Marked even if the call never rang, so a ring that arrives later is refused.
        finished.put(callId, Boolean.TRUE);
        return ringing.remove(callId);
    }

    static synchronized boolean isFinished(String callId) {
        return finished.containsKey(callId);
    }
}
