/*
 * Rings an incoming call as a high-priority, full-screen notification, and takes it down again
 * when the call ends. ring drops the push when the app is visible, when the push is stale, or when
 * CallRegistry refuses it. Otherwise it creates the call channel if needed and posts a
 * notification. The notification's body and full-screen intent open IncomingCallActivity, Accept
 * opens MainActivity with ACTION_ANSWER, and a Decline broadcast is added only when CallDecliner
 * allows it. stop first marks the call finished in CallRegistry, so a later ring for the same id
 * is refused. It then cancels the notification and closes any open call screen.
 */
package chat.ita.app.calls;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import chat.ita.app.MainActivity;
import chat.ita.app.R;

/** Rings a call as a full-screen notification, and stops it when the call is over. */
final class IncomingCallNotifier {
    /** Marks the intent that Accept starts MainActivity with. */
    static final String ACTION_ANSWER = "chat.ita.app.calls.ANSWER";
    /**
     * Android keeps a channel's importance once the channel is created, so changing the settings
     * passed to the channel later does not reach installs that already have it.
     */
    private static final String CHANNEL_ID = "calls";
    /** As long as the call screen waits before it closes itself. */
    static final long TIMEOUT_MS = 45_000;
    /**
     * FLAG_IMMUTABLE is required for pending intents on recent Android. FLAG_UPDATE_CURRENT makes
     * a re-ring of the same call replace the extras of the pending intent already registered under
     * that request code.
     */
    private static final int FLAGS = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;

    private IncomingCallNotifier() {}

    static void ring(Context context, CallPush push) {
        // The app on screen rings the call itself; a stale or finished call is not shown.
        if (AppForeground.isVisible() || push.isStale() || !CallRegistry.startRinging(push)) return;
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O; below it the builder's priority setting governs
        // instead. Looking the channel up first avoids recreating it on every ring.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && manager.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.call_channel_name), NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(context.getString(R.string.call_channel_description));
            manager.createNotificationChannel(channel);
        }
        // This one id is the notify id and the request code of every pending intent for this call.
        // Different calls therefore never overwrite each other's intents, and stop can cancel the
        // notification through CallPush.notificationId(callId).
        int id = push.notificationId();
        PendingIntent screen = PendingIntent.getActivity(
                context, id, IncomingCallActivity.intent(context, push), FLAGS);
        // Ongoing keeps the notification from being swiped away, and setTimeoutAfter removes it
        // after TIMEOUT_MS if nothing else does. Accept is always added first, so it is action 0
        // and Decline, when present, is action 1.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_call)
                .setContentTitle(push.callerName)
                .setContentText(context.getString(R.string.call_incoming))
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setOngoing(true)
                .setTimeoutAfter(TIMEOUT_MS)
                .setFullScreenIntent(screen, true)
                .setContentIntent(screen)
                .addAction(R.drawable.ic_call, context.getString(R.string.call_accept),
                        PendingIntent.getActivity(context, id, answerIntent(context, push), FLAGS));
        // When this check fails, the notification carries Accept as its only action.
        if (CallDecliner.canDecline(context, push)) {
            Intent decline = new Intent(context, CallActionReceiver.class)
                    .setAction(CallActionReceiver.ACTION_DECLINE)
                    .putExtras(push.toBundle());
            builder.addAction(R.drawable.ic_call_end, context.getString(R.string.call_decline),
                    PendingIntent.getBroadcast(context, id, decline, FLAGS));
        }
        // Posting again under the same id replaces the earlier notification rather than adding a
        // second one.
        manager.notify(id, builder.build());
    }

    /**
     * Marking the call finished before cancelling means a ring for this call that arrives
     * afterwards is refused. Cancelling is harmless when nothing is showing.
     */
    static void stop(Context context, String callId) {
        CallRegistry.finish(callId);
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(CallPush.notificationId(callId));
        IncomingCallActivity.dismiss(callId);
    }

    /** Opens the app with the call, for NativeCallsPlugin.handleAppIntent to report. */
    static Intent answerIntent(Context context, CallPush push) {
        // NEW_TASK is needed to start an activity from a context outside any task. SINGLE_TOP
        // hands a running MainActivity the intent through onNewIntent instead of stacking a second
        // copy. The push travels in the extras so CallPush.fromBundle can rebuild it.
        return new Intent(context, MainActivity.class)
                .setAction(ACTION_ANSWER)
                .putExtras(push.toBundle())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }
}
