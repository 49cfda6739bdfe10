/*
 * Stand-in for Capacitor's BridgeActivity (com.getcapacitor): the published Capacitor Android
 * library needs androidx libraries that no reachable registry serves. onCreate creates the plugins
 * registered before it and hands each the activity; callPlugin plays the web layer's bridge call.
 */
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BridgeActivity extends Activity {

    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private final Map<String, Plugin> plugins = new HashMap<>();

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.activity = this;
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + pluginClass.getName(), e);
            }
        }
    }

    /**
     * Calls the @PluginMethod methodName of the plugin served as pluginName with the JSON data of
     * the web call; the returned call records what the promise resolves or rejects. An unknown
     * plugin or method rejects with code "UNIMPLEMENTED".
     */
    public PluginCall callPlugin(String pluginName, String methodName, String json) throws Exception {
        PluginCall call = new PluginCall(new JSObject(json));
        Plugin plugin = plugins.get(pluginName);
        Method method = null;
        if (plugin != null) {
            for (Method m : plugin.getClass().getMethods()) {
                if (m.getName().equals(methodName) && m.isAnnotationPresent(PluginMethod.class)) method = m;
            }
        }
        if (method == null) {
            call.reject(pluginName + "." + methodName + " is not implemented on android", "UNIMPLEMENTED");
        } else {
            method.invoke(plugin, call);
        }
        return call;
    }
}
