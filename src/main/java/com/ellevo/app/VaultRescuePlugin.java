package com.ellevo.app;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Reads leftover wallet data from WebView DOM storage for every origin that has
 * stored data (or http://localhost if none) and hands it back to the web app.
 *
 * Each origin is probed in a throwaway WebView (javascript-enabled, 1x1) that
 * serves a tiny page on that origin and reports localStorage via a JS bridge.
 */
@CapacitorPlugin(name = "VaultRescue")
public class VaultRescuePlugin extends Plugin {

    /**
     * Per-origin wait before a probe is abandoned and reported as empty; probes run one after
     * another, so several slow origins add up toward the overall limit below.
     */
    private static final int PROBE_TIMEOUT_MS = 4000;
    /**
     * Overall limit for the whole recovery; whatever rows were gathered by then are returned.
     */
    private static final int TOTAL_TIMEOUT_MS = 20000;
    /**
     * localStorage keys read by the probe page; index 0 fills the "vault" field and index 1 the
     * "accounts" field of each result row.
     */
    private static final String[] KEYS = { "usdt_wallet_vault", "usdt_wallet_accounts" };

    /**
     * Completion callback for one probe; vault or accounts is null when its key is absent, or both
     * are null when the probe failed or timed out.
     */
    private interface ProbeCb {
        void onDone(String origin, String vault, String accounts);
    }

    /**
     * Resolves with {origins: {<origin>: {vault?, accounts?}}}, or with an empty object if listing
     * origins throws; it never rejects. The work is posted to the main looper because WebStorage
     * and WebView are used there.
     */
    @PluginMethod
    public void recover(PluginCall call) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                WebStorage.getInstance().getOrigins(new ValueCallback<Map>() {
                    @Override
                    public void onReceiveValue(Map origins) {
                        List<String> list = new ArrayList<>();
                        if (origins != null) {
                            // Each map value is expected to be a WebStorage.Origin; an entry that
                            // fails the lookup or cast is skipped rather than aborting the scan.
                            for (Object k : origins.keySet()) {
                                try {
                                    String origin = String.valueOf(k);
                                    WebStorage.Origin o = (WebStorage.Origin) origins.get(k);
                                    if (o != null && o.getUsage() > 0) list.add(origin);
                                } catch (Exception ignored) {}
                            }
                        }
                        if (list.isEmpty()) list.add("http://localhost");
                        probeAll(call, list);
                    }
                });
            } catch (Exception e) {
                call.resolve(new JSObject());
            }
        });
    }

    private void probeAll(final PluginCall call, List<String> origins) {
        final JSObject result = new JSObject();
        final AtomicInteger idx = new AtomicInteger(0);
        final AtomicBoolean done = new AtomicBoolean(false);
        // Hard deadline so a broken WebView can never hang the call.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // compareAndSet lets only one of this deadline or the final step resolve; after the
            // deadline, the next step sees done set and stops the chain.
            if (done.compareAndSet(false, true)) {
                JSObject out = new JSObject();
                out.put("origins", result);
                call.resolve(out);
            }
        }, TOTAL_TIMEOUT_MS);

        // The one-element array lets the lambda refer to itself, so each probe's callback can
        // start the next probe and only one probe WebView exists at a time.
        final Runnable[] step = new Runnable[1];
        step[0] = () -> {
            if (done.get()) return;
            // Example with two origins: runs take i = 0 and i = 1, then i = 2 reaches the size and
            // resolves.
            int i = idx.getAndIncrement();
            if (i >= origins.size()) {
                if (done.compareAndSet(false, true)) {
                    JSObject out = new JSObject();
                    out.put("origins", result);
                    call.resolve(out);
                }
                return;
            }
            probeOrigin(origins.get(i), new ProbeCb() {
                @Override
                public void onDone(String origin, String vault, String accounts) {
                    // Origins where both keys came back null are left out of the result instead of
                    // getting an empty row.
                    if (vault != null || accounts != null) {
                        JSObject row = new JSObject();
                        if (vault != null) row.put("vault", vault);
                        if (accounts != null) row.put("accounts", accounts);
                        result.put(origin, row);
                    }
                    step[0].run();
                }
            });
        };
        step[0].run();
    }

    /**
     * Probes one origin and reports exactly once through cb. A bridge answer reports the page's
     * values, while a setup failure or timeout reports nothing through finish. The shared once
     * flag lets whichever path comes first tear down the WebView and report, and turns the other
     * into a no-op.
     */
    private void probeOrigin(final String origin, final ProbeCb cb) {
        final Handler h = new Handler(Looper.getMainLooper());
        final AtomicBoolean once = new AtomicBoolean(false);
        final WebView[] wvRef = new WebView[1];

        final Runnable finish = () -> {
            if (!once.compareAndSet(false, true)) return;
            try {
                WebView wv = wvRef[0];
                if (wv != null) {
                    ViewGroup p = (ViewGroup) wv.getParent();
                    if (p != null) p.removeView(wv);
                    wv.destroy();
                }
            } catch (Exception ignored) {}
            cb.onDone(origin, null, null);
        };

        try {
            WebView wv = new WebView(getContext());
            wvRef[0] = wv;
            wv.getSettings().setJavaScriptEnabled(true);
            wv.getSettings().setDomStorageEnabled(true);
            wv.addJavascriptInterface(new Object() {
                @JavascriptInterface
                public void onResult(final String echoedOrigin, final String vault, final String accounts) {
                    // Bridge methods are called off the main thread, so teardown and the callback
                    // are posted back to the main handler.
                    h.post(() -> {
                        if (!once.compareAndSet(false, true)) return;
                        try {
                            WebView w = wvRef[0];
                            ViewGroup p = w != null ? (ViewGroup) w.getParent() : null;
                            if (p != null) p.removeView(w);
                            if (w != null) w.destroy();
                        } catch (Exception ignored) {}
                        // echoedOrigin is the origin string the page echoes back via jsq(origin),
                        // so it matches the origin that was probed.
                        cb.onDone(echoedOrigin, vault, accounts);
                    });
                }
            }, "Rescue");
            wv.setWebViewClient(new WebViewClient() {
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
                    try {
                        String u = req.getUrl().toString();
                        if (u.startsWith(origin)) {
                            // The script passes both getItem results straight to Rescue.onResult;
                            // if reading localStorage throws, it reports null for both.
                            String html = "<!doctype html><meta charset='utf-8'><script>try{Rescue.onResult("
                                + jsq(origin) + ",localStorage.getItem('" + KEYS[0] + "'),"
                                + "localStorage.getItem('" + KEYS[1] + "'))}catch(e){Rescue.onResult("
                                + jsq(origin) + ",null,null)}</script>";
                            return new WebResourceResponse("text/html", "utf-8",
                                new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)));
                        }
                    } catch (Exception ignored) {}
                    return null; // not the probed origin: let the WebView handle it normally
                }
            });
        } catch (Exception e) {
            // A WebView that cannot be created ends the probe as empty, so the chain moves on to
            // the next origin.
            finish.run();
            return;
        }

        // Attach a 1x1 view to the activity's content view so the WebView runs.
        try {
            ViewGroup root = getActivity().findViewById(android.R.id.content);
            // A failure to attach is ignored and the load below is still attempted.
            root.addView(wvRef[0], new ViewGroup.LayoutParams(1, 1));
        } catch (Exception ignored) {}
        try {
            wvRef[0].loadUrl(origin + "/");
        } catch (Exception e) {
            finish.run();
            return;
        }
        // This timer is not cancelled when the bridge answers first; the once flag turns its later
        // run into a no-op.
        h.postDelayed(finish, PROBE_TIMEOUT_MS);
    }

    /**
     * Wraps s as a single-quoted JavaScript string literal, escaping backslashes before quotes so
     * the added escapes are not doubled: a'b becomes 'a\'b'.
     */
    private static String jsq(String s) {
        return "'" + s.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }
}
