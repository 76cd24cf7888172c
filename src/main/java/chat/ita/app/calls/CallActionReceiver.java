package chat.ita.app.calls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles Decline tapped from a call notification. goAsync keeps the receiver
 * alive while the worker thread declines the call.
 */
public class CallActionReceiver extends BroadcastReceiver {
    static final String ACTION_DECLINE = "chat.ita.app.calls.DECLINE";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_DECLINE.equals(intent.getAction())) return;
        CallPush push = CallPush.fromBundle(intent.getExtras());
        if (push == null) return;
        // The application context is captured because the receiver context should not be held
        // after onReceive returns.
        Context app = context.getApplicationContext();
        PendingResult result = goAsync();
        new Thread(() -> {
            try {
                CallActions.declined(app, push);
            } finally {
                // Released in finally so the pending broadcast ends even when declining throws.
                result.finish();
            }
        }, "call-decline").start();
    }
}
