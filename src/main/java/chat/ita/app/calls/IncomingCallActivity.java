/*
 * Full-screen incoming call screen, started through intent() with the push bundle as extras.
 * onCreate wakes the screen over the lock screen and rebuilds the push from the extras. It closes
 * at once if the push is absent, stale or already finished. Otherwise it records itself in the
 * static current, fills in the caller name and initials, wires the two buttons and schedules its
 * own finish after TIMEOUT_MS. dismiss lets other code close the screen for a matching callId.
 * Accept stops ringing and opens the app through answerIntent. Decline hands CallActions.declined,
 * which does network I/O, to a worker thread and closes the screen.
 */
package chat.ita.app.calls;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import chat.ita.app.R;

import java.lang.ref.WeakReference;

/**
 * Incoming call screen shown over the lock screen.
 */
public class IncomingCallActivity extends AppCompatActivity {
    /** Latest call screen, so dismiss can close it when the call ends. */
    private static WeakReference<IncomingCallActivity> current = new WeakReference<>(null);

    private CallPush push;
    private final Handler handler = new Handler(Looper.getMainLooper());

    static Intent intent(Context context, CallPush push) {
        // NEW_TASK is required when the context is not an activity, for example the messaging
        // service. NO_USER_ACTION keeps onUserLeaveHint from firing on the activity being covered.
        return new Intent(context, IncomingCallActivity.class)
                .putExtras(push.toBundle())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
    }

    /** Close the screen if it is showing this call (cancel / end arrived). */
    static void dismiss(String callId) {
        // Null once the activity has been collected or cleared in onDestroy.
        IncomingCallActivity active = current.get();
        if (active == null) return;
        active.runOnUiThread(() -> {
            // Read on the UI thread, so an end for a different call leaves the screen up.
            CallPush shown = active.push;
            if (shown != null && shown.callId.equals(callId)) active.finish();
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showOverLockScreen();

        push = CallPush.fromBundle(getIntent().getExtras());
        // For example, an end that arrived before this launch marks the call finished in
        // CallRegistry, so the screen never shows.
        if (push == null || push.isStale() || CallRegistry.isFinished(push.callId)) {
            finish();
            return;
        }
        // Set only after the checks, so a rejected launch does not replace the screen that is
        // showing.
        current = new WeakReference<>(this);

        setContentView(R.layout.activity_incoming_call);
        ((TextView) findViewById(R.id.call_caller_name)).setText(push.callerName);
        ((TextView) findViewById(R.id.call_caller_initials)).setText(push.callerInitials());

        findViewById(R.id.call_accept).setOnClickListener(v -> answer());
        findViewById(R.id.call_decline).setOnClickListener(v -> decline());

        // An unanswered call screen closes itself after 45 seconds.
        handler.postDelayed(this::finish, IncomingCallNotifier.TIMEOUT_MS);
    }

    @Override
    protected void onDestroy() {
        // Drops the pending timeout so finish is not posted to a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        // A newer call screen may already have replaced current, so it is cleared only when it
        // still points here.
        if (current.get() == this) current = new WeakReference<>(null);
        super.onDestroy();
    }

    private void answer() {
        KeyguardManager keyguard = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        // requestDismissKeyguard needs API 26. If the user cancels the unlock, openApp never runs
        // and the screen stays up.
        if (keyguard != null && keyguard.isKeyguardLocked() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            keyguard.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
                @Override
                public void onDismissSucceeded() {
                    openApp();
                }
            });
        } else {
            openApp();
        }
    }

    private void openApp() {
        IncomingCallNotifier.stop(this, push.callId);
        startActivity(IncomingCallNotifier.answerIntent(this, push));
        finish();
    }

    private void decline() {
        // Local copies let the worker thread run after finish() without touching the activity.
        CallPush push = this.push;
        Context app = getApplicationContext();
        new Thread(() -> CallActions.declined(app, push), "call-decline").start();
        finish();
    }

    private void showOverLockScreen() {
        // These calls exist from API 27, and older devices use the equivalent window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
