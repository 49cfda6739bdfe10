/*
 * Stand-in for the WebView engine's DOM storage (Chromium is a renderer and is not rebuilt): a
 * Robolectric shadow of WebStorage, registered in robolectric.properties. It keeps each origin's
 * localStorage in memory, where the web app would have left its data, and getOrigins lists the
 * origins whose storage holds any.
 */
package device;

import android.webkit.ValueCallback;
import android.webkit.WebStorage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebStorage;

import java.util.LinkedHashMap;
import java.util.Map;

@Implements(WebStorage.class)
public class ShadowEngineWebStorage extends ShadowWebStorage {

    private static final Map<String, Map<String, String>> STORES = new LinkedHashMap<>();

    /** The localStorage (key to value) of origin, such as "https://wallet.example". */
    public static Map<String, String> localStorage(String origin) {
        return STORES.computeIfAbsent(origin, o -> new LinkedHashMap<>());
    }

    /** Calls back with origin to WebStorage.Origin, usage counted in UTF-16 bytes as engines do. */
    @Implementation
    @SuppressWarnings({"rawtypes", "unchecked"})
    protected void getOrigins(ValueCallback<Map> callback) {
        Map<String, WebStorage.Origin> origins = new LinkedHashMap<>();
        STORES.forEach((origin, store) -> {
            long usage = 0;
            for (Map.Entry<String, String> e : store.entrySet()) {
                usage += 2L * (e.getKey().length() + e.getValue().length());
            }
            if (usage > 0) origins.put(origin, new WebStorage.Origin(origin, 0, usage) {});
        });
        callback.onReceiveValue(origins);
    }

    static void reset() {
        STORES.clear();
    }
}
