package com.ellevo.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.getcapacitor.PluginCall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import device.ShadowEngineWebStorage;

@RunWith(RobolectricTestRunner.class)
public class VaultRescuePluginTest {

    private MainActivity app;

    @Before
    public void start() {
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private String recover() throws Exception {
        PluginCall call = app.callPlugin("VaultRescue", "recover", "{}");
        shadowOf(Looper.getMainLooper()).idle();
        return call.getResult().toString().replace("\\/", "/");
    }

    @Test
    public void recoverReturnsVaultAndAccountsOfEachOrigin() throws Exception {
        ShadowEngineWebStorage.localStorage("https://a.test").put("usdt_wallet_vault", "v1");
        ShadowEngineWebStorage.localStorage("https://a.test").put("usdt_wallet_accounts", "[1]");
        // The single quote in this value checks that recover returns stored text unchanged.
        ShadowEngineWebStorage.localStorage("http://localhost").put("usdt_wallet_vault", "v'2");
        ShadowEngineWebStorage.localStorage("http://localhost").put("usdt_wallet_accounts", "[2]");
        // The expected text lists origins in seeding order, with each origin's vault before its
        // accounts.
        assertEquals("{\"origins\":{\"https://a.test\":{\"vault\":\"v1\",\"accounts\":\"[1]\"},"
            + "\"http://localhost\":{\"vault\":\"v'2\",\"accounts\":\"[2]\"}}}", recover());
    }

    @Test
    public void recoverLeavesOutOriginsWithoutKeysAndGivesOnlyKeysPresent() throws Exception {
        // An origin holding only unrelated keys must be left out entirely. For b.test the missing
        // vault key is omitted rather than given as null.
        ShadowEngineWebStorage.localStorage("https://other.test").put("theme", "dark");
        ShadowEngineWebStorage.localStorage("https://b.test").put("usdt_wallet_accounts", "[3]");
        assertEquals("{\"origins\":{\"https://b.test\":{\"accounts\":\"[3]\"}}}", recover());
    }

    @Test
    public void recoverProbesLocalhostWhenNoOriginHoldsData() throws Exception {
        app.callPlugin("VaultRescue", "recover", "{}");
        // runOneTask instead of idle lets the test inspect the view tree partway through recover,
        // while the probe is the last child of the content view.
        shadowOf(Looper.getMainLooper()).runOneTask();
        ViewGroup content = app.findViewById(android.R.id.content);
        WebView probe = (WebView) content.getChildAt(content.getChildCount() - 1);
        assertEquals("http://localhost/", shadowOf(probe).getLastLoadedUrl());
    }
}
