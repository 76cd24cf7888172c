package chat.ita.app.calls;

import android.content.Context;
import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Tells the web layer about calls handled natively, and takes the API base that native decline
 * uses.
 */
@CapacitorPlugin(name = "NativeCalls")
public class NativeCallsPlugin extends Plugin {
    /** The loaded plugin; null while the app is not running, when there is nobody to tell. */
    private static volatile NativeCallsPlugin instance;

    @Override
    public void load() {
        instance = this;
    }

    @Override
    protected void handleOnDestroy() {
        if (instance == this) instance = null;
    }

    /** The one writer of the base that CallDecliner reads. */
    @PluginMethod
    public void setApiBase(PluginCall call) {
        CallDecliner.saveApiBase(getContext(), call.getString("apiBase"));
        call.resolve();
    }

    /** Takes Accept from a call notification or screen; any other intent is left alone. */
    public static void handleAppIntent(Context context, Intent intent) {
        if (intent == null || !IncomingCallNotifier.ACTION_ANSWER.equals(intent.getAction())) return;
        CallPush push = CallPush.fromBundle(intent.getExtras());
        if (push != null) CallActions.answered(context, push);
    }

    static void emitAnswered(CallPush push) {
        emit("callAnswered", data(push));
    }

    static void emitDeclined(CallPush push, boolean declined) {
        emit("callDeclined", data(push).put("declined", declined));
    }

    static void emitEnded(CallPush push) {
        JSObject data = data(push);
        if (!push.reason.isEmpty()) data.put("reason", push.reason);
        emit("callEnded", data);
    }

    private static JSObject data(CallPush push) {
        JSObject data = new JSObject();
        data.put("callId", push.callId);
        data.put("channelId", push.channelId);
        data.put("callerId", push.callerId);
        data.put("callerName", push.callerName);
        return data;
    }

    private static void emit(String event, JSObject data) {
        NativeCallsPlugin plugin = instance;
        // Retained, so an event sent before the web layer listens is delivered when it does.
        if (plugin != null) plugin.notifyListeners(event, data, true);
    }
}
