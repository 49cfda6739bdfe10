/*
 * Part of the device stand-ins: Robolectric runs this before it creates the app for each test,
 * so every run starts on a fresh device. It installs a new, empty AndroidKeyStoreProvider in the
 * process's provider list, as the system does before an app runs, and empties the WebView
 * engine's storage.
 */
package device;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.security.Security;

public final class FreshDevice implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        Security.removeProvider(AndroidKeyStoreProvider.NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
        ShadowEngineWebStorage.reset();
    }
}
