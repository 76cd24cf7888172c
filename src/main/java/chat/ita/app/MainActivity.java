package chat.ita.app;

import android.content.Intent;
import android.os.Bundle;

import chat.ita.app.calls.AppForeground;
import chat.ita.app.calls.NativeCallsPlugin;
import chat.ita.app.update.AppUpdatePlugin;

import com.getcapacitor.BridgeActivity;

/**
 * Hosts the Capacitor bridge and passes call intents and foreground state to the calls package.
 */
public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Register before the bridge starts so JS can call it immediately.
        registerPlugin(NativeCallsPlugin.class);
        registerPlugin(AppUpdatePlugin.class);
        super.onCreate(savedInstanceState);
        // Cold start from a call notification: hand the intent to the plugin.
        NativeCallsPlugin.handleAppIntent(this, getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Notification tap while the activity is already alive.
        NativeCallsPlugin.handleAppIntent(this, intent);
        super.onNewIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set after super.onResume and cleared before super.onPause, so the flag is true only
        // while the activity is resumed.
        AppForeground.setVisible(true);
    }

    @Override
    public void onPause() {
        AppForeground.setVisible(false);
        super.onPause();
    }
}
