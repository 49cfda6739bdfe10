/*
 * Stand-in for Capacitor's Plugin (com.getcapacitor): the published Capacitor Android library
 * needs androidx libraries that no reachable registry serves. BridgeActivity hands each plugin it
 * creates the activity, which is also its context.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

public class Plugin {

    Activity activity;

    public Activity getActivity() {
        return activity;
    }

    public Context getContext() {
        return activity;
    }
}
