/*
 * Stand-in for the WebView engine (Chromium is a renderer and is not rebuilt): a Robolectric
 * shadow of WebView, registered in robolectric.properties. There is no network, so loadUrl asks the
 * WebViewClient's shouldInterceptRequest for the page and runs its <script>s with Rhino, with
 * localStorage bound to that origin's store in ShadowEngineWebStorage and each object given to
 * addJavascriptInterface bound under its name with its @JavascriptInterface methods.
 */
package device;

import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.LambdaFunction;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(WebView.class)
public class ShadowEngineWebView extends ShadowWebView {

    /**
     * Only bare <script> tags without attributes match, so external scripts given by src never
     * run, unlike a real WebView.
     */
    private static final Pattern SCRIPT = Pattern.compile("<script>(.*?)</script>", Pattern.DOTALL);

    @RealObject
    private WebView view;
    private final Map<String, Object> interfaces = new LinkedHashMap<>();

    @Implementation
    @Override
    protected void addJavascriptInterface(Object object, String name) {
        super.addJavascriptInterface(object, name);
        interfaces.put(name, object);
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        // The page's scripts run synchronously before loadUrl returns, whereas a real WebView
        // loads and runs them asynchronously.
        super.loadUrl(url);
        Uri uri = Uri.parse(url);
        WebViewClient client = getWebViewClient();
        WebResourceResponse page = client == null ? null : client.shouldInterceptRequest(view, request(uri));
        if (page == null) return;
        String html;
        try {
            html = new String(page.getData().readAllBytes(), Charset.forName(page.getEncoding()));
        } catch (IOException e) {
            return;
        }
        Map<String, String> store = ShadowEngineWebStorage.localStorage(uri.getScheme() + "://" + uri.getAuthority());
        Context cx = Context.enter();
        try {
            cx.setInterpretedMode(true);
            Scriptable scope = cx.initStandardObjects();
            // This localStorage offers only getItem, unlike a real WebView's full Storage API with
            // setItem, removeItem and the rest.
            NativeObject localStorage = new NativeObject();
            localStorage.put("getItem", localStorage, new LambdaFunction(scope, "getItem", 1,
                (c, s, thisObj, args) -> store.get(Context.toString(args[0]))));
            ScriptableObject.putProperty(scope, "localStorage", localStorage);
            interfaces.forEach((name, object) -> ScriptableObject.putProperty(scope, name, bind(scope, object)));
            Matcher script = SCRIPT.matcher(html);
            while (script.find()) cx.evaluateString(scope, script.group(1), url, 1, null);
        } finally {
            Context.exit();
        }
    }

    /** A JS object whose functions call object's @JavascriptInterface methods by reflection. */
    private static NativeObject bind(Scriptable scope, Object object) {
        NativeObject bound = new NativeObject();
        for (Method m : object.getClass().getMethods()) {
            if (!m.isAnnotationPresent(JavascriptInterface.class)) continue;
            m.setAccessible(true);
            Class<?>[] types = m.getParameterTypes();
            bound.put(m.getName(), bound, new LambdaFunction(scope, m.getName(), types.length, (c, s, thisObj, args) -> {
                Object[] javaArgs = new Object[types.length];
                for (int i = 0; i < types.length && i < args.length; i++) {
                    javaArgs[i] = args[i] == null ? null : Context.jsToJava(args[i], types[i]);
                }
                try {
                    // Interface methods run on the script's calling thread, whereas a real WebView
                    // calls them on a separate background thread.
                    return Context.javaToJS(m.invoke(object, javaArgs), s);
                } catch (ReflectiveOperationException e) {
                    throw Context.throwAsScriptRuntimeEx(e);
                }
            }));
        }
        return bound;
    }

    private static WebResourceRequest request(Uri url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return url; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
