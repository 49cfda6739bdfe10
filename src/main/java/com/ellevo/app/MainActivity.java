package com.ellevo.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** The app's start: registers its plugins, which the bridge creates in onCreate. */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(VaultRescuePlugin.class);
        registerPlugin(WalletBiometricPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
