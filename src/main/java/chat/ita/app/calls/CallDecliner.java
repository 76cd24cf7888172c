package chat.ita.app.calls;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Signed native decline to the public route, used without booting the WebView. */
final class CallDecliner {
    private static final String TAG = "IncomingCall";
    private static final String PREFS = "ita_native_calls";
    private static final String KEY_API_BASE = "api_base_url";

    private CallDecliner() {}

    static void saveApiBase(Context context, String apiBase) {
        // apply() writes to disk in the background, but a read right after it in the same process
        // already sees the new value.
        prefs(context).edit().putString(KEY_API_BASE, apiBase).apply();
    }

    static boolean canDecline(Context context, CallPush push) {
        // Same two checks decline makes first, so callers can learn up front whether a native
        // decline is possible without sending one.
        return push.canDeclineWithoutApp() && apiBase(context) != null;
    }

    static boolean decline(Context context, CallPush push) {
        String apiBase = apiBase(context);
        if (apiBase == null || !push.canDeclineWithoutApp()) return false;
        HttpURLConnection conn = null;
        try {
            // exp and sig go out as the exact strings from the push; a JSONException from put
            // lands in the catch below.
            JSONObject body = new JSONObject()
                    .put("call_id", push.callId)
                    .put("channel_id", push.channelId)
                    .put("user_id", push.userId)
                    .put("device_id", push.deviceId)
                    .put("exp", push.declineExp)
                    .put("sig", push.declineSig);
            conn = (HttpURLConnection) new URL(apiBase + "/public/calls/decline")
                    .openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Blocks until the reply arrives: 204 gives 204/100 == 2 and so true, while 302 or 500
            // gives false.
            int code = conn.getResponseCode();
            if (code / 100 != 2) Log.w(TAG, "decline rejected: HTTP " + code);
            return code / 100 == 2;
        } catch (Exception error) {
            Log.w(TAG, "decline failed", error);
            return false;
        } finally {
            // Runs on every path, including after a failed write or a timeout.
            if (conn != null) conn.disconnect();
        }
    }

    /** Only an HTTPS base is used; a trailing slash is dropped. */
    private static String apiBase(Context context) {
        String value = prefs(context).getString(KEY_API_BASE, null);
        if (value == null || !value.startsWith("https://")) return null;
        return value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
