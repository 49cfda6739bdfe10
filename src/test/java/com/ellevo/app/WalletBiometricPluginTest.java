package com.ellevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.Looper;

import com.getcapacitor.PluginCall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.util.ReflectionHelpers;

import java.security.KeyStore;

@RunWith(RobolectricTestRunner.class)
public class WalletBiometricPluginTest {

    private MainActivity app;

    @Before
    public void start() {
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private PluginCall call(String method, String json) throws Exception {
        PluginCall call = app.callPlugin("NativeBiometric", method, json);
        shadowOf(Looper.getMainLooper()).idle();
        return call;
    }

    private static KeyStore keyStore() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        return ks;
    }

    @Test
    public void isAvailableReportsTypeThreeOrZero() throws Exception {
        PluginCall ready = call("isAvailable", "{}");
        assertEquals("{\"isAvailable\":true,\"biometryType\":3}", ready.getResult().toString());
        ShadowBiometricManager device = Shadow.extract(app.getSystemService(BiometricManager.class));
        device.setCanAuthenticate(false);
        PluginCall none = call("isAvailable", "{}");
        assertEquals("{\"isAvailable\":false,\"biometryType\":0}", none.getResult().toString());
    }

    @Test
    public void verifyIdentityShowsPromptAndResolvesOnSuccess() throws Exception {
        PluginCall call = call("verifyIdentity", "{\"title\":\"Unlock\",\"subtitle\":\"Wallet\",\"reason\":\"Sign in\"}");
        BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
        assertEquals("Unlock", prompt.getTitle());
        assertEquals("Wallet", prompt.getSubtitle());
        assertEquals("Sign in", prompt.getDescription());
        assertFalse(call.isSettled());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("{}", call.getResult().toString());
    }

    @Test
    public void verifyIdentityRejectsWithFrameworkTextAndCode() throws Exception {
        PluginCall call = call("verifyIdentity", "{}");
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(
            BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Too many attempts", call.getErrorMessage());
        assertEquals("7", call.getErrorCode());
    }

    @Test
    public void verifyIdentityOnPieRejectsWhenNegativeButtonIsTapped() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        PluginCall call = call("verifyIdentity", "{\"negativeButtonText\":\"Not now\"}");
        BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
        assertEquals("Not now", prompt.getNegativeButtonText());
        Object button = ReflectionHelpers.getField(prompt, "mNegativeButtonInfo");
        DialogInterface.OnClickListener listener = ReflectionHelpers.getField(button, "listener");
        listener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("10", call.getErrorCode());
    }

    @Test
    public void setCredentialsStoresOnlyCiphertextUnderTheKeystoreKey() throws Exception {
        assertEquals("{}", call("setCredentials", "{\"username\":\"alice\",\"password\":\"pw\"}").getResult().toString());
        String blob = app.getSharedPreferences("wallet_bio_prefs", Context.MODE_PRIVATE).getString("creds", "");
        assertFalse(new String(android.util.Base64.decode(blob, 0)).contains("alice"));
        assertEquals(1, keyStore().size());
    }

    @Test
    public void getCredentialsReturnsWhatWasSet() throws Exception {
        call("setCredentials", "{\"username\":\"alice\",\"password\":\"pw\\u0000x\"}");
        assertEquals("{\"username\":\"alice\",\"password\":\"pw\\u0000x\"}", call("getCredentials", "{}").getResult().toString());
    }

    @Test
    public void getCredentialsRejectsTenWhenNothingStoredOrKeyIsGone() throws Exception {
        assertEquals("10", call("getCredentials", "{}").getErrorCode());
        call("setCredentials", "{\"username\":\"alice\",\"password\":\"pw\"}");
        keyStore().deleteEntry("wallet_bio_key");
        assertEquals("10", call("getCredentials", "{}").getErrorCode());
    }

    @Test
    public void deleteCredentialsRemovesEntryAndKey() throws Exception {
        call("setCredentials", "{\"username\":\"alice\",\"password\":\"pw\"}");
        assertEquals("{}", call("deleteCredentials", "{}").getResult().toString());
        assertEquals(0, keyStore().size());
        assertEquals("10", call("getCredentials", "{}").getErrorCode());
        assertNull(call("deleteCredentials", "{}").getErrorCode());
    }
}
