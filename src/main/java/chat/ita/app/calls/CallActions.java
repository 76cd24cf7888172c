package chat.ita.app.calls;

import android.content.Context;

/** Shared handling for answer and decline actions. */
final class CallActions {
    private CallActions() {}

    /** Stops ringing and reports the answer to the web layer. */
    static void answered(Context context, CallPush push) {
        IncomingCallNotifier.stop(context, push.callId);
        NativeCallsPlugin.emitAnswered(push);
    }

    /** Stops ringing, declines on the server and reports the outcome. */
    static void declined(Context context, CallPush push) {
        IncomingCallNotifier.stop(context, push.callId);
        // decline makes a blocking network request, so this must run off the main thread. Both
        // callers use worker threads.
        NativeCallsPlugin.emitDeclined(push, CallDecliner.decline(context, push));
    }
}
