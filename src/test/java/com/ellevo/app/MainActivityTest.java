/*
 * Checks that MainActivity is the package's launch activity and that both plugins answer by their
 * bridge names.
 */
package com.ellevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startServesBothPluginsByName() throws Exception {
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The launch intent comes from the manifest's launcher entry, so this ties that entry to
        // MainActivity.
        assertEquals(MainActivity.class.getName(), app.getPackageManager()
            .getLaunchIntentForPackage("com.ellevo.app").getComponent().getClassName());
        PluginCall recover = app.callPlugin("VaultRescue", "recover", "{}");
        PluginCall isAvailable = app.callPlugin("NativeBiometric", "isAvailable", "{}");
        // A single idle after both calls runs whatever either plugin queued on the main looper
        // before the results are read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(recover.getResult().has("origins"));
        assertTrue(isAvailable.getResult().has("isAvailable"));
    }
}
