/*
 * Stand-in for the WebView's renderer (Robolectric's WebView neither fetches a page nor runs a
 * script), a Robolectric shadow named in robolectric.properties. loadUrl fetches http(s) pages
 * (anything else is an empty page), then calls the WebViewClient's onPageFinished on the main
 * thread. evaluateJavascript runs the page's inline scripts and then the given script in one Rhino
 * scope, where window is the global and each addJavascriptInterface object stands under its name,
 * on the view's background bridge thread, as a real WebView calls its Java objects there.
 */
package stubs;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(WebView.class)
public class ShadowRhinoWebView extends ShadowWebView {

    /**
     * Scripts with a src attribute are skipped by this pattern, whereas a real WebView fetches and
     * runs them.
     */
    private static final Pattern INLINE_SCRIPT =
            Pattern.compile("<script(?![^>]*\\ssrc=)[^>]*>(.*?)</script>", Pattern.DOTALL);

    @RealObject
    private WebView webView;
    private final Map<String, Object> interfaces = new LinkedHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private HandlerThread bridgeThread;
    private volatile String page = "";

    @Implementation
    protected void loadUrl(final String url) {
        super.loadUrl(url);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String html = fetch(url);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        page = html;
                        // Only onPageFinished is called here, while a real WebView also calls
                        // onPageStarted before it.
                        WebViewClient client = getWebViewClient();
                        if (client != null) {
                            client.onPageFinished(webView, url);
                        }
                    }
                });
            }
        }).start();
    }

    @Implementation
    protected void addJavascriptInterface(Object object, String name) {
        super.addJavascriptInterface(object, name);
        interfaces.put(name, object);
    }

    @Implementation
    protected void evaluateJavascript(final String script, final ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        if (bridgeThread == null) {
            bridgeThread = new HandlerThread("JavaBridge");
            bridgeThread.start();
        }
        final String html = page;
        new Handler(bridgeThread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                final String result = runScripts(interfaces, html, script);
                if (callback != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onReceiveValue(result);
                        }
                    });
                }
            }
        });
    }

    @Implementation
    protected void destroy() {
        super.destroy();
        if (bridgeThread != null) {
            bridgeThread.quitSafely();
        }
    }

    /** Runs the page's inline scripts, then the script, with the interfaces in scope; returns the result as JSON. */
    public static String runScripts(Map<String, Object> interfaces, String html, String script) {
        Context context = Context.enter();
        try {
            context.setOptimizationLevel(-1);
            // Each call builds a fresh scope and reruns the inline scripts, so globals do not
            // persist between calls as they do on a real page.
            ScriptableObject scope = context.initStandardObjects();
            scope.put("window", scope, scope);
            for (Map.Entry<String, Object> entry : interfaces.entrySet()) {
                // Rhino exposes every public method of the object, while a real WebView exposes
                // only methods annotated @JavascriptInterface.
                scope.put(entry.getKey(), scope, Context.javaToJS(entry.getValue(), scope));
            }
            Matcher inline = INLINE_SCRIPT.matcher(html);
            while (inline.find()) {
                evaluate(context, scope, inline.group(1));
            }
            Object result = evaluate(context, scope, script);
            // Only a string result reaches the callback, quoted without escaping, whereas a real
            // WebView JSON-encodes numbers, booleans and objects as well.
            return result instanceof String ? "\"" + result + "\"" : "null";
        } finally {
            Context.exit();
        }
    }

    private static Object evaluate(Context context, ScriptableObject scope, String source) {
        try {
            return context.evaluateString(scope, source, "page", 1, null);
        } catch (RhinoException e) {
            Log.w("ShadowRhinoWebView", "script error: " + e.getMessage());
            return null;
        }
    }

    private static String fetch(String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return "";
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                in.close();
            }
            return body.toString(StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            Log.w("ShadowRhinoWebView", "load failed: " + url + " " + e);
            return "";
        }
    }
}
