package chat.ita.app.calls;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import chat.ita.app.MainActivity;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity and plays the web layer's part through the bridge's androidBridge. */
final class WebLayer {
    final ActivityController<MainActivity> app;
    private final ShadowWebView webView;
    private int callbacks;

    WebLayer(Intent intent) {
        // A phone has a WebView package; the bridge asks for its version.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "124.0.6367.82";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        app = Robolectric.buildActivity(MainActivity.class, intent).setup();
        webView = shadowOf(app.get().getBridge().getWebView());
    }

    /** Calls a NativeCalls method; what the bridge answers shows under the returned callback id. */
    private String call(String method, String options) throws Exception {
        String callbackId = "cb" + ++callbacks;
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(new JSONObject()
                .put("callbackId", callbackId).put("pluginId", "NativeCalls")
                .put("methodName", method).put("options", new JSONObject(options)).toString());
        return callbackId;
    }

    void setApiBase(String apiBase) throws Exception {
        await("\"callbackId\":\"" + call("setApiBase", "{\"apiBase\": \"" + apiBase + "\"}") + "\"",
                "\"success\":true");
    }

    void listen(String event) throws Exception {
        call("addListener", "{\"eventName\": \"" + event + "\"}");
    }

    /** Waits for the bridge to send the web layer a message holding every given text. */
    String await(String... texts) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = webView.getLastEvaluatedJavascript();
            boolean all = js != null;
            for (String text : texts) all = all && js.contains(text);
            if (all) return js;
            Thread.sleep(25);
        }
        fail("the web layer was not told " + String.join(", ", texts));
        return null;
    }
}
