/*
 * Runs the wallet app under Robolectric and prints what the web layer would see. It seeds
 * localStorage on two origins, starts MainActivity, then makes each plugin call in turn through
 * callPlugin. show idles the main looper after each call. If a call is still pending while a
 * biometric prompt is up, show passes that prompt and idles again before printing. The credential
 * calls run as set, get, delete, get, so the last get runs after the entry is deleted.
 */
package com.ellevo.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;

import device.ShadowEngineWebStorage;

/**
 * The host's part: starts MainActivity under Robolectric, plays the web layer's calls to every
 * plugin method through the bridge and prints what each resolves or rejects.
 */
@RunWith(RobolectricTestRunner.class)
public class WalletExample {

    private MainActivity app;

    @Test
    public void playWebLayer() throws Exception {
        // What the web app left in localStorage on two origins.
        ShadowEngineWebStorage.localStorage("https://localhost").put("usdt_wallet_vault", "{\"v\":1,\"ct\":\"9f3a\"}");
        // https and http localhost are distinct origin strings in the shadow storage, so they hold
        // separate stores and recover should report both.
        ShadowEngineWebStorage.localStorage("https://localhost").put("usdt_wallet_accounts", "[\"TXa1\"]");
        ShadowEngineWebStorage.localStorage("http://localhost").put("usdt_wallet_accounts", "[\"TXb2\",\"TXc3\"]");
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
        show("VaultRescue", "recover", "{}");
        show("NativeBiometric", "isAvailable", "{}");
        show("NativeBiometric", "verifyIdentity", "{\"title\":\"Unlock wallet\",\"reason\":\"Confirm it is you\"}");
        show("NativeBiometric", "setCredentials", "{\"username\":\"alice\",\"password\":\"correct horse\"}");
        show("NativeBiometric", "getCredentials", "{}");
        show("NativeBiometric", "deleteCredentials", "{}");
        show("NativeBiometric", "getCredentials", "{}");
    }

    private void show(String plugin, String method, String json) throws Exception {
        PluginCall call = app.callPlugin(plugin, method, json);
        shadowOf(Looper.getMainLooper()).idle();
        // isSettled is checked first so that a call that has already settled never passes a prompt
        // left over from an earlier verifyIdentity.
        if (!call.isSettled() && ShadowBiometricPrompt.getCurrentPrompt() != null) {
            System.out.println("(touching the sensor of the prompt \"" + ShadowBiometricPrompt.getCurrentPrompt().getTitle() + "\")");
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
            // Idles again so that work queued by the success callback runs before the outcome is
            // printed.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // PluginCall's toString reads "pending", "resolved" with the result, or "rejected" with
        // code and message.
        System.out.println(plugin + "." + method + "(" + json + ") -> " + call);
    }
}
