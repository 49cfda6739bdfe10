/*
 * Exposes biometric checks and one encrypted credential store to the web layer. isAvailable and
 * verifyIdentity pick the biometric API by SDK level and support prompts only on P and above.
 * setCredentials and getCredentials share one SharedPreferences entry holding username and
 * password joined by a NUL character. That entry is encrypted with an AES-GCM key kept in
 * AndroidKeyStore under KEY_ALIAS and then Base64 encoded. deleteCredentials removes both the
 * entry and the key, so the next setCredentials generates a fresh key.
 */
package com.ellevo.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

@CapacitorPlugin(name = "NativeBiometric")
public class WalletBiometricPlugin extends Plugin {

    /**
     * Deleting the key under this alias makes any stored blob undecryptable, so getCredentials
     * then rejects.
     */
    private static final String KEY_ALIAS = "wallet_bio_key";
    private static final String PREFS = "wallet_bio_prefs";
    /**
     * Holds a single blob, so each setCredentials replaces the previous pair.
     */
    private static final String PREF_CREDS = "creds";

    /**
     * Resolves with isAvailable and a biometryType of 3 when available, 0 otherwise; it never
     * rejects, and a missing activity or an SDK below P yields false.
     */
    @PluginMethod
    public void isAvailable(PluginCall call) {
        boolean isAvailable = false;
        Activity activity = getActivity();

        if (activity != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                BiometricManager bm = activity.getSystemService(BiometricManager.class);
                if (bm != null) {
                    // On R and above a device credential also counts, so a device with only a
                    // screen lock reports available.
                    int status = bm.canAuthenticate(
                        BiometricManager.Authenticators.BIOMETRIC_WEAK |
                        BiometricManager.Authenticators.DEVICE_CREDENTIAL
                    );
                    isAvailable = status == BiometricManager.BIOMETRIC_SUCCESS;
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                BiometricManager bm = activity.getSystemService(BiometricManager.class);
                if (bm != null) {
                    // On Q the parameterless check is used, which considers biometrics only.
                    isAvailable = bm.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // On P there is no BiometricManager, so availability is inferred from a secured
                // keyguard plus any fingerprint, face or iris hardware feature; enrolment is not
                // checked.
                android.app.KeyguardManager km =
                    (android.app.KeyguardManager) activity.getSystemService(Activity.KEYGUARD_SERVICE);
                boolean secure = km != null && km.isDeviceSecure();
                boolean hasFeature = activity.getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_FINGERPRINT) ||
                    activity.getPackageManager()
                        .hasSystemFeature(PackageManager.FEATURE_FACE) ||
                    activity.getPackageManager()
                        .hasSystemFeature(PackageManager.FEATURE_IRIS);
                isAvailable = secure && hasFeature;
            }
        }

        JSObject ret = new JSObject();
        ret.put("isAvailable", isAvailable);
        ret.put("biometryType", isAvailable ? 3 : 0);
        call.resolve(ret);
    }

    /**
     * Resolves with no data on success and rejects with the framework's error text and code on
     * error; a failed match keeps the prompt open and settles nothing. Below P it rejects with
     * code "1".
     */
    @PluginMethod
    public void verifyIdentity(PluginCall call) {
        Activity activity = getActivity();
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            call.reject("Biometrics not supported on this device", "1");
            return;
        }

        // The prompt is built and shown on the UI thread.
        activity.runOnUiThread(() -> {
            try {
                String title = call.getString("title", "Authentication");
                String subtitle = call.getString("subtitle", "");
                String description = call.getString("reason", "");
                String negativeButtonText = call.getString("negativeButtonText", "Cancel");

                BiometricPrompt.Builder builder = new BiometricPrompt.Builder(activity)
                    .setTitle(title);

                if (subtitle != null && !subtitle.isEmpty()) {
                    builder.setSubtitle(subtitle);
                }
                if (description != null && !description.isEmpty()) {
                    builder.setDescription(description);
                }

                // The builder needs either a device-credential fallback or a negative button; R
                // and Q allow device credentials, so only P uses negativeButtonText. Tapping it
                // brings no error callback, so it rejects as a user cancel.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    builder.setAllowedAuthenticators(
                        BiometricManager.Authenticators.BIOMETRIC_WEAK |
                        BiometricManager.Authenticators.DEVICE_CREDENTIAL
                    );
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    builder.setDeviceCredentialAllowed(true);
                } else {
                    builder.setNegativeButton(negativeButtonText, activity.getMainExecutor(),
                        (dialog, which) -> call.reject("Authentication canceled by user",
                            String.valueOf(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED)));
                }

                BiometricPrompt prompt = builder.build();
                CancellationSignal cancellationSignal = new CancellationSignal();

                prompt.authenticate(cancellationSignal, activity.getMainExecutor(),
                    new BiometricPrompt.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationSucceeded(
                            BiometricPrompt.AuthenticationResult result) {
                            call.resolve();
                        }

                        @Override
                        public void onAuthenticationError(int errorCode, CharSequence errString) {
                            // The framework's numeric error code becomes the string reject code.
                            call.reject(String.valueOf(errString), String.valueOf(errorCode));
                        }

                        @Override
                        public void onAuthenticationFailed() {
                            // non-fatal: prompt stays open for another attempt
                        }
                    });
            } catch (Exception e) {
                call.reject("Biometric prompt failed", e);
            }
        });
    }

    /**
     * Missing username or password default to empty strings. getCredentials splits on the first
     * NUL, so a username must not contain one to round-trip intact.
     */
    @PluginMethod
    public void setCredentials(PluginCall call) {
        String username = call.getString("username", "");
        String password = call.getString("password", "");
        try {
            byte[] combined = encrypt(username + "\0" + password);
            // NO_WRAP keeps the blob on one line; getCredentials decodes with the same flag.
            String blob = android.util.Base64.encodeToString(combined, android.util.Base64.NO_WRAP);
            // apply writes to disk asynchronously, so the call resolves without waiting for the
            // write.
            getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(PREF_CREDS, blob)
                .apply();
            call.resolve();
        } catch (Exception e) {
            call.reject("Failed to store credentials", e);
        }
    }

    /**
     * Rejects with code "10" both when nothing is stored and when decoding or decryption fails,
     * e.g. after deleteCredentials has removed the key.
     */
    @PluginMethod
    public void getCredentials(PluginCall call) {
        try {
            String blob = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(PREF_CREDS, null);
            if (blob == null) {
                call.reject("No credentials stored", "10");
                return;
            }
            String decrypted = decrypt(android.util.Base64.decode(blob, android.util.Base64.NO_WRAP));
            // Example: "alice\0pw" gives nullIdx 5, username "alice" and password "pw"; text with
            // no NUL becomes the password with an empty username.
            int nullIdx = decrypted.indexOf('\0');
            JSObject ret = new JSObject();
            ret.put("username", nullIdx >= 0 ? decrypted.substring(0, nullIdx) : "");
            ret.put("password", nullIdx >= 0 ? decrypted.substring(nullIdx + 1) : decrypted);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Failed to read credentials", "10");
        }
    }

    /**
     * Always resolves; a missing entry or a failure deleting the key is ignored.
     */
    @PluginMethod
    public void deleteCredentials(PluginCall call) {
        getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(PREF_CREDS)
            .apply();
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            ks.deleteEntry(KEY_ALIAS);
        } catch (Exception ignore) {}
        call.resolve();
    }

    // ---- AndroidKeyStore helpers ----

    private javax.crypto.SecretKey getOrCreateKey() throws Exception {
        // Returns the existing key under KEY_ALIAS or generates a 256-bit AES key inside
        // AndroidKeyStore, so the first encrypt creates it; only a key handle is returned.
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        // getKey returns null when the alias is absent, which leads to generation below.
        javax.crypto.SecretKey existing = (javax.crypto.SecretKey) ks.getKey(KEY_ALIAS, null);
        if (existing != null) return existing;

        javax.crypto.KeyGenerator kg = javax.crypto.KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // The purposes, GCM mode and no padding must match the "AES/GCM/NoPadding" transformation
        // used by encrypt and decrypt, or cipher init fails.
        kg.init(new KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build());
        return kg.generateKey();
    }

    // Format: IV (12 bytes) || ciphertext+tag
    private byte[] encrypt(String plaintext) throws Exception {
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is supplied, so the keystore picks a fresh random one for each encryption; it is
        // read back and stored in front of the ciphertext for decrypt.
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, getOrCreateKey());
        byte[] iv = cipher.getIV();
        // doFinal appends a 16-byte GCM tag, so a 10-byte plaintext gives 26 bytes and the
        // combined output 38.
        byte[] ciphertext = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
        byte[] combined = new byte[iv.length + ciphertext.length];
        System.arraycopy(iv, 0, combined, 0, iv.length);
        System.arraycopy(ciphertext, 0, combined, iv.length, ciphertext.length);
        return combined;
    }

    /**
     * Reverses encrypt by splitting off the fixed 12-byte IV prefix and decrypting the rest.
     */
    private String decrypt(byte[] combined) throws Exception {
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
        byte[] iv = new byte[12];
        System.arraycopy(combined, 0, iv, 0, 12);
        // The 128-bit tag length matches encrypt's output; a changed blob or a different key makes
        // doFinal throw, which getCredentials turns into a rejection.
        cipher.init(javax.crypto.Cipher.DECRYPT_MODE, getOrCreateKey(),
            new javax.crypto.spec.GCMParameterSpec(128, iv));
        byte[] plain = cipher.doFinal(combined, 12, combined.length - 12);
        return new String(plain, StandardCharsets.UTF_8);
    }
}
