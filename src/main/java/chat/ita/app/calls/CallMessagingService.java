package chat.ita.app.calls;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * FCM entry point for call pushes: intercepts ring/end and lets everything
 * else fall through to the default handling.
 */
public class CallMessagingService extends MessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        CallPush push = CallPush.from(message.getData());
        // Non-call pushes take the default push handling.
        if (push == null) {
            super.onMessageReceived(message);
            return;
        }
        if (CallPush.KIND_RING.equals(push.kind)) {
            IncomingCallNotifier.ring(this, push);
        } else {
            IncomingCallNotifier.stop(this, push.callId);
            NativeCallsPlugin.emitEnded(push);
        }
    }
}
